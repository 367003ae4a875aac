/*
 * End-to-end check of the public API: another mod registers an event listener and two chained
 * providers, and the game switches to Spanish. The test then translates an ad-hoc request twice,
 * expecting the second answer to come from the cache.
 */
package dev.santi.modpacktranslator;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.api.TranslationBatchResult;
import dev.santi.modpacktranslator.api.TranslationEventType;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpackTranslatorApiTest {
    @Test
    void anotherModChainsProvidersListensAndTranslatesCached(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();
        // A copy-on-write list lets events be added from any thread while the assertion reads it.
        List<TranslationEventType> events = new CopyOnWriteArrayList<>();
        ModpackTranslatorApi.addEventListener(event -> events.add(event.type()));
        // The first provider answers only "Polished stone" and returns null otherwise, so every
        // other text falls through to the second, which prefixes "[2] ".
        ModpackTranslatorApi.setTranslationProviders(List.of(
            TestGame.provider("first", text -> text.equals("Polished stone") ? "Piedra pulida" : null),
            TestGame.provider("second", text -> "[2] " + text)));

        game.run("language es_es");

        assertEquals("Piedra pulida", game.awaitText("item.demo.stone", "Piedra pulida"));
        // Read without waiting, because it is checked only after the stone text has appeared.
        assertEquals("[2] Right click to open the %s menu", game.text("item.demo.tooltip"));
        assertTrue(events.containsAll(List.of(TranslationEventType.SCAN_COMPLETED, TranslationEventType.QUEUE_STARTED,
            TranslationEventType.BATCH_COMPLETED, TranslationEventType.QUEUE_COMPLETED)), events::toString);

        TranslationRequest request = new TranslationRequest("en_us", "es_es", Map.of("greeting", "Hello"));
        TranslationBatchResult live = ModpackTranslatorApi.translateCached("my_mod", request).get(10, SECONDS);
        TranslationBatchResult repeat = ModpackTranslatorApi.translateCached("my_mod", request).get(10, SECONDS);
        // The live result names the fallback chain. The repeat is served from the cache with the
        // second provider's "[2] Hello", since the first provider skipped "Hello".
        assertEquals("fallback[first->second]", live.provider());
        assertEquals("cache", repeat.provider());
        assertEquals(Map.of("greeting", "[2] Hello"), repeat.translations());
    }
}
