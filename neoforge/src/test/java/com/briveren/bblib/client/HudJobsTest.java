/*
 * Starts a client with a mod's two HUD elements and a HUD key, feeds it a console script, and
 * checks the printed draw calls and screens. Each test calls play, which puts the script in a
 * system property and has Launch build Run by name in the game's class loader. Run registers the
 * elements and the key when client commands are registered, opens a plain screen first if the
 * script starts with "(screen)", and returns the console output. The clock's second callback
 * raises the static ticks, and its draw prints "t" + ticks, so the drawn text shows how many of
 * those calls it got.
 */
package com.briveren.bblib.client;

import static com.briveren.bblib.client.Jobs.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.hud.HudKeyBindings;
import com.briveren.bblib.ui.hud.HudRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

class HudJobsTest {
	/**
	 * Game directory all three tests share; the editor test clears it first and reads the saved
	 * layout back from config/bblib/hud.json in it.
	 */
	static final Path GAME = Path.of("target", "run-hud");

	/** Runs in the game class loader: a mod's HUD elements and HUD key as a client joins, then the script in hud.script. */
	public static class Run implements Callable<String> {
		/**
		 * Shown by the clock as t<ticks>; the first test expects t0 after ticks under a plain
		 * screen and t4 later.
		 */
		static int ticks;

		public String call() throws Exception {
			NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) -> {
				// A 40x10 clock anchored top right, 2 px in from each edge: on the 427-wide GUI
				// that puts it at x 427 - 40 - 2 = 385, y 2, the "text 385 2" the tests look for.
				HudRegistry.register(Identifier.fromNamespaceAndPath("probe", "clock"), 40, 10, new HudRegistry.Placement(Anchor.TOP_RIGHT, -2, 2),
						(g, d) -> g.drawString(Minecraft.getInstance().font, Component.literal("t" + ticks), 0, 0, 0xFFFFFFFF, false), () -> ticks++);
				// A 20x6 red bar at the bottom left with no offset: on the 240-high GUI its fill
				// runs from y 240 - 6 = 234 to 240, the "fill 0 234 20 240" the first test
				// expects.
				HudRegistry.register(Identifier.fromNamespaceAndPath("other", "bar"), 20, 6, new HudRegistry.Placement(Anchor.BOTTOM_LEFT, 0, 0),
						(g, d) -> g.fill(0, 0, 20, 6, 0xFFFF0000), () -> { });
				// The key the last test binds to J; it opens the editor titled "Edit HUD: Probe".
				HudKeyBindings.register(KeyMapping::addToControls, "probe", Component.literal("Probe"), HudKeyBindings.CATEGORY, "key.probe.hud");
			});
			String script = System.getProperty("hud.script");
			// The prefix is cut off before the script reaches the console, and the screen is open
			// before the first script line runs.
			if (script.startsWith("(screen)")) {
				script = script.substring("(screen)".length());
				Minecraft.getInstance().setScreen(new Screen(Component.literal("Other")) { });
			}
			return Game.console(script, "neoforge", "--gameDir", GAME.toString());
		}
	}

	/**
	 * Run takes no arguments because it is built by name in the other class loader, so the script
	 * travels in a system property.
	 */
	private static String play(String script) throws Exception {
		System.setProperty("hud.script", script);
		return (String) Launch.callInGame("neoforge", Run.class.getName());
	}

	@Test
	void elementsDrawAtTheirPlaceAndTickWithNoScreenOrInTheEditor() throws Exception {
		// The 2 ticks under the plain screen do not count, so the render after ESCAPE shows t0;
		// the 3 later ticks and the one with the editor open make t4.
		String out = play("(screen)\ntick 2\nkey ESCAPE\nrender\ntick 3\n/bblib hud\ntick\nscreen\nkey ESCAPE\nrender\n");
		assertInOrder(out, "text 385 2 #FFFFFFFF \"t0\"", "fill 0 234 20 240 #FFFF0000", "HudEditScreen \"Edit HUD\"", "text 385 2 #FFFFFFFF \"t4\"");
	}

	@Test
	void theEditorMovesOnApplyKeepsThroughReloadAndRestartResetsAndCancels() throws Exception {
		// Clearing first means no earlier layout is read. In the next script, pressing the clock
		// at 390,5 and dragging to 290,50 moves it by -100,+45, from 385,2 to 285,47; Apply saves
		// that and /bblib reload keeps it.
		Jobs.clear(GAME);
		// Apply is the right button of the three in the middle, Cancel the middle one, Reset the left one.
		assertInOrder(play("/bblib hud\npress 390 5\ndrag 290 50\nrelease 290 50\nclick 260 120\nrender\n/bblib reload\nrender\n"),
				"text 285 47 #FFFFFFFF \"t0\"", "Reloaded", "text 285 47");
		// This second run reads the saved place back (285 47); a drag followed by Cancel leaves it
		// there, and Reset followed by Apply puts the clock back at 385 2.
		assertInOrder(play("render\n/bblib hud\npress 290 50\ndrag 100 100\nrelease 100 100\nclick 210 120\nrender\n"
				+ "/bblib hud\nclick 160 120\nclick 260 120\nrender\n"), "text 285 47", "text 285 47", "text 385 2");
		// After Reset and Apply the file holds an empty object: the default place is stored as no
		// entry.
		assertEquals("{}\n", Files.readString(GAME.resolve("config/bblib/hud.json")));
	}

	@Test
	void editHudKeysOpenTheirEditorOnlyWithNoScreen() throws Exception {
		// The edit key bound to H does nothing under the plain screen (after ESCAPE "screen"
		// reports none) and opens the editor when no screen is open; J, bound to the probe key,
		// opens the probe editor.
		String out = play("(screen)\nbind key.bblib.edit_hud H\nkey H\nkey ESCAPE\ntick\nscreen\nkey H\ntick\nscreen\nkey ESCAPE\n"
				+ "bind key.probe.hud J\nkey J\ntick\nscreen\nrender\n");
		assertInOrder(out, "Bound key.bblib.edit_hud.", "No screen is open.", "HudEditScreen \"Edit HUD\"", "Bound key.probe.hud.",
				"HudEditScreen \"Edit HUD: Probe\"", "text 385 2");
		// From the probe editor on, the red bar of the other namespace (#FFFF0000) must not be
		// drawn, while the probe clock still is.
		assertFalse(out.substring(out.indexOf("Edit HUD: Probe")).contains("#FFFF0000"), out);
	}
}
