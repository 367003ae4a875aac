/*
 * Record of one translation run: its timing, provider, target language, content selection, entry
 * counts and per-entry history. The compact constructor replaces nulls, so readers never see them
 * in these fields. Null strings become empty, a missing selection becomes the defaults, and the
 * entry list becomes an immutable copy.
 */
package dev.santi.modpacktranslator.api;

import java.util.List;

public record TranslationRunReport(
        int schemaVersion,
        String runId,
        String startedAt,
        String finishedAt,
        String provider,
        String targetLanguage,
        TranslationContentSelection contentSelection,
        int queuedEntries,
        int translatedEntries,
        int failedEntries,
        boolean cancelled,
        String finalError,
        List<TranslationHistoryEntry> entries
) {
    public TranslationRunReport {
        runId = safe(runId);
        startedAt = safe(startedAt);
        finishedAt = safe(finishedAt);
        provider = safe(provider);
        targetLanguage = safe(targetLanguage);
        contentSelection = contentSelection == null
                ? TranslationContentSelection.defaults()
                : contentSelection;
        finalError = safe(finalError);
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
