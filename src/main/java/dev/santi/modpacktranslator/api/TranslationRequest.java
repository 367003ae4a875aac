/*
 * Immutable request holding the source and target language codes, the key-to-text entries to
 * translate and a glossary. Both maps are null-checked and copied into unmodifiable,
 * insertion-ordered maps, so later changes to the caller's maps do not reach the request.
 */
package dev.santi.modpacktranslator.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record TranslationRequest(
        String sourceLanguage,
        String targetLanguage,
        Map<String, String> entries,
        Map<String, String> glossary
) {
    /**
     * Shorthand for a request with an empty glossary.
     */
    public TranslationRequest(String sourceLanguage, String targetLanguage, Map<String, String> entries) {
        this(sourceLanguage, targetLanguage, entries, Map.of());
    }

    public TranslationRequest {
        Objects.requireNonNull(sourceLanguage, "sourceLanguage");
        Objects.requireNonNull(targetLanguage, "targetLanguage");
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(glossary, "glossary");
        entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        glossary = Collections.unmodifiableMap(new LinkedHashMap<>(glossary));
    }
}
