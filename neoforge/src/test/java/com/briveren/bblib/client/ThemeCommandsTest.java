package com.briveren.bblib.client;

import static com.briveren.bblib.client.Jobs.assertInOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

class ThemeCommandsTest {
	/** Runs in the game class loader; a theme file appears in the config directory between two parts of the script. */
	public static class Start implements Callable<String> {
		public String call() throws Exception {
			Path game = Path.of("target", "run-themes");
			Path config = game.resolve("config/bblib");
			Jobs.clear(game);
			// The file is written once the first part has run.
			return Game.console(Jobs.script("/bblib themes\n/bblib theme test:light\n#wait\n/bblib reload\n/bblib themes\n/bblib theme test:light\n/bblib inspect\nquit\n",
					() -> Files.writeString(Files.createDirectories(config.resolve("themes/test")).resolve("light.json"), "{\"text\": \"#FF202020\"}")),
					"neoforge", "--gameDir", game.toString()) + "saved: " + Files.readString(config.resolve("themes.json"));
		}
	}

	@Test
	void themesListSetAndReloadFromTheConfigDirectory() throws Exception {
		String out = (String) Launch.callInGame("neoforge", Start.class.getName());
		assertInOrder(out, "[chat] Default theme: bblib:default. Themes: bblib:default\n", "[error] Unknown theme: test:light",
				"[chat] Reloaded the themes and the HUD layout", "[chat] Default theme: bblib:default. Themes: bblib:default, test:light",
				"[chat] Default theme set to test:light", "[chat] UI inspector on", "saved: {\"default\":\"test:light\"}");
	}
}
