/*
 * The user's choice of what to translate: a scope, one namespace, a pending-only flag and
 * namespaces to skip. The values are normalized when built.
 */
package dev.santi.modpacktranslator.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public record TranslationContentSelection(
    TranslationContentScope scope,
    String selectedNamespace,
    boolean pendingOnly,
    Set<String> excludedNamespaces
) {
    /**
     * A null scope becomes ALL_MODS. Excluded namespaces are trimmed and lowercased in ROOT
     * locale, blanks are dropped, and duplicates merge after normalization while first-seen order
     * is kept. For example, " Create ", "create" and "" become just "create".
     */
    public TranslationContentSelection {
        scope = scope == null ? TranslationContentScope.ALL_MODS : scope;
        selectedNamespace = normalize(selectedNamespace);
        Set<String> normalizedExcluded = new LinkedHashSet<>();
        if (excludedNamespaces != null) {
            excludedNamespaces.stream()
                .map(TranslationContentSelection::normalize)
                .filter(value -> !value.isBlank())
                .forEach(normalizedExcluded::add);
        }
        excludedNamespaces = Collections.unmodifiableSet(normalizedExcluded);
    }

    /**
     * All mods, no namespace, pending entries only, nothing excluded.
     */
    public static TranslationContentSelection defaults() {
        return new TranslationContentSelection(TranslationContentScope.ALL_MODS, "", true, Set.of());
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
