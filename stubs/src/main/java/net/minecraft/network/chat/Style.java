// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.network.chat;

public final class Style {
    public static final Style f_131099_ = new Style();

    private Style() {
    }
}
