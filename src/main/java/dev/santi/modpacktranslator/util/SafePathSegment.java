/*
 * Normalizes arbitrary text, such as a language code or run id, into a single file-name segment.
 */
package dev.santi.modpacktranslator.util;

import java.util.Locale;

/**
 * Turns a language code or namespace into one safe path segment.
 */
public final class SafePathSegment {
    private SafePathSegment() {
    }

    /**
     * Lower case, with every character outside [a-z0-9_.-] replaced by '_'. An empty result, "."
     * or ".." gets a leading '_', so the segment never points at itself or its parent.
     */
    public static String sanitize(String value) {
        // A null value is treated as empty; "Fr FR!" becomes "fr_fr_".
        String cleaned = (value == null ? "" : value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..") ? "_" + cleaned : cleaned;
    }
}
