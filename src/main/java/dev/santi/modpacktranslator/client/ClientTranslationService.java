/*
 * Builds the map of language entries the client injects, and drives the machine translation queue
 * that fills that map over time. collectTranslations reads each namespace's language files and
 * picks a source language. It layers manual overrides, regional variants, cached translations and
 * quest literals into the returned map, and hands the entries still untranslated to
 * scheduleTranslations as batches. The queue sends the batches to the provider one after another,
 * merges accepted results into the cache, saves a history report and, when the cache changed,
 * reloads resources, which leads to a scan that only applies the cache. Atomic flags and counters
 * are shared between scans, queue callbacks and status(). A cache generation number, bumped under
 * cacheMutationLock on every clear, keeps results from before a clear out of the emptied cache.
 */
package dev.santi.modpacktranslator.client;

import dev.santi.modpacktranslator.Constants;
import dev.santi.modpacktranslator.api.FallbackTranslationProvider;
import dev.santi.modpacktranslator.api.TranslationBatchResult;
import dev.santi.modpacktranslator.api.TranslationCacheStats;
import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.api.TranslationEvent;
import dev.santi.modpacktranslator.api.TranslationEventListener;
import dev.santi.modpacktranslator.api.TranslationEventType;
import dev.santi.modpacktranslator.api.TranslationHistoryEntry;
import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;
import dev.santi.modpacktranslator.api.TranslationRequest;
import dev.santi.modpacktranslator.api.TranslationRunReport;
import dev.santi.modpacktranslator.api.TranslationStatus;
import dev.santi.modpacktranslator.cache.TranslationCache;
import dev.santi.modpacktranslator.config.TranslationAssets;
import dev.santi.modpacktranslator.config.TranslatorConfig;
import dev.santi.modpacktranslator.export.ResourcePackExporter;
import dev.santi.modpacktranslator.history.TranslationHistoryStore;
import dev.santi.modpacktranslator.quest.FtbQuestLiteralManager;
import dev.santi.modpacktranslator.translate.DisabledTranslationProvider;
import dev.santi.modpacktranslator.translate.RetryingTranslationProvider;
import dev.santi.modpacktranslator.translate.SourceLanguageDetector;
import dev.santi.modpacktranslator.translate.TranslationResultValidator;

import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ClientTranslationService {
    /**
     * Replaced as a whole by updateConfig. Readers copy it once into a local (activeConfig), so
     * one scan or one status snapshot sees a single config even if it is swapped meanwhile.
     */
    private volatile TranslatorConfig config;
    private final TranslationCache cache;
    private final TranslationAssets assets;
    private final ResourcePackExporter exporter;
    private final FtbQuestLiteralManager questLiterals;
    private final TranslationHistoryStore historyStore;
    /**
     * Run by reloadResources after the quest literals are rewritten. The public constructors pass
     * reloadMinecraftResources; the package-private ones let a caller supply another Runnable.
     */
    private final Runnable resourceReloader;
    /**
     * Set by a successful compareAndSet in scheduleTranslations and cleared first thing in the
     * queue's completion handler, so at most one queue runs at a time.
     */
    private final AtomicBoolean translationInProgress = new AtomicBoolean();
    /**
     * Checked before each batch and again when each provider call returns. It is also handed to
     * the retrying wrappers inside queueProvider, so setting it stops both further batches and
     * pending retries.
     */
    private final AtomicBoolean cancellationRequested = new AtomicBoolean();
    /**
     * Set when a finished queue reloads resources because the cache changed. The next beginScan
     * consumes it, so that scan applies the cache without queueing work again; without it, every
     * queue would trigger a reload that starts another queue.
     */
    private final AtomicBoolean cacheRefreshPending = new AtomicBoolean();
    /**
     * Asks the running queue to reload resources from its completion handler, so a reload
     * requested during a run happens once, after the run ends.
     */
    private final AtomicBoolean reloadAfterQueue = new AtomicBoolean();
    /**
     * Bumped under cacheMutationLock on every cache clear. Writers capture it before they start
     * and merge only if it is unchanged, so results requested before a clear are dropped instead
     * of refilling the emptied cache.
     */
    private final AtomicLong cacheGeneration = new AtomicLong();
    private final Object cacheMutationLock = new Object();
    private final CopyOnWriteArrayList<TranslationEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Counters read by status(). The first five describe the last scan and are reset by every
     * scan. The rest describe the queue and survive a cache-refresh scan (see resetScanStatus).
     */
    private final AtomicInteger discoveredEntries = new AtomicInteger();
    private final AtomicInteger entriesProvidedByPacks = new AtomicInteger();
    private final AtomicInteger manualEntriesApplied = new AtomicInteger();
    private final AtomicInteger cachedEntriesApplied = new AtomicInteger();
    private final AtomicInteger literalQuestEntries = new AtomicInteger();
    private final AtomicInteger queuedEntries = new AtomicInteger();
    private final AtomicInteger translatedEntries = new AtomicInteger();
    private final AtomicInteger failedEntries = new AtomicInteger();
    private final AtomicInteger completedBatches = new AtomicInteger();
    private final AtomicInteger totalBatches = new AtomicInteger();

    /**
     * Lower-cased last code of the language list seen by the latest enabled scan. It stays blank
     * until then, and the export and clear-current-language paths reject a blank value.
     */
    private volatile String targetLanguage = "";
    private volatile String lastError = "";
    /**
     * provider serves explicit requests, and its retries never see the queue's cancel flag.
     * queueProvider wraps the same providers with cancellationRequested. Both start as the
     * disabled provider, whose id is none.
     */
    private volatile TranslationProvider provider = new DisabledTranslationProvider();
    private volatile TranslationProvider queueProvider = new DisabledTranslationProvider();
    /**
     * Unwrapped providers, kept so that updateConfig can rebuild both wrapped providers with new
     * retry settings.
     */
    private volatile List<TranslationProvider> rawProviders = List.of(new DisabledTranslationProvider());
    /**
     * Batches that failed in the last queue that was not cancelled and kept the same cache
     * generation, together with the glossary they used. Both are emptied when a new queue starts
     * or when the content selection changes.
     */
    private volatile List<TranslationWork> retryableWork = List.of();
    private volatile Map<String, String> retryGlossary = Map.of();
    /**
     * Namespaces offered for selection. It is rebuilt by each enabled scan that gets past the
     * same-language check.
     */
    private volatile List<String> availableNamespaces = List.of();

    public ClientTranslationService(
        TranslatorConfig config,
        TranslationCache cache,
        TranslationAssets assets,
        ResourcePackExporter exporter
    ) {
        // Quest literals disabled, the default Minecraft reload and a disabled history store.
        this(config, cache, assets, exporter, FtbQuestLiteralManager.disabled());
    }

    public ClientTranslationService(
        TranslatorConfig config,
        TranslationCache cache,
        TranslationAssets assets,
        ResourcePackExporter exporter,
        FtbQuestLiteralManager questLiterals
    ) {
        this(
            config,
            cache,
            assets,
            exporter,
            questLiterals,
            ClientTranslationService::reloadMinecraftResources,
            TranslationHistoryStore.disabled()
        );
    }

    public ClientTranslationService(
        TranslatorConfig config,
        TranslationCache cache,
        TranslationAssets assets,
        ResourcePackExporter exporter,
        FtbQuestLiteralManager questLiterals,
        TranslationHistoryStore historyStore
    ) {
        this(
            config,
            cache,
            assets,
            exporter,
            questLiterals,
            ClientTranslationService::reloadMinecraftResources,
            historyStore
        );
    }

    /**
     * Package-private, so a caller can supply its own reloader. The history store defaults to
     * disabled.
     */
    ClientTranslationService(
        TranslatorConfig config,
        TranslationCache cache,
        TranslationAssets assets,
        ResourcePackExporter exporter,
        FtbQuestLiteralManager questLiterals,
        Runnable resourceReloader
    ) {
        this(config, cache, assets, exporter, questLiterals, resourceReloader, TranslationHistoryStore.disabled());
    }

    ClientTranslationService(
        TranslatorConfig config,
        TranslationCache cache,
        TranslationAssets assets,
        ResourcePackExporter exporter,
        FtbQuestLiteralManager questLiterals,
        Runnable resourceReloader,
        TranslationHistoryStore historyStore
    ) {
        this.config = config;
        this.cache = cache;
        this.assets = assets;
        this.exporter = exporter;
        this.questLiterals = questLiterals;
        // Only the reloader and the history store are null-checked. The other collaborators are
        // stored as given.
        this.resourceReloader = Objects.requireNonNull(resourceReloader, "resourceReloader");
        this.historyStore = Objects.requireNonNull(historyStore, "historyStore");
    }

    public TranslationProvider provider() {
        return provider;
    }

    public void setProvider(TranslationProvider provider) {
        // Shorthand for a list with a single provider. List.of rejects null, so a null provider
        // throws here.
        setProviders(List.of(provider));
    }

    /**
     * Synchronized with updateConfig, so rawProviders and the config used to wrap them stay
     * paired. List.copyOf detaches the list from the caller and throws on a null element. An empty
     * list is refused because the wrapping step needs at least one provider.
     */
    public synchronized void setProviders(List<TranslationProvider> providers) {
        Objects.requireNonNull(providers, "providers");
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("Se necesita al menos un proveedor");
        }
        this.rawProviders = List.copyOf(providers);
        configureProviders(this.rawProviders, config);
    }

    public synchronized void updateConfig(TranslatorConfig updatedConfig) {
        Objects.requireNonNull(updatedConfig, "updatedConfig");
        // Retry state belongs to the selection that produced it. When the selection changes,
        // stored retries are dropped so they cannot reschedule content that is no longer selected.
        boolean contentSelectionChanged = !config.contentSelection().equals(updatedConfig.contentSelection());
        config = updatedConfig;
        if (contentSelectionChanged) {
            retryableWork = List.of();
            retryGlossary = Map.of();
        }
        // Rebuilt on every update, even when the selection is unchanged, so new retry counts and
        // delays apply to later calls.
        configureProviders(rawProviders, updatedConfig);
    }

    public TranslationContentSelection contentSelection() {
        return config.contentSelection();
    }

    public List<String> availableNamespaces() {
        return availableNamespaces;
    }

    public TranslationProviderSettings providerSettings() {
        return config.providerSettings();
    }

    public List<TranslationRunReport> translationHistory() {
        return historyStore.list();
    }

    public String formatDiagnosticReport(TranslationRunReport report) {
        return historyStore.format(Objects.requireNonNull(report, "report"));
    }

    public Path exportDiagnosticReport(TranslationRunReport report) {
        return historyStore.export(Objects.requireNonNull(report, "report"));
    }

    public void notifyConfigurationReloaded(Path path) {
        emit(TranslationEvent.of(
            TranslationEventType.CONFIG_RELOADED,
            "",
            0,
            0,
            "Configuracion recargada: " + path
        ));
    }

    private void configureProviders(List<TranslationProvider> providers, TranslatorConfig activeConfig) {
        // Two wrappers are built from the same list. The explicit one gets a supplier that always
        // returns false, so cancelling the queue never aborts a request made through
        // translateExplicitly.
        this.provider = prepareProviders(providers, activeConfig, () -> false);
        this.queueProvider = prepareProviders(providers, activeConfig, cancellationRequested::get);
    }

    /**
     * Wraps every provider except the one with id none in a RetryingTranslationProvider, using the
     * config's retry count and base delay. A single result is returned as is; several are passed,
     * in list order, to a FallbackTranslationProvider. Example: [a, none] gives
     * Fallback(Retrying(a), none), while [a] gives just Retrying(a).
     */
    private static TranslationProvider prepareProviders(
        List<TranslationProvider> providers,
        TranslatorConfig activeConfig,
        BooleanSupplier cancellationRequested
    ) {
        List<TranslationProvider> prepared = providers.stream()
            .map(candidate -> Objects.requireNonNull(candidate, "provider"))
            .map(candidate -> "none".equals(candidate.id())
                ? candidate
                : new RetryingTranslationProvider(
                candidate,
                activeConfig.maxRetries(),
                activeConfig.retryBaseDelayMillis(),
                cancellationRequested
            ))
            .toList();
        return prepared.size() == 1 ? prepared.get(0) : new FallbackTranslationProvider(prepared);
    }

    /**
     * Each counter is a separate atomic read, so while a queue runs the numbers may come from
     * slightly different moments.
     */
    public TranslationStatus status() {
        TranslatorConfig activeConfig = config;
        return new TranslationStatus(
            activeConfig.enabled(),
            translationInProgress.get(),
            cancellationRequested.get(),
            provider.id(),
            targetLanguage,
            discoveredEntries.get(),
            entriesProvidedByPacks.get(),
            manualEntriesApplied.get(),
            cachedEntriesApplied.get(),
            literalQuestEntries.get(),
            queuedEntries.get(),
            translatedEntries.get(),
            failedEntries.get(),
            completedBatches.get(),
            totalBatches.get(),
            lastError
        );
    }

    /**
     * The returned handle removes this listener. The copy-on-write list lets emit iterate while
     * listeners are added or removed.
     */
    public AutoCloseable addEventListener(TranslationEventListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * The generation is bumped inside the same lock that guards every merge. Any merge that takes
     * the lock later sees a new generation and skips its write. A failure while clearing or
     * reloading is rethrown as IllegalStateException.
     */
    public void clearCacheAndReload() {
        try {
            synchronized (cacheMutationLock) {
                cacheGeneration.incrementAndGet();
                cache.clear();
            }
            emit(TranslationEvent.of(TranslationEventType.CACHE_CLEARED, "", 0, 0, "Cache eliminada"));
            reloadAfterCacheClear();
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo eliminar la cache de traducciones", exception);
        }
    }

    /**
     * Same sequence as the full clear, limited to one language's entries. The generation bump
     * still invalidates every write already in flight, whatever its language.
     */
    public void clearCacheAndReload(String language) {
        try {
            synchronized (cacheMutationLock) {
                cacheGeneration.incrementAndGet();
                cache.clear(language);
            }
            emit(TranslationEvent.of(TranslationEventType.CACHE_CLEARED, "", 0, 0, "Cache eliminada para " + language));
            reloadAfterCacheClear();
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo eliminar la cache de " + language, exception);
        }
    }

    public void clearCurrentLanguageCache() {
        // Uses the target language of the latest scan. It is blank only before any enabled scan
        // has set it.
        String language = targetLanguage;
        if (language.isBlank()) {
            throw new IllegalStateException("Todavia no se ha detectado el idioma activo");
        }
        clearCacheAndReload(language);
    }

    public TranslationCacheStats cacheStats() {
        return cache.stats();
    }

    /**
     * Checks happen in this order. Empty entries give an empty result under the current provider
     * id. A source equal to the target, ignoring case, echoes the entries back under the id
     * identity. A disabled config or the none provider then fails. The provider is read once, so
     * the reported id matches the provider that ran, even if setProviders runs meanwhile.
     */
    public CompletableFuture<TranslationBatchResult> translateExplicitly(TranslationRequest request) {
        Objects.requireNonNull(request, "request");
        TranslationProvider selectedProvider = provider;
        if (request.entries().isEmpty()) {
            return CompletableFuture.completedFuture(new TranslationBatchResult(
                selectedProvider.id(), 0, Map.of(), Set.of()
            ));
        }
        if (request.sourceLanguage().equalsIgnoreCase(request.targetLanguage())) {
            return CompletableFuture.completedFuture(new TranslationBatchResult(
                "identity", request.entries().size(), request.entries(), Set.of()
            ));
        }
        if (!config.enabled()) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("La traduccion esta desactivada en la configuracion")
            );
        }
        if ("none".equals(selectedProvider.id())) {
            return CompletableFuture.failedFuture(new IllegalStateException("No hay un proveedor de traduccion activo"));
        }

        CompletableFuture<Map<String, String>> call;
        // A thrown exception or a null future from the provider becomes a failed future, so
        // callers always get a future they can compose.
        try {
            call = selectedProvider.translate(request);
            if (call == null) {
                call = CompletableFuture.failedFuture(new IllegalStateException("El proveedor devolvio un future null"));
            }
        } catch (Exception exception) {
            call = CompletableFuture.failedFuture(exception);
        }
        return call.thenApply(values -> explicitResult(selectedProvider.id(), request, values));
    }

    /**
     * Serves entries that have a valid cached translation for this namespace and target, sends
     * only the rest to the provider, and merges the live results into the cache. Empty or
     * same-language requests skip the cache and go straight to translateExplicitly.
     */
    public CompletableFuture<TranslationBatchResult> translateExplicitlyCached(
        String namespace,
        TranslationRequest request
    ) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(request, "request");
        if (namespace.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("El namespace no puede estar vacio"));
        }
        if (request.entries().isEmpty() || request.sourceLanguage().equalsIgnoreCase(request.targetLanguage())) {
            return translateExplicitly(request);
        }

        // Captured before the cache is read, so a clear that happens while the provider runs is
        // noticed at merge time.
        long requestGeneration = cacheGeneration.get();
        Map<String, String> cached = cache.validTranslations(namespace, request.targetLanguage(), request.entries());
        Map<String, String> pending = new LinkedHashMap<>(request.entries());
        // Example: entries {a, b, c} with only a cached give pending {b, c}. If the provider
        // returns a useful value only for b, the result holds a and b, reports c as missing, and
        // its id is cache+ followed by the provider id.
        cached.keySet().forEach(pending::remove);
        // Everything came from the cache: the provider is not called and the result's id is cache.
        if (pending.isEmpty()) {
            return CompletableFuture.completedFuture(new TranslationBatchResult(
                "cache",
                request.entries().size(),
                cached,
                Set.of()
            ));
        }

        TranslationRequest pendingRequest = new TranslationRequest(
            request.sourceLanguage(),
            request.targetLanguage(),
            pending,
            request.glossary()
        );
        return translateExplicitly(pendingRequest).thenApply(live -> {
            if (!live.translations().isEmpty()) {
                try {
                    synchronized (cacheMutationLock) {
                        // The write is skipped when the cache was cleared after the request began.
                        // The translations are still returned to the caller.
                        if (requestGeneration == cacheGeneration.get()) {
                            cache.merge(namespace, request.targetLanguage(), live.provider(), pending, live.translations());
                        }
                    }
                } catch (Exception exception) {
                    // A failed cache write fails the whole future, even though translations were
                    // obtained.
                    throw new IllegalStateException("No se pudo guardar la memoria de traduccion", exception);
                }
            }
            Map<String, String> combined = new LinkedHashMap<>(cached);
            combined.putAll(live.translations());
            Set<String> missing = new LinkedHashSet<>(request.entries().keySet());
            missing.removeAll(combined.keySet());
            String providerId = cached.isEmpty() ? live.provider() : "cache+" + live.provider();
            return new TranslationBatchResult(providerId, request.entries().size(), combined, missing);
        });
    }

    /**
     * Keeps only values whose key was requested and that TranslationResultValidator.isUseful
     * accepts against the source text. Extra keys from the provider are dropped, and every
     * requested key that was not kept is reported as missing. A null map makes the future fail.
     */
    private static TranslationBatchResult explicitResult(
        String providerId,
        TranslationRequest request,
        Map<String, String> values
    ) {
        if (values == null) {
            throw new IllegalStateException("El proveedor devolvio un mapa null");
        }
        Map<String, String> accepted = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (request.entries().containsKey(key)
                && TranslationResultValidator.isUseful(request.entries().get(key), value)) {
                accepted.put(key, value);
            }
        });
        Set<String> missing = new LinkedHashSet<>(request.entries().keySet());
        missing.removeAll(accepted.keySet());
        return new TranslationBatchResult(providerId, request.entries().size(), accepted, missing);
    }

    public void reloadResources() {
        // The quest literals are always rescanned and rewritten before the reloader runs.
        questLiterals.scanAndRewrite();
        resourceReloader.run();
    }

    /**
     * Default reloader. Nothing happens when the Minecraft object obtained is null. Otherwise the
     * call is handed to that object's execute instead of running on the calling thread, which for
     * a finished queue is whichever thread completed the last provider future.
     */
    private static void reloadMinecraftResources() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) {
            minecraft.execute(minecraft::m_91391_);
        }
    }

    /**
     * Only sets a flag. The queue acts on it before the next batch and when a provider call
     * returns, and the retry wrappers see it through their supplier. When no queue is running, it
     * returns false and leaves the flag untouched.
     */
    public boolean cancelTranslations() {
        if (!translationInProgress.get()) {
            return false;
        }
        cancellationRequested.set(true);
        return true;
    }

    public int retryableEntries() {
        // Counts entries, not batches: the sum of source sizes over the stored failed batches.
        return retryableWork.stream().mapToInt(item -> item.sources().size()).sum();
    }

    /**
     * Reschedules the stored failed batches with their stored glossary. Each batch keeps its own
     * source language; the configured one only fills in for a blank one. Returns false when
     * nothing is stored or the queue does not start.
     */
    public boolean retryFailedTranslations() {
        List<TranslationWork> failed = retryableWork;
        if (failed.isEmpty()) {
            return false;
        }
        return scheduleTranslations(failed, config.sourceLanguage(), retryGlossary);
    }

    private void reloadAfterCacheClear() {
        // With no queue running, the reload happens right away.
        if (!translationInProgress.get()) {
            reloadResources();
            return;
        }

        // A running queue is asked to cancel and to reload when it ends, so batches already in
        // flight finish before the reload.
        cancellationRequested.set(true);
        reloadAfterQueue.set(true);
        // Re-check: the queue may have ended between the first check and setting reloadAfterQueue,
        // after its handler had already read the flag. The compareAndSet makes sure only one of
        // this method and the handler performs the reload. Both flags are reset here because no
        // handler will reset them.
        if (!translationInProgress.get() && reloadAfterQueue.compareAndSet(true, false)) {
            cancellationRequested.set(false);
            cacheRefreshPending.set(false);
            reloadResources();
        }
    }

    public Path exportCurrentTranslations() {
        // Needs a detected target language, since the exporter is given that language.
        if (targetLanguage.isBlank()) {
            throw new IllegalStateException("Todavia no se ha detectado el idioma activo");
        }
        try {
            return exporter.export(targetLanguage);
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo exportar el resource pack", exception);
        }
    }

    /**
     * Returns the key-to-text map to inject for the language list, taking its last code as the
     * target. A disabled config, or a fixed source language equal to the target, returns only the
     * quest literal fallbacks, without scanning namespaces or queueing work.
     */
    public Map<String, String> collectTranslations(ResourceManager resources, List<String> languageCodes) {
        TranslatorConfig activeConfig = config;
        if (languageCodes.isEmpty()) {
            return Map.of();
        }
        if (!activeConfig.enabled()) {
            return literalQuestFallbacks(resources, languageCodes.get(languageCodes.size() - 1).toLowerCase());
        }

        // Must run before the counters are set below: it resets them and tells whether this scan
        // follows the queue's own reload. On the disabled path above it is not called at all.
        boolean cacheRefresh = beginScan();
        // Example: ["en_us", "es_es"] gives es_es. The code is lower-cased before any comparison.
        String targetLanguage = languageCodes.get(languageCodes.size() - 1).toLowerCase();
        this.targetLanguage = targetLanguage;
        String configuredSourceLanguage = activeConfig.sourceLanguage();
        if (!activeConfig.autoDetectSourceLanguage() && targetLanguage.equals(configuredSourceLanguage)) {
            return literalQuestFallbacks(resources, targetLanguage);
        }

        Set<String> excluded = new HashSet<>(activeConfig.excludedNamespaces());
        // Namespaces are lower-cased, filtered against the excluded set and sorted, so the scan,
        // the batches and the logs follow alphabetical order.
        List<String> namespaces = resources.m_7187_().stream()
            .map(String::toLowerCase)
            .filter(name -> !excluded.contains(name))
            .sorted(Comparator.naturalOrder())
            .toList();
        Map<String, NamespaceSource> sourcesByNamespace = new LinkedHashMap<>();
        // Quest literals are treated as one extra namespace under CACHE_NAMESPACE. With
        // auto-detect on, their source language is given as auto instead of the configured one.
        Map<String, String> literalSources = questLiterals.sourceEntries();
        literalQuestEntries.set(literalSources.size());
        if (!literalSources.isEmpty()) {
            String literalSourceLanguage = activeConfig.autoDetectSourceLanguage()
                ? "auto"
                : configuredSourceLanguage;
            sourcesByNamespace.put(
                FtbQuestLiteralManager.CACHE_NAMESPACE,
                new NamespaceSource(literalSourceLanguage, literalSources)
            );
        }
        List<String> selectableNamespaces = new ArrayList<>(namespaces);
        if (!literalSources.isEmpty()) {
            selectableNamespaces.add(FtbQuestLiteralManager.CACHE_NAMESPACE);
        }
        // distinct removes a duplicate when a real namespace already has the literal namespace's
        // name.
        this.availableNamespaces = selectableNamespaces.stream()
            .distinct()
            .sorted(Comparator.naturalOrder())
            .toList();
        TranslationContentSelection contentSelection = activeConfig.contentSelection();
        Map<String, Map<String, String>> regionalSourcesByNamespace = new LinkedHashMap<>();
        Map<String, Integer> detectedSourceCounts = new LinkedHashMap<>();
        // translatedByPacks is one key set shared by all namespaces. unchangedPackEntries counts
        // target or regional values that isUsablePackTranslation rejects.
        Set<String> translatedByPacks = new HashSet<>();
        AtomicInteger unchangedPackEntries = new AtomicInteger();

        for (String namespace : namespaces) {
            Map<String, Map<String, String>> available = readAvailableLanguages(resources, namespace);
            // A target value counts as provided by packs only when isUsablePackTranslation accepts
            // it. Otherwise the key stays open to the regional, cache and machine layers.
            available.getOrDefault(targetLanguage, Map.of()).forEach((key, value) -> {
                if (isUsablePackTranslation(key, value, targetLanguage, available)) {
                    translatedByPacks.add(key);
                } else {
                    unchangedPackEntries.incrementAndGet();
                }
            });
            // Entry counts per language, which the source language detectors take as input.
            Map<String, Integer> sizes = new LinkedHashMap<>();
            available.forEach((language, entries) -> sizes.put(language, entries.size()));

            // Auto-detect: a regional variant of the target's language family, chosen by
            // selectRegionalVariant from entry counts and preferences, can fill keys directly.
            // Only languages outside the target's family are offered as candidates for machine
            // translation.
            if (activeConfig.autoDetectSourceLanguage()) {
                SourceLanguageDetector.selectRegionalVariant(
                        targetLanguage,
                        sizes,
                        activeConfig.preferredSourceLanguages()
                )
                    .ifPresent(language -> putFilteredRegionalSource(
                        namespace,
                        language,
                        targetLanguage,
                        available,
                        regionalSourcesByNamespace,
                        unchangedPackEntries
                    ));
                Map<String, Integer> machineCandidates = new LinkedHashMap<>();
                sizes.forEach((language, entries) -> {
                    if (!SourceLanguageDetector.sameLanguageFamily(language, targetLanguage)) {
                        machineCandidates.put(language, entries);
                    }
                });
                addDetectedSource(
                    namespace,
                    configuredSourceLanguage,
                    targetLanguage,
                    machineCandidates,
                    available,
                    activeConfig,
                    sourcesByNamespace,
                    detectedSourceCounts
                );
            } else {
                // Fixed source in the target's family, for example source es_mx with target es_es.
                // Its file is used as regional text, and continue keeps the namespace out of
                // machine translation.
                if (SourceLanguageDetector.sameLanguageFamily(configuredSourceLanguage, targetLanguage)) {
                    Map<String, String> regional = available.getOrDefault(configuredSourceLanguage, Map.of());
                    if (!regional.isEmpty()) {
                        putFilteredRegionalSource(
                            namespace,
                            configuredSourceLanguage,
                            targetLanguage,
                            available,
                            regionalSourcesByNamespace,
                            unchangedPackEntries
                        );
                    }
                    continue;
                }
                // Fixed source from another family: the detector gets every language found in the
                // namespace.
                addDetectedSource(
                    namespace,
                    configuredSourceLanguage,
                    targetLanguage,
                    sizes,
                    available,
                    activeConfig,
                    sourcesByNamespace,
                    detectedSourceCounts
                );
            }
        }
        if (unchangedPackEntries.get() > 0) {
            Constants.LOG.info(
                "Se traducirán {} entradas de packs regionales idénticas al idioma fuente",
                unchangedPackEntries.get()
            );
        }
        // Only namespaces that pass the content selection are counted. A regional namespace is
        // added only when it has no machine source, so no namespace is counted twice. Example:
        // namespace a with 10 machine entries and a regional map of 5, plus regional-only b with
        // 3, gives 13.
        int discovered = sourcesByNamespace.entrySet().stream()
            .filter(entry -> shouldTranslateNamespace(contentSelection, entry.getKey()))
            .mapToInt(entry -> entry.getValue().entries().size())
            .sum();
        for (Map.Entry<String, Map<String, String>> regional : regionalSourcesByNamespace.entrySet()) {
            if (!sourcesByNamespace.containsKey(regional.getKey())
                && shouldTranslateNamespace(contentSelection, regional.getKey())) {
                discovered += regional.getValue().size();
            }
        }
        discoveredEntries.set(discovered);
        Map<String, String> injection = new HashMap<>();
        List<TranslationWork> pending = new ArrayList<>();
        // One cap shared by all namespaces, so early namespaces in alphabetical order can use it
        // up.
        int remaining = activeConfig.maxTranslationsPerReload();
        Map<String, String> overrides = assets.loadOverrides(targetLanguage);
        Map<String, String> glossary = assets.loadGlossary(targetLanguage);
        // Overrides apply only to keys found in some source or regional map, so override keys for
        // content that is not loaded are ignored.
        Set<String> knownSourceKeys = new HashSet<>();
        sourcesByNamespace.values().forEach(namespaceSource -> knownSourceKeys.addAll(namespaceSource.entries().keySet()));
        regionalSourcesByNamespace.values().forEach(map -> knownSourceKeys.addAll(map.keySet()));

        // An override wins unless packs already translate the key and overrides are not set to
        // take priority.
        overrides.forEach((key, value) -> {
            if (knownSourceKeys.contains(key)
                && (activeConfig.manualOverridesTakePriority() || !translatedByPacks.contains(key))) {
                injection.put(key, value);
            }
        });
        manualEntriesApplied.set(injection.size());

        int regionalEntriesApplied = 0;
        int cachedApplied = 0;
        // Regional text skips keys translated by packs, and keys with an override when overrides
        // take priority. putIfAbsent keeps an override that is already injected, and only newly
        // added keys are counted.
        for (Map<String, String> regionalSources : regionalSourcesByNamespace.values()) {
            for (Map.Entry<String, String> source : regionalSources.entrySet()) {
                if (!translatedByPacks.contains(source.getKey())
                    && (!activeConfig.manualOverridesTakePriority() || !overrides.containsKey(source.getKey()))
                    && injection.putIfAbsent(source.getKey(), source.getValue()) == null) {
                    regionalEntriesApplied++;
                }
            }
        }
        for (Map.Entry<String, NamespaceSource> namespaceEntry : sourcesByNamespace.entrySet()) {
            String namespace = namespaceEntry.getKey();
            boolean selectedForTranslation = shouldTranslateNamespace(contentSelection, namespace);
            NamespaceSource namespaceSource = namespaceEntry.getValue();
            String sourceLanguage = namespaceSource.language();
            Map<String, String> sources = namespaceSource.entries();
            // Cached values fill only keys that no pack, override or regional value has claimed,
            // and only those count as cache hits.
            Map<String, String> cached = cache.validTranslations(namespace, targetLanguage, sources);
            for (Map.Entry<String, String> cachedEntry : cached.entrySet()) {
                String key = cachedEntry.getKey();
                if (!translatedByPacks.contains(key)
                    && !injection.containsKey(key)
                    && (!activeConfig.manualOverridesTakePriority() || !overrides.containsKey(key))) {
                    injection.put(key, cachedEntry.getValue());
                    cachedApplied++;
                }
            }
            Map<String, String> missing = new LinkedHashMap<>();
            for (Map.Entry<String, String> source : sources.entrySet()) {
                // The cap is checked before each entry is added, so it is never exceeded. Once it
                // is hit, nothing more is queued, but the cache above still applies to every
                // namespace.
                if (remaining == 0) {
                    break;
                }
                // Consulted only when pendingOnly is set. Otherwise every selected entry not
                // covered by packs or an override is queued again even if it is cached, while its
                // cached value is injected in the meantime.
                boolean untranslated = !cached.containsKey(source.getKey())
                    && !injection.containsKey(source.getKey());
                // Keys with an override are never queued, whatever the priority setting.
                if (selectedForTranslation
                    && !translatedByPacks.contains(source.getKey())
                    && !overrides.containsKey(source.getKey())
                    && (!contentSelection.pendingOnly() || untranslated)) {
                    missing.put(source.getKey(), source.getValue());
                    remaining--;
                }
            }
            // Batches are built per namespace, so no batch mixes namespaces or source languages.
            addBatches(pending, namespace, sourceLanguage, targetLanguage, missing, activeConfig.batchSize());
        }
        // Runs last and uses putIfAbsent, so any earlier layer's value wins over the literal's own
        // text.
        applyLiteralQuestFallbacks(literalSources, translatedByPacks, overrides, injection);

        // Counts pack-translated keys plus regional values that were injected.
        entriesProvidedByPacks.set(translatedByPacks.size() + regionalEntriesApplied);
        cachedEntriesApplied.set(cachedApplied);
        int pendingEntries = pending.stream().mapToInt(item -> item.sources().size()).sum();
        // On a cache-refresh scan, queuedEntries and totalBatches keep the finished queue's
        // numbers for status().
        if (!cacheRefresh) {
            queuedEntries.set(pendingEntries);
            totalBatches.set(pending.size());
        }
        if (!detectedSourceCounts.isEmpty()) {
            Constants.LOG.info("Idiomas fuente detectados por namespace: {}", detectedSourceCounts);
        }
        emit(TranslationEvent.of(
            TranslationEventType.SCAN_COMPLETED,
            "",
            0,
            pending.size(),
            "Detectadas " + discoveredEntries.get() + " entradas; " + pendingEntries + " pendientes; "
                + regionalEntriesApplied + " de variante regional"
        ));

        // A refresh scan schedules nothing. This breaks the cycle in which each queue's reload
        // would start another queue.
        if (cacheRefresh) {
            Constants.LOG.debug("Recarga interna: se aplica la cache sin reencolar traducciones fallidas");
        } else {
            scheduleTranslations(pending, configuredSourceLanguage, glossary);
        }
        return injection;
    }

    /**
     * What a scan that returns early still injects: the quest literals' own text, for the keys no
     * pack of the target language holds.
     */
    private Map<String, String> literalQuestFallbacks(ResourceManager resources, String targetLanguage) {
        Map<String, String> injection = new HashMap<>();
        // Keys in the target language file of the literal namespace count as pack-translated here,
        // and no overrides apply on this path.
        Set<String> packKeys = readLanguage(resources, FtbQuestLiteralManager.CACHE_NAMESPACE, targetLanguage).keySet();
        applyLiteralQuestFallbacks(questLiterals.sourceEntries(), packKeys, Map.of(), injection);
        return injection;
    }

    /**
     * Injects each literal's own source text under its key, unless packs translate it or an
     * override exists. Example: literal q1 with text Hello and no pack or override value gets
     * Hello, unless an earlier layer already set q1.
     */
    static void applyLiteralQuestFallbacks(
        Map<String, String> literalSources,
        Set<String> translatedByPacks,
        Map<String, String> overrides,
        Map<String, String> injection
    ) {
        literalSources.forEach((key, source) -> {
            if (!translatedByPacks.contains(key) && !overrides.containsKey(key)) {
                injection.putIfAbsent(key, source);
            }
        });
    }

    /**
     * Trims and lower-cases the name, then rejects null, blank and excluded names. The scope then
     * allows every namespace, only the literal namespace and ftbquests, or the single selected
     * namespace.
     */
    static boolean shouldTranslateNamespace(TranslationContentSelection selection, String namespace) {
        String normalized = namespace == null ? "" : namespace.trim().toLowerCase();
        if (normalized.isBlank() || selection.excludedNamespaces().contains(normalized)) {
            return false;
        }
        return switch (selection.scope()) {
            case ALL_MODS -> true;
            case FTB_QUESTS -> normalized.equals(FtbQuestLiteralManager.CACHE_NAMESPACE) || normalized.equals("ftbquests");
            case SINGLE_NAMESPACE -> normalized.equals(selection.selectedNamespace());
        };
    }

    /**
     * Copies the regional file's entries that isUsablePackTranslation accepts, so the copy can be
     * injected as target text. Rejected entries are only counted. No map is stored when every
     * entry is rejected.
     */
    private static void putFilteredRegionalSource(
        String namespace,
        String regionalLanguage,
        String targetLanguage,
        Map<String, Map<String, String>> available,
        Map<String, Map<String, String>> regionalSourcesByNamespace,
        AtomicInteger unchangedPackEntries
    ) {
        Map<String, String> filtered = new LinkedHashMap<>();
        available.getOrDefault(regionalLanguage, Map.of()).forEach((key, value) -> {
            if (isUsablePackTranslation(key, value, targetLanguage, available)) {
                filtered.put(key, value);
            } else {
                unchangedPackEntries.incrementAndGet();
            }
        });
        if (!filtered.isEmpty()) {
            regionalSourcesByNamespace.put(namespace, Map.copyOf(filtered));
        }
    }

    /**
     * A value is usable when it is not blank and, after strip, differs from the same key's
     * stripped value in every file whose language is outside the target's family. Example: target
     * es_es with en_us Stone: an es_mx value Stone is rejected, Piedra is accepted. Files of the
     * target's own family are not compared.
     */
    static boolean isUsablePackTranslation(
        String key,
        String candidate,
        String targetLanguage,
        Map<String, Map<String, String>> available
    ) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        String normalizedCandidate = candidate.strip();
        return available.entrySet().stream()
            .filter(entry -> !SourceLanguageDetector.sameLanguageFamily(entry.getKey(), targetLanguage))
            .map(entry -> entry.getValue().get(key))
            .filter(Objects::nonNull)
            .map(String::strip)
            .noneMatch(normalizedCandidate::equals);
    }

    /**
     * Splits the entries, in iteration order, into immutable batches of batchSize, and the last
     * batch may be smaller. Example: 5 entries with batchSize 2 give batches of 2, 2 and 1. A
     * batchSize of zero or less never equals a size that is at least 1, so all entries end up in
     * one batch.
     */
    private void addBatches(
        List<TranslationWork> pending,
        String namespace,
        String sourceLanguage,
        String targetLanguage,
        Map<String, String> missing,
        int batchSize
    ) {
        if (missing.isEmpty()) {
            return;
        }
        Map<String, String> batch = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : missing.entrySet()) {
            batch.put(entry.getKey(), entry.getValue());
            if (batch.size() == batchSize) {
                pending.add(new TranslationWork(namespace, sourceLanguage, targetLanguage, Map.copyOf(batch)));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            pending.add(new TranslationWork(namespace, sourceLanguage, targetLanguage, Map.copyOf(batch)));
        }
    }

    /**
     * Starts the queue asynchronously and returns true only when it started. Empty work or the
     * none provider saves an immediate history report and returns false. A queue that is already
     * running makes it return false without a report.
     */
    boolean scheduleTranslations(List<TranslationWork> work, String sourceLanguage, Map<String, String> glossary) {
        TranslationProvider selectedProvider = queueProvider;
        // Captured before anything starts, so a cache clear during the run is caught before each
        // merge and again at the end.
        long queueGeneration = cacheGeneration.get();
        if (work.isEmpty()) {
            saveImmediateHistory(selectedProvider.id(), List.of(), false, "");
            return false;
        }
        if (selectedProvider.id().equals("none")) {
            saveImmediateHistory(selectedProvider.id(), work, false, "No hay un proveedor de traduccion activo");
            return false;
        }
        if (!translationInProgress.compareAndSet(false, true)) {
            return false;
        }
        String runId = UUID.randomUUID().toString();
        String startedAt = Instant.now().toString();
        TranslationContentSelection runSelection = config.contentSelection();
        // The run's target language is taken from the first batch.
        String runTargetLanguage = work.get(0).targetLanguage();
        List<TranslationHistoryEntry> diagnosticEntries = new ArrayList<>();
        // A new queue replaces any stored retries. The completion handler stores the new failures,
        // if any.
        retryableWork = List.of();
        retryGlossary = Map.of();

        queuedEntries.set(work.stream().mapToInt(item -> item.sources().size()).sum());
        translatedEntries.set(0);
        failedEntries.set(0);
        completedBatches.set(0);
        totalBatches.set(work.size());
        lastError = "";
        cancellationRequested.set(false);
        // A clear between capturing the generation and this point means the work was built from
        // the old cache. The run is marked cancelled with a reload pending, so every batch is
        // skipped and the handler reloads.
        if (queueGeneration != cacheGeneration.get()) {
            cancellationRequested.set(true);
            reloadAfterQueue.set(true);
        }
        Constants.LOG.info("Traduciendo {} lotes con {}", work.size(), selectedProvider.id());
        emit(TranslationEvent.of(
            TranslationEventType.QUEUE_STARTED,
            "",
            0,
            work.size(),
            "Proveedor: " + selectedProvider.id()
        ));

        AtomicBoolean changed = new AtomicBoolean();
        List<TranslationWork> failedWork = new ArrayList<>();
        // Batches are chained with thenCompose, so each provider call starts only after the
        // previous result has been handled. That sequencing is what lets failedWork,
        // diagnosticEntries and lastError be plain fields written from these stages.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (TranslationWork item : work) {
            chain = chain.thenCompose(ignored -> {
                // Cancelled batches complete at once without calling the provider and without
                // being counted.
                if (cancellationRequested.get()) {
                    return CompletableFuture.completedFuture(null);
                }
                // A batch with a blank source language uses the queue's source language argument
                // instead.
                String resolvedSource = item.sourceLanguage().isBlank() ? sourceLanguage : item.sourceLanguage();
                CompletableFuture<Map<String, String>> providerCall;
                try {
                    providerCall = selectedProvider.translate(new TranslationRequest(
                        resolvedSource,
                        item.targetLanguage(),
                        item.sources(),
                        glossary
                    ));
                    if (providerCall == null) {
                        providerCall = CompletableFuture.failedFuture(
                            new IllegalStateException("El proveedor devolvio un future null")
                        );
                    }
                } catch (Exception exception) {
                    providerCall = CompletableFuture.failedFuture(exception);
                }
                // handle turns a failure into a normal result, so one failed batch does not break
                // the chain. A cancel seen after the call discards the result before the batch is
                // counted.
                return providerCall.handle((translations, error) -> {
                    if (cancellationRequested.get()) {
                        return null;
                    }
                    int completed = completedBatches.incrementAndGet();
                    if (error != null) {
                        failedWork.add(item);
                        failedEntries.addAndGet(item.sources().size());
                        lastError = diagnosticMessage(error);
                        addFailedHistoryEntries(diagnosticEntries, item, lastError);
                        Constants.LOG.error("Fallo al traducir el namespace {}: {}", item.namespace(), lastError);
                        emit(TranslationEvent.of(
                            TranslationEventType.BATCH_FAILED,
                            item.namespace(),
                            completed,
                            work.size(),
                            lastError
                        ));
                        return null;
                    }
                    // A null map counts as a failure of the whole batch, like a thrown error.
                    if (translations == null) {
                        failedWork.add(item);
                        failedEntries.addAndGet(item.sources().size());
                        lastError = "El proveedor devolvio un mapa null";
                        addFailedHistoryEntries(diagnosticEntries, item, lastError);
                        emit(TranslationEvent.of(
                            TranslationEventType.BATCH_FAILED,
                            item.namespace(),
                            completed,
                            work.size(),
                            lastError
                        ));
                        return null;
                    }
                    // Same filter as explicitResult: only requested keys with a value that
                    // isUseful accepts.
                    Map<String, String> accepted = new LinkedHashMap<>();
                    translations.forEach((key, value) -> {
                        if (item.sources().containsKey(key)
                            && TranslationResultValidator.isUseful(item.sources().get(key), value)) {
                            accepted.put(key, value);
                        }
                    });
                    int missingResults = item.sources().size() - accepted.size();
                    // Nothing usable: the whole batch counts as failed and is kept for retry.
                    if (accepted.isEmpty()) {
                        failedWork.add(item);
                        failedEntries.addAndGet(item.sources().size());
                        lastError = "El proveedor omitio o devolvio sin cambios todas las entradas del lote";
                        addFailedHistoryEntries(diagnosticEntries, item, lastError);
                        emit(TranslationEvent.of(
                            TranslationEventType.BATCH_FAILED,
                            item.namespace(),
                            completed,
                            work.size(),
                            lastError
                        ));
                        return null;
                    }
                    try {
                        synchronized (cacheMutationLock) {
                            // A clear happened during the run, so the results are dropped. The
                            // batch is counted as completed but neither translated nor failed.
                            if (queueGeneration != cacheGeneration.get()) {
                                return null;
                            }
                            cache.merge(item.namespace(), item.targetLanguage(), selectedProvider.id(), item.sources(), accepted);
                        }
                        changed.set(true);
                        accepted.forEach((key, value) -> diagnosticEntries.add(new TranslationHistoryEntry(
                            item.namespace(), key, item.sources().get(key), value, true, ""
                        )));
                        translatedEntries.addAndGet(accepted.size());
                        // Partial success, for example a batch of 10 with 7 accepted: translated
                        // rises by 7, failed by 3, and a retry batch holding the 3 missing entries
                        // is stored.
                        failedEntries.addAndGet(missingResults);
                        if (missingResults > 0) {
                            failedWork.add(failedPart(item, accepted));
                            lastError = "El proveedor omitio o devolvio sin cambios " + missingResults
                                + " entradas del lote";
                            addFailedHistoryEntries(diagnosticEntries, failedPart(item, accepted), lastError);
                        }
                        emit(TranslationEvent.of(
                            TranslationEventType.BATCH_COMPLETED,
                            item.namespace(),
                            completed,
                            work.size(),
                            "Traducidas " + accepted.size() + " entradas"
                        ));
                        return null;
                    } catch (Exception saveException) {
                        failedWork.add(item);
                        failedEntries.addAndGet(item.sources().size());
                        lastError = diagnosticMessage(saveException);
                        addFailedHistoryEntries(diagnosticEntries, item, lastError);
                        Constants.LOG.error("No se pudo guardar la cache de {}", item.namespace(), saveException);
                        emit(TranslationEvent.of(
                            TranslationEventType.BATCH_FAILED,
                            item.namespace(),
                            completed,
                            work.size(),
                            lastError
                        ));
                        return null;
                    }
                });
            });
        }

        // Runs once after the last stage. The in-progress flag is cleared before reloadAfterQueue
        // is read, which is the order reloadAfterCacheClear's re-check depends on.
        chain.whenComplete((ignored, error) -> {
            translationInProgress.set(false);
            boolean cancelled = cancellationRequested.getAndSet(false);
            // Failures are stored for retry only when the run was not cancelled, the cache
            // generation is unchanged and something failed. Otherwise the retry state stays empty,
            // as it was cleared at the start.
            if (!cancelled && queueGeneration == cacheGeneration.get() && !failedWork.isEmpty()) {
                retryableWork = List.copyOf(failedWork);
                retryGlossary = Map.copyOf(glossary);
            }
            if (error != null) {
                Constants.LOG.error("La cola de traduccion termino con error", error);
            }
            TranslationEventType eventType = cancelled
                ? TranslationEventType.QUEUE_CANCELLED
                : TranslationEventType.QUEUE_COMPLETED;
            String message = cancelled
                ? "Cola cancelada despues de " + completedBatches.get() + " de " + work.size() + " lotes"
                : "Traducidas " + translatedEntries.get() + "; fallidas " + failedEntries.get();
            historyStore.save(new TranslationRunReport(
                1,
                runId,
                startedAt,
                Instant.now().toString(),
                selectedProvider.id(),
                runTargetLanguage,
                runSelection,
                queuedEntries.get(),
                translatedEntries.get(),
                failedEntries.get(),
                cancelled,
                error == null ? lastError : diagnosticMessage(error),
                List.copyOf(diagnosticEntries)
            ));
            emit(TranslationEvent.of(eventType, "", completedBatches.get(), work.size(), message));
            // A reload requested by a cache clear clears the refresh flag, so the next scan may
            // queue work again. A plain cache change sets the flag, so the next scan only applies
            // the cache.
            if (reloadAfterQueue.getAndSet(false)) {
                cacheRefreshPending.set(false);
                reloadResources();
            } else if (changed.get()) {
                cacheRefreshPending.set(true);
                reloadResources();
            }
        });
        return true;
    }

    /**
     * Report for a run that never started: one timestamp serves as start and end, and nothing is
     * translated. With a reason, every entry is recorded as failed; with an empty reason there are
     * no entries and zero failures. Empty work falls back to the last scanned target language.
     */
    private void saveImmediateHistory(String providerId, List<TranslationWork> work, boolean cancelled, String reason) {
        String now = Instant.now().toString();
        List<TranslationHistoryEntry> entries = new ArrayList<>();
        if (!reason.isBlank()) {
            work.forEach(item -> addFailedHistoryEntries(entries, item, reason));
        }
        int queued = work.stream().mapToInt(item -> item.sources().size()).sum();
        historyStore.save(new TranslationRunReport(
            1,
            UUID.randomUUID().toString(),
            now,
            now,
            providerId,
            work.isEmpty() ? targetLanguage : work.get(0).targetLanguage(),
            config.contentSelection(),
            queued,
            0,
            entries.size(),
            cancelled,
            reason,
            List.copyOf(entries)
        ));
    }

    /**
     * One failed entry per source key, with an empty translation and the shared reason.
     */
    private static void addFailedHistoryEntries(
        List<TranslationHistoryEntry> history,
        TranslationWork item,
        String reason
    ) {
        item.sources().forEach((key, source) -> history.add(new TranslationHistoryEntry(
            item.namespace(), key, source, "", false, reason
        )));
    }

    /**
     * Example: a batch {a, b, c} with a and c accepted gives a batch with only b, keeping
     * namespace and languages.
     */
    private static TranslationWork failedPart(TranslationWork item, Map<String, String> accepted) {
        Map<String, String> missing = new LinkedHashMap<>(item.sources());
        accepted.keySet().forEach(missing::remove);
        return new TranslationWork(
            item.namespace(), item.sourceLanguage(), item.targetLanguage(), Map.copyOf(missing)
        );
    }

    boolean beginScan() {
        // Consumes the refresh flag, so only the one scan right after a queue's change-driven
        // reload is treated as a refresh.
        boolean cacheRefresh = cacheRefreshPending.getAndSet(false);
        resetScanStatus(cacheRefresh);
        return cacheRefresh;
    }

    /**
     * On a refresh scan, the queue counters and lastError are left as they are, so the outcome of
     * the finished run stays visible.
     */
    private void resetScanStatus(boolean preserveQueueOutcome) {
        discoveredEntries.set(0);
        entriesProvidedByPacks.set(0);
        manualEntriesApplied.set(0);
        cachedEntriesApplied.set(0);
        literalQuestEntries.set(0);
        if (preserveQueueOutcome) {
            return;
        }
        queuedEntries.set(0);
        translatedEntries.set(0);
        failedEntries.set(0);
        completedBatches.set(0);
        totalBatches.set(0);
        lastError = "";
    }

    /**
     * A listener's exception is logged and swallowed, so the other listeners still run and the
     * queue stage that emitted the event is not broken.
     */
    private void emit(TranslationEvent event) {
        for (TranslationEventListener listener : listeners) {
            try {
                listener.onTranslationEvent(event);
            } catch (Exception exception) {
                Constants.LOG.warn("Un listener de traduccion produjo un error", exception);
            }
        }
    }

    /**
     * Follows the cause chain to the deepest cause and falls back to its simple class name when it
     * has no message. Example: a CompletionException wrapping an IOException with message timeout
     * gives timeout.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    private String diagnosticMessage(Throwable error) {
        String message = rootMessage(error);
        String apiKey = config.apiKey();
        // Every occurrence of the configured API key in the message is replaced with <redacted>
        // before it reaches status, logs, events or history.
        return apiKey.isBlank() ? message : message.replace(apiKey, "<redacted>");
    }

    /**
     * A null location or a failed lookup yields an empty map. Every resource returned is parsed in
     * order into one map, so a key found in several resources ends with the value from the last. A
     * resource that fails to parse is logged and skipped, and the others still contribute.
     */
    private static Map<String, String> readLanguage(ResourceManager resources, String namespace, String language) {
        Map<String, String> entries = new LinkedHashMap<>();
        ResourceLocation location = ResourceLocation.m_214293_(namespace, "lang/" + language + ".json");
        if (location == null) {
            Constants.LOG.warn("Namespace o idioma invalido: {} / {}", namespace, language);
            return entries;
        }
        List<Resource> stack;
        try {
            stack = resources.m_213829_(location);
        } catch (Exception exception) {
            Constants.LOG.debug("No se pudo consultar {}", location, exception);
            return entries;
        }
        for (Resource resource : stack) {
            try (InputStream input = resource.m_215507_()) {
                Language.m_128108_(input, entries::put);
            } catch (Exception exception) {
                Constants.LOG.warn(
                    "Se ignora el archivo de idioma invalido {} del pack {}: {}",
                    location,
                    resource.m_215506_(),
                    rootMessage(exception)
                );
            }
        }
        return entries;
    }

    /**
     * Registers the namespace as a machine translation source only when the detector picks a
     * language whose file has entries, and counts each chosen language for the scan log.
     */
    private static void addDetectedSource(
        String namespace,
        String configuredSourceLanguage,
        String targetLanguage,
        Map<String, Integer> candidates,
        Map<String, Map<String, String>> available,
        TranslatorConfig config,
        Map<String, NamespaceSource> sourcesByNamespace,
        Map<String, Integer> detectedSourceCounts
    ) {
        SourceLanguageDetector.select(
            configuredSourceLanguage,
            targetLanguage,
            candidates,
            config.preferredSourceLanguages()
        )
            .ifPresent(sourceLanguage -> {
                Map<String, String> sources = available.getOrDefault(sourceLanguage, Map.of());
                if (!sources.isEmpty()) {
                    sourcesByNamespace.put(namespace, new NamespaceSource(sourceLanguage, sources));
                    detectedSourceCounts.merge(sourceLanguage, 1, Integer::sum);
                }
            });
    }

    /**
     * Language codes are collected as a side effect of the listing predicate, limited to this
     * namespace and to flat lang/<code>.json paths, and are lower-cased. A listing failure gives
     * an empty map. Languages whose file reads empty are left out.
     */
    private static Map<String, Map<String, String>> readAvailableLanguages(
        ResourceManager resources,
        String namespace
    ) {
        Set<String> languages = new LinkedHashSet<>();
        try {
            resources.m_214160_("lang", location -> {
                if (!location.m_135827_().equals(namespace)) {
                    return false;
                }
                String path = location.m_135815_();
                if (!path.startsWith("lang/") || !path.endsWith(".json")) {
                    return false;
                }
                String languageCode = path.substring("lang/".length(), path.length() - ".json".length());
                if (!languageCode.isBlank() && !languageCode.contains("/")) {
                    languages.add(languageCode.toLowerCase());
                }
                return true;
            });
        } catch (Exception exception) {
            Constants.LOG.debug("No se pudieron enumerar los idiomas de {}", namespace, exception);
        }

        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (String language : languages) {
            Map<String, String> entries = readLanguage(resources, namespace, language);
            if (!entries.isEmpty()) {
                result.put(language, entries);
            }
        }
        return result;
    }

    /**
     * language is auto for quest literals when auto-detect is on, and the detected or configured
     * code otherwise.
     */
    private record NamespaceSource(String language, Map<String, String> entries) {
    }

    /**
     * A blank sourceLanguage means the batch uses the source language passed to
     * scheduleTranslations. The three-argument constructor builds such a batch.
     */
    record TranslationWork(
        String namespace,
        String sourceLanguage,
        String targetLanguage,
        Map<String, String> sources
    ) {
        TranslationWork(String namespace, String targetLanguage, Map<String, String> sources) {
            this(namespace, "", targetLanguage, sources);
        }
    }
}
