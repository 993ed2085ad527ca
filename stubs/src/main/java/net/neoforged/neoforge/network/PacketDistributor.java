// Stand-in for NeoForge's PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Network;

/**
 * Only sendToPlayer; lacks NeoForge's broadcast methods.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Network.toClient(player, payload);
        for (CustomPacketPayload p : more) {
            Network.toClient(player, p);
        }
    }
}
