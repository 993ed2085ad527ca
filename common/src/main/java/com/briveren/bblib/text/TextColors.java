package com.briveren.bblib.text;

import com.briveren.bblib.BBLib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

/**
 * The custom text colours by serialized name.
 */
public final class TextColors {
    private static final Map<String, TextColor> CUSTOM = new ConcurrentHashMap<>();

    private TextColors() {
    }

    /**
     * The last colour added under a name wins. Adding the same colour under the same name again
     * changes nothing, since registration through the event adds each colour twice.
     */
    public static void addCustomColor(String name, TextColor color) {
        if (CUSTOM.put(name, color) != color) {
            BBLib.LOGGER.info("Registered custom text colour {}", name);
        }
    }

    public static @Nullable TextColor get(String name) {
        return CUSTOM.get(name);
    }
}
