/*
 * Checks PlaceholderProtector, which swaps format codes, %s formats, namespaced ids, links and {0}
 * arguments for numbered tokens before translation and puts them back afterwards. restore returns
 * empty when a token is missing and accepts a space inserted inside a token. Glossary terms are
 * applied longest first, only outside tokens, and come back as their target text.
 */
package dev.santi.modpacktranslator.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PlaceholderProtectorTest {
    @Test
    void formatCodesLinksAndIdsBecomeTokensThatMustComeBack() {
        PlaceholderProtector.ProtectedText text =
            PlaceholderProtector.protect("§aUse %s with minecraft:stone, see https://example.org {0}");

        assertEquals("\uE0000\uE001Use \uE0001\uE001 with \uE0002\uE001, see \uE0003\uE001 \uE0004\uE001", text.text());
        String translated = text.text().replace("Use", "Usa").replace("with", "con").replace("see", "mira")
            .replace("\uE0002\uE001", "\uE000 2\uE001");
        assertEquals(Optional.of("§aUsa %s con minecraft:stone, mira https://example.org {0}"), text.restore(translated));
        assertEquals(Optional.empty(), text.restore(translated.replace("\uE0001\uE001", "")));
        // A literal percent sign before a word is not a format.
        assertEquals("A 50% chance", PlaceholderProtector.protect("A 50% chance").text());
    }

    @Test
    void glossaryTermsLongestFirstOutsideTokensRestoreAsTheirReplacement() {
        PlaceholderProtector.ProtectedText text = PlaceholderProtector.protect("Iron Ingot and Iron at 100%%",
            Map.of("Iron", "Hierro", "Iron Ingot", "Lingote de hierro", "%", "por ciento"));

        assertEquals(3, text.replacements().size());
        // The %% is already protected as a format token, so the glossary's % term is never applied
        // to it, and Iron Ingot is matched before the shorter Iron.
        assertEquals(Optional.of("Lingote de hierro y Hierro at 100%%"), text.restore(text.text().replace("and", "y")));
    }
}
