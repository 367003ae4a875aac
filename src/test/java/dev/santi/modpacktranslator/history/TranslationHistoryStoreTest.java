/*
 * Saves run reports through TranslationHistoryStore and reads them back. list must return reports
 * newest first and keep only twenty. format must render each entry as namespace, key and source
 * text followed by either the translation or the error. export must write exactly the formatted
 * text to a file under the modpack_translator config folder.
 */
package dev.santi.modpacktranslator.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.api.TranslationHistoryEntry;
import dev.santi.modpacktranslator.api.TranslationRunReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslationHistoryStoreTest {
    @TempDir
    Path config;

    /**
     * Only runId and entries vary between reports; the other fields are fixed, and this test
     * checks none of them.
     */
    private static TranslationRunReport report(String runId, List<TranslationHistoryEntry> entries) {
        return new TranslationRunReport(1, runId, "2026-01-01T00:00:00Z", "2026-01-01T00:00:01Z", "libre", "es_es",
            TranslationContentSelection.defaults(), entries.size(), 1, entries.size() - 1, false, "", entries);
    }

    @Test
    void listsNewestFirstKeepsTheNewestTwentyFormatsAndExports() throws Exception {
        TranslationHistoryStore store = new TranslationHistoryStore(config);
        // 22 empty runs plus one more make 23 saves; the 20 kept run from last back to run-3.
        for (int run = 0; run < 22; run++) {
            store.save(report("run-" + run, List.of()));
        }
        store.save(report("last", List.of(
            new TranslationHistoryEntry("demo", "item.demo.stone", "Stone", "Piedra", true, ""),
            new TranslationHistoryEntry("demo", "item.demo.wood", "Wood", "", false, "HTTP 403"))));

        List<TranslationRunReport> reports = store.list();
        assertEquals(20, reports.size());
        assertEquals("last", reports.get(0).runId());
        assertEquals("run-21", reports.get(1).runId());

        String text = store.format(reports.get(0));
        assertTrue(text.contains("demo | item.demo.stone | Stone -> Piedra"));
        // A failed entry shows its error where the translation would otherwise go.
        assertTrue(text.contains("demo | item.demo.wood | Wood -> HTTP 403"));

        Path exported = store.export(reports.get(0));
        assertTrue(exported.startsWith(config.resolve("modpack_translator").toAbsolutePath()));
        assertEquals(text, Files.readString(exported));
    }
}
