/*
 * Outcome of a provider connection test: whether it connected, the status code, the languages
 * offered and an error text.
 */
package dev.santi.modpacktranslator.api;

import java.util.List;

public record ProviderConnectionResult(
    boolean connected,
    int statusCode,
    List<ProviderLanguage> languages,
    String error
) {
    /**
     * A null language list becomes empty, and others are copied immutably. A null error becomes
     * "".
     */
    public ProviderConnectionResult {
        languages = languages == null ? List.of() : List.copyOf(languages);
        error = error == null ? "" : error;
    }
}
