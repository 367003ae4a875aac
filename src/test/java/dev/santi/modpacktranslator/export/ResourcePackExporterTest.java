/*
 * Exercises ResourcePackExporter, which turns cached translations plus override files into a
 * resource pack folder under the game directory's resourcepacks. The first test fills a
 * TranslationCache for two namespaces and writes an es_es override. It then expects pack.mcmeta
 * with pack_format 15, one lang file per cached namespace, and the overrides under the
 * modpack_translator namespace. The second test passes a language code made of parent-directory
 * steps and requires the pack to stay inside resourcepacks.
 */
package dev.santi.modpacktranslator.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.santi.modpacktranslator.cache.TranslationCache;
import dev.santi.modpacktranslator.config.TranslationAssets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackExporterTest {
    @TempDir
    Path game;

    @Test
    void writesPackMetadataOneLangFilePerNamespaceAndOverrides() throws Exception {
        Path config = game.resolve("config");
        TranslationCache cache = new TranslationCache(config);
        // The last two arguments map the same key to its source text and its translated text.
        cache.merge("demo", "es_es", "test", Map.of("item.demo.stone", "Stone"), Map.of("item.demo.stone", "Piedra"));
        cache.merge("ftbquests_literal", "es_es", "test", Map.of("q", "Quest"), Map.of("q", "Mision"));
        Path overrides = config.resolve("modpack_translator").resolve("overrides");
        Files.createDirectories(overrides);
        Files.writeString(overrides.resolve("es_es.json"), "{\"item.demo.lamp\": \"Lampara\"}");

        Path pack = new ResourcePackExporter(cache, new TranslationAssets(config), game).export("es_es");

        // The returned path is absolute, and the folder is named modpack_translator_ followed by
        // the language code.
        assertEquals(game.resolve("resourcepacks").resolve("modpack_translator_es_es").toAbsolutePath(), pack);
        assertEquals(15, JsonParser.parseString(Files.readString(pack.resolve("pack.mcmeta"))).getAsJsonObject()
            .getAsJsonObject("pack").get("pack_format").getAsInt());
        assertTrue(Files.readString(pack.resolve("assets/demo/lang/es_es.json")).contains("Piedra"));
        assertTrue(Files.readString(pack.resolve("assets/ftbquests_literal/lang/es_es.json")).contains("Mision"));
        assertTrue(Files.readString(pack.resolve("assets/modpack_translator/lang/es_es.json")).contains("Lampara"));
    }

    @Test
    void hostileLanguageCodeStaysInsideResourcePacks() throws Exception {
        Path config = game.resolve("config");
        Path pack = new ResourcePackExporter(new TranslationCache(config), new TranslationAssets(config), game)
            .export("../../evil");

        // Whatever folder name the exporter derives from the hostile code, it must lie under
        // resourcepacks and still receive a pack.mcmeta.
        assertTrue(pack.startsWith(game.resolve("resourcepacks").toAbsolutePath()));
        assertTrue(Files.exists(pack.resolve("pack.mcmeta")));
    }
}
