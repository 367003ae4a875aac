// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Records the texts drawn, in order, so the host can show them; fills draw nothing.
 */
public final class GuiGraphics {
    private final List<String> texts = new ArrayList<>();

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
        // Width is 6 px per character here, not measured from glyphs as in the game.
        return x + text.getString().length() * 6;
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        texts.add(text.text());
        return x + text.text().length() * 6;
    }

    public void m_280509_(int left, int top, int right, int bottom, int color) {
    }

    public List<String> texts() {
        return texts;
    }
}
