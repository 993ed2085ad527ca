/*
 * Answers environment queries from the Fabric Loader singleton: the physical side, dev mode,
 * loaded mods, the config folder and mod display names. Fluid names go through FabricFluids'
 * conversion to a FluidVariant. Chat link text is handed to the shared LinkText helper.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.fluid.FabricFluids;
import com.briveren.bblib.fluid.FluidStack;
import com.briveren.bblib.platform.services.IPlatformHelper;
import com.briveren.bblib.text.LinkText;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;

public final class FabricPlatformHelper implements IPlatformHelper {
    @Override
    public boolean isClient() {
        // Checks the physical side, so a client hosting its own world still reports true.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Map<String, String> modNames() {
        // Maps each mod id to its display name, in the order the loader lists the mods.
        Map<String, String> names = new LinkedHashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            names.put(mod.getMetadata().getId(), mod.getMetadata().getName());
        }
        return names;
    }

    @Override
    public Component fluidName(FluidStack stack) {
        // Fabric's attribute lookup takes a FluidVariant, so the library stack is converted first.
        return FluidVariantAttributes.getName(FabricFluids.toVariant(stack));
    }

    @Override
    public Component chatWithLinks(String message) {
        return LinkText.withLinks(message);
    }
}
