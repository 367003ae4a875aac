/*
 * Accepts a translation only when it is non-blank and differs from the source after stripping
 * surrounding whitespace.
 */
package dev.santi.modpacktranslator.translate;

public final class TranslationResultValidator {
    private TranslationResultValidator() {}

    public static boolean isUseful(String source, String candidate) {
        return candidate != null && !candidate.isBlank() && (source == null || !source.strip().equals(candidate.strip()));
    }
}
