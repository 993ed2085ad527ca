// Stand-in for Fabric's FabricLoader: what the stand-in Fabric loader found at start.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");
    private boolean development = true;
    private List<ModContainer> mods = List.of();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Stand-in host: set by the stand-in loader before any mod code runs. */
    public void setup(Path gameDir, boolean development, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.development = development;
        this.mods = List.copyOf(mods);
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(m -> m.getMetadata().getId().equals(id));
    }

    public List<ModContainer> getAllMods() {
        return mods;
    }
}
