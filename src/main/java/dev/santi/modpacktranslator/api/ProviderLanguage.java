/*
 * A language offered by a provider, with its code trimmed and lowercased.
 */
package dev.santi.modpacktranslator.api;

public record ProviderLanguage(String code, String name) {
    public ProviderLanguage {
        code = code == null ? "" : code.trim().toLowerCase();
        // Uses the already normalized code as the fallback name. So (" EN ", null) gives the name
        // "en".
        name = name == null || name.isBlank() ? code : name.trim();
    }
}
