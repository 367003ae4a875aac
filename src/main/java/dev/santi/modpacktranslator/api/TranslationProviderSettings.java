/*
 * The provider settings a user configures: a preset, an endpoint and an API key.
 */
package dev.santi.modpacktranslator.api;

public record TranslationProviderSettings(
    TranslationProviderPreset preset,
    String endpoint,
    String apiKey
) {
    /**
     * A null preset becomes DISABLED, and a null endpoint or key becomes "". Values are trimmed.
     */
    public TranslationProviderSettings {
        preset = preset == null ? TranslationProviderPreset.DISABLED : preset;
        endpoint = endpoint == null ? "" : endpoint.trim();
        apiKey = apiKey == null ? "" : apiKey.trim();
    }

    /**
     * True only when the preset needs a key and the key is blank.
     */
    public boolean apiKeyMissing() {
        return preset.apiKeyRequired() && apiKey.isBlank();
    }

    /**
     * Prints "<redacted>" in place of the key, so logging the settings never shows it.
     */
    @Override
    public String toString() {
        return "TranslationProviderSettings[preset=" + preset + ", endpoint=" + endpoint + ", apiKey=<redacted>]";
    }
}
