// Stand-in of Forge 47 for the mod's build and host example; not the real loader.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only CONFIGDIR here; the loader's enum also has GAMEDIR and MODSDIR among others.
     */
    CONFIGDIR;

    private static volatile Path gameDirectory = Path.of(".");

    public static void setGameDirectory(Path directory) {
        gameDirectory = directory;
    }

    public Path get() {
        return gameDirectory.resolve("config");
    }
}
