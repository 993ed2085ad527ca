/*
 * Payload channels are kept in two maps keyed by payload type id, one for each direction. The
 * register methods fill them, and the send methods look up the payload's id and deliver through
 * that channel's codec and handler. A later registration under the same id replaces the earlier
 * one. Sending a type with no registered channel gets null from the map and throws
 * NullPointerException. The target player given to sendTo and hasChannel is never read.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.net.PayloadContext;
import com.briveren.bblib.platform.services.INetworkHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Hands each payload, encoded and decoded through its codec, to its handler at once and on the
 * calling thread. Payloads to the server come from SENDER; those to the client reach CLIENT.
 */
public final class TestNetworkHelper implements INetworkHelper {
    /**
     * Built on a fresh server's overworld; NbtEditChannelTest uses it as its player, so results it
     * sends match that player's sessions.
     */
    public static final ServerPlayer SENDER = new ServerPlayer(new MinecraftServer().overworld(), "Sender", 4);
    public static final LocalPlayer CLIENT = new LocalPlayer("Client");
    private final Map<Identifier, Channel<?>> c2s = new HashMap<>();
    private final Map<Identifier, Channel<?>> s2c = new HashMap<>();

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, PayloadContext> handler) {
        void deliver(CustomPacketPayload payload, Player player) {
            // A fresh buffer for each delivery means the handler gets a decoded copy and every
            // send tests the codec's round trip.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            @SuppressWarnings("unchecked") T typed = (T) payload;
            codec.encode(buf, typed);
            // The Runnable::run executor runs any work the handler schedules at once, on the
            // sending thread.
            handler.accept(codec.decode(buf), new PayloadContext(player, Runnable::run));
        }
    }

    public <T extends CustomPacketPayload> void registerC2S(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PayloadContext> handler) {
        c2s.put(type.id(), new Channel<>(codec, handler));
    }

    public <T extends CustomPacketPayload> void registerS2C(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PayloadContext> handler) {
        s2c.put(type.id(), new Channel<>(codec, handler));
    }

    public boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Answers only whether a server-to-client channel with that id exists, for any player.
        return s2c.containsKey(type.id());
    }

    public void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        // Every client-bound payload is handled with CLIENT as its player.
        s2c.get(payload.type().id()).deliver(payload, CLIENT);
    }

    public void sendToServer(CustomPacketPayload payload) {
        c2s.get(payload.type().id()).deliver(payload, SENDER);
    }
}
