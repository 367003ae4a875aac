package dev.santi.modpacktranslator.api;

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
        // Copied to an unmodifiable map. A null map throws.
        translationsByLanguage = Map.copyOf(new LinkedHashMap<>(translationsByLanguage));
    }
}
