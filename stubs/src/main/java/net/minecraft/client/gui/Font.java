// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every character is taken as 6 px wide.
 */
public final class Font {
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        String value = text.getString();
        int perLine = Math.max(1, maxWidth / 6);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Cuts fixed perLine-character chunks; the game wraps at words by glyph widths.
        for (int start = 0; start < value.length(); start += perLine) {
            lines.add(FormattedCharSequence.m_13714_(value.substring(start, Math.min(value.length(), start + perLine)),
                Style.f_131099_));
        }
        return lines;
    }
}
