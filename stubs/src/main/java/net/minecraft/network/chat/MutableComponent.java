// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Styles are accepted and ignored: the stand-in shows text only.
 */
public final class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String text;
    private final String key;
    private final Object[] arguments;

    MutableComponent(String text, String key, Object[] arguments) {
        this.text = text;
        this.key = key;
        this.arguments = arguments;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return this;
    }

    /**
     * Fills "%s" in order and "%n$s" by position; an argument that is missing leaves its marker.
     */
    @Override
    public String getString() {
        if (key == null) {
            return text;
        }
        Matcher matcher = ARGUMENT.matcher(Language.getInstance().getOrDefault(key));
        StringBuilder result = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement = matcher.group();
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                // Here only a marker out of range stays; the game's translatable text then shows
                // its whole text unformatted.
                if (index >= 0 && index < arguments.length) {
                    Object argument = arguments[index];
                    replacement = argument instanceof Component component ? component.getString() : String.valueOf(argument);
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The game's MutableComponent prints a description of its contents, style and siblings here,
     * not the resolved text.
     */
    @Override
    public String toString() {
        return getString();
    }
}
