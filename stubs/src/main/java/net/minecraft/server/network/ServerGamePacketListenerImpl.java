// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection to its client, with the
// payload channels that client listens on and the way chat reaches it.
package net.minecraft.server.network;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ServerGamePacketListenerImpl {
    private final Predicate<Identifier> channels;
    private final Consumer<Component> chat;

    public ServerGamePacketListenerImpl(Predicate<Identifier> channels, Consumer<Component> chat) {
        this.channels = channels;
        this.chat = chat;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.test(type.id());
    }

    public void chat(Component message) {
        chat.accept(message);
    }
}
