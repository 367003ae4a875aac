/*
 * Reads the bundled build properties once, when the class is first used, and exposes the game
 * version, mod version and resource pack format as constants.
 */
package dev.santi.modpacktranslator;

import java.io.InputStream;
import java.util.Properties;

public final class BuildInfo {
    public static final String MINECRAFT_VERSION;
    public static final String MOD_VERSION;
    public static final int RESOURCE_PACK_FORMAT;

    static {
        Properties properties = new Properties();
        try (InputStream input = BuildInfo.class.getResourceAsStream("/modpack_translator.build.properties")) {
            if (input == null) {
                throw new IllegalStateException("Falta modpack_translator.build.properties");
            }
            properties.load(input);
            MINECRAFT_VERSION = properties.getProperty("minecraft_version", "unknown");
            MOD_VERSION = properties.getProperty("mod_version", "unknown");
            RESOURCE_PACK_FORMAT = Integer.parseInt(properties.getProperty("resource_pack_format", "0"));
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private BuildInfo() {
    }
}
