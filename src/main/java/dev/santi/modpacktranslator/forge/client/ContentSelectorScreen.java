/*
 * Lets the player edit a translation content selection (a scope, one chosen namespace, a
 * pending-only flag and a set of excluded namespaces) and pass it to
 * ModpackTranslator.updateContentSelection. The constructor seeds every field from the client
 * service's current selection, or from the defaults when no service is present, and builds the
 * fixed namespace list. The button handlers change those fields and then call refreshButtons,
 * which rebuilds every label and enabled flag from state. Apply saves, notifies the parent and
 * switches back to it. Cancel switches back without saving.
 */
package dev.santi.modpacktranslator.forge.client;

import dev.santi.modpacktranslator.ModpackTranslator;
import dev.santi.modpacktranslator.api.TranslationContentScope;
import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.quest.FtbQuestLiteralManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ContentSelectorScreen extends Screen {
    private static final int TEXT = 0xFFE8EDF7;
    private static final int MUTED = 0xFFAAB4C8;
    private static final int GREEN = 0xFF63E6A6;
    private static final int GOLD = 0xFFFFCE69;
    private final TranslatorScreen parent;
    /**
     * Fixed at construction. Both cycling buttons walk this list in its stored order.
     */
    private final List<String> namespaces;
    /**
     * Insertion-ordered. The set itself is handed to the new selection on apply.
     */
    private final Set<String> exclusions;
    private TranslationContentScope scope;
    private String selectedNamespace;
    /**
     * The namespace the exclude/include toggle acts on. It cycles independently of
     * selectedNamespace, so a namespace can be excluded without changing the single-namespace
     * choice.
     */
    private String exclusionCandidate;
    private boolean pendingOnly;
    private Button scopeButton;
    private Button namespaceButton;
    private Button pendingButton;
    private Button exclusionNamespaceButton;
    private Button exclusionToggleButton;
    private Button applyButton;

    ContentSelectorScreen(TranslatorScreen parent) {
        super(Component.m_237115_("modpack_translator.selector.title"));
        this.parent = parent;
        TranslationContentSelection selection = serviceSelection();
        this.scope = selection.scope();
        this.selectedNamespace = selection.selectedNamespace();
        this.pendingOnly = selection.pendingOnly();
        this.exclusions = new LinkedHashSet<>(selection.excludedNamespaces());
        this.namespaces = selectableNamespaces(selection);
        // An empty selection falls back to the first known namespace, so the namespace button
        // never starts blank while there is something to choose.
        if (selectedNamespace.isBlank() && !namespaces.isEmpty()) selectedNamespace = namespaces.get(0);
        // A non-blank saved namespace is always in the list, so after the line above the candidate
        // simply starts equal to the selected namespace. Both stay blank only when there are no
        // namespaces at all.
        exclusionCandidate = selectedNamespace.isBlank() && !namespaces.isEmpty() ? namespaces.get(0) : selectedNamespace;
    }

    @Override
    protected void m_7856_() {
        // Content is capped at 500 wide with a 12-pixel margin each side. For a width of 400:
        // contentWidth 376, left 12, half (376 - 6) / 2 = 185.
        int contentWidth = Math.min(500, this.f_96543_ - 24);
        int left = (this.f_96543_ - contentWidth) / 2;
        int gap = 6;
        int half = (contentWidth - gap) / 2;
        scopeButton = m_142416_(Button.m_253074_(scopeText(), button -> cycleScope())
                .m_252987_(left, 48, contentWidth, 20)
                .m_253136_());
        // Cycles through the namespaces. The button is only active in SINGLE_NAMESPACE scope.
        namespaceButton = m_142416_(Button.m_253074_(namespaceText(), button -> {
                    selectedNamespace = cycle(namespaces, selectedNamespace);
                    refreshButtons();
                })
                .m_252987_(left, 74, contentWidth, 20)
                .m_253136_());
        pendingButton = m_142416_(Button.m_253074_(pendingText(), button -> {
                    pendingOnly = !pendingOnly;
                    refreshButtons();
                })
                .m_252987_(left, 100, contentWidth, 20)
                .m_253136_());
        exclusionNamespaceButton = m_142416_(Button.m_253074_(exclusionNamespaceText(), button -> {
                    exclusionCandidate = cycle(namespaces, exclusionCandidate);
                    refreshButtons();
                })
                .m_252987_(left, 126, half, 20)
                .m_253136_());
        exclusionToggleButton = m_142416_(Button.m_253074_(exclusionToggleText(), button -> {
                    // Toggles the candidate: adds it when absent, removes it when already excluded
                    if (!exclusionCandidate.isBlank() && !exclusions.add(exclusionCandidate)) {
                        exclusions.remove(exclusionCandidate);
                    }
                    refreshButtons();
                })
                .m_252987_(left + half + gap, 126, half, 20)
                .m_253136_());
        // Apply and cancel share the bottom row, 28 pixels above the bottom edge, each one half
        // wide.
        applyButton = m_142416_(Button.m_253074_(Component.m_237115_("modpack_translator.selector.apply"), button -> apply())
                .m_252987_(left, this.f_96544_ - 28, half, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(left + half + gap, this.f_96544_ - 28, half, 20)
                .m_253136_());
        // Runs only after all six button fields exist, because refreshButtons dereferences every
        // one of them.
        refreshButtons();
    }

    private void cycleScope() {
        TranslationContentScope[] values = TranslationContentScope.values();
        // Adding one modulo the constant count wraps from the last scope back to the first.
        scope = values[(scope.ordinal() + 1) % values.length];
        refreshButtons();
    }

    private void refreshButtons() {
        scopeButton.m_93666_(scopeText());
        namespaceButton.m_93666_(namespaceText());
        // Choosing a namespace only matters for SINGLE_NAMESPACE, and it is impossible with an
        // empty list.
        namespaceButton.f_93623_ = scope == TranslationContentScope.SINGLE_NAMESPACE && !namespaces.isEmpty();
        pendingButton.m_93666_(pendingText());
        exclusionNamespaceButton.m_93666_(exclusionNamespaceText());
        exclusionNamespaceButton.f_93623_ = !namespaces.isEmpty();
        exclusionToggleButton.m_93666_(exclusionToggleText());
        exclusionToggleButton.f_93623_ = !exclusionCandidate.isBlank();
        // Apply is blocked in only one case: SINGLE_NAMESPACE scope with no namespace chosen.
        applyButton.f_93623_ = scope != TranslationContentScope.SINGLE_NAMESPACE || !selectedNamespace.isBlank();
    }

    /**
     * Saves first, then notifies the parent, then switches to it, so the parent reacts before it
     * is shown again.
     */
    private void apply() {
        ModpackTranslator.updateContentSelection(new TranslationContentSelection(
                scope, selectedNamespace, pendingOnly, exclusions));
        parent.contentSelectionSaved();
        f_96541_.m_91152_(parent);
    }

    /**
     * When there is no client service, the screen starts from
     * TranslationContentSelection.defaults().
     */
    private TranslationContentSelection serviceSelection() {
        return ModpackTranslator.clientService()
                .map(service -> service.contentSelection())
                .orElse(TranslationContentSelection.defaults());
    }

    /**
     * Merges, in order, the service's available namespaces, the saved selected namespace and the
     * saved exclusions. A saved namespace the service no longer reports can still be selected or
     * un-excluded, and the set drops duplicates.
     */
    private static List<String> selectableNamespaces(TranslationContentSelection selection) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ModpackTranslator.clientService().ifPresent(service -> result.addAll(service.availableNamespaces()));
        if (!selection.selectedNamespace().isBlank()) result.add(selection.selectedNamespace());
        result.addAll(selection.excludedNamespaces());
        return new ArrayList<>(result);
    }

    private Component scopeText() {
        return Component.m_237110_("modpack_translator.selector.scope", Component.m_237115_(scopeKey(scope)));
    }

    private Component namespaceText() {
        return Component.m_237110_("modpack_translator.selector.namespace", displayNamespace(selectedNamespace));
    }

    private Component pendingText() {
        return Component.m_237110_("modpack_translator.selector.pending",
                pendingOnly ? Component.m_237115_("options.on") : Component.m_237115_("options.off"));
    }

    private Component exclusionNamespaceText() {
        return Component.m_237110_("modpack_translator.selector.exclusion_namespace",
                displayNamespace(exclusionCandidate));
    }

    private Component exclusionToggleText() {
        return Component.m_237115_(
                exclusions.contains(exclusionCandidate)
                        ? "modpack_translator.selector.include"
                        : "modpack_translator.selector.exclude");
    }

    /**
     * A switch expression over the enum with no default compiles only when every constant has a
     * case, so a new scope needs a key here.
     */
    static String scopeKey(TranslationContentScope value) {
        return switch (value) {
            case ALL_MODS -> "modpack_translator.selector.scope.all";
            case FTB_QUESTS -> "modpack_translator.selector.scope.ftb";
            case SINGLE_NAMESPACE -> "modpack_translator.selector.scope.single";
        };
    }

    private static Component displayNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return Component.m_237115_("modpack_translator.selector.none");
        }
        // The quest literal namespace gets its own translated label instead of its raw name.
        if (namespace.equals(FtbQuestLiteralManager.CACHE_NAMESPACE)) {
            return Component.m_237115_("modpack_translator.selector.ftb_literals");
        }
        return Component.m_237113_(namespace);
    }

    private static String cycle(List<String> values, String current) {
        if (values.isEmpty()) return "";
        // indexOf gives -1 for a value not in the list, which yields (0 + size) % size = 0, the
        // first entry. With [a, b, c] and current c: (2 + 1 + 3) % 3 = 0, back to a.
        int index = values.indexOf(current);
        return values.get((index + 1 + values.size()) % values.size());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, TEXT);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("modpack_translator.selector.subtitle"),
                this.f_96543_ / 2, 30, MUTED);
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_("modpack_translator.selector.excluded_count", exclusions.size()),
                this.f_96543_ / 2, 154, exclusions.isEmpty() ? MUTED : GOLD);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("modpack_translator.selector.hint"),
                this.f_96543_ / 2, 170, GREEN);
        // Called last so the widgets are drawn over the text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Switches straight back to the parent. The cancel button uses this too, so it discards every
     * edit.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /**
     * Answers whatever the parent screen answers.
     */
    @Override
    public boolean m_7043_() {
        return parent.m_7043_();
    }
}
