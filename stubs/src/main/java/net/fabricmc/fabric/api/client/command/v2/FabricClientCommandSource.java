// Stand-in for Fabric's FabricClientCommandSource: client command feedback goes to the client's chat.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * A class fed a chat consumer, where Fabric's is an interface.
 */
public class FabricClientCommandSource {
    private final Consumer<Component> chat;

    public FabricClientCommandSource(Consumer<Component> chat) {
        this.chat = chat;
    }

    public void sendFeedback(Component message) {
        chat.accept(message);
    }

    public void sendError(Component message) {
        chat.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

}
