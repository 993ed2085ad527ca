/*
 * Adapts the theme reloader to Fabric's resource reload hook. Fabric asks getFabricId for the
 * listener's id and calls reload on each resource reload, and each call is passed straight to one
 * ThemeLoader kept for the wrapper's lifetime.
 */
package com.briveren.bblib.client;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.color.ThemeLoader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Fabric-side wrapper that registers the {@link ThemeLoader} as an identifiable
 * resource reload listener under the "themes" id and delegates reloading to it.
 */
public final class FabricThemeLoader implements IdentifiableResourceReloadListener {

    /**
     * Created once with the wrapper, so every reload reaches the same ThemeLoader instance.
     */
    private final ThemeLoader delegate = new ThemeLoader();

    @Override
    public Identifier getFabricId() {
        return BBLib.id("themes");
    }

    @Override
    public CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier barrier, ResourceManager resources,
                                          ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
                                          Executor background, Executor game) {
        // The delegate's future is returned unchanged, so this listener counts as done only when
        // ThemeLoader's own work completes. The arguments are passed in the same order they
        // arrive.
        return delegate.reload(barrier, resources, preparationProfiler, reloadProfiler, background, game);
    }
}
