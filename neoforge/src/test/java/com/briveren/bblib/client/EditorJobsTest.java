/*
 * Drives the NeoForge UI editor from a console script against a local Figma stub. The script
 * creates and saves a layout, lists it, reopens it, exports Java and opens it as a LayoutScreen.
 * It then runs five Figma imports: a bad link, an empty token, a wrong token, an unknown file, and
 * one that succeeds. The test checks the messages in order, then the saved JSON and the exported
 * Java on disk.
 */
package com.briveren.bblib.client;

import static com.briveren.bblib.client.Jobs.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.figma.FigmaServer;
import standin.launch.Launch;

class EditorJobsTest {
	/**
	 * A game directory of its own, so saved layouts don't mix with other launches.
	 */
	static final Path GAME = Path.of("target", "run-editor");

	/** Runs in the game class loader: the script in editor.script, pausing a second at each "#wait" for the Figma replies. */
	public static class Run implements Callable<String> {
		public String call() throws Exception {
			return Game.console(Jobs.script(System.getProperty("editor.script"), () -> {
				Thread.sleep(1000);
				return null;
			}), "neoforge", "--gameDir", GAME.toString());
		}
	}

	@Test
	void editSaveListOpenExportAndImportFromFigmaOnTheConsole() throws Exception {
		// Emptied first, so the list step shows test:made as the only layout.
		Jobs.clear(GAME);
		// The stub serves the files under ../stubs/figma and accepts the token "figd-t"; its real
		// port is read back from port().
		FigmaServer figma = FigmaServer.start(Path.of("../stubs/figma"), "figd-t", 0);
		// Sends the game's Figma requests to the stub instead of the real API.
		System.setProperty("bblib.figma.api", "http://127.0.0.1:" + figma.port() + "/v1");
		// The palette's Panel row, File > Save as..., File > Export Java, File > Import from Figma... (link, Tab, token).
		String figmaImport = "click 10 3\nclick 20 84\nkey ctrl+A\ntype %s\nkey TAB\nkey ctrl+A\ntype %s\nkey ENTER\n#wait\nscreen\nrender\n";
		// The five imports run in the same order as their expected messages below.
		System.setProperty("editor.script", "/bblib ui edit\nscreen\nclick 20 45\nclick 10 3\nclick 20 52\nkey ctrl+A\ntype test:made\nkey ENTER\n"
				+ "/bblib ui list\n/bblib ui edit test:made\nrender\nclick 10 3\nclick 20 108\nrender\n/bblib ui open test:made\nscreen\n/bblib ui edit test:made\n"
				+ figmaImport.formatted("x", "figd-t") + figmaImport.formatted("https://www.figma.com/design/SampleSettings/S?node-id=1-2", "")
				+ figmaImport.formatted("SampleSettings", "wrong") + figmaImport.formatted("NoSuchFile1", "figd-t")
				+ figmaImport.formatted("https://www.figma.com/design/SampleSettings/S?node-id=1-2", "figd-t"));
		String out;
		// The stub is stopped even if the game launch throws.
		try {
			out = (String) Launch.callInGame("neoforge", Run.class.getName());
		} finally {
			figma.stop();
		}
		// Each string must follow the one before it in the output, so a reordered step fails here.
		assertInOrder(out, "UiEditorScreen \"UI editor\"", "[chat] UI layouts: test:made\n", "\"test:made   50%   config/bblib/ui/test/made.json\"",
				"Copied the Java to the clipboard and wrote config/bblib/ui/exports/test/made.java", "LayoutScreen \"test:made\"",
				"That is not a Figma file or frame link", "Set a Figma personal access token first", "\"Figma import failed\"",
				"Figma refused the token (HTTP 403)", "Figma could not find that file or node", "Imported Settings from Figma");
		// The saved layout holds the panel added from the palette.
		assertTrue(Files.readString(GAME.resolve("config/bblib/ui/test/made.json")).contains("\"panel1\""));
		// The exported Java builds that panel.
		assertTrue(Files.readString(GAME.resolve("config/bblib/ui/exports/test/made.java")).contains("new Panel()"));
	}
}
