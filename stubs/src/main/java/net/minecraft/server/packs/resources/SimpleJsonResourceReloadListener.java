// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of its folder,
// decodes it with the codec and hands the map to apply. A file that fails is logged and skipped.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    protected Map<Identifier, T> prepare(ResourceManager resources, ProfilerFiller profiler) {
        Map<Identifier, T> out = new HashMap<>();
        lister.listMatchingResources(resources).forEach((file, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                out.put(lister.fileToId(file), codec.parse(JsonParser.parseReader(reader)));
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file {} from {}", file, resource.sourcePackId(), e);
            }
        });
        return out;
    }

    protected abstract void apply(Map<Identifier, T> entries, ResourceManager resources, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager resources) {
        // Runs prepare and then apply on the calling thread; the game prepares on a background
        // executor and applies on the main thread.
        apply(prepare(resources, ProfilerFiller.INACTIVE), resources, ProfilerFiller.INACTIVE);
    }
}
