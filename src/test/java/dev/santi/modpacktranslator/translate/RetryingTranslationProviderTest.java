/*
 * Wraps a provider that fails a set number of times in RetryingTranslationProvider and checks the
 * retry count, the growing backoff, the final failure and cancellation. The constructor takes the
 * inner provider, the number of retries and a base delay in milliseconds. An optional check can
 * also be passed; once it returns true, no further attempt is made.
 */
package dev.santi.modpacktranslator.translate;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.TestGame;
import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryingTranslationProviderTest {
    private static final TranslationRequest REQUEST = new TranslationRequest("en_us", "es_es", Map.of("a", "Stone"));

    /**
     * calls counts every attempt; the first failures attempts fail with caido, and later ones
     * return Piedra.
     */
    private static TranslationProvider failingTimes(int failures, AtomicInteger calls) {
        return TestGame.calling("flaky", request -> calls.incrementAndGet() <= failures
            ? CompletableFuture.failedFuture(new IllegalStateException("caido"))
            : CompletableFuture.completedFuture(Map.of("a", "Piedra")));
    }

    /**
     * Turns the future's outcome into its failure without throwing, waiting up to five seconds,
     * and unwraps one level of cause, such as a CompletionException around the real error.
     */
    private static Throwable failureOf(CompletableFuture<?> future) throws Exception {
        Throwable error = future.handle((value, failure) -> failure).get(5, SECONDS);
        return error.getCause() != null ? error.getCause() : error;
    }

    @Test
    void retriesWithDoublingDelaysThenSucceedsOrGivesUp() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        long started = System.nanoTime();
        assertEquals(Map.of("a", "Piedra"),
            new RetryingTranslationProvider(failingTimes(2, calls), 2, 50).translate(REQUEST).get(5, SECONDS));
        assertEquals(3, calls.get());
        assertTrue(System.nanoTime() - started >= 150_000_000L);

        AtomicInteger exhausted = new AtomicInteger();
        // One retry against nine planned failures makes 2 calls, after which the inner exception
        // surfaces unchanged.
        Throwable error = failureOf(new RetryingTranslationProvider(failingTimes(9, exhausted), 1, 10).translate(REQUEST));
        assertEquals("caido", error.getMessage());
        assertEquals(2, exhausted.get());
    }

    @Test
    void cancellationEndsTheBackoffWithoutAnotherCall() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicBoolean cancelled = new AtomicBoolean();
        CompletableFuture<Map<String, String>> result =
            new RetryingTranslationProvider(failingTimes(9, calls), 5, 10_000, cancelled::get).translate(REQUEST);

        // The 10-second base delay means the flag is set while the first backoff is still waiting,
        // so the result must end cancelled after one call.
        cancelled.set(true);

        assertInstanceOf(CancellationException.class, failureOf(result));
        assertEquals(1, calls.get());
    }
}
