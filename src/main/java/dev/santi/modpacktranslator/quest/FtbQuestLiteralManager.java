/*
 * Replaces literal title, subtitle and description strings in `.snbt` quest files with braced
 * generated translation keys, and records each key's original text in a JSON manifest.
 * scanAndRewrite drives the work: it loads the manifest, walks the quest files in sorted order and
 * passes each to transform. transform finds literals by line patterns or an inline scanner and
 * routes each through replaceLiteral. Each changed file is backed up and then replaced atomically.
 * Keys that are no longer referenced are pruned before the manifest is saved. The key-to-text map
 * and counts are published through volatile fields that readers access without locking, while
 * scans themselves are serialized.
 */
package dev.santi.modpacktranslator.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.santi.modpacktranslator.Constants;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Migra los textos literales de FTB Quests a claves de traducción estables,
 * guardando una copia de seguridad de cada archivo modificado y un manifiesto
 * con los textos originales.
 */
public final class FtbQuestLiteralManager {
    public static final String CACHE_NAMESPACE = "ftbquests_literal";
    /**
     * Every generated key starts with this prefix, and GENERATED_KEY relies on it to recognise
     * keys already written into files.
     */
    private static final String KEY_PREFIX = "modpack_translator.ftb.literal.";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Names one backup folder per scan, down to milliseconds, so scans in the same second get
     * separate folders.
     */
    private static final DateTimeFormatter BACKUP_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);

    /**
     * Matches a whole line holding one quoted field value. Group 1 is the indentation, 2 the field
     * name, 3 the colon with its spacing, 4 the still-escaped contents, and 5 the trailing spaces,
     * optional // comment and line break; the line break is needed because split lines keep their
     * newline.
     */
    private static final Pattern NAMED_STRING = Pattern.compile(
            "^(\\s*)(title|subtitle|description)(\\s*:\\s*)\"((?:\\\\.|[^\"\\\\])*)\"(\\s*(?://.*)?(?:\\r?\\n)?)$");
    /**
     * Used with find() to detect the line that opens a description list.
     */
    private static final Pattern DESCRIPTION_START = Pattern.compile("^\\s*description\\s*:\\s*\\[");
    /**
     * Matches a line inside a multi-line description that holds a single quoted element,
     * optionally followed by a comma, a comment and the line break.
     */
    private static final Pattern LIST_STRING = Pattern.compile(
            "^(\\s*)\"((?:\\\\.|[^\"\\\\])*)\"(\\s*,?\\s*(?://.*)?(?:\\r?\\n)?)$");
    /**
     * Twenty-four lowercase hex digits, which are the 12 hash bytes that generatedKey emits.
     */
    private static final Pattern GENERATED_KEY =
            Pattern.compile("\\{" + Pattern.quote(KEY_PREFIX) + "[0-9a-f]{24}}");
    private static final Pattern BRACED_KEY = Pattern.compile("\\{[^{}]+}");
    /**
     * Matches identifiers such as "minecraft:stone" or "#forge:ingots", so that they are never
     * turned into keys.
     */
    private static final Pattern RESOURCE_LOCATION =
            Pattern.compile("#?[a-z0-9_.-]+:[a-z0-9_./-]+", Pattern.CASE_INSENSITIVE);
    /**
     * Matches dotted lowercase identifiers such as "item.foo.bar". The pattern has no
     * case-insensitive flag, so "Item.Foo" still counts as text.
     */
    private static final Pattern KEY_LIKE = Pattern.compile("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)+");
    private static final Pattern HEX_ID = Pattern.compile("[0-9A-F]{16}");

    private final Path questsRoot;
    private final Path manifestPath;
    private final Path backupsRoot;
    /**
     * Both volatile fields are replaced whole with new values and are never mutated, so readers
     * always see one complete scan.
     */
    private volatile Map<String, String> sourceEntries = Map.of();
    private volatile ScanResult lastScan = new ScanResult(0, 0, 0);

    public FtbQuestLiteralManager(Path questsRoot, Path storageRoot) {
        this.questsRoot = questsRoot.toAbsolutePath().normalize();
        Path normalizedStorage = storageRoot.toAbsolutePath().normalize();
        this.manifestPath = normalizedStorage.resolve("ftb_quest_literals.json");
        this.backupsRoot = normalizedStorage.resolve("backups").resolve("ftb_quests");
    }

    /**
     * Builds an instance with null paths. scanAndRewrite tests questsRoot first, so the null
     * manifest and backup paths are never touched.
     */
    private FtbQuestLiteralManager() {
        this.questsRoot = null;
        this.manifestPath = null;
        this.backupsRoot = null;
    }

    public static FtbQuestLiteralManager disabled() {
        return new FtbQuestLiteralManager();
    }

    public Map<String, String> sourceEntries() {
        return sourceEntries;
    }

    public ScanResult lastScan() {
        return lastScan;
    }

    public synchronized ScanResult scanAndRewrite() {
        // A missing root clears the published results instead of keeping those from an earlier
        // scan.
        if (questsRoot == null || Files.notExists(questsRoot)) {
            sourceEntries = Map.of();
            lastScan = new ScanResult(0, 0, 0);
            return lastScan;
        }

        Manifest manifest = readManifest();
        Map<String, LiteralEntry> entries = new LinkedHashMap<>(manifest.entries);
        // Collects every key that survives pruning at the end of the scan.
        Set<String> usedKeys = new LinkedHashSet<>();
        int scanned = 0;
        int modified = 0;

        // All files changed in one scan share this folder. It is created only when the first
        // backup is written.
        Path backupBatch = backupsRoot.resolve(BACKUP_TIME.format(LocalDateTime.now()));
        try (Stream<Path> paths = Files.walk(questsRoot)) {
            // Sorting makes the processing order repeatable between runs.
            for (Path file : paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".snbt"))
                    .sorted()
                    .toList()) {
                scanned++;
                Path relative = questsRoot.relativize(file.toAbsolutePath().normalize());
                // Forward slashes make the hashed path and the stored relativePath identical on
                // every OS, so keys stay stable.
                String relativeName = relative.toString().replace('\\', '/');
                try {
                    String original = Files.readString(file, StandardCharsets.UTF_8);
                    // Keys that a file already contains are kept alive, but only keys the manifest
                    // knows; other key-shaped text is ignored.
                    findGeneratedKeys(original, entries.keySet(), usedKeys);
                    // entries includes keys added by earlier files in this scan, so collision
                    // checks see them.
                    TransformResult result = transform(relativeName, original, entries);
                    if (result.changed()) {
                        // A failed backup throws before the write, so the file is left untouched
                        // and its new keys are never recorded.
                        backup(file, relative, backupBatch);
                        writeAtomically(file, result.content());
                        // New keys are merged only after the rewritten file is in place.
                        entries.putAll(result.entries());
                        usedKeys.addAll(result.entries().keySet());
                        modified++;
                    }
                } catch (Exception exception) {
                    Constants.LOG.warn("No se pudo preparar la quest literal {}: {}",
                            file, rootMessage(exception));
                    // The keys recorded for a file that could not be read stay in the manifest.
                    entries.forEach((key, entry) -> {
                        if (entry != null && relativeName.equals(entry.relativePath)) {
                            usedKeys.add(key);
                        }
                    });
                }
            }
        } catch (Exception exception) {
            Constants.LOG.warn("No se pudieron enumerar las quests literales en {}: {}",
                    questsRoot, rootMessage(exception));
            // A walk that fails partway has not seen every file, so no key is pruned.
            usedKeys.addAll(entries.keySet());
        }

        // A key stays in the manifest only if it appeared in a file read during this scan, belongs
        // to a file that could not be read, or was created now. Entries for text that has since
        // been removed are dropped.
        entries.keySet().removeIf(key -> !usedKeys.contains(key));
        // The manifest is rewritten on every scan, even when no file changed, because pruning may
        // have removed keys.
        writeManifest(entries);
        Map<String, String> sources = new LinkedHashMap<>();
        entries.forEach((key, value) -> {
            // Entries with no usable source stay in the manifest but are left out of the published
            // map.
            if (value != null && value.source != null && !value.source.isBlank()) {
                sources.put(key, value.source);
            }
        });
        // Map.copyOf gives an unmodifiable map without the manifest's iteration order.
        sourceEntries = Map.copyOf(sources);
        // literalEntries counts published texts, not manifest entries.
        lastScan = new ScanResult(scanned, modified, sources.size());
        if (!sources.isEmpty() || modified > 0) {
            Constants.LOG.info("FTB Quests literales: {} archivos, {} modificados, {} textos",
                    scanned, modified, sources.size());
        }
        return lastScan;
    }

    private TransformResult transform(String relativePath, String content,
                                      Map<String, LiteralEntry> existing) {
        // Compares the whole relative path, so only a data.snbt directly under the root is
        // skipped; one in a subfolder is still processed.
        if (relativePath.equalsIgnoreCase("data.snbt")) {
            return new TransformResult(content, Map.of());
        }

        // The lookbehind keeps each '\n' on the end of its line, so appending the outputs rebuilds
        // the content exactly. The -1 limit keeps a trailing empty piece.
        String[] lines = content.split("(?<=\\n)", -1);
        StringBuilder transformed = new StringBuilder(content.length());
        Map<String, LiteralEntry> discovered = new LinkedHashMap<>();
        // Holds the bracket nesting of an open multi-line description list, and 0 outside one.
        int descriptionDepth = 0;

        for (String line : lines) {
            String output = line;
            // Inside a list, only lines holding exactly one quoted element are replaced. Lines
            // with objects or several strings pass through unchanged.
            if (descriptionDepth > 0) {
                Matcher listValue = LIST_STRING.matcher(line);
                if (listValue.matches()) {
                    output = replaceLiteral(relativePath, "description", listValue.group(2),
                            listValue.group(1), "\"", "\"" + listValue.group(3),
                            existing, discovered);
                }
                // Depth is updated after the replacement. For "description: [", then "\"Hi\",",
                // then "]", the depth goes 1, 1, 0, so only the middle line is rewritten.
                descriptionDepth += bracketDelta(line);
                if (descriptionDepth <= 0) {
                    descriptionDepth = 0;
                }
            } else {
                Matcher named = NAMED_STRING.matcher(line);
                if (named.matches()) {
                    output = replaceLiteral(relativePath, named.group(2), named.group(4),
                            named.group(1) + named.group(2) + named.group(3), "\"",
                            "\"" + named.group(5), existing, discovered);
                } else if (DESCRIPTION_START.matcher(line).find()) {
                    int depth = bracketDelta(line);
                    // A delta of zero means the list opens and closes on this line, as in
                    // description: ["a", "b"]. A positive delta enters multi-line mode, and a
                    // negative one is clamped to 0.
                    if (depth == 0) {
                        output = replaceInlineDescriptionLiterals(
                                relativePath, line, existing, discovered);
                    } else {
                        descriptionDepth = Math.max(0, depth);
                    }
                }
            }
            transformed.append(output);
        }
        return new TransformResult(transformed.toString(), Map.copyOf(discovered));
    }

    /**
     * Sustituye los literales de una descripción escrita en una sola línea. Solo se
     * traducen literales situados en el nivel de la propia lista de descripción;
     * atributos anidados de componentes permanecen intactos.
     */
    private String replaceInlineDescriptionLiterals(String relativePath, String line,
                                                    Map<String, LiteralEntry> existing,
                                                    Map<String, LiteralEntry> discovered) {
        int arrayStart = line.indexOf('[');
        if (arrayStart < 0) {
            return line;
        }

        StringBuilder output = new StringBuilder(line.length());
        // cursor marks how much of the line has already been copied into output.
        int cursor = 0;
        int squareDepth = 0;
        int objectDepth = 0;
        // For description: ["Hi", {text: "x"}] the scan replaces "Hi" at depth 1 and skips "x"
        // inside the braces. It stops at the closing ']' and copies the remainder as it is.
        for (int index = arrayStart; index < line.length(); index++) {
            char current = line.charAt(index);
            if (current == '"') {
                int closingQuote = findClosingQuote(line, index + 1);
                if (closingQuote < 0) {
                    // An unterminated quote ends the scan, and the rest of the line is copied
                    // verbatim.
                    break;
                }
                // Esta comprobación usa la profundidad previa al literal: solo los
                // elementos directos de la lista pueden sustituirse.
                if (squareDepth == 1 && objectDepth == 0) {
                    String rawValue = line.substring(index + 1, closingQuote);
                    String original = line.substring(index, closingQuote + 1);
                    String replacement = replaceLiteral(relativePath, "description", rawValue, "",
                            "\"", "\"", existing, discovered);
                    if (!replacement.equals(original)) {
                        output.append(line, cursor, index);
                        output.append(replacement);
                        cursor = closingQuote + 1;
                    }
                }
                // Jumping past the string keeps brackets and braces inside it from changing the
                // depths.
                index = closingQuote;
            } else if (current == '[') {
                squareDepth++;
            } else if (current == ']') {
                squareDepth--;
                if (squareDepth == 0) {
                    break;
                }
            } else if (squareDepth > 0 && current == '{') {
                objectDepth++;
            } else if (squareDepth > 0 && current == '}' && objectDepth > 0) {
                objectDepth--;
            }
        }
        output.append(line, cursor, line.length());
        return output.toString();
    }

    /**
     * Returns the index of the first quote not escaped by a backslash, or -1 if the line has none.
     */
    private static int findClosingQuote(String value, int start) {
        boolean escaped = false;
        for (int index = start; index < value.length(); index++) {
            char current = value.charAt(index);
            if (escaped) {
                escaped = false;
            } else if (current == '\\') {
                escaped = true;
            } else if (current == '"') {
                return index;
            }
        }
        return -1;
    }

    private String replaceLiteral(String relativePath, String field, String rawValue,
                                  String prefix, String openingQuote, String suffix,
                                  Map<String, LiteralEntry> existing,
                                  Map<String, LiteralEntry> discovered) {
        String source;
        try {
            source = GSON.fromJson("\"" + rawValue + "\"", String.class);
        } catch (Exception exception) {
            // Unparseable or untranslatable values are rebuilt from their parts, so the line is
            // unchanged.
            return prefix + openingQuote + rawValue + suffix;
        }
        if (!shouldTranslate(source)) {
            return prefix + openingQuote + rawValue + suffix;
        }

        // The same path, field and text always hash to the same key, so rescanning reuses keys.
        // For a different text that hashes onto a stored key, the field is salted with "#1", "#2"
        // and so on until the key is free or holds the same text.
        String key = generatedKey(relativePath, field, source);
        LiteralEntry collision = existing.get(key);
        int salt = 1;
        while (collision != null && !source.equals(collision.source)) {
            key = generatedKey(relativePath, field + "#" + salt++, source);
            collision = existing.get(key);
        }

        discovered.put(key, new LiteralEntry(source, relativePath, field));
        // The braced replacement matches BRACED_KEY, so later scans leave it alone.
        return prefix + openingQuote + "{" + key + "}" + suffix;
    }

    /**
     * Trims the value and rejects empty text, braced keys, resource locations, 16-digit uppercase
     * hex IDs and dotted keys. It also rejects text without any letter, such as "12345".
     */
    private static boolean shouldTranslate(String value) {
        String text = value.trim();
        return !text.isEmpty()
                && !BRACED_KEY.matcher(text).matches()
                && !RESOURCE_LOCATION.matcher(text).matches()
                && !HEX_ID.matcher(text).matches()
                && !KEY_LIKE.matcher(text).matches()
                && text.codePoints().anyMatch(Character::isLetter);
    }

    /**
     * Returns the net count of '[' minus ']' outside quotes. For example, description: [ gives 1
     * and "a[b]" gives 0; backslash escapes are honoured only inside quotes.
     */
    private static int bracketDelta(String line) {
        int delta = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int index = 0; index < line.length(); index++) {
            char current = line.charAt(index);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (current == '\\' && quoted) {
                escaped = true;
                continue;
            }
            if (current == '"') {
                quoted = !quoted;
                continue;
            }
            if (!quoted && current == '[') {
                delta++;
            } else if (!quoted && current == ']') {
                delta--;
            }
        }
        return delta;
    }

    private static void findGeneratedKeys(String content, Set<String> knownKeys, Set<String> usedKeys) {
        Matcher matcher = GENERATED_KEY.matcher(content);
        while (matcher.find()) {
            String wrapped = matcher.group();
            // Strips the surrounding braces to get the bare key.
            String key = wrapped.substring(1, wrapped.length() - 1);
            if (knownKeys.contains(key)) {
                usedKeys.add(key);
            }
        }
    }

    private void backup(Path source, Path relative, Path backupBatch) throws Exception {
        // After normalization the destination must stay under the batch folder, or the backup is
        // refused.
        Path destination = backupBatch.resolve(relative).normalize();
        if (!destination.startsWith(backupBatch.normalize())) {
            throw new IllegalStateException("Ruta de backup fuera del directorio permitido");
        }
        Files.createDirectories(destination.getParent());
        Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void writeAtomically(Path path, String content) throws Exception {
        // The temporary file sits beside the target, so the move stays on one filesystem. The code
        // falls back to a plain replacing move when an atomic one is unsupported.
        Path temporary = path.resolveSibling(path.getFileName() + ".modpack_translator.tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A missing, empty or unreadable manifest yields an empty one, so a broken manifest never
     * stops a scan.
     */
    private Manifest readManifest() {
        if (Files.notExists(manifestPath)) {
            return new Manifest();
        }
        try (Reader reader = Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8)) {
            Manifest manifest = GSON.fromJson(reader, Manifest.class);
            if (manifest == null) {
                return new Manifest();
            }
            if (manifest.entries == null) {
                manifest.entries = new HashMap<>();
            }
            return manifest;
        } catch (Exception exception) {
            Constants.LOG.warn("Se ignora el manifiesto de FTB Quests dañado {}: {}",
                    manifestPath, rootMessage(exception));
            return new Manifest();
        }
    }

    /**
     * Uses the same write-then-move approach as writeAtomically. Failures are only logged, and the
     * published results are still updated.
     */
    private void writeManifest(Map<String, LiteralEntry> entries) {
        try {
            Files.createDirectories(manifestPath.getParent());
            Path temporary = manifestPath.resolveSibling(manifestPath.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(new Manifest(entries), writer);
            }
            try {
                Files.move(temporary, manifestPath, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, manifestPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception exception) {
            Constants.LOG.warn("No se pudo guardar el manifiesto de FTB Quests {}: {}",
                    manifestPath, rootMessage(exception));
        }
    }

    private static String generatedKey(String relativePath, String field, String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // NUL separators keep path "a" with field "bc" apart from path "ab" with field "c".
            byte[] hash = digest.digest((relativePath + "\0" + field + "\0" + source)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(KEY_PREFIX);
            // Only the first 12 of the 32 hash bytes are used, giving 24 hex characters.
            for (int index = 0; index < 12; index++) {
                value.append(String.format(Locale.ROOT, "%02x", hash[index]));
            }
            return value.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo generar una clave estable", exception);
        }
    }

    /**
     * Follows the cause chain to the deepest exception and falls back to its class name when it
     * has no message.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName()
                : current.getMessage();
    }

    public record ScanResult(int filesScanned, int filesModified, int literalEntries) {
    }

    private record TransformResult(String content, Map<String, LiteralEntry> entries) {
        /**
         * A file counts as changed exactly when at least one literal was replaced, since every
         * replacement adds an entry.
         */
        private boolean changed() {
            return !entries.isEmpty();
        }
    }

    /**
     * Serialized by Gson. formatVersion is written with each manifest but never checked on
     * reading.
     */
    private static final class Manifest {
        private int formatVersion = 1;
        private Map<String, LiteralEntry> entries = new LinkedHashMap<>();

        private Manifest() {
        }

        private Manifest(Map<String, LiteralEntry> entries) {
            this.entries = new LinkedHashMap<>(entries);
        }
    }

    /**
     * The no-argument constructor lets Gson build entries when reading the manifest.
     */
    private static final class LiteralEntry {
        private String source;
        private String relativePath;
        private String field;

        private LiteralEntry() {
        }

        private LiteralEntry(String source, String relativePath, String field) {
            this.source = source;
            this.relativePath = relativePath;
            this.field = field;
        }
    }
}
