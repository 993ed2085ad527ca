// Stand-in for NeoForge's PayloadRegistrar: handlers run on the network thread and use enqueueWork to
// reach the game thread, as NeoForge's do.
package net.neoforged.neoforge.network.registration;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import standin.Network;

/**
 * The version and optional flag are stored but never checked, unlike NeoForge, which compares them
 * with the other side's when connecting; there is no playBidirectional or configuration-phase
 * registration.
 */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar versioned(String newVersion) {
        return new PayloadRegistrar(newVersion, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Network.codec(type, codec);
        Network.serverReceiver(type, (payload, player) -> handler.handle(payload, context(player, player.level().getServer()::execute)));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Network.codec(type, codec);
        Network.clientReceiver(type, payload -> handler.handle(payload, context(Minecraft.getInstance().player, Minecraft.getInstance()::execute)));
        return this;
    }

    private static IPayloadContext context(Player player, Consumer<Runnable> mainThread) {
        return new IPayloadContext() {
            public Player player() {
                return player;
            }

            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                // If the task throws, done is never completed, whereas NeoForge's future completes
                // exceptionally.
                mainThread.accept(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        };
    }
}
