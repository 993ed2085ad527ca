/*
 * Loader-neutral networking contract. Each payload type is registered for one direction,
 * client-to-server or server-to-client, with a stream codec and a handler that also receives a
 * PayloadContext. Payloads are then sent to a single player or to the server.
 */
package com.briveren.bblib.platform.services;

import com.briveren.bblib.net.PayloadContext;

import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface INetworkHelper {
    <T extends CustomPacketPayload> void registerC2S(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, PayloadContext> handler);

    <T extends CustomPacketPayload> void registerS2C(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, PayloadContext> handler);

    /**
     * Reports whether the given player's connection has the channel for this payload type, so
     * callers can check it before sending.
     */
    boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type);

    void sendTo(ServerPlayer player, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);
}
