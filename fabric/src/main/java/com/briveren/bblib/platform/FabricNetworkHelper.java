/*
 * Registers custom play payloads with Fabric's payload type registry and its global receivers, and
 * sends payloads through Fabric's play networking. Each receiver wraps the player and the
 * receiving side's execute method into a PayloadContext before calling the shared handler.
 * Client-to-server types get their receiver wherever this runs. Server-to-client types register
 * their codec on every side, but their receiver only where Services.PLATFORM reports a client.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.net.PayloadContext;
import com.briveren.bblib.platform.services.INetworkHelper;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric implementation. Client receivers are registered only on a client, so client-only handler
 * code is not reached elsewhere.
 */
public final class FabricNetworkHelper implements INetworkHelper {
    @Override
    public <T extends CustomPacketPayload> void registerC2S(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PayloadContext> handler) {
        // The codec goes in before the receiver, so Fabric can decode this type when a payload
        // arrives.
        PayloadTypeRegistry.playC2S().register(type, codec);
        // The player and the server's execute method become the PayloadContext the handler
        // receives.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                handler.accept(payload, new PayloadContext(context.player(), context.server()::execute)));
    }

    @Override
    public <T extends CustomPacketPayload> void registerS2C(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PayloadContext> handler) {
        PayloadTypeRegistry.playS2C().register(type, codec);
        // A dedicated server still registers the codec above, which it needs to encode outgoing
        // payloads.
        if (Services.PLATFORM.isClient()) {
            ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                    handler.accept(payload, new PayloadContext(context.player(), context.client()::execute)));
        }
    }

    @Override
    public boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // True only when the player's client has said it can receive this payload type.
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Uses client networking, so it belongs only in client-side code with a connection.
        ClientPlayNetworking.send(payload);
    }
}
