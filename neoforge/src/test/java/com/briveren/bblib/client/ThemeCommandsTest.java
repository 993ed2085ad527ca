package com.briveren.bblib.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

class ThemeCommandsTest {
	/** Runs in the game class loader; a theme file appears in the config directory between two parts of the script. */
	public static class Start implements Callable<String> {
		public String call() throws Exception {
			Path game = Path.of("target", "run-themes");
			Path config = game.resolve("config/bblib");
			if (Files.exists(game)) {
				try (Stream<Path> files = Files.walk(game)) {
					for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
			PrintStream stdout = System.out;
			System.setOut(out);
			try {
				// The second part is opened, and the file written, only once the first part has run.
				Game.run(new String[] {"neoforge", "--gameDir", game.toString()}, new SequenceInputStream(
						script("/bblib themes\n/bblib theme test:light\n"), lazy(() -> {
							try {
								Files.createDirectories(config.resolve("themes/test"));
								Files.writeString(config.resolve("themes/test/light.json"), "{\"text\": \"#FF202020\"}");
							} catch (IOException e) {
								throw new UncheckedIOException(e);
							}
							return script("/bblib reload\n/bblib themes\n/bblib theme test:light\n/bblib inspect\nquit\n");
						})), out);
			} finally {
				System.setOut(stdout);
			}
			return bytes.toString(StandardCharsets.UTF_8) + "saved: " + Files.readString(config.resolve("themes.json"));
		}

		private static InputStream script(String lines) {
			return new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8));
		}

		private static InputStream lazy(Supplier<InputStream> part) {
			return new InputStream() {
				private InputStream in;

				@Override
				public int read() throws IOException {
					if (in == null) in = part.get();
					return in.read();
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (in == null) in = part.get();
					return in.read(b, off, len);
				}
			};
		}
	}

	@Test
	void themesListSetAndReloadFromTheConfigDirectory() throws Exception {
		String out = (String) Launch.callInGame("neoforge", Start.class.getName());
		int at = 0;
		for (String line : List.of("[chat] Default theme: bblib:default. Themes: bblib:default\n", "[error] Unknown theme: test:light",
				"[chat] Reloaded the themes and the HUD layout", "[chat] Default theme: bblib:default. Themes: bblib:default, test:light",
				"[chat] Default theme set to test:light", "[chat] UI inspector on", "saved: {\"default\":\"test:light\"}")) {
			int next = out.indexOf(line, at);
			assertTrue(next >= 0, () -> line + " missing, in order, from\n" + out);
			at = next;
		}
	}
}
