/*
 * Which content a translation run covers. Each constant carries a stable lowercase id used when
 * parsing.
 */
package dev.santi.modpacktranslator.api;

public enum TranslationContentScope {
    ALL_MODS("all_mods"),
    FTB_QUESTS("ftb_quests"),
    SINGLE_NAMESPACE("single_namespace");

    private final String id;

    TranslationContentScope(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Matches the trimmed input against the ids, ignoring case. So " FTB_Quests " gives
     * FTB_QUESTS, and a null or unknown id gives ALL_MODS.
     */
    public static TranslationContentScope fromId(String id) {
        if (id != null) {
            for (TranslationContentScope value : values()) {
                if (value.id.equalsIgnoreCase(id.trim())) {
                    return value;
                }
            }
        }
        return ALL_MODS;
    }
}
