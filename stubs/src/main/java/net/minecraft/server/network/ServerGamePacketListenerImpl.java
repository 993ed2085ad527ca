// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, with the payload
// channels its client announced.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ServerGamePacketListenerImpl {
    private final Set<Identifier> channels;

    public ServerGamePacketListenerImpl(Set<Identifier> channels) {
        this.channels = channels;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }
}
