/*
 * Result of one explicit translation: the provider id, the number of entries requested, the
 * translations returned and the keys left untranslated.
 */
package dev.santi.modpacktranslator.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record TranslationBatchResult(
    String provider,
    int requestedEntries,
    Map<String, String> translations,
    Set<String> missingKeys
) {
    /**
     * Both collections are copied into unmodifiable insertion-ordered copies, and null collections
     * throw. The negative-count check runs after the copies.
     */
    public TranslationBatchResult {
        provider = Objects.requireNonNull(provider, "provider");
        translations = Collections.unmodifiableMap(new LinkedHashMap<>(translations));
        missingKeys = Collections.unmodifiableSet(new LinkedHashSet<>(missingKeys));
        if (requestedEntries < 0) {
            throw new IllegalArgumentException("requestedEntries no puede ser negativo");
        }
    }

    /**
     * Looks only at missingKeys, not at requestedEntries.
     */
    public boolean complete() {
        return missingKeys.isEmpty();
    }
}
