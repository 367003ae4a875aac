// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One file of one pack.
 */
public final class Resource {
    private final String packId;
    private final Path file;

    public Resource(String packId, Path file) {
        this.packId = packId;
        this.file = file;
    }

    public InputStream m_215507_() throws IOException {
        return Files.newInputStream(file);
    }

    public String m_215506_() {
        return packId;
    }
}
