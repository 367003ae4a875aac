/*
 * Shows one stored translation-run report at a time. The user can step through the list, copy a
 * diagnostic text, or export it to a file. The report list is fetched once in the constructor from
 * the client service, or is empty when no service is available. reportIndex selects the report
 * that rendering, copy and export all act on. Each click handler moves the index or sets the
 * feedback and feedbackColor pair, refreshButtons re-flags the step buttons, and the next render
 * pass draws the selected report and the feedback line.
 */
package dev.santi.modpacktranslator.forge.client;

import dev.santi.modpacktranslator.ModpackTranslator;
import dev.santi.modpacktranslator.api.TranslationHistoryEntry;
import dev.santi.modpacktranslator.api.TranslationRunReport;
import dev.santi.modpacktranslator.client.ClientTranslationService;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Browses recent translation runs and copies or exports their diagnostic reports.
 */
final class TranslationHistoryScreen extends Screen {
    private static final int TEXT = 0xFFE8EDF7;
    private static final int MUTED = 0xFFAAB4C8;
    private static final int GREEN = 0xFF63E6A6;
    private static final int GOLD = 0xFFFFCE69;
    private static final int RED = 0xFFFF6B78;
    /**
     * Formatting an Instant with date and time fields needs a zone, so the formatter is bound to
     * the system default zone and start times show in local time.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final TranslatorScreen parent;
    private final List<TranslationRunReport> reports;

    /**
     * Index into reports for the report on display; it starts at 0 and is moved only by the newer
     * and older handlers.
     */
    private int reportIndex;
    private Button newerButton;
    private Button olderButton;
    private Button copyButton;
    private Button exportButton;
    /**
     * feedback and feedbackColor form one message: each action replaces both, and rendering skips
     * the text while its string is blank.
     */
    private Component feedback = Component.m_237119_();
    private int feedbackColor = GREEN;

    TranslationHistoryScreen(TranslatorScreen parent) {
        super(Component.m_237115_("modpack_translator.history.title"));
        this.parent = parent;
        // The history is read only here; without a client service the screen gets an empty list
        // instead of failing, so it can still open and show the empty message.
        this.reports = ModpackTranslator.clientService()
                .map(ClientTranslationService::translationHistory)
                .orElse(List.of());
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 620 wide and centered within f_96543_, and four buttons share it
        // with three 6-unit gaps: for f_96543_ = 400, panelWidth is 376, left is 12 and
        // buttonWidth is (376 - 18) / 4 = 89.
        int panelWidth = Math.min(620, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        int gap = 6;
        int buttonWidth = (panelWidth - gap * 3) / 4;
        int buttonY = this.f_96544_ - 52;

        newerButton = m_142416_(Button.m_253074_(
                Component.m_237115_("modpack_translator.history.newer"),
                button -> {
                    // Newer steps toward index 0 and is clamped there; refreshButtons then
                    // recomputes which step buttons are flagged.
                    reportIndex = Math.max(0, reportIndex - 1);
                    refreshButtons();
                }).m_252987_(left, buttonY, buttonWidth, 20).m_253136_());
        olderButton = m_142416_(Button.m_253074_(
                Component.m_237115_("modpack_translator.history.older"),
                button -> {
                    // Older steps toward the end of the list and is clamped at reports.size() - 1.
                    reportIndex = Math.min(reports.size() - 1, reportIndex + 1);
                    refreshButtons();
                }).m_252987_(left + buttonWidth + gap, buttonY, buttonWidth, 20).m_253136_());
        copyButton = m_142416_(Button.m_253074_(
                Component.m_237115_("modpack_translator.history.copy"),
                button -> copyReport()).m_252987_(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).m_253136_());
        exportButton = m_142416_(Button.m_253074_(
                Component.m_237115_("modpack_translator.history.export"),
                button -> exportReport()).m_252987_(left + (buttonWidth + gap) * 3, buttonY, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 26, 200, 20).m_253136_());
        // Runs after every button field is assigned, so the flags match the starting index and
        // list size before the first draw.
        refreshButtons();
    }

    private void refreshButtons() {
        boolean hasReports = !reports.isEmpty();
        // Newer is flagged only when an earlier index exists, and older only when a later one
        // exists; with a single report, both are false while copy and export stay flagged.
        newerButton.f_93623_ = hasReports && reportIndex > 0;
        olderButton.f_93623_ = hasReports && reportIndex + 1 < reports.size();
        copyButton.f_93623_ = hasReports;
        exportButton.f_93623_ = hasReports;
    }

    private void copyReport() {
        TranslationRunReport report = currentReport();
        if (report == null) {
            return;
        }
        // The service turns the report into text, and the result is passed to
        // f_96541_.f_91068_.m_90911_; reaching the end always sets the green copied message.
        String diagnostic = service().formatDiagnosticReport(report);
        f_96541_.f_91068_.m_90911_(diagnostic);
        feedback = Component.m_237115_("modpack_translator.history.copied");
        feedbackColor = GREEN;
    }

    private void exportReport() {
        TranslationRunReport report = currentReport();
        if (report == null) {
            return;
        }
        // Any RuntimeException, including the IllegalStateException that service() throws when no
        // service exists, becomes a red line with the innermost cause's message.
        try {
            Path file = service().exportDiagnosticReport(report);
            feedback = Component.m_237110_("modpack_translator.history.exported", file.toString());
            feedbackColor = GREEN;
        } catch (RuntimeException exception) {
            feedback = Component.m_237110_("modpack_translator.feedback.error", rootMessage(exception));
            feedbackColor = RED;
        }
    }

    private TranslationRunReport currentReport() {
        // Null only for an empty list; callers treat null as the signal to draw the empty message
        // or to skip copy and export.
        return reports.isEmpty() ? null : reports.get(reportIndex);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int panelWidth = Math.min(620, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        graphics.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, 12, TEXT);
        TranslationRunReport report = currentReport();
        if (report == null) {
            graphics.m_280653_(f_96547_, Component.m_237115_("modpack_translator.history.empty"),
                    this.f_96543_ / 2, 48, MUTED);
        } else {
            renderReport(graphics, report, left, panelWidth);
        }
        if (!feedback.getString().isBlank()) {
            graphics.m_280653_(f_96547_, feedback, this.f_96543_ / 2, this.f_96544_ - 64, feedbackColor);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderReport(GuiGraphics graphics, TranslationRunReport report, int left, int width) {
        // The position is 1-based, so reportIndex 0 of 5 reports reads as 1 of 5.
        graphics.m_280653_(f_96547_,
                Component.m_237110_("modpack_translator.history.position",
                        reportIndex + 1, reports.size(), displayTime(report.startedAt())),
                this.f_96543_ / 2, 28, TEXT);
        graphics.m_280430_(f_96547_,
                Component.m_237110_("modpack_translator.history.provider",
                        report.provider(), report.targetLanguage()),
                left, 46, MUTED);
        graphics.m_280430_(f_96547_,
                Component.m_237110_("modpack_translator.history.results",
                        report.queuedEntries(), report.translatedEntries(), report.failedEntries()),
                left, 59, report.failedEntries() > 0 ? GOLD : GREEN);
        Component state = Component.m_237115_(report.cancelled()
                ? "modpack_translator.history.cancelled"
                : "modpack_translator.history.completed");
        graphics.m_280430_(f_96547_,
                Component.m_237110_("modpack_translator.history.state", state),
                left, 72, report.cancelled() ? GOLD : MUTED);

        int y = 92;
        int rendered = 0;
        for (TranslationHistoryEntry entry : report.entries()) {
            if (rendered == 6 || y > this.f_96544_ - 86) {
                break;
            }
            Component label = Component.m_237113_((entry.translated() ? "✓ " : "✗ ")
                    + entry.namespace() + " · " + entry.key());
            graphics.m_280430_(f_96547_, label, left, y, entry.translated() ? GREEN : RED);
            // Translated entries show their text and failed ones their reason. Only the first line
            // m_92923_ yields for width - 12 is drawn, indented 12; an empty list draws nothing.
            String detail = entry.translated() ? entry.translatedText() : entry.reason();
            List<FormattedCharSequence> lines =
                    f_96547_.m_92923_(Component.m_237113_(detail), width - 12);
            if (!lines.isEmpty()) {
                graphics.m_280648_(f_96547_, lines.get(0), left + 12, y + 11, MUTED);
            }
            y += 25;
            rendered++;
        }
        // Entries cut off by either limit are counted in one trailing line at the next free y; for
        // example, 10 entries with 3 drawn reports 7 more.
        if (report.entries().size() > rendered) {
            graphics.m_280430_(f_96547_, Component.m_237110_(
                    "modpack_translator.history.more", report.entries().size() - rendered),
                    left, y, MUTED);
        }
    }

    private ClientTranslationService service() {
        return ModpackTranslator.clientService()
                .orElseThrow(() -> new IllegalStateException("Modpack Translator is not initialized"));
    }

    /**
     * Any RuntimeException from Instant.parse, such as DateTimeParseException, leaves the stored
     * string on screen unchanged.
     */
    private static String displayTime(String value) {
        try {
            return DISPLAY_TIME.format(Instant.parse(value));
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    /**
     * Follows getCause to the deepest throwable and uses its message, or its simple class name
     * when the message is null; a wrapped IllegalStateException with no message shows
     * "IllegalStateException".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        return cursor.getMessage() == null ? cursor.getClass().getSimpleName() : cursor.getMessage();
    }

    @Override
    public void m_7379_() {
        // Passes the parent given at construction to f_96541_.m_91152_, the same call
        // TranslatorScreen uses to open this screen.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Answers whatever the parent screen answers, so both behave alike for this query.
        return parent.m_7043_();
    }
}
