/*
 * Starts a client with a test resource pack and one layout written to the config directory, then
 * checks the console output of the /bblib ui, demo and inspect commands and the chat's suggestions
 * for layout ids. play joins the dev flag and the script with "|" into one system property, and
 * Run splits them apart again. Run captures the client command dispatcher when client commands are
 * registered; after the script it asks the id argument of /bblib ui open what it suggests for
 * "test:e".
 */
package com.briveren.bblib.client;

import static com.briveren.bblib.client.Jobs.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

class LayoutJobsTest {
	/** Runs in the game class loader: the test pack and a config layout, then the script in layouts.script. */
	public static class Run implements Callable<String> {
		public String call() throws Exception {
			Path game = Path.of("target", "run-layouts");
			// Written before the start, so the config layout test:extra is listed next to the
			// pack's test:form.
			Files.createDirectories(game.resolve("config/bblib/ui/test"));
			Files.writeString(game.resolve("config/bblib/ui/test/extra.json"), "{\"root\": {\"type\": \"label\", \"props\": {\"text\": \"From config\"}}}");
			// The limit of 2 splits at the first "|" only, so a "|" inside the script stays in it.
			String[] script = System.getProperty("layouts.script").split("\\|", 2);
			// A one-slot array, since the listener lambda can only assign through an effectively
			// final reference.
			CommandDispatcher<?>[] client = new CommandDispatcher<?>[1];
			NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) -> client[0] = e.getDispatcher());
			// script[0] goes in as --dev; with "false" the second test expects demo, ui list and
			// inspect to fail to parse.
			String out = Game.console(script[1], "neoforge", "--gameDir", game.toString(), "--resourcePack", "src/test/resources/layout-pack", "--dev", script[0]);
			// What the chat offers while "/bblib ui open test:e" is typed.
			ArgumentCommandNode<?, ?> id = (ArgumentCommandNode<?, ?>) client[0].getRoot().getChild("bblib").getChild("ui").getChild("open").getChild("id");
			// Suggestions are asked with no context and only the builder's "test:e", of which
			// test:extra is the one match the first test expects.
			return out + "suggested " + id.getCustomSuggestions().getSuggestions(null, new SuggestionsBuilder("test:e")).get().getList();
		}
	}

	private static String play(String dev, String script) throws Exception {
		System.setProperty("layouts.script", dev + "|" + script);
		return (String) Launch.callInGame("neoforge", Run.class.getName());
	}

	@Test
	void layoutsListOpenAndTakeInput() throws Exception {
		// The 500-wide form is capped 5 px inside the screen and centred; the text field, the
		// checkbox and the scroll panel (by 12 px) take the input.
		String out = play("true", "/bblib ui list\n/bblib ui open test:form\nrender\nclick 12 90\ntype Hi\nclick 12 106\nscroll 20 125 -1\nrender\n"
				+ "/bblib ui open test:extra\nrender\n/bblib ui open test:nope\nrender\n");
		assertInOrder(out, "[chat] UI layouts: test:extra, test:form\n", "fill 5 70 422 170 #F0181818", "text 11 74 #FFFFFFFF \"Form\"", "\"name\"",
				"text 15 119 #FFE0E0E0 \"S1\"", "text 13 89 #FFE0E0E0 \"Hi\"", "fill 11 105 17 111 #FF4C9EFF", "text 15 123 #FFE0E0E0 \"S2\"",
				"\"From config\"", "text 10 11 #FFFF5555 \"Missing UI layout test:nope\"",
				"suggested [test:extra]");
		// From the render after the scroll on, S1 must not be drawn again, since the scroll moved
		// it out of view.
		assertFalse(out.substring(out.indexOf("\"Hi\"")).contains("\"S1\""), out);
	}

	@Test
	void demoAndInspectorInTheDevelopmentEnvironmentOnly() throws Exception {
		// In dev mode the demo opens, and the inspector's tooltip names the hovered widget and its
		// bounds.
		assertInOrder(play("true", "/bblib demo\nscreen\nrender\n/bblib inspect\nmove 20 20\nrender\n/bblib inspect\n"),
				"DemoScreen \"Widget demo\"", "\"Window\"", "\"Button\"", "[chat] UI inspector on", "tooltip ", "Panel#panel | bounds 0,0 100x60",
				"[chat] UI inspector off");
		// Without dev mode each dev command fails to parse (marked <--[HERE]), so no screen opens.
		String out = play("false", "/bblib demo\n/bblib ui list\n/bblib inspect\nscreen\n");
		assertInOrder(out, "[error] bblib demo<--[HERE]", "[error] bblib ui list<--[HERE]", "[error] bblib inspect<--[HERE]", "No screen is open.");
	}
}
