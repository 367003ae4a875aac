/*
 * Holds the user settings as private fields with defaults that Gson reads and writes directly.
 * Callers see these settings only through accessors that normalize text or clamp numbers, so
 * hand-edited, null or out-of-range JSON values still give usable results. The raw fields are
 * never rewritten by the accessors, so a later save stores exactly what was loaded. The two
 * setters flatten provider and content-selection objects back into the plain string, boolean and
 * list fields that get serialized.
 */
package dev.santi.modpacktranslator.config;

import dev.santi.modpacktranslator.api.TranslationContentScope;
import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.api.TranslationProviderPreset;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class TranslatorConfig {
    private boolean enabled = true;
    private String sourceLanguage = "auto";
    /**
     * Kept as a mutable ArrayList so Gson can replace it. The accessor keeps this order and drops
     * later duplicates.
     */
    private List<String> preferredSourceLanguages = new ArrayList<>(List.of(
            "en_us", "zh_cn", "zh_tw", "ru_ru", "ja_jp", "ko_kr", "de_de", "fr_fr", "pt_br", "es_es"
    ));
    private String provider = "none";
    private String endpoint = "http://127.0.0.1:5000";
    private String apiKey = "";
    private int batchSize = 32;
    private int maxTranslationsPerReload = 500;
    private int maxRetries = 2;
    private long retryBaseDelayMillis = 750;
    private boolean manualOverridesTakePriority = true;
    private String contentScope = "all_mods";
    private String selectedNamespace = "";
    private boolean pendingOnly = true;
    private List<String> contentExcludedNamespaces = new ArrayList<>();
    /**
     * Separate from contentExcludedNamespaces, which only feeds contentSelection().
     */
    private List<String> excludedNamespaces = new ArrayList<>(List.of(
            "minecraft", "realms", "modpack_translator"
    ));

    public boolean enabled() {
        return enabled;
    }

    public String sourceLanguage() {
        // For example " EN-US " becomes "en_us", and a null or blank value becomes "auto".
        return normalizeMinecraftLanguage(sourceLanguage, "auto");
    }

    public boolean autoDetectSourceLanguage() {
        return sourceLanguage().equals("auto");
    }

    /**
     * A null list gives an empty list. "auto" is removed because it is not a concrete language.
     * Deduplication runs after normalization, so ["EN-us", "en_us", "auto", ""] gives ["en_us"].
     */
    public List<String> preferredSourceLanguages() {
        if (preferredSourceLanguages == null) {
            return List.of();
        }
        return preferredSourceLanguages.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> normalizeMinecraftLanguage(value, ""))
                .filter(value -> !value.isBlank() && !value.equals("auto"))
                .distinct()
                .toList();
    }

    public String provider() {
        // A null provider reads as "none". toLowerCase() uses the default locale.
        return provider == null ? "none" : provider.trim().toLowerCase();
    }

    public String endpoint() {
        return endpoint == null ? "" : endpoint.trim();
    }

    public String apiKey() {
        return apiKey == null ? "" : apiKey.trim();
    }

    public TranslationProviderSettings providerSettings() {
        // The preset is resolved from both the provider id and the endpoint, and the same trimmed
        // endpoint is also passed on as its own value.
        return new TranslationProviderSettings(
                TranslationProviderPreset.fromConfig(provider(), endpoint()),
                endpoint(),
                apiKey()
        );
    }

    public void setProviderSettings(TranslationProviderSettings settings) {
        // A null argument stores the DISABLED preset with an empty endpoint and key. The preset's
        // id is what gets persisted in provider.
        TranslationProviderSettings normalized = settings == null
                ? new TranslationProviderSettings(TranslationProviderPreset.DISABLED, "", "")
                : settings;
        this.provider = normalized.preset().id();
        this.endpoint = normalized.endpoint();
        this.apiKey = normalized.apiKey();
    }

    public int batchSize() {
        // Clamped to 1..100: 0 or a negative value gives 1, and 250 gives 100.
        return Math.max(1, Math.min(batchSize, 100));
    }

    public int maxTranslationsPerReload() {
        // Clamped to 1..10000.
        return Math.max(1, Math.min(maxTranslationsPerReload, 10000));
    }

    public int maxRetries() {
        // Clamped to 0..8, so 0 disables retries.
        return Math.max(0, Math.min(maxRetries, 8));
    }

    public long retryBaseDelayMillis() {
        // Clamped to 0..30000 ms.
        return Math.max(0, Math.min(retryBaseDelayMillis, 30_000));
    }

    public boolean manualOverridesTakePriority() {
        return manualOverridesTakePriority;
    }

    public TranslationContentSelection contentSelection() {
        // The scope is looked up from the stored id. The exclusions are normalized and then placed
        // in a LinkedHashSet, which keeps their first-seen order.
        return new TranslationContentSelection(
                TranslationContentScope.fromId(contentScope),
                selectedNamespace,
                pendingOnly,
                new LinkedHashSet<>(normalizedContentExclusions())
        );
    }

    public void setContentSelection(TranslationContentSelection selection) {
        TranslationContentSelection normalized = selection == null
                ? TranslationContentSelection.defaults()
                : selection;
        this.contentScope = normalized.scope().id();
        this.selectedNamespace = normalized.selectedNamespace();
        this.pendingOnly = normalized.pendingOnly();
        // Copied into an ArrayList, so later changes to the selection's collection do not reach
        // the stored config.
        this.contentExcludedNamespaces = new ArrayList<>(normalized.excludedNamespaces());
    }

    private List<String> normalizedContentExclusions() {
        return normalizeNamespaces(contentExcludedNamespaces);
    }

    public List<String> excludedNamespaces() {
        return normalizeNamespaces(excludedNamespaces);
    }

    /**
     * Null and blank entries are dropped, and the rest are trimmed and lower-cased before
     * deduplication, so [" Create", "create", null] gives ["create"].
     */
    private static List<String> normalizeNamespaces(List<String> namespaces) {
        return namespaces == null
                ? List.of()
                : namespaces.stream()
                        .filter(value -> value != null && !value.isBlank())
                        .map(value -> value.trim().toLowerCase())
                        .distinct()
                        .toList();
    }

    private static String normalizeMinecraftLanguage(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        // Hyphens become underscores, so "pt-BR" and "pt_br" match.
        return value.trim().toLowerCase().replace('-', '_');
    }
}
