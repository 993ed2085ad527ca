package com.briveren.bblib.ui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/** Messages in the game's toast corner; they expire on their own. */
public final class Toasts {
    private static final SystemToast.SystemToastId ERROR = new SystemToast.SystemToastId();

    private Toasts() {
    }

    public static void error(Component title, Component message) {
        SystemToast.add(Minecraft.getInstance().getToastManager(), ERROR, title, message);
    }
}
