/*
 * Tests the translation cache on a temporary config folder. A cached translation is reused only
 * while its source text is unchanged, stats sum and group entries by language, and clearing one
 * language leaves the others.
 */
package dev.santi.modpacktranslator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.santi.modpacktranslator.api.TranslationCacheStats;

import java.nio.file.Path;
import java.util.List;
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

        // "b" was cached for "Wood" but now reads "Oak wood", so only "a" is still valid.
        Map<String, String> valid = cache.validTranslations("demo", "es_es", Map.of("a", "Stone", "b", "Oak wood"));

        assertEquals(Map.of("a", "Piedra"), valid);
    }

    @Test
    void statsCountLanguagesInOrderAndClearDropsOneLanguage() throws Exception {
        TranslationCache cache = new TranslationCache(config);
        for (String language : List.of("pt_br", "it_it", "fr_fr", "de_de")) {
            cache.merge("demo", language, "test", Map.of("a", "Stone"), Map.of("a", "Pierre"));
        }
        cache.merge("demo", "es_es", "test", Map.of("a", "Stone", "b", "Wood"), Map.of("a", "Piedra", "b", "Madera"));
        cache.merge("ftbquests_literal", "es_es", "test", Map.of("q", "Quest"), Map.of("q", "Mision"));

        TranslationCacheStats stats = cache.stats();
        // Four languages with one entry each, plus two demo entries and one quest entry in es_es,
        // give 4 + 2 + 1 = 7 translations over 2 namespaces. That makes 6 files, one per namespace
        // and language pair.
        assertEquals(7, stats.translations());
        assertEquals(2, stats.namespaces());
        assertEquals(6, stats.cacheFiles());
        // Languages were merged as pt, it, fr, de, es, yet come back sorted by code.
        assertEquals(List.of("de_de", "es_es", "fr_fr", "it_it", "pt_br"),
            List.copyOf(stats.translationsByLanguage().keySet()));
        assertEquals(3, stats.translationsByLanguage().get("es_es"));

        cache.clear("es_es");

        assertEquals(Map.of("de_de", 1, "fr_fr", 1, "it_it", 1, "pt_br", 1), cache.stats().translationsByLanguage());
        assertEquals(Map.of(), cache.validTranslations("demo", "es_es", Map.of("a", "Stone")));
    }
}
