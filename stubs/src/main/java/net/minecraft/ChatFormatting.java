// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    BOLD,
    GRAY,
    GREEN
}
