/*
 * Holds the mod id, the display name and one shared logger named after the display name.
 */
package dev.santi.modpacktranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {
    public static final String MOD_ID = "modpack_translator";
    public static final String MOD_NAME = "Modpack Translator API";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private Constants() {
    }
}
