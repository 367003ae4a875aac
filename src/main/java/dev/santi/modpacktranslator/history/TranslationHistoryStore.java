/*
 * Saves each translation run report as a pretty-printed JSON file, lists them back newest first,
 * and renders or exports one report as plain text. save and list are synchronized, so the stamp
 * counter and the pruning of old files never interleave with a listing. Both read the folder
 * through files(), whose reverse name order is the newest-first order. A store built by disabled()
 * has null paths, which makes save and list do nothing and export throw.
 */
package dev.santi.modpacktranslator.history;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.santi.modpacktranslator.Constants;
import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.api.TranslationHistoryEntry;
import dev.santi.modpacktranslator.api.TranslationRunReport;
import dev.santi.modpacktranslator.util.SafePathSegment;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Run reports stored as JSON under <config>/modpack_translator/history/. File names start with a
 * strictly increasing stamp, so name order is save order; only the newest MAX_REPORTS are kept.
 */
public final class TranslationHistoryStore {
    private static final int MAX_REPORTS = 20;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path root;
    private final Path historyRoot;
    /**
     * Last stamp handed out by this instance; it lives only in memory, so after a restart the
     * clock alone orders new names.
     */
    private long lastStamp;

    public TranslationHistoryStore(Path configDirectory) {
        this.root = configDirectory.resolve(Constants.MOD_ID);
        this.historyRoot = root.resolve("history");
    }

    /**
     * Leaves both paths null; save, list and export check for null before touching the disk.
     */
    private TranslationHistoryStore() {
        this.root = null;
        this.historyRoot = null;
    }

    /**
     * Stores and lists nothing.
     */
    public static TranslationHistoryStore disabled() {
        return new TranslationHistoryStore();
    }

    public synchronized void save(TranslationRunReport report) {
        if (historyRoot == null) {
            return;
        }
        // Taking the later of the clock and the previous stamp plus one keeps stamps strictly
        // rising: if the clock reads 1000 and the last stamp was 1000, this save gets 1001.
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        try {
            Files.createDirectories(historyRoot);
            // Zero-padding to fifteen digits makes text order match number order, so stamp 42 is
            // written as 000000000000042 and still sorts before 1000.
            Files.writeString(historyRoot.resolve(String.format("%015d-%s.json", lastStamp,
                SafePathSegment.sanitize(report.runId()))), GSON.toJson(report), StandardCharsets.UTF_8);
            // Pruning runs after the write, so the new report counts among the kept ones. With 23
            // files, indexes 20 to 22 (the three oldest) are deleted; with fewer than 20 the
            // sublist is empty.
            List<Path> files = files();
            for (Path old : files.subList(Math.min(MAX_REPORTS, files.size()), files.size())) {
                Files.deleteIfExists(old);
            }
        } catch (IOException exception) {
            Constants.LOG.warn("No se pudo guardar el historial de traduccion: {}", exception.getMessage());
        }
    }

    /**
     * Newest first. Unreadable reports are skipped.
     */
    public synchronized List<TranslationRunReport> list() {
        List<TranslationRunReport> reports = new ArrayList<>();
        // Returns a new mutable list, empty when disabled or before the first save.
        if (historyRoot == null || Files.notExists(historyRoot)) {
            return reports;
        }
        try {
            for (Path file : files()) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    TranslationRunReport report = GSON.fromJson(reader, TranslationRunReport.class);
                    if (report != null) {
                        reports.add(report);
                    }
                } catch (Exception exception) {
                    Constants.LOG.warn("Se ignora el informe danado {}: {}", file, exception.getMessage());
                }
            }
        } catch (IOException exception) {
            Constants.LOG.warn("No se pudo leer el historial de traduccion: {}", exception.getMessage());
        }
        return reports;
    }

    public String format(TranslationRunReport report) {
        // The report must carry a content selection; null fields elsewhere are appended as the
        // text "null" by StringBuilder.
        TranslationContentSelection selection = report.contentSelection();
        StringBuilder text = new StringBuilder()
            .append("Modpack Translator - informe de traduccion\n")
            .append("Ejecucion: ").append(report.runId()).append('\n')
            .append("Inicio: ").append(report.startedAt()).append('\n')
            .append("Fin: ").append(report.finishedAt()).append('\n')
            .append("Proveedor: ").append(report.provider()).append('\n')
            .append("Idioma: ").append(report.targetLanguage()).append('\n')
            .append("Contenido: ").append(selection.scope().id())
            .append(" | Namespace: ").append(selection.selectedNamespace())
            .append(" | Solo pendientes: ").append(selection.pendingOnly() ? "si" : "no")
            .append(" | Excluidos: ").append(String.join(", ", selection.excludedNamespaces())).append('\n')
            .append("En cola: ").append(report.queuedEntries())
            .append(" | Traducidas: ").append(report.translatedEntries())
            .append(" | Fallidas: ").append(report.failedEntries()).append('\n')
            .append("Cancelada: ").append(report.cancelled() ? "si" : "no").append('\n')
            .append("Error final: ").append(report.finalError()).append('\n')
            .append("Entradas: ").append(report.entries().size()).append('\n');
        for (TranslationHistoryEntry entry : report.entries()) {
            // Each entry line shows the translated text on success and the failure reason
            // otherwise.
            text.append(entry.translated() ? "[ok] " : "[fallo] ")
                .append(entry.namespace()).append(" | ")
                .append(entry.key()).append(" | ")
                .append(entry.sourceText()).append(" -> ")
                .append(entry.translated() ? entry.translatedText() : entry.reason()).append('\n');
        }
        return text.toString();
    }

    /**
     * Writes format(report) under <config>/modpack_translator/reports/ and returns the file.
     */
    public Path export(TranslationRunReport report) {
        if (root == null) {
            throw new IllegalStateException("El historial esta desactivado");
        }
        // The name comes only from the sanitized run id, so exporting the same run again
        // overwrites the earlier file.
        Path file = root.resolve("reports").resolve("informe-" + SafePathSegment.sanitize(report.runId()) + ".txt");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, format(report), StandardCharsets.UTF_8);
            return file.toAbsolutePath().normalize();
        } catch (IOException exception) {
            // Unlike save, export reports failure to the caller by wrapping the IOException.
            throw new UncheckedIOException("No se pudo exportar el informe", exception);
        }
    }

    private List<Path> files() throws IOException {
        // Only .json names are kept, and reverse natural order puts the largest stamp, the newest
        // report, first.
        try (Stream<Path> paths = Files.list(historyRoot)) {
            return paths.filter(path -> path.getFileName().toString().endsWith(".json"))
                .sorted(Comparator.reverseOrder())
                .toList();
        }
    }
}
