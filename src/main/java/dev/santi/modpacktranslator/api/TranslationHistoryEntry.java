/*
 * One translated or skipped entry in a run's history, with its source text, its result and a
 * reason.
 */
package dev.santi.modpacktranslator.api;

public record TranslationHistoryEntry(
    String namespace,
    String key,
    String sourceText,
    String translatedText,
    boolean translated,
    String reason
) {
    /**
     * Null text fields become empty strings, so readers never see null.
     */
    public TranslationHistoryEntry {
        namespace = safe(namespace);
        key = safe(key);
        sourceText = safe(sourceText);
        translatedText = safe(translatedText);
        reason = safe(reason);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
