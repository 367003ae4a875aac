/*
 * Builds and holds the single client translation service and its config manager, and keeps them in
 * step when configuration changes. initializeClient must run first. It wires the cache, assets,
 * exporter, quest literal manager and history store into the service and applies the configured
 * provider. Every other entry point except clientService throws IllegalStateException until it has
 * run. A flag records whether providers were installed from code, so that a config reload does not
 * replace them with the configured provider.
 */
package dev.santi.modpacktranslator;

import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationProviderPreset;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;
import dev.santi.modpacktranslator.cache.TranslationCache;
import dev.santi.modpacktranslator.client.ClientTranslationService;
import dev.santi.modpacktranslator.config.ConfigManager;
import dev.santi.modpacktranslator.config.TranslationAssets;
import dev.santi.modpacktranslator.config.TranslatorConfig;
import dev.santi.modpacktranslator.export.ResourcePackExporter;
import dev.santi.modpacktranslator.history.TranslationHistoryStore;
import dev.santi.modpacktranslator.quest.FtbQuestLiteralManager;
import dev.santi.modpacktranslator.translate.DisabledTranslationProvider;
import dev.santi.modpacktranslator.translate.LibreTranslateProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public final class ModpackTranslator {
    /**
     * Volatile so that clientService() can read it without taking the class lock.
     */
    private static volatile ClientTranslationService clientService;
    private static volatile ConfigManager configManager;
    /**
     * True after installCustomProviders. Cleared by useConfiguredProvider and
     * updateProviderSettings.
     */
    private static volatile boolean customProvidersInstalled;

    private ModpackTranslator() {
    }

    /**
     * Runs once, because later calls return early while a service exists. The config manager is
     * published before the service, so any reader that sees the service also sees the manager.
     */
    public static synchronized void initializeClient(Path configDirectory) {
        if (clientService != null) {
            return;
        }

        ConfigManager manager = new ConfigManager(configDirectory);
        TranslatorConfig config = manager.load();
        TranslationCache cache = new TranslationCache(configDirectory);
        TranslationAssets assets = new TranslationAssets(configDirectory);

        // The game directory is the parent of the normalized absolute config path. If that path
        // has no parent, such as a filesystem root, the config directory itself is used.
        Path gameDirectory = configDirectory.toAbsolutePath().normalize().getParent();
        if (gameDirectory == null) {
            gameDirectory = configDirectory.toAbsolutePath().normalize();
        }

        ResourcePackExporter exporter = new ResourcePackExporter(cache, assets, gameDirectory);
        FtbQuestLiteralManager questLiterals =
            new FtbQuestLiteralManager(gameDirectory.resolve("config").resolve("ftbquests").resolve("quests"),
                configDirectory.resolve(Constants.MOD_ID));
        // Quest files are scanned and rewritten before the service is built. Failures here
        // propagate and leave the mod uninitialized.
        questLiterals.scanAndRewrite();
        ClientTranslationService service = new ClientTranslationService(config, cache, assets, exporter, questLiterals,
                new TranslationHistoryStore(configDirectory));
        applyConfiguredProvider(service, config);

        configManager = manager;
        clientService = service;
        Constants.LOG.info("Inicializado. Proveedor: {}, idioma fuente: {}", service.provider().id(),
            config.sourceLanguage());
    }

    /**
     * Installs a disabled provider when translation is off or the preset is DISABLED. Otherwise it
     * installs a LibreTranslate-style provider built from the preset id, endpoint and key. A
     * RuntimeException while building or installing it is logged and also leads to the disabled
     * provider.
     */
    private static void applyConfiguredProvider(ClientTranslationService service, TranslatorConfig config) {
        TranslationProviderSettings settings = config.providerSettings();
        if (!config.enabled() || settings.preset() == TranslationProviderPreset.DISABLED) {
            service.setProvider(new DisabledTranslationProvider());
            return;
        }
        try {
            service.setProvider(new LibreTranslateProvider(settings.preset().id(), settings.endpoint(),
                settings.apiKey()));
        } catch (RuntimeException exception) {
            Constants.LOG.error("El endpoint del proveedor no es valido: {}", settings.endpoint(), exception);
            service.setProvider(new DisabledTranslationProvider());
        }
    }

    public static Optional<ClientTranslationService> clientService() {
        return Optional.ofNullable(clientService);
    }

    public static synchronized void installCustomProviders(List<TranslationProvider> providers) {
        ClientTranslationService service = requireService();
        service.setProviders(providers);
        customProvidersInstalled = true;
    }

    /**
     * Reads the file again and pushes it into the service. It reapplies the configured provider
     * only when no custom providers are installed, then notifies listeners and reloads resources
     * in that order.
     */
    public static synchronized Path reloadConfiguration() {
        ConfigManager manager = requireConfigManager();
        ClientTranslationService service = requireService();
        TranslatorConfig config = manager.load();
        service.updateConfig(config);
        if (!customProvidersInstalled) {
            applyConfiguredProvider(service, config);
        }
        service.notifyConfigurationReloaded(manager.path());
        service.reloadResources();
        return manager.path();
    }

    public static synchronized Path useConfiguredProvider() {
        customProvidersInstalled = false;
        return reloadConfiguration();
    }

    public static Path configurationPath() {
        return requireConfigManager().path();
    }

    /**
     * Loads the config from disk, changes only the selection, saves it and pushes it to the
     * service. Other fields keep what is on disk, and the provider is left as it is.
     */
    public static synchronized void updateContentSelection(TranslationContentSelection selection) {
        ConfigManager manager = requireConfigManager();
        ClientTranslationService service = requireService();
        TranslatorConfig config = manager.load();
        config.setContentSelection(selection);
        manager.save(config);
        service.updateConfig(config);
    }

    /**
     * Saves the new settings and then drops any custom providers, so the configured provider
     * always takes effect here.
     */
    public static synchronized void updateProviderSettings(TranslationProviderSettings settings) {
        ConfigManager manager = requireConfigManager();
        ClientTranslationService service = requireService();
        TranslatorConfig config = manager.load();
        config.setProviderSettings(settings);
        manager.save(config);
        service.updateConfig(config);
        customProvidersInstalled = false;
        applyConfiguredProvider(service, config);
    }

    private static ClientTranslationService requireService() {
        return clientService().orElseThrow(() -> new IllegalStateException(
            "Modpack Translator aun no se ha inicializado"));
    }

    private static ConfigManager requireConfigManager() {
        ConfigManager manager = configManager;
        if (manager == null) {
            throw new IllegalStateException("Modpack Translator aun no se ha inicializado");
        }
        return manager;
    }
}
