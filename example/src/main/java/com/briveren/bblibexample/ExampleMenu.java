package com.briveren.bblibexample;

import com.briveren.bblib.net.UiActionHandler;
import com.briveren.bblib.platform.Services;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The example's menu on the server. bblib hands it the {@code ui_action}s that the player's client
 * sends while it is open, on the server thread.
 */
public class ExampleMenu extends AbstractContainerMenu implements UiActionHandler {
    public static final int GREET = 1;
    private int greeted;

    @Override
    public boolean handleUiAction(ServerPlayer player, int action, int value, String text) {
        if (action != GREET) {
            return false;
        }
        greeted += value;
        // The text is the player's own: links in it become clickable.
        player.sendSystemMessage(Services.PLATFORM.chatWithLinks(
                "The example menu greeted " + value + " times with \"" + text + "\" (" + greeted + " in all)"));
        return true;
    }
}
