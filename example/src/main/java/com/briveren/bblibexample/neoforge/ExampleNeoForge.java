/*
 * One constructor does the work of Fabric's two entry points. It adds the server command listener
 * on every side, and only on a client does it run the client setup and register /bblibexample as a
 * client command.
 */
package com.briveren.bblibexample.neoforge;

import com.briveren.bblibexample.BBLibExample;

import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The example's NeoForge entry (neoforge.mods.toml). Constructed before bblib's common setup runs. */
@Mod(BBLibExample.MOD_ID)
public final class ExampleNeoForge {
	public ExampleNeoForge(Dist dist) {
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> BBLibExample.registerCommands(e.getDispatcher()));
		if (dist.isClient()) {
			// Runs before bblib's common setup, so the colour listener is in place when bblib
			// posts its event.
			BBLibExample.initClient();
			NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
					e.getDispatcher().register(Commands.literal(BBLibExample.MOD_ID).executes(ctx -> BBLibExample.openScreen())));
		}
	}
}
