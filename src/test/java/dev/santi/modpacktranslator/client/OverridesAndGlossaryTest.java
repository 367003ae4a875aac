/*
 * Runs a TestGame with an override file and a glossary file dropped into the config folder, wraps
 * an echo provider so every TranslationRequest it receives is recorded, then switches the game to
 * es_es. Overridden keys must show the override text exactly as written and never be sent to the
 * provider. Other keys come back through the echo, and the recorded request carries the glossary
 * terms.
 */
package dev.santi.modpacktranslator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.santi.modpacktranslator.ModpackTranslatorApi;
import dev.santi.modpacktranslator.TestGame;
import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverridesAndGlossaryTest {
    @Test
    void droppedFilesOverrideTextsAndReachTheProvider(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();
        TestGame.write(directory.resolve("config/modpack_translator/overrides/es_es.json"),
            "{\"block.demo.lamp\": \"§aLámpara verde\"}");
        TestGame.write(directory.resolve("config/modpack_translator/glossary/es_es.json"), "{\"stone\": \"piedra\"}");
        CopyOnWriteArrayList<TranslationRequest> requests = new CopyOnWriteArrayList<>();
        TranslationProvider echo = TestGame.provider("echo", text -> "[es] " + text);
        ModpackTranslatorApi.setTranslationProvider(TestGame.calling("echo", request -> {
            requests.add(request);
            return echo.translate(request);
        }));

        game.run("language es_es");

        assertEquals("[es] Polished stone", game.awaitText("item.demo.stone", "[es] Polished stone"));
        assertEquals("§aLámpara verde", game.text("block.demo.lamp"));
        // Only the first recorded request is checked for the glossary, which must equal the file's
        // single term.
        assertEquals(Map.of("stone", "piedra"), requests.get(0).glossary());
        // The overridden key must be absent from every batch the provider saw, not only the first
        // one.
        requests.forEach(request -> assertEquals(false, request.entries().containsKey("block.demo.lamp")));
    }
}
