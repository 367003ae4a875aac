// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/**
 * A line of text ready to draw; the stand-in keeps its plain text.
 */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    /**
     * The style is dropped; the game's sequence keeps it for each character.
     */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return () -> text;
    }
}
