// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Packs in order: the game's own assets and the mods on the classpath, then each folder or zip
 * under <gameDir>/mods, then under <gameDir>/resourcepacks. A pack is a root holding assets/.
 */
public final class MultiPackResourceManager implements ResourceManager {
    private final Map<String, Path> packs;

    private MultiPackResourceManager(Map<String, Path> packs) {
        this.packs = packs;
    }

    /**
     * The game's MultiPackResourceManager has no such scan; it is built from a pack type and a
     * list of packs already opened.
     */
    public static MultiPackResourceManager scan(Path gameDirectory) {
        Map<String, Path> packs = new LinkedHashMap<>();
        try {
            ClassLoader loader = MultiPackResourceManager.class.getClassLoader();
            for (String marker : List.of("assets/minecraft/lang/en_us.json", "META-INF/mods.toml")) {
                for (URL url : Collections.list(loader.getResources(marker))) {
                    Path root = classpathRoot(url, marker);
                    packs.putIfAbsent(root.toUri().toString(), root);
                }
            }
            for (String folder : List.of("mods", "resourcepacks")) {
                Path directory = gameDirectory.resolve(folder);
                if (Files.isDirectory(directory)) {
                    try (Stream<Path> entries = Files.list(directory)) {
                        for (Path entry : entries.sorted().toList()) {
                            Path root = Files.isDirectory(entry) ? entry
                                : entry.toString().endsWith(".zip") || entry.toString().endsWith(".jar")
                                ? FileSystems.newFileSystem(entry).getPath("/") : null;
                            if (root != null) {
                                packs.put(folder + "/" + entry.getFileName(), root);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("No se pudieron cargar los paquetes de recursos", exception);
        }
        return new MultiPackResourceManager(packs);
    }

    /**
     * The folder or jar on the classpath that holds the marker resource.
     */
    public static Path classpathRoot(URL url, String marker) throws IOException, URISyntaxException {
        if (url.getProtocol().equals("jar")) {
            Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            return FileSystems.newFileSystem(jar).getPath("/");
        }
        Path root = Path.of(url.toURI());
        for (int depth = marker.split("/").length; depth > 0; depth--) {
            root = root.getParent();
        }
        return root;
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> namespaces = new LinkedHashSet<>();
        packs.values().forEach(root -> {
            Path assets = root.resolve("assets");
            if (Files.isDirectory(assets)) {
                try (Stream<Path> entries = Files.list(assets)) {
                    entries.filter(Files::isDirectory)
                        .map(entry -> entry.getFileName().toString().replace("/", ""))
                        .forEach(namespaces::add);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        });
        return namespaces;
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        packs.forEach((id, root) -> {
            // Only assets/ is searched; the game's manager looks under assets/ or data/ by the
            // pack type it serves.
            Path file = root.resolve("assets").resolve(location.m_135827_()).resolve(location.m_135815_());
            if (Files.isRegularFile(file)) {
                stack.add(new Resource(id, file));
            }
        });
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        Set<String> namespaces = m_7187_();
        for (Map.Entry<String, Path> pack : packs.entrySet()) {
            for (String namespace : namespaces) {
                Path namespaceRoot = pack.getValue().resolve("assets").resolve(namespace);
                Path directory = namespaceRoot.resolve(path);
                if (!Files.isDirectory(directory)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(directory)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relative = namespaceRoot.relativize(file).toString().replace('\\', '/');
                        ResourceLocation location = ResourceLocation.m_214293_(namespace, relative);
                        if (location != null && filter.test(location)) {
                            found.put(location, new Resource(pack.getKey(), file));
                        }
                    }
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        }
        return found;
    }
}
