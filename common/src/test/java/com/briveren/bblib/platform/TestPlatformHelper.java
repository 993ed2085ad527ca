/*
 * Platform answers for common's tests: always a development client. Only the three mod ids listed
 * in modNames count as loaded. Config lives under a relative path, which ThemesTest clears before
 * each test.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.fluid.FluidStack;
import com.briveren.bblib.platform.services.IPlatformHelper;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/** Common's tests run as a development client with the config under target/. */
public final class TestPlatformHelper implements IPlatformHelper {
    public boolean isClient() {
        return true;
    }

    public boolean isDevelopmentEnvironment() {
        return true;
    }

    public boolean isModLoaded(String modId) {
        return modNames().containsKey(modId);
    }

    public Path configDirectory() {
        // A relative path, resolved against the working directory the tests run in.
        return Path.of("target", "test-config");
    }

    public Map<String, String> modNames() {
        return Map.of("minecraft", "Minecraft", "bblib", "BBLib", "tconstruct", "Tinkers' Construct");
    }

    public Component fluidName(FluidStack stack) {
        // A fluid's name is the text of its registry key.
        return Component.literal(String.valueOf(BuiltInRegistries.FLUID.getKey(stack.getFluid())));
    }

    public Component chatWithLinks(String message) {
        // The message is returned as plain literal text, with no link handling.
        return Component.literal(message);
    }
}
