/*
 * Each register call adds one closure to the pending list, and flush, run from the payload
 * registration listener, builds one registrar for the "bblib" namespace and runs every closure
 * against it in the order it was added. After flush the registered flag makes both flush and the
 * register methods throw. Incoming payloads reach the caller's handler with a PayloadContext
 * holding NeoForge's player and its enqueueWork. Sending and channel checks go directly to
 * NeoForge's distributors and the player's connection.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.net.PayloadContext;
import com.briveren.bblib.platform.services.INetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge implementation. Payloads must be registered through its mod-bus registrar before the
 * {@link RegisterPayloadHandlersEvent} fires (i.e. during mod construction), so registration calls are
 * queued and applied when {@link #flush} runs on that event.
 */
public final class NeoForgeNetworkHelper implements INetworkHelper {
	/**
	 * Guarded by this object's lock, like registered; it holds closures only until flush applies
	 * them.
	 */
	private final List<Consumer<PayloadRegistrar>> pending = new ArrayList<>();
	private boolean registered;

	/**
	 * Applies the queued registrations on the payload registration event. May run only once;
	 * a second call throws.
	 */
	public synchronized void flush(RegisterPayloadHandlersEvent event) {
		if (registered) {
			throw new IllegalStateException("Payload registration already completed");
		}
		registered = true;
		// Version "2" is the protocol version for every payload in the namespace, and optional()
		// lets a peer that lacks these payloads still connect.
		PayloadRegistrar registrar = event.registrar("bblib").versioned("2").optional();
		for (Consumer<PayloadRegistrar> registration : pending) {
			registration.accept(registrar);
		}
		// Clearing is safe because the registered flag stops any further closure from being added.
		pending.clear();
	}

	@Override
	public synchronized <T extends CustomPacketPayload> void registerC2S(
		CustomPacketPayload.Type<T> type,
		StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
		BiConsumer<T, PayloadContext> handler
	) {
		if (registered) {
			throw new IllegalStateException(
				"Register BBLib payloads during mod construction, before RegisterPayloadHandlersEvent");
		}
		// The handler receives context::enqueueWork, so it can defer work onto the thread NeoForge
		// schedules through that context.
		pending.add(registrar -> registrar.playToServer(type, codec,
			(payload, context) -> handler.accept(payload, new PayloadContext(
				context.player(), context::enqueueWork))));
	}

	@Override
	public synchronized <T extends CustomPacketPayload> void registerS2C(
		CustomPacketPayload.Type<T> type,
		StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
		BiConsumer<T, PayloadContext> handler
	) {
		if (registered) {
			throw new IllegalStateException(
				"Register BBLib payloads during mod construction, before RegisterPayloadHandlersEvent");
		}
		pending.add(registrar -> registrar.playToClient(type, codec,
			(payload, context) -> {
				// A server-to-client payload reaches the handler only when the platform reports a
				// client; otherwise it is dropped unhandled.
				if (Services.PLATFORM.isClient()) {
					handler.accept(payload, new PayloadContext(
						context.player(), context::enqueueWork));
				}
			}));
	}

	@Override
	public boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
		// A player with no connection yet yields false, not an exception.
		return player.connection != null && player.connection.hasChannel(type);
	}

	@Override
	public void sendTo(ServerPlayer player, CustomPacketPayload payload) {
		PacketDistributor.sendToPlayer(player, payload);
	}

	@Override
	public void sendToServer(CustomPacketPayload payload) {
		ClientPacketDistributor.sendToServer(payload);
	}
}
