/*
 * Adapts the UI layout reloader to Fabric's resource reload hook, in the same way the theme
 * wrapper does. Fabric identifies the listener by getFabricId and calls reload on each resource
 * reload, and each call is forwarded to one UiLayoutLoader kept for the wrapper's lifetime.
 */
package com.briveren.bblib.client;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.doc.UiLayoutLoader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Fabric-side wrapper that registers the {@link UiLayoutLoader} as an identifiable
 * resource reload listener under the "ui_layouts" id and delegates reloading to it.
 */
public final class FabricUiLayoutLoader implements IdentifiableResourceReloadListener {

    /**
     * Created once with the wrapper, so repeated reloads reach the same UiLayoutLoader instance.
     */
    private final UiLayoutLoader delegate = new UiLayoutLoader();

    @Override
    public Identifier getFabricId() {
        // Differs from the theme wrapper's id, so Fabric can tell the two listeners apart.
        return BBLib.id("ui_layouts");
    }

    @Override
    public CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier barrier, ResourceManager resources,
                                          ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
                                          Executor background, Executor game) {
        // The delegate's future is returned as is, so the reload waits on UiLayoutLoader's work
        // finishing.
        return delegate.reload(barrier, resources, preparationProfiler, reloadProfiler, background, game);
    }
}
