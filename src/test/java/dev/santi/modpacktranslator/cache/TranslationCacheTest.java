package dev.santi.modpacktranslator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.santi.modpacktranslator.api.TranslationCacheStats;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslationCacheTest {
    @TempDir
    Path config;

    @Test
    void reusesOnlyEntriesWhoseSourceStillMatches() throws Exception {
        TranslationCache cache = new TranslationCache(config);
        cache.merge("demo", "es_es", "test", Map.of("a", "Stone", "b", "Wood"), Map.of("a", "Piedra", "b", "Madera"));

        Map<String, String> valid = cache.validTranslations("demo", "es_es", Map.of("a", "Stone", "b", "Oak wood"));

        assertEquals(Map.of("a", "Piedra"), valid);
    }

    @Test
    void statsCountEveryLanguageAndClearDropsOneLanguage() throws Exception {
        TranslationCache cache = new TranslationCache(config);
        cache.merge("demo", "fr_fr", "test", Map.of("a", "Stone"), Map.of("a", "Pierre"));
        cache.merge("demo", "es_es", "test", Map.of("a", "Stone", "b", "Wood"), Map.of("a", "Piedra", "b", "Madera"));
        cache.merge("ftbquests_literal", "es_es", "test", Map.of("q", "Quest"), Map.of("q", "Mision"));

        TranslationCacheStats stats = cache.stats();
        assertEquals(4, stats.translations());
        assertEquals(2, stats.namespaces());
        assertEquals(3, stats.cacheFiles());
        assertEquals(3, stats.translationsByLanguage().get("es_es"));

        cache.clear("es_es");

        assertEquals(Map.of("fr_fr", 1), cache.stats().translationsByLanguage());
        assertEquals(Map.of(), cache.validTranslations("demo", "es_es", Map.of("a", "Stone")));
    }
}
