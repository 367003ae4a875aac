// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> m_7187_();

    /**
     * The location's file in every pack that has it, in pack order.
     */
    List<Resource> m_213829_(ResourceLocation location);

    /**
     * Files under assets/<namespace>/<path>/ whose location passes the filter; a later pack wins.
     */
    Map<ResourceLocation, Resource> m_214160_(String path, Predicate<ResourceLocation> filter);
}
