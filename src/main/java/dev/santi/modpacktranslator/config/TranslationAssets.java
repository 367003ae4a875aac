/*
 * Reads per-language JSON maps of overrides and glossary terms from two folders under the mod's
 * config directory. Both loaders share one reader that turns a missing, empty or broken file into
 * an empty map, so callers never see an exception or null.
 */
package dev.santi.modpacktranslator.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.santi.modpacktranslator.Constants;
import dev.santi.modpacktranslator.util.SafePathSegment;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-language files the player drops into the config folder:
 * <config>/modpack_translator/overrides/<language>.json (translation key -> text) and
 * <config>/modpack_translator/glossary/<language>.json (term -> replacement).
 */
public final class TranslationAssets {
    private static final Gson GSON = new Gson();
    private final Path root;

    public TranslationAssets(Path configDirectory) {
        this.root = configDirectory.resolve(Constants.MOD_ID);
    }

    public Map<String, String> loadOverrides(String language) {
        return read(root.resolve("overrides"), language);
    }

    public Map<String, String> loadGlossary(String language) {
        return read(root.resolve("glossary"), language);
    }

    /**
     * A missing file gives an empty map; an unreadable one is logged and gives an empty map too.
     */
    private static Map<String, String> read(Path folder, String language) {
        // The language is sanitized before it becomes a file name; for example "../en_US" becomes
        // ".._en_us", so the file stays inside the folder.
        Path file = folder.resolve(SafePathSegment.sanitize(language) + ".json");
        if (Files.notExists(file)) {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, String> values = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, String>>() {
            }.getType());
            // Gson can return null here. The unmodifiable wrapper keeps the LinkedHashMap's file
            // order and stops callers from editing the loaded values.
            return values == null ? Map.of() : Collections.unmodifiableMap(values);
        } catch (Exception exception) {
            Constants.LOG.warn("Se ignora el archivo ilegible {}: {}", file, exception.getMessage());
            return Map.of();
        }
    }
}
