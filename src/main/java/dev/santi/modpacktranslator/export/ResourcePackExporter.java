/*
 * Writes one language's translations as a resource pack folder under the game's resourcepacks
 * directory. export first turns the language into a safe folder name and checks that the folder
 * stays inside the base directory. It then deletes any earlier export at that path and writes
 * pack.mcmeta. Finally it writes one lang JSON file per namespace, built from the cached
 * translations with manual overrides placed under the mod's own namespace. It returns the folder
 * it wrote.
 */
package dev.santi.modpacktranslator.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.santi.modpacktranslator.BuildInfo;
import dev.santi.modpacktranslator.Constants;
import dev.santi.modpacktranslator.cache.TranslationCache;
import dev.santi.modpacktranslator.config.TranslationAssets;
import dev.santi.modpacktranslator.util.SafePathSegment;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class ResourcePackExporter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final TranslationCache cache;
    private final TranslationAssets assets;
    private final Path resourcePacksDirectory;

    public ResourcePackExporter(TranslationCache cache, TranslationAssets assets, Path gameDirectory) {
        this.cache = cache;
        this.assets = assets;
        // The base is made absolute and normalized so the startsWith check below compares paths of
        // the same form.
        this.resourcePacksDirectory = gameDirectory.resolve("resourcepacks").toAbsolutePath().normalize();
    }

    public Path export(String language) throws IOException {
        String safeLanguage = SafePathSegment.sanitize(language);
        Path output = resourcePacksDirectory.resolve("modpack_translator_" + safeLanguage).normalize();
        // The output path is checked before deleteTree runs, so a bad name can never delete
        // anything outside resourcepacks.
        if (!output.startsWith(resourcePacksDirectory)) {
            throw new IOException("Ruta de exportacion invalida");
        }
        // Clearing the old pack first means namespaces no longer in the cache leave no stale lang
        // files.
        deleteTree(output);
        Files.createDirectories(output);
        writePackMetadata(output, language);
        // The cache result is copied into a LinkedHashMap so the override put below never changes
        // the cache's own map. Iteration follows the cache map's order.
        Map<String, Map<String, String>> byNamespace = new LinkedHashMap<>(cache.allTranslations(language));
        Map<String, String> overrides = assets.loadOverrides(language);
        if (!overrides.isEmpty()) {
            // Overrides replace any cached entry for the mod's own namespace as a whole; they are
            // not merged with it.
            byNamespace.put(Constants.MOD_ID, overrides);
        }
        for (Map.Entry<String, Map<String, String>> namespace : byNamespace.entrySet()) {
            // Namespace and language are both sanitized here, while the pack description uses the
            // raw language text.
            Path languageFile = output.resolve("assets")
                    .resolve(SafePathSegment.sanitize(namespace.getKey()))
                    .resolve("lang")
                    .resolve(safeLanguage + ".json");
            Files.createDirectories(languageFile.getParent());
            try (Writer writer = Files.newBufferedWriter(languageFile, StandardCharsets.UTF_8)) {
                GSON.toJson(namespace.getValue(), writer);
            }
        }
        return output;
    }

    private static void writePackMetadata(Path output, String language) throws IOException {
        // Map.of gives no fixed key order, so "pack_format" and "description" may be written in
        // either order.
        Map<String, Object> pack = Map.of("pack", Map.of(
                "pack_format", BuildInfo.RESOURCE_PACK_FORMAT,
                "description", "Traducciones " + language + " generadas por Modpack Translator API"
        ));
        try (Writer writer = Files.newBufferedWriter(output.resolve("pack.mcmeta"), StandardCharsets.UTF_8)) {
            GSON.toJson(pack, writer);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.notExists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse ordering puts each child before its parent, so every directory is already
            // empty when it is deleted. The walk is collected to a list before any deletion
            // starts.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
