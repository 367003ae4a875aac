/*
 * A timestamped progress notice from the translation queue, with batch counters and an optional
 * namespace and message.
 */
package dev.santi.modpacktranslator.api;

import java.time.Instant;

public record TranslationEvent(
    TranslationEventType type,
    Instant timestamp,
    String namespace,
    int completedBatches,
    int totalBatches,
    String message
) {
    /**
     * Null namespace and message become empty strings, and the other fields are kept as given.
     */
    public TranslationEvent {
        namespace = namespace == null ? "" : namespace;
        message = message == null ? "" : message;
    }

    /**
     * Stamps the event with the current time.
     */
    public static TranslationEvent of(
        TranslationEventType type,
        String namespace,
        int completedBatches,
        int totalBatches,
        String message
    ) {
        return new TranslationEvent(type, Instant.now(), namespace, completedBatches, totalBatches, message);
    }
}
