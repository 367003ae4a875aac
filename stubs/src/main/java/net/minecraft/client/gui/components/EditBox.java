// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> responder = value -> {
    };
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
        (value, cursor) -> FormattedCharSequence.m_13714_(value, Style.f_131099_);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            m_94144_(value);
        }
    }

    /**
     * Cut to the maximum length; the responder hears every new value.
     */
    public void m_94144_(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        responder.accept(this.value);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public boolean editable() {
        return editable;
    }

    /**
     * Empty here; in the game this tick drives the cursor blink.
     */
    public void m_94120_() {
    }

    /**
     * The value as the formatter shows it on screen.
     */
    public String displayed() {
        return formatter.apply(value, value.length()).text();
    }
}
