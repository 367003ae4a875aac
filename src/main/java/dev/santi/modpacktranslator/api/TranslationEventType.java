/*
 * Kinds of events emitted for scanning, the queue, batches, cache clearing and config reloads.
 */
package dev.santi.modpacktranslator.api;

public enum TranslationEventType {
    SCAN_COMPLETED,
    QUEUE_STARTED,
    BATCH_COMPLETED,
    BATCH_FAILED,
    QUEUE_CANCELLED,
    QUEUE_COMPLETED,
    CACHE_CLEARED,
    CONFIG_RELOADED
}
