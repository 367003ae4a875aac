// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.network.chat;

/**
 * A chat text: literal, or a translation key resolved through the current language when read.
 */
public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... arguments) {
        return new MutableComponent(null, key, arguments);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
