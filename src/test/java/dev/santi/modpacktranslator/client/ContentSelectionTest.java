/*
 * Checks how a content selection picks namespaces: trimming and case of scope ids, namespace names
 * and exclusions, the FTB quests scope, the single-namespace scope, the fallback for an unknown
 * scope id, and the order in which exclusions are kept.
 */
package dev.santi.modpacktranslator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.api.TranslationContentScope;
import dev.santi.modpacktranslator.api.TranslationContentSelection;
import dev.santi.modpacktranslator.config.TranslatorConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ContentSelectionTest {
    @Test
    void scopeAndExclusionsDecideWhichNamespacesAreTranslated() {
        TranslationContentSelection all =
            new TranslationContentSelection(TranslationContentScope.ALL_MODS, "", true, Set.of(" Demo "));
        // " Demo " is trimmed and lower-cased before the match, so "demo" is excluded while
        // "create" is not.
        assertFalse(ClientTranslationService.shouldTranslateNamespace(all, "demo"));
        assertTrue(ClientTranslationService.shouldTranslateNamespace(all, "create"));

        TranslationContentSelection quests =
            new TranslationContentSelection(TranslationContentScope.fromId(" FTB_QUESTS "), "", true, Set.of());
        // The quests scope covers both the quest literal namespace and ftbquests itself.
        assertTrue(ClientTranslationService.shouldTranslateNamespace(quests, "ftbquests_literal"));
        assertTrue(ClientTranslationService.shouldTranslateNamespace(quests, "ftbquests"));
        assertFalse(ClientTranslationService.shouldTranslateNamespace(quests, "create"));

        TranslationContentSelection single =
            new TranslationContentSelection(TranslationContentScope.SINGLE_NAMESPACE, " Create ", true, Set.of());
        assertTrue(ClientTranslationService.shouldTranslateNamespace(single, "create"));
        assertFalse(ClientTranslationService.shouldTranslateNamespace(single, "demo"));
        assertEquals(TranslationContentScope.ALL_MODS, TranslationContentScope.fromId("unknown"));
    }

    @Test
    void exclusionsKeepTheirFirstSeenOrder() {
        List<String> excluded = List.of("zeta", "alpha", "mid", "beta", "omega");
        TranslatorConfig config = new TranslatorConfig();
        config.setContentSelection(new TranslationContentSelection(TranslationContentScope.ALL_MODS, "", true,
            new LinkedHashSet<>(List.of(" ZETA ", "alpha", "mid", "zeta", "beta", "omega"))));

        // " ZETA " and "zeta" normalize to the same name, so the second is dropped and zeta keeps
        // its first position, giving zeta, alpha, mid, beta, omega.
        assertEquals(excluded, List.copyOf(config.contentSelection().excludedNamespaces()));
    }
}
