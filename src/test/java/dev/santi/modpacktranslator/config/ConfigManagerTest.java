/*
 * Checks ConfigManager.load against a temporary config folder. With no file, it writes
 * modpack_translator.json holding the defaults and returns them. With a file that does not parse,
 * it keeps the bad contents in a .broken copy, writes defaults in its place and still returns a
 * usable config. The defaults seen here are provider none, 500 translations per reload, source
 * language auto and batch size 32.
 */
package dev.santi.modpacktranslator.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @TempDir
    Path config;

    @Test
    void firstStartWritesDefaults() throws Exception {
        TranslatorConfig loaded = new ConfigManager(config).load();

        JsonObject written = JsonParser.parseString(Files.readString(config.resolve("modpack_translator.json")))
            .getAsJsonObject();
        assertEquals("none", written.get("provider").getAsString());
        assertEquals(500, written.get("maxTranslationsPerReload").getAsInt());
        assertEquals("auto", loaded.sourceLanguage());
    }

    @Test
    void unreadableConfigIsMovedAsideAndReplacedByDefaults() throws Exception {
        Files.writeString(config.resolve("modpack_translator.json"), "{ not json");

        TranslatorConfig loaded = new ConfigManager(config).load();

        assertEquals("{ not json", Files.readString(config.resolve("modpack_translator.json.broken")));
        // The contains check depends on the rewritten file being pretty-printed with a space after
        // the colon.
        assertTrue(Files.readString(config.resolve("modpack_translator.json")).contains("\"provider\": \"none\""));
        assertEquals(32, loaded.batchSize());
    }
}
