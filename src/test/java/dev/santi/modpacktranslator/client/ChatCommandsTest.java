/*
 * Runs the mod's chat subcommands in order against one game session, so each test inherits the
 * cache, language and config left by the ones before it. The cache is seeded before the game
 * starts with two Spanish demo entries and one French one. awaitIdle polls status until no queue
 * is running.
 */
package dev.santi.modpacktranslator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.ModpackTranslatorApi;
import dev.santi.modpacktranslator.TestGame;
import dev.santi.modpacktranslator.cache.TranslationCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each subcommand through the dispatcher the mod registers, in one game session.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatCommandsTest {
    @TempDir
    static Path directory;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // Seeding goes through a separate cache instance on the same config folder, so the game
        // can only find these entries on disk.
        TranslationCache cache = new TranslationCache(directory.resolve("config"));
        cache.merge("demo", "es_es", "seed", Map.of("item.demo.stone", "Polished stone", "block.demo.lamp", "§aGreen lamp"),
            Map.of("item.demo.stone", "Piedra pulida", "block.demo.lamp", "§aLámpara verde"));
        cache.merge("demo", "fr_fr", "seed", Map.of("item.demo.stone", "Polished stone"),
            Map.of("item.demo.stone", "Pierre polie"));
        game = TestGame.create(directory).start();
    }

    private void awaitIdle() {
        // Up to 100 polls with a 0.1 wait. It does not fail on its own, leaving the following
        // assertions to catch a queue that never stops.
        for (int attempt = 0; attempt < 100 && !game.run("/modpacktranslator status").contains("Trabajando: no"); attempt++) {
            game.run("wait 0.1");
        }
    }

    @Test
    @Order(1)
    void statusIsTheBareCommand() {
        String status = game.run("/modpacktranslator");
        assertTrue(status.startsWith("Modpack Translator 1.0.0 - Minecraft 1.20.1"), status);
        assertTrue(status.contains("Proveedor: none | Idioma: en_us | Trabajando: no"), status);
        // Five is the number of literal texts in TestGame.QUEST.
        assertTrue(status.contains("Quests literales: 5"), status);
        assertEquals(status, game.run("/modpacktranslator status"));
    }

    @Test
    @Order(2)
    void reloadRescansQuestsAndReloadsTheLanguage() throws Exception {
        Path quest = directory.resolve("config/ftbquests/quests/chapters/second.snbt");
        TestGame.write(quest, "{\n\ttitle: \"Second chapter\"\n}\n");

        assertEquals("Recarga de traducciones iniciada.\n", game.run("/modpacktranslator reload"));

        // After the reload, the title in the new file has been replaced by a braced key starting
        // with modpack_translator. The regex pulls that key out, and under English it must still
        // resolve to the original title.
        String key = Files.readString(quest).replaceAll("(?s).*\\{(modpack_translator[^}]+)}.*", "$1");
        assertEquals("Second chapter", game.text(key));
    }

    @Test
    @Order(3)
    void cacheStatsListsEveryLanguage() {
        // Three translations (two es_es, one fr_fr) in the single demo namespace across two files.
        // The trailing byte size is cut off because it varies.
        assertEquals("Cache: 3 traducciones | 2 idiomas | 1 namespaces | 2 archivos | ",
            game.run("/modpacktranslator cache-stats").lines().findFirst().orElseThrow().replaceAll("\\d+ B$", ""));
        assertTrue(game.run("/modpacktranslator cache-stats").endsWith("- es_es: 2\n- fr_fr: 1\n"));
    }

    @Test
    @Order(4)
    void exportWritesTheCurrentLanguagePack() throws Exception {
        game.run("language es_es");
        // The seeded Spanish entry is applied right after switching, with no provider configured.
        assertEquals("Piedra pulida", game.text("item.demo.stone"));

        String output = game.run("/modpacktranslator export");

        Path pack = directory.resolve("resourcepacks/modpack_translator_es_es");
        assertTrue(output.startsWith("Resource pack exportado en: " + pack), output);
        assertTrue(Files.readString(pack.resolve("assets/demo/lang/es_es.json")).contains("Piedra pulida"));
    }

    @Test
    @Order(5)
    void clearCurrentCacheKeepsOtherLanguages() {
        assertEquals("Cache eliminada para el idioma activo.\n", game.run("/modpacktranslator clear-current-cache"));
        // Only es_es was active, so the fr_fr entry remains.
        assertTrue(game.run("/modpacktranslator cache-stats").endsWith("- fr_fr: 1\n"));
    }

    @Test
    @Order(6)
    void clearCacheDropsEverything() {
        assertTrue(game.run("/modpacktranslator clear-cache").startsWith("Cache eliminada; se volveran"));
        assertTrue(game.run("/modpacktranslator cache-stats").startsWith("Cache: 0 traducciones | 0 idiomas"));
    }

    @Test
    @Order(7)
    void configReloadAppliesTheEditedFile() throws Exception {
        Path config = directory.resolve("config/modpack_translator.json");
        // The edits are plain text replacements that depend on the exact formatting of the saved
        // config. A replacement that finds no match changes nothing, and the status check below
        // then fails.
        Files.writeString(config, Files.readString(config)
            .replace("\"provider\": \"none\"", "\"provider\": \"libretranslate_local\"")
            .replace("\"endpoint\": \"http://127.0.0.1:5000\"", "\"endpoint\": \"http://127.0.0.1:9\"")
            .replace("\"maxRetries\": 2", "\"maxRetries\": 0"));

        assertEquals("Configuracion aplicada desde: " + config + "\n", game.run("/modpacktranslator config-reload"));
        assertTrue(game.run("/modpacktranslator status").contains("Proveedor: libretranslate_local"));
        // Waiting here keeps a queue started by the new provider from leaking into the cancel
        // test.
        awaitIdle();
    }

    @Test
    @Order(8)
    void cancelStopsARunningQueueOnly() {
        awaitIdle();
        assertEquals("No hay una cola de traduccion activa.\n", game.run("/modpacktranslator cancel"));
        // A provider whose future never completes keeps the queue started by reload in progress
        // until it is cancelled.
        ModpackTranslatorApi.setTranslationProvider(
            TestGame.calling("never_answers", request -> new CompletableFuture<>()));
        game.run("/modpacktranslator reload");
        assertTrue(game.run("/modpacktranslator status").contains("Trabajando: si"));

        assertEquals("Cancelacion solicitada. El lote actual puede terminar.\n", game.run("/modpacktranslator cancel"));

        awaitIdle();
        assertFalse(ModpackTranslatorApi.getStatus().inProgress());
        // The first history entry is taken as the most recent run, the one just cancelled.
        assertTrue(ModpackTranslatorApi.getTranslationHistory().get(0).cancelled());
    }
}
