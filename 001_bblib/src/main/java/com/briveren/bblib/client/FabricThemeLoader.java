package com.briveren.bblib.client;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.color.ThemeLoader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;

/**
 * Fabric-side wrapper that registers the {@link ThemeLoader} as an identifiable
 * resource reload listener under the "themes" id and delegates reloading to it.
 */
public final class FabricThemeLoader implements IdentifiableResourceReloadListener {

    /**
     * A single delegate serves every reload, so whatever state it holds carries over between
     * reloads.
     */
    private final ThemeLoader delegate = new ThemeLoader();

    @Override
    public class_2960 getFabricId() {
        // Fabric tells listeners apart by this id, so it must differ from the layout wrapper's
        // "ui_layouts".
        return BBLib.id("themes");
    }

    @Override
    public CompletableFuture<Void> method_25931(class_3302.class_4045 barrier, class_3300 resources,
                                                class_3695 preparationProfiler, class_3695 reloadProfiler,
                                                Executor background, Executor game) {
        // The delegate's future is returned unchanged, leaving barrier waiting to it.
        return delegate.method_25931(barrier, resources, preparationProfiler, reloadProfiler, background, game);
    }
}
