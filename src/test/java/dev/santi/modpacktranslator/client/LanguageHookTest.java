/*
 * Switches the language with a registered provider and checks that provider output replaces the
 * English text once the queued reload lands.
 */
package dev.santi.modpacktranslator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.ModpackTranslatorApi;
import dev.santi.modpacktranslator.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageHookTest {
    @Test
    void providerTextsShowAfterTheQueuedReload(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();
        ModpackTranslatorApi.setTranslationProvider(TestGame.provider("demo_provider", text -> "[es] " + text));

        game.run("language es_es");

        assertEquals("[es] Polished stone", game.awaitText("item.demo.stone", "[es] Polished stone"));
        // The formatting code stays inside the text the provider received, so the prefix goes
        // before it.
        assertEquals("[es] §aGreen lamp", game.text("block.demo.lamp"));
        String status = game.run("/modpacktranslator status");
        assertTrue(status.contains("Proveedor: demo_provider | Idioma: es_es"), status);
        // Three demo entries plus five quest literals give eight.
        assertTrue(status.contains("Traducidas: 8"), status);
    }
}
