// Stand-in for Fabric's ClientPlayNetworking: receivers run on the client thread, as Fabric's do.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import standin.Network;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /**
     * Fabric's context also offers responseSender().
     */
    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's returns a boolean telling whether the receiver was registered.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Network.clientReceiver(type, payload -> handler.receive(payload, new Context() {
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            public LocalPlayer player() {
                return Minecraft.getInstance().player;
            }
        }));
    }

    public static void send(CustomPacketPayload payload) {
        Network.toServer(payload);
    }
}
