/*
 * Edits the translation provider settings (a preset, an endpoint URL and an API key), can test the
 * connection, and saves them. The constructor reads the current settings from the client service,
 * or falls back to a disabled preset with empty strings. refreshButtons, run at build time, after
 * each test and on every tick, keeps the edit boxes and the test and save buttons in line with the
 * preset, the endpoint's validity and whether a test is running. A test runs asynchronously
 * through ProviderConnectionTester. Its outcome comes back through f_96541_.execute into the
 * volatile result field, which render reads for the status line and the language list. Save pushes
 * the settings to ModpackTranslator, tells the parent the new preset and returns to it.
 */
package dev.santi.modpacktranslator.forge.client;

import dev.santi.modpacktranslator.ModpackTranslator;
import dev.santi.modpacktranslator.api.ProviderConnectionResult;
import dev.santi.modpacktranslator.api.ProviderLanguage;
import dev.santi.modpacktranslator.api.TranslationProviderPreset;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;
import dev.santi.modpacktranslator.translate.ProviderConnectionTester;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class ProviderSetupScreen extends Screen {
    private static final int TEXT = 0xFFE8EDF7;
    private static final int MUTED = 0xFFAAB4C8;
    private static final int GREEN = 0xFF63E6A6;
    private static final int GOLD = 0xFFFFCE69;
    private static final int RED = 0xFFFF6B78;
    private final TranslatorScreen parent;
    private TranslationProviderPreset preset;
    private EditBox endpointField;
    private EditBox apiKeyField;
    private Button presetButton;
    private Button testButton;
    private Button saveButton;
    /**
     * Null means there is no outcome to show. It is cleared on any edit to either field, on a
     * preset change and when a test starts.
     */
    private volatile ProviderConnectionResult result;
    /**
     * While true, both test and save are disabled.
     */
    private volatile boolean testing;
    /**
     * Used only on the first build. Later builds copy from the live edit boxes.
     */
    private final String initialEndpoint;
    private final String initialApiKey;

    ProviderSetupScreen(TranslatorScreen parent) {
        super(Component.m_237115_("modpack_translator.provider.title"));
        this.parent = parent;
        TranslationProviderSettings settings = ModpackTranslator.clientService()
                .map(service -> service.providerSettings())
                .orElse(new TranslationProviderSettings(
                        TranslationProviderPreset.DISABLED, "", ""));
        this.preset = settings.preset();
        this.initialEndpoint = settings.endpoint();
        this.initialApiKey = settings.apiKey();
    }

    @Override
    protected void m_7856_() {
        // Same centring as the render code: content capped at 520 wide with 12-pixel margins, and
        // half = (contentWidth - 6) / 2.
        int contentWidth = Math.min(520, this.f_96543_ - 24);
        int left = (this.f_96543_ - contentWidth) / 2;
        int gap = 6;
        int half = (contentWidth - gap) / 2;
        // A re-init after a resize keeps the values being edited.
        String endpoint = endpointField == null ? initialEndpoint : endpointField.m_94155_();
        String apiKey = apiKeyField == null ? initialApiKey : apiKeyField.m_94155_();
        presetButton = m_142416_(Button.m_253074_(presetText(), button -> cyclePreset())
                .m_252987_(left, 46, contentWidth, 20)
                .m_253136_());
        endpointField = new EditBox(
                this.f_96547_, left, 86, contentWidth, 20,
                Component.m_237115_("modpack_translator.provider.endpoint"));
        // The endpoint is capped at 512 characters and the key at 256.
        endpointField.m_94199_(512);
        endpointField.m_94144_(endpoint);
        // Editing the endpoint hides any earlier test outcome, so a result never stands for a URL
        // other than the one shown.
        endpointField.m_94151_(value -> result = null);
        m_142416_(endpointField);
        apiKeyField = new EditBox(
                this.f_96547_, left, 126, contentWidth, 20,
                Component.m_237115_("modpack_translator.provider.api_key"));
        apiKeyField.m_94199_(256);
        apiKeyField.m_94144_(apiKey);
        apiKeyField.m_94151_(value -> result = null);
        // Masks the API key with bullets while keeping its length visible
        apiKeyField.m_94149_((value, cursor) ->
                FormattedCharSequence.m_13714_("\u2022".repeat(value.length()), Style.f_131099_));
        m_142416_(apiKeyField);
        testButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("modpack_translator.provider.test"),
                        button -> testConnection())
                .m_252987_(left, 154, half, 20)
                .m_253136_());
        saveButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("modpack_translator.provider.save"),
                        button -> save())
                .m_252987_(left + half + gap, 154, half, 20)
                .m_253136_());
        // Cancel is centred on its own 200-wide row at the bottom.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 26, 200, 20)
                .m_253136_());
        refreshButtons();
    }

    @Override
    public void m_86600_() {
        endpointField.m_94120_();
        apiKeyField.m_94120_();
        refreshButtons();
    }

    private void cyclePreset() {
        TranslationProviderPreset previous = preset;
        TranslationProviderPreset[] values = TranslationProviderPreset.values();
        // Adding one modulo the constant count wraps from the last preset back to the first.
        preset = values[(preset.ordinal() + 1) % values.length];
        // Only replace the endpoint when the user has not customised it
        if (endpointField.m_94155_().isBlank() ||
                endpointField.m_94155_().equals(previous.defaultEndpoint())) {
            // A blank field or one still holding the previous preset's default takes the new
            // default. A custom URL is kept.
            endpointField.m_94144_(preset.defaultEndpoint());
        }
        result = null;
        refreshButtons();
    }

    private void refreshButtons() {
        presetButton.m_93666_(presetText());
        boolean enabled = preset != TranslationProviderPreset.DISABLED;
        endpointField.m_94186_(enabled);
        apiKeyField.m_94186_(enabled);
        // Test needs an enabled preset, no test in progress and a valid endpoint.
        testButton.f_93623_ = enabled && !testing && endpointIsValid();
        // With the preset disabled, saving is allowed whatever the endpoint holds. Otherwise the
        // endpoint must be valid. Both buttons are blocked while a test runs.
        saveButton.f_93623_ = !testing && (!enabled || endpointIsValid());
        testButton.m_93666_(Component.m_237115_(
                testing ? "modpack_translator.provider.testing" : "modpack_translator.provider.test"));
    }

    private void testConnection() {
        // Set before the call so the next refresh disables test and save until the callback clears
        // it.
        testing = true;
        result = null;
        // Settings are captured at click time. The callback goes through f_96541_.execute before
        // touching screen fields. A failure becomes an unconnected result with status 0, no
        // languages and the deepest cause's message.
        ProviderConnectionTester.test(currentSettings()).whenComplete((tested, error) -> f_96541_.execute(() -> {
            testing = false;
            result = error == null
                    ? tested
                    : new ProviderConnectionResult(false, 0, List.of(), rootMessage(error));
            refreshButtons();
        }));
    }

    /**
     * Uses the live field values, not the initial ones. Saving does not wait for or need a
     * successful test.
     */
    private void save() {
        TranslationProviderSettings settings = currentSettings();
        ModpackTranslator.updateProviderSettings(settings);
        parent.providerSettingsSaved(settings.preset());
        f_96541_.m_91152_(parent);
    }

    private TranslationProviderSettings currentSettings() {
        return new TranslationProviderSettings(
                preset, endpointField.m_94155_(), apiKeyField.m_94155_());
    }

    private boolean endpointIsValid() {
        try {
            URI uri = URI.create(endpointField.m_94155_().trim());
            return (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
                    && uri.getHost() != null;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private Component presetText() {
        return Component.m_237110_(
                "modpack_translator.provider.preset",
                Component.m_237115_(presetKey(preset)));
    }

    /**
     * Exhaustive switch expression with no default, so a new preset needs a label key here.
     */
    static String presetKey(TranslationProviderPreset value) {
        return switch (value) {
            case DISABLED -> "modpack_translator.provider.disabled";
            case GOOGLE_LOCAL -> "modpack_translator.provider.google_local";
            case LIBRETRANSLATE_LOCAL -> "modpack_translator.provider.libre_local";
            case LIBRETRANSLATE_REMOTE -> "modpack_translator.provider.libre_remote";
            case COMPATIBLE_SERVICE -> "modpack_translator.provider.compatible";
        };
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 14, TEXT);
        graphics.m_280653_(this.f_96547_, Component.m_237115_(
                "modpack_translator.provider.subtitle"), this.f_96543_ / 2, 28, MUTED);
        int contentWidth = Math.min(520, this.f_96543_ - 24);
        int left = (this.f_96543_ - contentWidth) / 2;
        graphics.m_280430_(this.f_96547_, Component.m_237115_(
                "modpack_translator.provider.endpoint"), left, 75, MUTED);
        graphics.m_280430_(this.f_96547_, Component.m_237115_(
                "modpack_translator.provider.api_key"), left, 115, MUTED);
        int resultY = 184;
        if (preset.apiKeyRequired() && apiKeyField.m_94155_().isBlank()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_(
                    "modpack_translator.provider.key_missing"), this.f_96543_ / 2, resultY, GOLD);
            resultY += 14;
        }
        // Read once into a local, so a callback replacing the volatile field mid-frame cannot mix
        // two outcomes.
        ProviderConnectionResult current = result;
        if (current != null) {
            if (current.connected()) {
                graphics.m_280653_(this.f_96547_, Component.m_237110_(
                        "modpack_translator.provider.connected",
                        current.statusCode(), current.languages().size()),
                        this.f_96543_ / 2, resultY, GREEN);
                drawLanguages(graphics, current.languages(), left, resultY + 15, contentWidth);
            } else {
                graphics.m_280653_(this.f_96547_, Component.m_237110_(
                        "modpack_translator.provider.failed", current.error()),
                        this.f_96543_ / 2, resultY, RED);
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLanguages(GuiGraphics graphics, List<ProviderLanguage> languages,
                               int left, int y, int availableWidth) {
        if (languages.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_(
                    "modpack_translator.provider.no_languages"), this.f_96543_ / 2, y, GOLD);
            return;
        }
        String codes = languages.stream()
                .map(ProviderLanguage::code)
                .collect(Collectors.joining(", "));
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237110_(
                "modpack_translator.provider.languages", codes), availableWidth);
        // At most three wrapped lines are shown
        for (int index = 0; index < Math.min(3, lines.size()); index++) {
            graphics.m_280648_(this.f_96547_, lines.get(index), left, y + index * 11, MUTED);
        }
    }

    /**
     * Walks to the innermost cause, since wrapped async failures put the useful text there. When
     * that cause has no message, its simple class name is used.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return parent.m_7043_();
    }
}
