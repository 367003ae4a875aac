/*
 * Wraps another provider, retrying failed translations with exponentially growing pauses and
 * stopping as soon as the cancellation supplier reports true. attempt calls the delegate; on
 * failure it either gives up or waits with cancellableDelay and then calls itself with the next
 * attempt number. Both the delegate call and each pause go through interruptWhenCancelled, which
 * polls the supplier on one shared scheduler thread.
 */
package dev.santi.modpacktranslator.translate;

import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Decorador que reintenta las traducciones fallidas con retroceso exponencial y las
 * interrumpe en cuanto se solicita la cancelación.
 */
public final class RetryingTranslationProvider implements TranslationProvider {
    private static final long CANCELLATION_POLL_MILLIS = 25L;
    /**
     * One daemon thread serves all instances, running both the retry pauses and the cancellation
     * monitors, so it never keeps the JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "modpack-translator-retries");
                thread.setDaemon(true);
                return thread;
            });

    private final TranslationProvider delegate;
    /**
     * Clamped to at least 0; a request makes at most maxRetries + 1 calls to the delegate.
     */
    private final int maxRetries;
    private final long baseDelayMillis;
    private final BooleanSupplier cancellationRequested;

    public RetryingTranslationProvider(TranslationProvider delegate, int maxRetries, long baseDelayMillis) {
        this(delegate, maxRetries, baseDelayMillis, () -> false);
    }

    public RetryingTranslationProvider(
            TranslationProvider delegate,
            int maxRetries,
            long baseDelayMillis,
            BooleanSupplier cancellationRequested
    ) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.maxRetries = Math.max(0, maxRetries);
        this.baseDelayMillis = Math.max(0L, baseDelayMillis);
        this.cancellationRequested = Objects.requireNonNull(cancellationRequested, "cancellationRequested");
    }

    @Override
    public String id() {
        return delegate.id();
    }

    @Override
    public CompletableFuture<Map<String, String>> translate(TranslationRequest request) {
        return attempt(request, 0);
    }

    private CompletableFuture<Map<String, String>> attempt(TranslationRequest request, int attempt) {
        if (isCancellationRequested()) {
            return cancelledFuture();
        }
        CompletableFuture<Map<String, String>> call;
        try {
            // A synchronous exception from the delegate becomes a failed future, so it is retried
            // like an asynchronous failure.
            call = delegate.translate(request);
        } catch (Exception exception) {
            call = CompletableFuture.failedFuture(exception);
        }
        // handle yields a future for each outcome, and the trailing thenCompose flattens it so the
        // retry chain stays asynchronous.
        return interruptWhenCancelled(call).handle((value, error) -> {
            if (error == null) {
                return CompletableFuture.completedFuture(value);
            }
            Throwable cause = unwrap(error);
            // Cancellation is never retried, whether the failure itself was a cancellation or the
            // supplier turned true in the meantime.
            if (cause instanceof CancellationException || isCancellationRequested()) {
                return RetryingTranslationProvider.<Map<String, String>>cancelledFuture();
            }
            if (attempt >= maxRetries) {
                return CompletableFuture.<Map<String, String>>failedFuture(cause);
            }
            // The exponent is capped at 10: with a 500 ms base the pauses are 500, 1000, 2000 ms
            // and so on, up to 512000 ms.
            long delay = baseDelayMillis * (1L << Math.min(attempt, 10));
            return cancellableDelay(delay).thenCompose(ignored -> attempt(request, attempt + 1));
        }).thenCompose(future -> future);
    }

    private CompletableFuture<Void> cancellableDelay(long delayMillis) {
        CompletableFuture<Void> delay = new CompletableFuture<>();
        ScheduledFuture<?> scheduled = SCHEDULER.schedule(
                () -> delay.complete(null),
                delayMillis,
                TimeUnit.MILLISECONDS
        );
        // Cancels the scheduled completion once the delay completes in any way, including
        // cancellation, so no stale task stays queued.
        delay.whenComplete((ignored, error) -> scheduled.cancel(false));
        return interruptWhenCancelled(delay);
    }

    private <T> CompletableFuture<T> interruptWhenCancelled(CompletableFuture<T> operation) {
        if (isCancellationRequested()) {
            // CompletableFuture.cancel ignores its interrupt flag; it only completes the operation
            // with a CancellationException.
            operation.cancel(true);
            return cancelledFuture();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // Checks start at once and repeat every 25 ms; whichever of the monitor and the operation
        // completes result first wins, and later completions are ignored.
        ScheduledFuture<?> monitor = SCHEDULER.scheduleWithFixedDelay(() -> {
            if (isCancellationRequested()) {
                operation.cancel(true);
                result.completeExceptionally(new CancellationException("Traduccion cancelada"));
            }
        }, 0L, CANCELLATION_POLL_MILLIS, TimeUnit.MILLISECONDS);
        operation.whenComplete((value, error) -> {
            if (error == null) {
                result.complete(value);
            } else {
                result.completeExceptionally(error);
            }
        });
        // Stops the monitor as soon as result completes, so it does not keep polling after the
        // operation ends.
        result.whenComplete((value, error) -> monitor.cancel(false));
        return result;
    }

    private boolean isCancellationRequested() {
        return cancellationRequested.getAsBoolean();
    }

    private static <T> CompletableFuture<T> cancelledFuture() {
        return CompletableFuture.failedFuture(new CancellationException("Traduccion cancelada"));
    }

    private static Throwable unwrap(Throwable error) {
        // Removes one CompletionException layer, which dependent stages add around the real
        // failure, so a cancellation can be recognised and the cause rethrown.
        if (error instanceof CompletionException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }
}
