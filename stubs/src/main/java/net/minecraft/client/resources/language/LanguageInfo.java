// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public record LanguageInfo(String region, String name) {
    public Component m_264517_() {
        return Component.m_237113_(name + " (" + region + ")");
    }
}
