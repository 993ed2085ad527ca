// Stand-in for Minecraft's ResourceManager: the assets/ folders of the class path (directories and jars)
// followed by the resource-pack folders, later packs overriding earlier ones.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private record Pack(String id, Path assets) {
    }

    private final List<Pack> packs = new ArrayList<>();

    /** The class path's assets followed by those of each pack folder (a folder holding assets/). */
    public ResourceManager(List<Path> packFolders) {
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier manager
                    }
                }
                packs.add(new Pack(url.toString(), Path.of(uri)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list class path assets", e);
        }
        for (Path folder : packFolders) {
            packs.add(new Pack(folder.toString(), folder.resolve("assets")));
        }
    }

    public static ResourceManager classpath() {
        return new ResourceManager(List.of());
    }

    public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        packs.forEach(pack -> out.addAll(namespacesOf(pack)));
        return out;
    }

    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (Pack pack : packs) {
            Path file = pack.assets.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                out.add(new Resource(pack.id, file));
            }
        }
        return out;
    }

    /** Every file under assets/NAMESPACE/FOLDER of every pack, the last pack's copy winning. */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        for (Pack pack : packs) {
            for (String namespace : namespacesOf(pack)) {
                Path root = pack.assets.resolve(namespace);
                Path dir = root.resolve(folder);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        Identifier id = Identifier.tryParse(namespace + ":" + root.relativize(file).toString().replace('\\', '/'));
                        if (id != null && filter.test(id)) {
                            out.put(id, new Resource(pack.id, file));
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return out;
    }

    private static List<String> namespacesOf(Pack pack) {
        try (Stream<Path> s = Files.isDirectory(pack.assets) ? Files.list(pack.assets) : Stream.empty()) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString().replace("/", "")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
