/*
 * Built-in provider choices. Each has a config id, a default endpoint and whether it needs an API
 * key. The local presets default to a loopback endpoint on port 5000.
 */
package dev.santi.modpacktranslator.api;

public enum TranslationProviderPreset {
    GOOGLE_LOCAL("google_local", "http://127.0.0.1:5000", false),
    LIBRETRANSLATE_LOCAL("libretranslate_local", "http://127.0.0.1:5000", false),
    LIBRETRANSLATE_REMOTE("libretranslate_remote", "https://libretranslate.com", true),
    COMPATIBLE_SERVICE("compatible_service", "", false),
    DISABLED("none", "", false);

    private final String id;
    private final String defaultEndpoint;
    /**
     * Only LIBRETRANSLATE_REMOTE sets this to true.
     */
    private final boolean apiKeyRequired;

    TranslationProviderPreset(String id, String defaultEndpoint, boolean apiKeyRequired) {
        this.id = id;
        this.defaultEndpoint = defaultEndpoint;
        this.apiKeyRequired = apiKeyRequired;
    }

    public String id() {
        return id;
    }

    public String defaultEndpoint() {
        return defaultEndpoint;
    }

    public boolean apiKeyRequired() {
        return apiKeyRequired;
    }

    /**
     * The id is trimmed and lowercased before matching. The bare id "libretranslate" is resolved
     * by endpoint: a loopback host gives LIBRETRANSLATE_LOCAL and anything else gives
     * COMPATIBLE_SERVICE. A null or unmatched id gives DISABLED, whose own id is "none".
     */
    public static TranslationProviderPreset fromConfig(String id, String endpoint) {
        if (id != null) {
            String normalized = id.trim().toLowerCase();
            if (normalized.equals("libretranslate")) {
                return isLocal(endpoint) ? LIBRETRANSLATE_LOCAL : COMPATIBLE_SERVICE;
            }
            for (TranslationProviderPreset value : values()) {
                if (value.id.equals(normalized)) {
                    return value;
                }
            }
        }
        return DISABLED;
    }

    /**
     * Checks for the loopback names by substring anywhere in the trimmed, lowercased endpoint. A
     * null endpoint counts as not local.
     */
    private static boolean isLocal(String endpoint) {
        if (endpoint == null) {
            return false;
        }
        String normalized = endpoint.trim().toLowerCase();
        return normalized.contains("127.0.0.1") || normalized.contains("localhost") || normalized.contains("[::1]");
    }
}
