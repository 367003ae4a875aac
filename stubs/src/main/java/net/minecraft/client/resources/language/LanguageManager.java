// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.resources.language;

import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The selected language code; a reload loads en_us and then the selected code.
 */
public final class LanguageManager {
    /**
     * A fixed list of six; the game's manager builds its list from the language sections of the
     * loaded packs' metadata.
     */
    private static final Map<String, LanguageInfo> LANGUAGES = Map.of(
        "en_us", new LanguageInfo("US", "English"),
        "es_es", new LanguageInfo("España", "Español"),
        "es_mx", new LanguageInfo("México", "Español"),
        "pt_br", new LanguageInfo("Brasil", "Português"),
        "fr_fr", new LanguageInfo("France", "Français"),
        "de_de", new LanguageInfo("Deutschland", "Deutsch"));
    private volatile String selected = "en_us";

    public String m_264236_() {
        return selected;
    }

    public LanguageInfo m_118976_(String code) {
        return LANGUAGES.get(code);
    }

    public void setSelected(String code) {
        selected = code;
    }

    public void reload(ResourceManager resources) {
        List<String> codes = selected.equals("en_us") ? List.of("en_us") : List.of("en_us", selected);
        ClientLanguage.m_264420_(resources, codes, false);
    }
}
