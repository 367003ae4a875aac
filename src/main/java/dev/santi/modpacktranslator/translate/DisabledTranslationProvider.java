/*
 * Translation provider that never translates: under the id none, every request completes at once
 * with an empty map, so no entry is translated and nothing fails.
 */
package dev.santi.modpacktranslator.translate;

import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class DisabledTranslationProvider implements TranslationProvider {
    @Override
    public String id() {
        return "none";
    }

    @Override
    public CompletableFuture<Map<String, String>> translate(TranslationRequest request) {
        return CompletableFuture.completedFuture(Map.of());
    }
}
