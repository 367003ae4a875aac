/*
 * Stores translations on disk as one pretty-printed JSON file per namespace, under a language
 * subdirectory of the cache root. merge reads a file, adds non-blank translations paired with the
 * source text they came from, and writes the file back through a temporary file. validTranslations
 * returns only entries whose stored source still equals the current source, so edited source
 * strings are translated again. stats and allTranslations scan the directory tree, and both clear
 * forms delete parts of it. Every public method is synchronized on the instance, so merge's
 * read-modify-write cannot interleave with another call on the same object.
 */
package dev.santi.modpacktranslator.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.santi.modpacktranslator.Constants;
import dev.santi.modpacktranslator.api.TranslationCacheStats;
import dev.santi.modpacktranslator.util.SafePathSegment;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class TranslationCache {
    /**
     * A single shared instance writes indented JSON for every cache file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path root;

    public TranslationCache(Path configDirectory) {
        // The root is configDirectory/MOD_ID/cache, and each language gets its own subdirectory
        // below it.
        this.root = configDirectory.resolve(Constants.MOD_ID).resolve("cache");
    }

    // Only cached entries whose stored source still matches the current source are reused.
    public synchronized Map<String, String> validTranslations(
            String namespace,
            String targetLanguage,
            Map<String, String> currentSources) {
        // A missing or unreadable file comes back as an empty document, so the result is empty
        // rather than an error.
        CacheDocument document = read(namespace, targetLanguage);
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, CacheEntry> entry : document.entries.entrySet()) {
            String currentSource = currentSources.get(entry.getKey());
            CacheEntry cached = entry.getValue();
            // Example: a cached entry with source "Iron Ingot" is reused only if currentSources
            // maps the same key to exactly "Iron Ingot". A key absent from currentSources, or a
            // blank translation, is skipped.
            if (cached != null
                    && cached.translation != null
                    && !cached.translation.isBlank()
                    && currentSource != null
                    && currentSource.equals(cached.source)) {
                result.put(entry.getKey(), cached.translation);
            }
        }
        return result;
    }

    /**
     * Adds translations together with the source they were made from, replacing any earlier entry
     * for the same key and keeping all entries not named in this call. Keys with no source, and
     * null or blank translations, are skipped, but the file is still rewritten with the new
     * provider and language.
     */
    public synchronized void merge(
            String namespace,
            String targetLanguage,
            String provider,
            Map<String, String> sources,
            Map<String, String> translations) throws IOException {
        CacheDocument document = read(namespace, targetLanguage);
        document.targetLanguage = targetLanguage;
        document.provider = provider;
        for (Map.Entry<String, String> translated : translations.entrySet()) {
            String source = sources.get(translated.getKey());
            if (source == null || translated.getValue() == null || translated.getValue().isBlank()) {
                continue;
            }
            document.entries.put(translated.getKey(), new CacheEntry(source, translated.getValue()));
        }
        write(namespace, targetLanguage, document);
    }

    /**
     * Deletes the whole cache tree for all languages.
     */
    public synchronized void clear() throws IOException {
        deleteTree(root);
    }

    /**
     * A null or blank language is rejected with IllegalArgumentException before anything is
     * deleted.
     */
    public synchronized void clear(String targetLanguage) throws IOException {
        if (targetLanguage == null || targetLanguage.isBlank()) {
            throw new IllegalArgumentException("El idioma no puede estar vacio");
        }
        // The language is sanitised the same way path() sanitises it, so this deletes the
        // directory that merge writes into.
        deleteTree(root.resolve(SafePathSegment.sanitize(targetLanguage)));
        // Remove the cache root once no language directory is left.
        if (Files.isDirectory(root)) {
            try (var children = Files.list(root)) {
                if (children.findAny().isEmpty()) {
                    Files.deleteIfExists(root);
                }
            }
        }
    }

    /**
     * Counts language directories, distinct namespace names, JSON files, their total byte size and
     * non-blank translations. An I/O failure partway through is logged, and the totals gathered so
     * far are returned instead of an exception.
     */
    public synchronized TranslationCacheStats stats() {
        if (Files.notExists(root)) {
            return new TranslationCacheStats(0, 0, 0, 0, 0, Map.of());
        }

        Map<String, Integer> byLanguage = new LinkedHashMap<>();
        Set<String> namespaces = new LinkedHashSet<>();
        int cacheFiles = 0;
        int translations = 0;
        long diskBytes = 0;
        try (var languages = Files.list(root)) {
            // Sorting makes byLanguage iterate in path order, so the per-language listing keeps
            // the same order from one call to the next.
            for (Path languageRoot : languages
                    .filter(Files::isDirectory)
                    .sorted()
                    .toList()) {
                String language = languageRoot.getFileName().toString();
                int languageTranslations = 0;
                try (var files = Files.list(languageRoot)) {
                    for (Path file : files
                            .filter(Files::isRegularFile)
                            .filter(path -> path.getFileName().toString().endsWith(".json"))
                            .sorted()
                            .toList()) {
                        cacheFiles++;
                        diskBytes += Files.size(file);
                        String fileName = file.getFileName().toString();
                        // Strips the suffix; for example, create.json gives the namespace create,
                        // which is then loaded through the same path() that merge uses.
                        String namespace = fileName.substring(
                                0,
                                fileName.length() - ".json".length());
                        // Because this is a set, a namespace cached in two languages is counted
                        // once.
                        namespaces.add(namespace);
                        // A corrupt file still adds to the file count and byte total, but it
                        // contributes zero translations, because read() absorbs parse errors.
                        CacheDocument document = read(namespace, language);
                        int entries = (int) document.entries.values().stream()
                                .filter(value -> value != null
                                        && value.translation != null
                                        && !value.translation.isBlank())
                                .count();
                        languageTranslations += entries;
                        translations += entries;
                    }
                }
                byLanguage.put(language, languageTranslations);
            }
        } catch (IOException exception) {
            Constants.LOG.error("No se pudieron calcular las estadisticas de cache", exception);
        }
        return new TranslationCacheStats(
                byLanguage.size(),
                namespaces.size(),
                cacheFiles,
                translations,
                diskBytes,
                byLanguage);
    }

    private static void deleteTree(Path directory) throws IOException {
        if (Files.notExists(directory)) {
            return;
        }
        // Deepest paths first so directories are empty when deleted.
        try (var paths = Files.walk(directory)) {
            // Reverse lexical order puts a child such as cache/es/a.json before its parent
            // cache/es, because a path compares greater than its own prefix.
            for (Path path : paths.sorted((left, right) -> right.compareTo(left)).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Returns every non-blank cached translation for one language, grouped by namespace, without
     * checking whether the sources have changed. Namespaces with no usable entry are left out. The
     * outer and inner maps are immutable, and a listing error is logged and returns whatever was
     * gathered before it.
     */
    public synchronized Map<String, Map<String, String>> allTranslations(String targetLanguage) {
        Path languageRoot = root.resolve(SafePathSegment.sanitize(targetLanguage));
        if (Files.notExists(languageRoot)) {
            return Map.of();
        }

        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        try (var paths = Files.list(languageRoot)) {
            for (Path path : paths.filter(file -> file.getFileName().toString().endsWith(".json")).toList()) {
                String fileName = path.getFileName().toString();
                String namespace = fileName.substring(0, fileName.length() - ".json".length());
                CacheDocument document = read(namespace, targetLanguage);
                Map<String, String> translations = new LinkedHashMap<>();
                document.entries.forEach(
                        (key, value) -> {
                            if (value != null && value.translation != null && !value.translation.isBlank()) {
                                translations.put(key, value.translation);
                            }
                        });
                if (!translations.isEmpty()) {
                    result.put(namespace, Map.copyOf(translations));
                }
            }
        } catch (IOException exception) {
            Constants.LOG.error("No se pudo leer la cache completa de {}", targetLanguage, exception);
        }
        return Map.copyOf(result);
    }

    /**
     * Loads one namespace file and never returns null or throws. A missing file, empty input (for
     * which Gson returns null) or any read or parse failure yields a fresh empty document; only
     * the failure case is logged as a warning.
     */
    private CacheDocument read(String namespace, String targetLanguage) {
        Path path = path(namespace, targetLanguage);
        if (Files.notExists(path)) {
            return new CacheDocument();
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            CacheDocument document = GSON.fromJson(reader, CacheDocument.class);
            if (document == null) {
                return new CacheDocument();
            }
            // Handles an explicit null entries value in the JSON, so callers can always iterate
            // the map.
            if (document.entries == null) {
                document.entries = new HashMap<>();
            }
            return document;
        } catch (Exception exception) {
            Constants.LOG.warn("Se ignora la cache danada {}", path, exception);
            return new CacheDocument();
        }
    }

    /**
     * Writes to a .tmp sibling first and then moves it over the target, so an interrupted write
     * leaves the previous file in place instead of a truncated one.
     */
    private void write(String namespace, String targetLanguage, CacheDocument document) throws IOException {
        Path path = path(namespace, targetLanguage);
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            GSON.toJson(document, writer);
        }
        // Prefer an atomic replace; fall back to a plain move where unsupported.
        try {
            Files.move(
                    temporary,
                    path,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(
                    temporary,
                    path,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Both path segments go through SafePathSegment.sanitize, so every reader and writer maps the
     * same namespace and language pair to the same file.
     */
    private Path path(String namespace, String targetLanguage) {
        return root.resolve(SafePathSegment.sanitize(targetLanguage))
                .resolve(SafePathSegment.sanitize(namespace) + ".json");
    }

    /**
     * JSON shape of one cache file; Gson uses these field names as the property names.
     */
    private static final class CacheDocument {
        private int formatVersion = 1;
        private String targetLanguage = "";
        private String provider = "";
        private Map<String, CacheEntry> entries = new HashMap<>();
    }

    /**
     * One cached source and translation pair; Gson uses the no-argument constructor when reading.
     */
    private static final class CacheEntry {
        private String source;
        private String translation;

        private CacheEntry() {
        }

        private CacheEntry(String source, String translation) {
            this.source = source;
            this.translation = translation;
        }
    }
}
