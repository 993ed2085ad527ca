package com.briveren.bblib.net;

import net.minecraft.server.level.ServerPlayer;

/** Handles a typed UI action that needs server-side data. */
public interface UiActionHandler {
    /** Applies a typed UI action on the server. Returns whether the action was applied. */
    boolean handleUiAction(ServerPlayer player, int action, int value, String text);
}
