/*
 * Value snapshot of translator state for display: whether it is enabled or working, the active
 * provider and language, entry counts by origin and outcome, batch progress and the last error.
 */
package dev.santi.modpacktranslator.api;

public record TranslationStatus(
        boolean enabled,
        boolean inProgress,
        boolean cancellationRequested,
        String provider,
        String targetLanguage,
        int discoveredEntries,
        int entriesProvidedByPacks,
        int manualEntriesApplied,
        int cachedEntriesApplied,
        int literalQuestEntries,
        int queuedEntries,
        int translatedEntries,
        int failedEntries,
        int completedBatches,
        int totalBatches,
        String lastError
) {
}
