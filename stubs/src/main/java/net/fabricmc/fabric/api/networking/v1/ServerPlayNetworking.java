// Stand-in for Fabric's ServerPlayNetworking: receivers run on the server thread, as Fabric's do.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Network;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * Fabric's context also offers responseSender().
     */
    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's returns a boolean telling whether the receiver was registered.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Network.serverReceiver(type, (payload, player) -> handler.receive(payload, new Context() {
            public ServerPlayer player() {
                return player;
            }

            public MinecraftServer server() {
                return player.level().getServer();
            }
        }));
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.hasChannel(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Network.toClient(player, payload);
    }
}
