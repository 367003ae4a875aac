/*
 * Loads and saves the translator settings as pretty-printed JSON in one file inside the given
 * config directory. Every path through load ends by calling save. When the file is missing, the
 * defaults are written. When it parses, the parsed settings are written back, so fields absent
 * from the file are stored with their default values. When reading or parsing fails, the bad file
 * is first moved to a ".broken" sibling and then defaults are written. save is synchronized, so
 * concurrent saves on one instance do not interleave.
 */
package dev.santi.modpacktranslator.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.santi.modpacktranslator.Constants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path path;

    public ConfigManager(Path configDirectory) {
        // The stored path keeps whatever form the caller's directory had. path() gives the
        // absolute, normalized form.
        this.path = configDirectory.resolve("modpack_translator.json");
    }

    public Path path() {
        return path.toAbsolutePath().normalize();
    }

    public TranslatorConfig load() {
        try {
            // save opens its writer without creating parent directories, so the directory must
            // exist before any branch below saves.
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                TranslatorConfig defaults = new TranslatorConfig();
                save(defaults);
                return defaults;
            }
            TranslatorConfig resolved;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                TranslatorConfig config = GSON.fromJson(reader, TranslatorConfig.class);
                // Gson returns null for an empty file, so an empty file loads as defaults instead
                // of a null config.
                resolved = config == null ? new TranslatorConfig() : config;
            }
            save(resolved);
            return resolved;
        } catch (Exception exception) {
            // The catch also covers Gson's unchecked parse exceptions. The broken file must be
            // moved before defaults are saved, or the save would overwrite its content.
            Constants.LOG.error("No se pudo leer {}. Se usara la configuracion predeterminada.", path, exception);
            preserveBrokenFile();
            TranslatorConfig defaults = new TranslatorConfig();
            save(defaults);
            return defaults;
        }
    }

    public synchronized void save(TranslatorConfig config) {
        // An existing file is truncated. An I/O failure is only logged, so callers cannot tell the
        // save failed.
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        } catch (IOException exception) {
            Constants.LOG.error("No se pudo guardar la configuracion {}", path, exception);
        }
    }

    private void preserveBrokenFile() {
        if (Files.notExists(path)) {
            return;
        }
        try {
            // REPLACE_EXISTING means only the most recent broken copy is kept.
            Files.move(path, path.resolveSibling(path.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            Constants.LOG.warn("No se pudo conservar una copia de la configuracion danada", exception);
        }
    }
}
