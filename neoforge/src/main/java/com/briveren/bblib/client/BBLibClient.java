package com.briveren.bblib.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

/**
 * NeoForge client setup, called by BBLibNeoForge on a physical client. The client parts (reload
 * listeners, HUD layer, key mappings, client tick, client commands) join here as they are built.
 */
public final class BBLibClient {
	private BBLibClient() {
	}

	public static void init(IEventBus modEventBus, ModContainer container) {
	}
}
