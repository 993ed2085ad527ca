package com.briveren.bblib.client;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.color.ThemeLoader;
import com.briveren.bblib.ui.screen.BBLibCursor;
import com.briveren.bblib.ui.util.ClientTasks;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client setup, called by BBLibNeoForge on a physical client. The client parts still
 * missing (layouts, HUD, key mappings, client commands) join here as they are built.
 */
public final class BBLibClient {
	private BBLibClient() {
	}

	public static void init(IEventBus modEventBus, ModContainer container) {
		// Runs on every client resource reload, so themes follow resource pack changes.
		modEventBus.addListener((AddClientReloadListenersEvent e) -> e.addListener(BBLib.id("themes"), new ThemeLoader()));
		// Queued client tasks run first, so the cursor step sees what they change.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
			ClientTasks.drain();
			BBLibCursor.tick();
		});
	}
}
