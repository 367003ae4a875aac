/*
 * Checks SourceLanguageDetector. select picks the source language for a target from per-language
 * entry counts, honouring a configured code or auto. selectRegionalVariant picks another regional
 * variant of the target's own language, and sameLanguageFamily compares language codes.
 */
package dev.santi.modpacktranslator.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SourceLanguageDetectorTest {
    @Test
    void autoPicksTheLargestOtherLanguageWithPreferenceOnTies() {
        // auto skips the target es_es despite its 50 entries and takes en_us with 10 over de_de
        // with 3.
        assertEquals(Optional.of("en_us"), SourceLanguageDetector.select("auto", "es_es",
            Map.of("en_us", 10, "es_es", 50, "de_de", 3), List.of()));
        // On a 5 to 5 tie the preference list decides, and de_de comes first in it.
        assertEquals(Optional.of("de_de"), SourceLanguageDetector.select("auto", "es_es",
            Map.of("en_us", 5, "de_de", 5), List.of("de_de", "en_us")));
        // A language with zero entries is not a candidate, so with only the target left the result
        // is empty.
        assertEquals(Optional.empty(), SourceLanguageDetector.select("auto", "es_es",
            Map.of("es_es", 5, "en_us", 0), List.of()));
    }

    @Test
    void configuredSourceIsUsedOnlyWhenPresent() {
        // The configured code is trimmed, lowercased and has its hyphen turned into an underscore
        // before the lookup.
        assertEquals(Optional.of("en_us"), SourceLanguageDetector.select(" EN-US ", "es_es", Map.of("en_us", 1), List.of()));
        // A configured language with no entries gives empty instead of falling back to another
        // language.
        assertEquals(Optional.empty(), SourceLanguageDetector.select("fr_fr", "es_es", Map.of("en_us", 1), List.of()));
    }

    @Test
    void regionalVariantComesOnlyFromTheTargetFamily() {
        // es_mx wins although en_us has more entries, because only the es family counts and es_es
        // itself is excluded.
        assertEquals(Optional.of("es_mx"), SourceLanguageDetector.selectRegionalVariant("es_es",
            Map.of("es_mx", 4, "en_us", 10, "es_es", 2), List.of()));
        assertEquals(Optional.empty(), SourceLanguageDetector.selectRegionalVariant("pt_br", Map.of("en_us", 10), List.of()));
        // Family comparison ignores case and the choice of hyphen or underscore, while two nulls
        // never match.
        assertTrue(SourceLanguageDetector.sameLanguageFamily("pt_BR", "pt-pt"));
        assertFalse(SourceLanguageDetector.sameLanguageFamily(null, null));
    }
}
