/*
 * Chains translation providers in order, each one asked only for entries that no earlier provider
 * translated usefully. A call state carries the pending entries, accepted translations, failures
 * and a count of successful calls through recursive invoke steps joined by thenCompose. The steps
 * run one after another and never at the same time. The chain stops early once nothing is pending.
 * After the last provider it returns what was gathered, and it fails only if no call succeeded and
 * at least one failed.
 */
package dev.santi.modpacktranslator.api;

import dev.santi.modpacktranslator.translate.TranslationResultValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class FallbackTranslationProvider implements TranslationProvider {
    private final List<TranslationProvider> providers;
    private final String id;

    /**
     * Rejects a null or empty list and null elements, and keeps an unmodifiable copy. The id joins
     * the provider ids with "->", and null or blank ids show as "unknown". For example, ids
     * "libre" and "" give "fallback[libre->unknown]".
     */
    public FallbackTranslationProvider(List<TranslationProvider> providers) {
        Objects.requireNonNull(providers, "providers");
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("Se necesita al menos un proveedor");
        }
        this.providers = providers.stream().map(provider -> Objects.requireNonNull(provider, "provider")).toList();
        this.id = "fallback[" + this.providers.stream()
            .map(TranslationProvider::id)
            .map(value -> value == null || value.isBlank() ? "unknown" : value)
            .reduce((left, right) -> left + "->" + right)
            .orElse("unknown") + "]";
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public CompletableFuture<Map<String, String>> translate(TranslationRequest request) {
        Objects.requireNonNull(request, "request");
        // An empty entry map completes at once with an empty result, and no provider is called.
        ChainState state = new ChainState(request.entries());
        return invoke(0, request, state);
    }

    private CompletableFuture<Map<String, String>> invoke(
        int providerIndex,
        TranslationRequest original,
        ChainState state
    ) {
        if (state.pending.isEmpty()) {
            return CompletableFuture.completedFuture(Map.copyOf(state.translated));
        }
        // Traced example: entries a and b. The first provider returns a useful value for a only,
        // and the second provider fails. One call succeeded, so the result is just a, and the
        // failure is dropped. If both had failed, the future would fail with both causes attached
        // as suppressed exceptions.
        if (providerIndex >= providers.size()) {
            if (state.successfulCalls == 0 && !state.failures.isEmpty()) {
                IllegalStateException failure = new IllegalStateException("Todos los proveedores de traduccion fallaron");
                state.failures.forEach(failure::addSuppressed);
                return CompletableFuture.failedFuture(failure);
            }
            return CompletableFuture.completedFuture(Map.copyOf(state.translated));
        }

        TranslationProvider provider = providers.get(providerIndex);
        TranslationRequest pendingRequest = new TranslationRequest(original.sourceLanguage(),
            original.targetLanguage(), state.pending, original.glossary());
        // A provider that throws or returns a null future counts as one failure, and the chain
        // moves on to the next provider.
        CompletableFuture<Map<String, String>> call;
        try {
            call = provider.translate(pendingRequest);
            if (call == null) {
                call = CompletableFuture.failedFuture(
                    new IllegalStateException("El proveedor " + provider.id() + " devolvio null"));
            }
        } catch (Throwable error) {
            call = CompletableFuture.failedFuture(error);
        }
        return call.handle((values, error) -> {
            if (error != null) {
                Throwable cause = unwrap(error);
                // Cancellation is rethrown instead of being recorded, so it ends the whole chain
                // and skips the remaining providers.
                if (cause instanceof CancellationException) {
                    throw new CompletionException(cause);
                }
                state.failures.add(cause);
                return state;
            }
            if (values == null) {
                state.failures.add(new IllegalStateException("El proveedor " + provider.id()
                    + " completo con un mapa null"));
                return state;
            }
            state.successfulCalls++;
            // Values for keys that were not asked for are ignored. So are values that
            // TranslationResultValidator rejects against the source text, and their keys stay
            // pending for the next provider.
            values.forEach((key, value) -> {
                if (state.pending.containsKey(key)
                    && TranslationResultValidator.isUseful(state.pending.get(key), value)) {
                    state.translated.put(key, value);
                    state.pending.remove(key);
                }
            });
            return state;
        }).thenCompose(updated -> invoke(providerIndex + 1, original, updated));
    }

    /**
     * Unwraps only one level of CompletionException, which is how dependent stages wrap errors.
     */
    private static Throwable unwrap(Throwable error) {
        if (error instanceof CompletionException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }

    private static final class ChainState {
        private final Map<String, String> pending;
        private final Map<String, String> translated = new LinkedHashMap<>();
        private final List<Throwable> failures = new ArrayList<>();
        private int successfulCalls;

        private ChainState(Map<String, String> entries) {
            this.pending = new LinkedHashMap<>(entries);
        }
    }
}
