package com.briveren.bblib.neoforge;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.client.BBLibClient;
import com.briveren.bblib.command.BBCommands;
import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.nbtedit.NbtResponseHandlers;
import com.briveren.bblib.net.BBNetworking;
import com.briveren.bblib.platform.NeoForgeNetworkHelper;
import com.briveren.bblib.platform.Services;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * NeoForge platform entry. Registers the network payloads during mod construction, runs the
 * platform-neutral setup on the mod bus, flushes the queued payloads on the payload registration
 * event, and registers commands. On the client, client setup is handed to {@link BBLibClient}.
 */
@Mod("bblib")
public final class BBLibNeoForge {
	public BBLibNeoForge(IEventBus modEventBus, ModContainer container, Dist dist) {
		// Must run here, in the constructor: once flush has handled RegisterPayloadHandlersEvent,
		// any further payload registration throws.
		BBNetworking.registerPayloads();
		// Common setup runs off the main thread; enqueueWork defers BBLib.init to the main thread.
		modEventBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(BBLib::init));
		// The cast assumes Services.NETWORK is the NeoForge helper on this platform; a second
		// firing of the event makes flush throw.
		modEventBus.addListener((RegisterPayloadHandlersEvent e) -> {
			((NeoForgeNetworkHelper) Services.NETWORK).flush(e);
		});
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> BBCommands.register(e.getDispatcher()));
		// NBT Editor: register the built-in response handlers when the server starts,
		// and clear edit sessions once it stops.
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> NbtResponseHandlers.registerBuiltIn());
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> NbtEditSessions.clearAll());
		// Client setup runs only on a physical client, where BBLibClient's classes can be loaded.
		if (dist.isClient()) {
			BBLibClient.init(modEventBus, container);
		}
	}
}
