// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client;

public final class KeyboardHandler {
    private volatile String clipboard = "";

    /**
     * Kept only in this field; the game writes to the system clipboard.
     */
    public void m_90911_(String value) {
        clipboard = value;
    }

    public String clipboard() {
        return clipboard;
    }
}
