package com.briveren.bblib.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** What the console job tests share. */
final class Jobs {
	static void assertInOrder(String out, String... lines) {
		int at = 0;
		for (String line : lines) {
			int next = out.indexOf(line, at);
			assertTrue(next >= 0, () -> line + " missing, in order, from\n" + out);
			at = next + line.length();
		}
	}

	/** The script as console input; at each "#wait" line, once the lines before it have run, atWait is called. */
	static InputStream script(String script, Callable<?> atWait) {
		InputStream call = new InputStream() {
			public int read() throws IOException {
				try {
					atWait.call();
				} catch (Exception e) {
					throw new IOException(e);
				}
				return -1;
			}
		};
		List<InputStream> parts = new ArrayList<>();
		for (String part : script.split("#wait\n", -1)) {
			if (!parts.isEmpty()) parts.add(call);
			parts.add(new ByteArrayInputStream(part.getBytes(StandardCharsets.UTF_8)));
		}
		return new SequenceInputStream(Collections.enumeration(parts));
	}

	/** Deletes what an earlier run left in a game directory. */
	static void clear(Path game) throws IOException {
		if (Files.exists(game)) {
			try (Stream<Path> files = Files.walk(game)) {
				for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
			}
		}
	}
}
