package dev.santi.modpacktranslator.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record TranslationCacheStats(
    int languages,
    int namespaces,
    int cacheFiles,
    int translations,
    long diskBytes,
    Map<String, Integer> translationsByLanguage
) {
    public TranslationCacheStats {
        // Copied to an unmodifiable map that keeps the caller's order. A null map throws.
        translationsByLanguage = Collections.unmodifiableMap(new LinkedHashMap<>(translationsByLanguage));
    }
}
