/*
 * Main control screen: a full-width language button, a three-by-three grid of actions and a back
 * button. The actions are translate (which calls reloadResources), provider setup, cancel, cache
 * stats, clear cache, export, content selection, history and retry. Every action goes through
 * service(), which looks up the client service on each call. Results come back through the shared
 * feedback and feedbackColor pair: green for success, gold for nothing to do, red with the
 * innermost exception message. refreshButtonState re-reads service status after layout and on each
 * m_86600_ call, and rendering sizes a status panel and a compatibility panel to fit f_96544_.
 */
package dev.santi.modpacktranslator.forge.client;

import dev.santi.modpacktranslator.BuildInfo;
import dev.santi.modpacktranslator.ModpackTranslator;
import dev.santi.modpacktranslator.api.TranslationCacheStats;
import dev.santi.modpacktranslator.api.TranslationProviderPreset;
import dev.santi.modpacktranslator.api.TranslationStatus;
import dev.santi.modpacktranslator.client.ClientTranslationService;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.network.chat.Component;

public final class TranslatorScreen extends Screen {
    private static final int PANEL_COLOR = 0xB0101420;
    private static final int PANEL_BORDER = 0xFF38455E;
    private static final int TEXT = 0xFFE8EDF7;
    private static final int MUTED = 0xFFAAB4C8;
    private static final int GREEN = 0xFF63E6A6;
    private static final int GOLD = 0xFFFFCE69;
    private static final int RED = 0xFFFF6B78;

    private final Screen parent;
    private Button translateButton;
    private Button cancelButton;
    private Button clearButton;
    private Button retryButton;
    private Button contentButton;
    private Button historyButton;
    private Component feedback = Component.m_237119_();
    private int feedbackColor = GREEN;

    public TranslatorScreen(Screen parent) {
        super(Component.m_237115_("modpack_translator.screen.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Three columns with two 6-unit gaps: for f_96543_ = 400, panelWidth is 376 and
        // buttonWidth is (376 - 12) / 3 = 121, giving columns at left, left + 127 and left + 254.
        int panelWidth = Math.min(620, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        int gap = 6;
        int buttonWidth = (panelWidth - gap * 2) / 3;
        int row1 = 66;
        int row2 = 90;
        int row3 = 114;

        // The language label is built only at layout, from the client's current language code.
        m_142416_(Button.m_253074_(languageButtonText(),
                        button -> openLanguageSelector())
                .m_252987_(left, 38, panelWidth, 20).m_253136_());

        // Success is reported as soon as reloadResources returns; any exception it throws becomes
        // a red error line through runAction.
        translateButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("modpack_translator.action.translate"),
                        button -> runAction(() -> service().reloadResources(),
                                "modpack_translator.feedback.reload"))
                .m_252987_(left, row1, buttonWidth, 20).m_253136_());
        // The provider label reflects the saved preset when the layout is built, and
        // refreshButtonState does not update it, unlike the content and retry labels.
        m_142416_(Button.m_253074_(providerButtonText(), button -> f_96541_.m_91152_(
                        new ProviderSetupScreen(this)))
                .m_252987_(left + buttonWidth + gap, row1, buttonWidth, 20).m_253136_());
        cancelButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("modpack_translator.action.cancel"),
                        button -> cancelTranslations())
                .m_252987_(left + (buttonWidth + gap) * 2, row1, buttonWidth, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("modpack_translator.action.cache"),
                        button -> showCacheStats())
                .m_252987_(left, row2, buttonWidth, 20).m_253136_());
        clearButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("modpack_translator.action.clear"),
                        button -> confirmClearCache())
                .m_252987_(left + buttonWidth + gap, row2, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("modpack_translator.action.export"),
                        button -> exportTranslations())
                .m_252987_(left + (buttonWidth + gap) * 2, row2, buttonWidth, 20).m_253136_());

        // Content, history and retry are kept in fields because refreshButtonState updates their
        // flags, and for content and retry their labels too.
        contentButton = m_142416_(Button.m_253074_(contentButtonText(), button -> f_96541_.m_91152_(
                        new ContentSelectorScreen(this)))
                .m_252987_(left, row3, buttonWidth, 20).m_253136_());
        historyButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("modpack_translator.action.history"),
                        button -> f_96541_.m_91152_(new TranslationHistoryScreen(this)))
                .m_252987_(left + buttonWidth + gap, row3, buttonWidth, 20).m_253136_());
        retryButton = m_142416_(Button.m_253074_(retryButtonText(), button -> retryFailedTranslations())
                .m_252987_(left + (buttonWidth + gap) * 2, row3, buttonWidth, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 26, 200, 20).m_253136_());
        // Must come after every button field is assigned, since refreshButtonState dereferences
        // each stored button.
        refreshButtonState();
    }

    @Override
    public void m_86600_() {
        // Keeps the flags and the retry and content labels in step with service state while the
        // screen stays open, not only at layout.
        refreshButtonState();
    }

    private void refreshButtonState() {
        // Translate, content and history are flagged only while idle, and cancel only while
        // running. Clear also needs a non-blank target language, and retry needs idle plus at
        // least one retryable entry.
        TranslationStatus status = service().status();
        translateButton.f_93623_ = !status.inProgress();
        cancelButton.f_93623_ = status.inProgress();
        clearButton.f_93623_ = !status.targetLanguage().isBlank() && !status.inProgress();
        int retryableEntries = service().retryableEntries();
        retryButton.f_93623_ = !status.inProgress() && retryableEntries > 0;
        // Labels are reset here because the retry count and content scope can change while the
        // screen is open; retryButtonText queries retryableEntries again, so label and flag come
        // from separate calls.
        retryButton.m_93666_(retryButtonText());
        contentButton.f_93623_ = !status.inProgress();
        contentButton.m_93666_(contentButtonText());
        historyButton.f_93623_ = !status.inProgress();
    }

    private Component retryButtonText() {
        return Component.m_237110_("modpack_translator.action.retry_short", service().retryableEntries());
    }

    private Component contentButtonText() {
        Component scope = Component.m_237115_(ContentSelectorScreen.scopeKey(
                service().contentSelection().scope()));
        return Component.m_237110_("modpack_translator.action.content", scope);
    }

    /**
     * Package-private so other classes in this package can post a green confirmation here.
     */
    void contentSelectionSaved() {
        success(Component.m_237115_("modpack_translator.feedback.selection_saved"));
    }

    private Component providerButtonText() {
        Component preset = Component.m_237115_(ProviderSetupScreen.presetKey(
                service().providerSettings().preset()));
        return Component.m_237110_("modpack_translator.action.provider", preset);
    }

    /**
     * Names the saved preset through the same ProviderSetupScreen.presetKey mapping that the
     * provider button label uses.
     */
    void providerSettingsSaved(TranslationProviderPreset preset) {
        success(Component.m_237110_("modpack_translator.feedback.provider_saved",
                Component.m_237115_(ProviderSetupScreen.presetKey(preset))));
    }

    private Component languageButtonText() {
        String code = f_96541_.m_91102_().m_264236_();
        LanguageInfo info = f_96541_.m_91102_().m_118976_(code);
        // An unknown code is shown as the raw code instead of a language name.
        Component name = info == null ? Component.m_237113_(code) : info.m_264517_();
        return Component.m_237110_("modpack_translator.language.change", name, code);
    }

    private void openLanguageSelector() {
        f_96541_.m_91152_(new LanguageSelectScreen(this, f_96541_.f_91066_, f_96541_.m_91102_()));
    }

    private void confirmClearCache() {
        // On either answer control first returns to this screen. Only a confirmation then runs
        // clearCurrentLanguageCache through runAction, so the cleared or error message appears
        // here; declining leaves feedback unchanged.
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            f_96541_.m_91152_(this);
            if (confirmed) {
                runAction(() -> service().clearCurrentLanguageCache(),
                        "modpack_translator.feedback.cleared");
            }
        }, Component.m_237115_("modpack_translator.confirm.clear.title"),
                Component.m_237115_("modpack_translator.confirm.clear.message")));
    }

    private void cancelTranslations() {
        // A false return from cancelTranslations gives the gold no_queue note instead of an error.
        if (service().cancelTranslations()) {
            success(Component.m_237115_("modpack_translator.feedback.cancel"));
        } else {
            feedback = Component.m_237115_("modpack_translator.feedback.no_queue");
            feedbackColor = GOLD;
        }
    }

    private void retryFailedTranslations() {
        // A false return gives the gold no_failed note instead of the green retry message.
        if (service().retryFailedTranslations()) {
            success(Component.m_237115_("modpack_translator.feedback.retry_failed"));
        } else {
            feedback = Component.m_237115_("modpack_translator.feedback.no_failed");
            feedbackColor = GOLD;
        }
    }

    private void exportTranslations() {
        try {
            // The exported path's string is embedded in the message; any Exception, including
            // service() being unavailable, becomes a red error.
            success(Component.m_237110_("modpack_translator.feedback.export",
                    service().exportCurrentTranslations().toString()));
        } catch (Exception exception) {
            failure(exception);
        }
    }

    private void showCacheStats() {
        try {
            // Counts of translations, languages and namespaces plus the disk size from formatBytes
            // are shown together in one green line.
            TranslationCacheStats stats = service().cacheStats();
            feedback = Component.m_237110_("modpack_translator.feedback.cache",
                    stats.translations(), stats.languages(), stats.namespaces(), formatBytes(stats.diskBytes()));
            feedbackColor = GREEN;
        } catch (Exception exception) {
            failure(exception);
        }
    }

    /**
     * A Runnable cannot throw checked exceptions, so failures here are runtime ones; the success
     * message is set only after run returns normally.
     */
    private void runAction(Runnable action, String successKey) {
        try {
            action.run();
            success(Component.m_237115_(successKey));
        } catch (Exception exception) {
            failure(exception);
        }
    }

    private void success(Component message) {
        feedback = message;
        feedbackColor = GREEN;
    }

    /**
     * Walks to the innermost cause and shows its message, or its simple class name when the
     * message is null; a wrapped IOException("disk full") shows "disk full".
     */
    private void failure(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        feedback = Component.m_237110_("modpack_translator.feedback.error",
                root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage());
        feedbackColor = RED;
    }

    private ClientTranslationService service() {
        // Throws IllegalStateException when no client service exists; refreshButtonState and
        // rendering call it outside any try block.
        return ModpackTranslator.clientService()
                .orElseThrow(() -> new IllegalStateException("Modpack Translator is not initialized"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Status is read once per call and passed to both panels, so they draw the same snapshot.
        TranslationStatus status = service().status();
        int panelWidth = Math.min(620, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        graphics.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, 12, TEXT);
        graphics.m_280653_(f_96547_, Component.m_237110_(
                        "modpack_translator.screen.subtitle", BuildInfo.MOD_VERSION),
                this.f_96543_ / 2, 24, MUTED);

        // Short windows get a tighter layout so both panels can still fit.
        boolean compact = this.f_96544_ < 330;
        // The status panel spans statusTop to statusBottom and is drawn only when taller than 36.
        // With f_96544_ = 300 (compact) it runs from 142 to 208 with 50 left for drawStatus. With
        // f_96544_ = 400 the cap of 224 wins, giving 144 to 224 and 64 available.
        int statusTop = compact ? 142 : 144;
        int statusBottom = compact ? this.f_96544_ - 92 : Math.min(this.f_96544_ - 96, 224);
        if (statusBottom > statusTop + 36) {
            panel(graphics, left, statusTop, panelWidth, statusBottom - statusTop);
            drawStatus(graphics, status, left + 10, statusTop + 9, panelWidth - 20,
                    statusBottom - statusTop - 16);
        }

        // Starts below statusBottom even when the status panel was skipped, and needs more than 42
        // of height; for f_96544_ = 300 it spans 214 to 270.
        int compatibilityTop = statusBottom + (compact ? 6 : 8);
        int compatibilityBottom = this.f_96544_ - 30;
        if (compatibilityBottom > compatibilityTop + 42) {
            panel(graphics, left, compatibilityTop, panelWidth, compatibilityBottom - compatibilityTop);
            drawCompatibility(graphics, status, left + 10, compatibilityTop + 9);
        }

        if (!feedback.getString().isBlank()) {
            // The feedback line sits 38 above f_96544_ but never above 138, which is just under
            // the third button row at 114.
            int feedbackY = Math.max(138, this.f_96544_ - 38);
            graphics.m_280653_(f_96547_, feedback, this.f_96543_ / 2, feedbackY, feedbackColor);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawStatus(
            GuiGraphics graphics,
            TranslationStatus status,
            int x,
            int y,
            int width,
            int availableHeight
    ) {
        graphics.m_280430_(f_96547_, Component.m_237115_("modpack_translator.status.title"), x, y, TEXT);
        Component statusText = status.inProgress()
                ? Component.m_237115_("modpack_translator.status.running").m_130940_(ChatFormatting.GREEN)
                : Component.m_237115_("modpack_translator.status.idle").m_130940_(ChatFormatting.GRAY);
        // Below 72 of available height the provider line drops the language name; both variants
        // carry the running or idle text.
        Component providerLine = availableHeight < 72
                ? Component.m_237110_("modpack_translator.status.provider_compact",
                        status.provider(), statusText)
                : Component.m_237110_("modpack_translator.status.provider",
                        status.provider(), displayLanguage(status.targetLanguage()), statusText);
        graphics.m_280430_(f_96547_, providerLine, x, y + 14, MUTED);

        // Clamping totalBatches to at least 1 avoids dividing by zero, and min caps the fill at
        // full width. With 3 of 8 batches and width 356, the bar is Math.round(356 * 0.375) = 134
        // wide. With 0 total it stays empty, while the label below still shows the raw total.
        int totalBatches = Math.max(1, status.totalBatches());
        float progress = Math.min(1.0F, (float) status.completedBatches() / totalBatches);
        int progressY = y + 29;
        graphics.m_280509_(x, progressY, x + width, progressY + 6, 0xFF252D3D);
        graphics.m_280509_(x, progressY, x + Math.round(width * progress), progressY + 6, GREEN);
        // Rows are added by available height: batch counts at 48, the entry breakdown and results
        // at 72, and the last error at 84; the compact 50 case therefore shows only the batch
        // line.
        if (availableHeight >= 48) {
            graphics.m_280430_(f_96547_, Component.m_237110_("modpack_translator.status.batches",
                            status.completedBatches(), status.totalBatches()),
                    x, progressY + 10, MUTED);
        }
        if (availableHeight >= 72) {
            graphics.m_280430_(f_96547_, Component.m_237110_("modpack_translator.status.entries",
                            status.discoveredEntries(), status.entriesProvidedByPacks(),
                            status.cachedEntriesApplied(), status.literalQuestEntries()),
                    x, progressY + 24, MUTED);
            graphics.m_280430_(f_96547_, Component.m_237110_("modpack_translator.status.results",
                            status.queuedEntries(), status.translatedEntries(), status.failedEntries()),
                    x, progressY + 36, status.failedEntries() > 0 ? GOLD : MUTED);
        }
        if (availableHeight >= 84 && !status.lastError().isBlank()) {
            graphics.m_280430_(f_96547_,
                    Component.m_237110_("modpack_translator.status.last_error", status.lastError()),
                    x, progressY + 48, RED);
        }
    }

    private void drawCompatibility(GuiGraphics graphics, TranslationStatus status, int x, int y) {
        // These lines are fixed; only the literal quest count comes from status.
        graphics.m_280430_(f_96547_, Component.m_237115_("modpack_translator.compat.title"), x, y, TEXT);
        graphics.m_280430_(f_96547_, Component.m_237115_("modpack_translator.compat.lang"), x, y + 14, GREEN);
        graphics.m_280430_(f_96547_, Component.m_237115_("modpack_translator.compat.ftb"), x, y + 26, GREEN);
        graphics.m_280430_(f_96547_, Component.m_237110_("modpack_translator.compat.literal",
                status.literalQuestEntries()), x, y + 38, GREEN);
    }

    private void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Fills the whole rectangle with the border color and then the interior inset by 1 on each
        // side, leaving a one-unit outline.
        graphics.m_280509_(x, y, x + width, y + height, PANEL_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_COLOR);
    }

    private Component displayLanguage(String statusLanguage) {
        // A null or blank status language falls back to the client's current code, and an unknown
        // code displays as the raw string.
        String code = statusLanguage == null || statusLanguage.isBlank()
                ? f_96541_.m_91102_().m_264236_()
                : statusLanguage;
        LanguageInfo selected = f_96541_.m_91102_().m_118976_(code);
        return selected == null ? Component.m_237113_(code) : selected.m_264517_();
    }

    private static String formatBytes(long bytes) {
        // Values under 1024 show as whole bytes; all others are shown in KiB with one decimal, and
        // Locale.ROOT keeps a dot separator. For example, 1536 gives "1.5 KiB" and 5 MiB gives
        // "5120.0 KiB".
        if (bytes < 1024L) {
            return bytes + " B";
        }
        return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0D);
    }

    @Override
    public void m_7379_() {
        // Passes the parent given at construction to f_96541_.m_91152_, the same call used to open
        // the sub-screens.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Defers to the parent screen's answer.
        return parent.m_7043_();
    }
}
