/*
 * Queries about the running loader and environment (side, development mode, loaded mods, config
 * directory, mod display names), plus fluid names and chat text with links.
 */
package com.briveren.bblib.platform.services;

import com.briveren.bblib.fluid.FluidStack;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.network.chat.Component;

public interface IPlatformHelper {
    boolean isClient();

    boolean isDevelopmentEnvironment();

    boolean isModLoaded(String modId);

    Path configDirectory();

    Map<String, String> modNames();

    Component fluidName(FluidStack stack);

    Component chatWithLinks(String message);
}
