/*
 * Static facade for other mods. It checks arguments and forwards each call to the client service
 * or to ModpackTranslator. Null arguments throw NullPointerException naming the parameter before
 * anything is delegated. Every method except getTranslationProvider and testProviderConnection
 * throws IllegalStateException before initializeClient has run. Providers installed here stay in
 * use across reloadConfiguration until useConfiguredTranslationProvider or setProviderSettings
 * switches back to the configured one.
 */
package dev.santi.modpacktranslator;

import dev.santi.modpacktranslator.api.ProviderConnectionResult;
import dev.santi.modpacktranslator.api.TranslationBatchResult;
import dev.santi.modpacktranslator.api.TranslationCacheStats;
import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.api.TranslationEventListener;
import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;
import dev.santi.modpacktranslator.api.TranslationRequest;
import dev.santi.modpacktranslator.api.TranslationRunReport;
import dev.santi.modpacktranslator.api.TranslationStatus;
import dev.santi.modpacktranslator.client.ClientTranslationService;
import dev.santi.modpacktranslator.translate.ProviderConnectionTester;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public final class ModpackTranslatorApi {
    private ModpackTranslatorApi() {
    }

    /**
     * A single provider is wrapped in a one-element list and goes through the same custom-provider
     * path as the list variant.
     */
    public static void setTranslationProvider(TranslationProvider provider) {
        ModpackTranslator.installCustomProviders(List.of(Objects.requireNonNull(provider, "provider")));
    }

    /**
     * The list is copied with List.copyOf, so later changes by the caller have no effect and null
     * elements are rejected.
     */
    public static void setTranslationProviders(List<TranslationProvider> providers) {
        ModpackTranslator.installCustomProviders(List.copyOf(Objects.requireNonNull(providers, "providers")));
    }

    /**
     * Returns an empty Optional instead of throwing when the service does not exist yet.
     */
    public static Optional<TranslationProvider> getTranslationProvider() {
        return ModpackTranslator.clientService().map(ClientTranslationService::provider);
    }

    public static TranslationStatus getStatus() {
        return service().status();
    }

    /**
     * The returned handle comes straight from the service.
     */
    public static AutoCloseable addEventListener(TranslationEventListener listener) {
        return service().addEventListener(Objects.requireNonNull(listener, "listener"));
    }

    public static void clearTranslationCache() {
        service().clearCacheAndReload();
    }

    public static void clearTranslationCache(String targetLanguage) {
        service().clearCacheAndReload(targetLanguage);
    }

    public static void clearCurrentLanguageCache() {
        service().clearCurrentLanguageCache();
    }

    public static TranslationCacheStats getCacheStats() {
        return service().cacheStats();
    }

    public static CompletableFuture<TranslationBatchResult> translate(TranslationRequest request) {
        return service().translateExplicitly(Objects.requireNonNull(request, "request"));
    }

    public static CompletableFuture<TranslationBatchResult> translateCached(String namespace, TranslationRequest request) {
        return service().translateExplicitlyCached(Objects.requireNonNull(namespace, "namespace"),
            Objects.requireNonNull(request, "request"));
    }

    public static void reloadTranslations() {
        service().reloadResources();
    }

    public static boolean cancelTranslations() {
        return service().cancelTranslations();
    }

    public static int getRetryableTranslationCount() {
        return service().retryableEntries();
    }

    public static boolean retryFailedTranslations() {
        return service().retryFailedTranslations();
    }

    public static TranslationContentSelection getContentSelection() {
        return service().contentSelection();
    }

    public static List<String> getAvailableNamespaces() {
        return service().availableNamespaces();
    }

    /**
     * The selection is written to the config file as well as to the running service.
     */
    public static void setContentSelection(TranslationContentSelection selection) {
        ModpackTranslator.updateContentSelection(Objects.requireNonNull(selection, "selection"));
    }

    public static TranslationProviderSettings getProviderSettings() {
        return service().providerSettings();
    }

    /**
     * Saves the settings and replaces any custom providers with one built from them.
     */
    public static void setProviderSettings(TranslationProviderSettings settings) {
        ModpackTranslator.updateProviderSettings(Objects.requireNonNull(settings, "settings"));
    }

    /**
     * Runs without the service, so connection settings can be tested before initialization.
     */
    public static CompletableFuture<ProviderConnectionResult> testProviderConnection(
        TranslationProviderSettings settings
    ) {
        return ProviderConnectionTester.test(Objects.requireNonNull(settings, "settings"));
    }

    public static List<TranslationRunReport> getTranslationHistory() {
        return service().translationHistory();
    }

    public static String formatDiagnosticReport(TranslationRunReport report) {
        return service().formatDiagnosticReport(Objects.requireNonNull(report, "report"));
    }

    public static Path exportDiagnosticReport(TranslationRunReport report) {
        return service().exportDiagnosticReport(Objects.requireNonNull(report, "report"));
    }

    public static Path reloadConfiguration() {
        return ModpackTranslator.reloadConfiguration();
    }

    /**
     * Clears the custom-provider flag, then performs a full configuration reload.
     */
    public static Path useConfiguredTranslationProvider() {
        return ModpackTranslator.useConfiguredProvider();
    }

    public static Path getConfigurationPath() {
        return ModpackTranslator.configurationPath();
    }

    public static Path exportCurrentTranslations() {
        return service().exportCurrentTranslations();
    }

    private static ClientTranslationService service() {
        return ModpackTranslator.clientService().orElseThrow(() -> new IllegalStateException(
            "Modpack Translator aun no se ha inicializado"));
    }
}
