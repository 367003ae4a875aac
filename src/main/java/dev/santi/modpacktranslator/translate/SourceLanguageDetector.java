/*
 * Picks which available language should be the translation source, given a map of entry counts
 * keyed by locale code. Codes are normalized to lowercase with underscores before any comparison,
 * so "EN-US" and "en_us" match. Only languages with a positive count qualify. Among those, the
 * largest count wins, then the earliest position in the preference list, then alphabetical order.
 */
package dev.santi.modpacktranslator.translate;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class SourceLanguageDetector {
    private SourceLanguageDetector() {}

    public static Optional<String> select(
            String configuredSource,
            String targetLanguage,
            Map<String, Integer> availableLanguages,
            List<String> preferredLanguages) {
        String configured = normalize(configuredSource);
        String target = normalize(targetLanguage);

        // Any value other than auto is an explicit choice. It is returned only when that language
        // has a positive count, with no fallback to automatic selection.
        if (!"auto".equals(configured)) {
            return positiveEntries(availableLanguages, configured) ? Optional.of(configured) : Optional.empty();
        }

        List<Candidate> candidates = availableLanguages.entrySet().stream()
                .map(entry -> new Candidate(
                        normalize(entry.getKey()),
                        entry.getValue(),
                        preferenceRank(entry.getKey(), preferredLanguages)))
                .filter(candidate -> !candidate.language().isBlank())
                .filter(candidate -> !candidate.language().equals(target))
                .filter(candidate -> candidate.entries() > 0)
                .toList();

        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        // The reversed count order makes min pick the largest count. For example, if en_us and
        // de_de both have 40, whichever comes earlier in preferredLanguages wins. If neither is
        // listed, alphabetical order decides.
        Comparator<Candidate> order = Comparator
                .comparingInt(Candidate::entries).reversed()
                .thenComparingInt(Candidate::preferenceRank)
                .thenComparing(Candidate::language);
        return candidates.stream().min(order).map(Candidate::language);
    }

    /**
     * Finds another variant of the target's family, such as es_mx for target es_es, using the same
     * ordering as select.
     */
    public static Optional<String> selectRegionalVariant(
            String targetLanguage,
            Map<String, Integer> availableLanguages,
            List<String> preferredLanguages) {
        String target = normalize(targetLanguage);
        String targetFamily = languageFamily(target);
        Comparator<Candidate> order = Comparator
                .comparingInt(Candidate::entries).reversed()
                .thenComparingInt(Candidate::preferenceRank)
                .thenComparing(Candidate::language);
        return availableLanguages.entrySet().stream()
                .map(entry -> new Candidate(
                        normalize(entry.getKey()),
                        entry.getValue(),
                        preferenceRank(entry.getKey(), preferredLanguages)))
                .filter(candidate -> !candidate.language().equals(target))
                .filter(candidate -> candidate.entries() > 0)
                .filter(candidate -> languageFamily(candidate.language()).equals(targetFamily))
                .min(order)
                .map(Candidate::language);
    }

    /**
     * Returns false when the left code is null or blank, so two blank codes never count as one
     * family; en-US and en_GB share family en.
     */
    public static boolean sameLanguageFamily(String left, String right) {
        String leftFamily = languageFamily(normalize(left));
        return !leftFamily.isBlank() && leftFamily.equals(languageFamily(normalize(right)));
    }

    private static boolean positiveEntries(Map<String, Integer> availableLanguages, String language) {
        return availableLanguages.entrySet().stream()
                .anyMatch(entry -> normalize(entry.getKey()).equals(language)
                        && entry.getValue() != null
                        && entry.getValue() > 0);
    }

    private static int preferenceRank(String language, List<String> preferredLanguages) {
        String normalized = normalize(language);
        for (int index = 0; index < preferredLanguages.size(); index++) {
            if (normalize(preferredLanguages.get(index)).equals(normalized)) {
                return index;
            }
        }
        // Unlisted languages rank after every listed one.
        return Integer.MAX_VALUE;
    }

    /**
     * The family is the part before the first underscore, or the whole code when there is none;
     * pt_br gives pt.
     */
    private static String languageFamily(String language) {
        int separator = language.indexOf('_');
        return separator < 0 ? language : language.substring(0, separator);
    }

    private static String normalize(String value) {
        // Null becomes an empty string so callers compare without null checks.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private record Candidate(String language, int entries, int preferenceRank) {}
}
