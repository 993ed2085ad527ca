/*
 * Answers environment queries through NeoForge's FML: the physical dist, the production flag, the
 * mod list and the config path. Fluid names come from converting to NeoForge's own fluid stack and
 * taking its hover name. Chat link text is handed to the shared LinkText helper.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.fluid.FluidStack;
import com.briveren.bblib.fluid.NeoForgeFluids;
import com.briveren.bblib.platform.services.IPlatformHelper;
import com.briveren.bblib.text.LinkText;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/** NeoForge environment queries. */
public final class NeoForgePlatformHelper implements IPlatformHelper {
	@Override
	public boolean isClient() {
		return FMLEnvironment.getDist().isClient();
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		// Development mode is any run that FML does not mark as production.
		return !FMLEnvironment.isProduction();
	}

	@Override
	public boolean isModLoaded(String modId) {
		return ModList.get().isLoaded(modId);
	}

	@Override
	public Path configDirectory() {
		return FMLPaths.CONFIGDIR.get();
	}

	@Override
	public Map<String, String> modNames() {
		// Maps each mod id to its display name, in the order ModList returns the mods.
		Map<String, String> names = new LinkedHashMap<>();
		for (IModInfo mod : ModList.get().getMods()) {
			names.put(mod.getModId(), mod.getDisplayName());
		}
		return names;
	}

	@Override
	public Component fluidName(FluidStack stack) {
		// The name comes from NeoForge's stack, so its own naming rules apply.
		return NeoForgeFluids.toStack(stack).getHoverName();
	}

	@Override
	public Component chatWithLinks(String message) {
		return LinkText.withLinks(message);
	}
}
