/*
 * Holds the mod's id and logger, builds identifiers in its namespace, and runs one-time common
 * setup that registers the custom text colours, rainbow included, with the text colour table and
 * the format parser.
 */
package com.briveren.bblib;

import com.briveren.bblib.platform.Services;
import com.briveren.bblib.text.FormatParser;
import com.briveren.bblib.text.RainbowTextColor;
import com.briveren.bblib.text.RegisterTextColorsEvent;
import com.briveren.bblib.text.TextColors;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

public final class BBLib {
    public static final String MOD_ID = "bblib";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static boolean initialized = false;

    private BBLib() {
    }

    /**
     * Places the path under the bblib namespace, so id("themes") yields bblib:themes.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is set before any work inside a synchronized method, so repeated or concurrent
        // calls register the colours once.
        initialized = true;
        // Collect the custom text colours, letting event listeners add or replace entries before registration.
        Map<String, TextColor> colors = new HashMap<>();
        colors.put("bblib:rainbow", RainbowTextColor.INSTANCE);
        new RegisterTextColorsEvent(colors).post();
        colors.forEach(TextColors::addCustomColor);
        // Added after the event, so 'z' still maps to the rainbow colour even if a listener
        // replaced the bblib:rainbow entry.
        FormatParser.SPECIAL_CODES.put('z', RainbowTextColor.INSTANCE);
    }

    public static boolean isModLoaded(String modId) {
        return Services.PLATFORM.isModLoaded(modId);
    }
}
