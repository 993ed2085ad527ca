package com.briveren.bblib.ui.doc;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reloads bblib/ui layout files from resource packs. Pack files override bundled resources by
 * normal resource-pack precedence; the config dir overrides both at {@link UiLayouts#get} time.
 */
public final class UiLayoutLoader extends SimpleJsonResourceReloadListener<JsonElement> {

    public UiLayoutLoader() {
        // Picks up the .json files under FOLDER in each namespace. For example, mymod's
        // bblib/ui/shredder.json becomes mymod:shredder.
        super(ExtraCodecs.JSON, FileToIdConverter.json(UiLayouts.FOLDER));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> map, ResourceManager resourceManager, ProfilerFiller profiler) {
        // The whole set is replaced, so any UiLayouts.update() made since the previous reload is
        // dropped.
        UiLayouts.setResources(map);
    }
}
