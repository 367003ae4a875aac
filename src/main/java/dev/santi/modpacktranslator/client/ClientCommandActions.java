/*
 * Client command actions: each method calls ModpackTranslatorApi, sends the outcome to the
 * feedback consumer as one or more Component lines, and returns an int result. Actions that can
 * fail return 1 on success and 0 on failure or when there is nothing to do, while status, reload
 * and cacheStats always return 1. Exceptions from the API are caught and reported through the
 * message of their innermost cause instead of being rethrown. Status and cache statistics are each
 * fetched once per call and printed as fixed lines of Spanish text.
 */
package dev.santi.modpacktranslator.client;

import dev.santi.modpacktranslator.BuildInfo;
import dev.santi.modpacktranslator.ModpackTranslatorApi;
import dev.santi.modpacktranslator.api.TranslationCacheStats;
import dev.santi.modpacktranslator.api.TranslationStatus;

import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class ClientCommandActions {
    private ClientCommandActions() {
    }

    /**
     * Sends four fixed lines, plus one more when cancellation is pending and another when a last
     * error is recorded.
     */
    public static int status(Consumer<Component> feedback) {
        TranslationStatus status = ModpackTranslatorApi.getStatus();

        feedback.accept(Component.m_237113_(
                "Modpack Translator "
                        + BuildInfo.MOD_VERSION
                        + " - Minecraft "
                        + BuildInfo.MINECRAFT_VERSION));

        feedback.accept(Component.m_237113_(
                "Proveedor: "
                        + status.provider()
                        + " | Idioma: "
                        + display(status.targetLanguage())
                        + " | Trabajando: "
                        + (status.inProgress() ? "si" : "no")));

        if (status.cancellationRequested()) {
            feedback.accept(Component.m_237113_(
                    "Cancelacion solicitada; terminando el lote actual."));
        }

        feedback.accept(Component.m_237113_(
                "Detectadas: "
                        + status.discoveredEntries()
                        + " | Packs: "
                        + status.entriesProvidedByPacks()
                        + " | Manuales: "
                        + status.manualEntriesApplied()
                        + " | Cache: "
                        + status.cachedEntriesApplied()
                        + " | Quests literales: "
                        + status.literalQuestEntries()));

        feedback.accept(Component.m_237113_(
                "En cola: "
                        + status.queuedEntries()
                        + " | Traducidas: "
                        + status.translatedEntries()
                        + " | Fallidas: "
                        + status.failedEntries()
                        + " | Lotes: "
                        + status.completedBatches()
                        + "/"
                        + status.totalBatches()));

        // lastError is used without a null check, so this relies on the status returning a
        // non-null string.
        if (!status.lastError().isBlank()) {
            feedback.accept(Component.m_237113_("Ultimo error: " + status.lastError()));
        }

        return 1;
    }

    /**
     * Returns 1 without looking at how the reload turns out; the message only reports that it was
     * started.
     */
    public static int reload(Consumer<Component> feedback) {
        ModpackTranslatorApi.reloadTranslations();
        feedback.accept(Component.m_237113_("Recarga de traducciones iniciada."));
        return 1;
    }

    /**
     * On success, reports the path the configuration was applied from. Any exception becomes
     * result 0, with the innermost cause's message shown.
     */
    public static int reloadConfig(Consumer<Component> feedback) {
        try {
            Path path = ModpackTranslatorApi.reloadConfiguration();
            feedback.accept(Component.m_237113_("Configuracion aplicada desde: " + path));
            return 1;
        } catch (Exception exception) {
            feedback.accept(Component.m_237113_(
                    "No se pudo recargar la configuracion: " + rootMessage(exception)));
            return 0;
        }
    }

    /**
     * cancelTranslations returning false means there is no active queue, which gives result 0
     * here.
     */
    public static int cancel(Consumer<Component> feedback) {
        if (ModpackTranslatorApi.cancelTranslations()) {
            feedback.accept(Component.m_237113_(
                    "Cancelacion solicitada. El lote actual puede terminar."));
            return 1;
        }
        feedback.accept(Component.m_237113_("No hay una cola de traduccion activa."));
        return 0;
    }

    /**
     * Any exception, checked or unchecked, gives result 0 and the root cause's message instead of
     * propagating.
     */
    public static int clearCache(Consumer<Component> feedback) {
        try {
            ModpackTranslatorApi.clearTranslationCache();
            feedback.accept(Component.m_237113_(
                    "Cache eliminada; se volveran a generar las traducciones."));
            return 1;
        } catch (Exception exception) {
            feedback.accept(Component.m_237113_("No se pudo limpiar la cache: " + rootMessage(exception)));
            return 0;
        }
    }

    public static int clearCurrentCache(Consumer<Component> feedback) {
        try {
            ModpackTranslatorApi.clearCurrentLanguageCache();
            feedback.accept(Component.m_237113_("Cache eliminada para el idioma activo."));
            return 1;
        } catch (Exception exception) {
            feedback.accept(Component.m_237113_(
                    "No se pudo limpiar la cache actual: " + rootMessage(exception)));
            return 0;
        }
    }

    /**
     * Sends one summary line, then one line per language in the iteration order of
     * translationsByLanguage.
     */
    public static int cacheStats(Consumer<Component> feedback) {
        TranslationCacheStats stats = ModpackTranslatorApi.getCacheStats();
        feedback.accept(Component.m_237113_(
                "Cache: "
                        + stats.translations()
                        + " traducciones | "
                        + stats.languages()
                        + " idiomas | "
                        + stats.namespaces()
                        + " namespaces | "
                        + stats.cacheFiles()
                        + " archivos | "
                        + formatBytes(stats.diskBytes())));
        stats.translationsByLanguage().forEach((language, entries) ->
                feedback.accept(Component.m_237113_("- " + language + ": " + entries)));
        return 1;
    }

    public static int export(Consumer<Component> feedback) {
        try {
            Path output = ModpackTranslatorApi.exportCurrentTranslations();
            feedback.accept(Component.m_237113_("Resource pack exportado en: " + output));
            feedback.accept(Component.m_237113_(
                    "Activelo desde Opciones > Paquetes de recursos."));
            return 1;
        } catch (Exception exception) {
            feedback.accept(Component.m_237113_("No se pudo exportar: " + rootMessage(exception)));
            return 0;
        }
    }

    private static String display(String value) {
        return value == null || value.isBlank()
                ? "aun no detectado"
                : value;
    }

    // Message of the innermost cause, or its class name when it has none.
    private static String rootMessage(Throwable error) {
        // Example: a RuntimeException wrapping an IOException with message "disk full" yields
        // "disk full", while a NullPointerException with no message yields "NullPointerException".
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null
                ? current.getClass().getSimpleName()
                : current.getMessage();
    }

    /**
     * Below 1024 bytes the value is shown in whole bytes; otherwise it is shown in KiB with one
     * decimal, using Locale.ROOT so the decimal separator is always a dot. For example, 1536 gives
     * "1.5 KiB", and 5 MiB shows as "5120.0 KiB" because there is no larger unit.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
    }
}
