// Stand-in for FML's ModList: the mods the stand-in loader found.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static ModList instance = new ModList(List.of());
    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    /** Stand-in host: set by the stand-in loader before any mod code runs. */
    public static void setup(List<IModInfo> mods) {
        instance = new ModList(mods);
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(m -> m.getModId().equals(modId));
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
