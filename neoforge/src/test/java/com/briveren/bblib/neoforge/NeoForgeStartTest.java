/*
 * Starts the whole NeoForge game on one console script and checks that startup log lines, the NBT
 * editor commands and their errors appear in the output. The script opens the editor on the block
 * at 0 64 0, replaces its text with {Items:[]}, applies it, then reopens it to see the new text.
 * After that it tries a spot with no block entity, an unknown entity and an unknown subcommand
 * before quitting.
 */
package com.briveren.bblib.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.nbtedit.NbtEditSessions;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

class NeoForgeStartTest {
	static final String SCRIPT = "/bblib nbt block 0 64 0\nkey ctrl+A\ntype {Items:[]}\nclick 289 202\n/bblib nbt block 0 64 0\nrender\nkey ESCAPE\n/bblib nbt block 1 64 0\n/bblib nbt entity Nobody\n/bblib nosuch\nquit\n";

	/** Runs in the game class loader: the whole start, the console script, then the state after quit. */
	public static class Start implements Callable<String> {
		public String call() throws Exception {
			// Read after quit: the test expects null, meaning no edit session is left for the
			// player.
			return Game.console(SCRIPT, "neoforge", "--gameDir", "target/run") + "sessions after quit: " + NbtEditSessions.get(Game.current().player().getUUID());
		}
	}

	@Test
	void startsAndServesTheNbtCommands() throws Exception {
		String out = (String) Launch.callInGame("neoforge", Start.class.getName());
		// Only presence is checked here, not order as assertInOrder does.
		for (String line : List.of("Constructing com.briveren.bblib.neoforge.BBLibNeoForge", "Registered custom text colour bblib:rainbow",
				"Built 1 picture-in-picture renderers for [State]",
				"[chat] Opened the NBT editor for 0, 64, 0", "[chat] Applied the edited NBT to 0, 64, 0", "text 65 50 #FFE0E0E0 \"{Items:[]}\"",
				"[error] There is no block entity at 1, 64, 0", "[error] No entity was found", "[error] Incorrect argument for command",
				"Server stopped.", "sessions after quit: null")) {
			assertTrue(out.contains(line), () -> line + " missing from\n" + out);
		}
	}
}
