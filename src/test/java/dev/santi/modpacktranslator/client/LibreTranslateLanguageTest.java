/*
 * Starts the game already set to Spanish, with the local LibreTranslate preset pointed at a server
 * started by the test. It checks that the modpack is translated at startup, that placeholders and
 * formatting codes survive, and that texts of different entries do not bleed into each other.
 */
package dev.santi.modpacktranslator.client;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.libretranslate.LibreTranslateStandIn;

class LibreTranslateLanguageTest {
    @Test
    void localPresetTranslatesTheModpackAtStart(@TempDir Path directory) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through port() for the
        // config.
        LibreTranslateStandIn server = LibreTranslateStandIn.start(0, "");
        try {
            TestGame.write(directory.resolve("options.txt"), "lang:es_es\n");
            TestGame.write(directory.resolve("config/modpack_translator.json"),
                "{\"provider\": \"libretranslate_local\", \"endpoint\": \"http://127.0.0.1:" + server.port() + "\"}");
            TestGame game = TestGame.create(directory);
            // Replaces the default demo file written by create with four entries before the game
            // starts.
            TestGame.write(directory.resolve("mods/demo_pack/assets/demo/lang/en_us.json"), """
                {
                  "item.demo.stone": "Polished stone",
                  "item.demo.tooltip": "Right click to open the %s letter",
                  "item.demo.sword": "Iron sword of the dog",
                  "block.demo.lamp": "§aGreen lamp"
                }
                """);
            game.start();

            // Up to 300 polls of 0.1 each until both batches are reported done, then a short extra
            // wait.
            for (int attempt = 0; attempt < 300 && !game.run("/modpacktranslator status").contains("Lotes: 2/2"); attempt++) {
                game.run("wait 0.1");
            }
            game.run("wait 0.2");

            String tooltip = game.text("item.demo.tooltip");
            // The tooltip must keep its %s placeholder and contain only its own translation, with
            // nothing from the sword entry.
            assertTrue(tooltip.contains("%s") && tooltip.contains("letra")
                && !tooltip.toLowerCase().contains("hierro"), tooltip);
            String sword = game.text("item.demo.sword");
            assertTrue(sword.toLowerCase().contains("hierro") && sword.toLowerCase().contains("espada")
                && !sword.contains("letra"), sword);
            assertTrue(game.text("block.demo.lamp").startsWith("§a"));
            assertNotEquals("Polished stone", game.text("item.demo.stone"));
            String status = game.run("/modpacktranslator status");
            assertTrue(status.contains("Proveedor: libretranslate_local | Idioma: es_es"), status);
            // Four demo entries plus five quest literals give nine translations, all stored in the
            // es_es cache.
            assertTrue(status.contains("Traducidas: 9 | Fallidas: 0"), status);
            assertTrue(game.run("/modpacktranslator cache-stats").contains("- es_es: 9"));
        } finally {
            server.stop();
        }
    }
}
