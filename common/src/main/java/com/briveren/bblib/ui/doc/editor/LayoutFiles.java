package com.briveren.bblib.ui.doc.editor;

import com.briveren.bblib.platform.Services;
import com.briveren.bblib.ui.doc.UiLayouts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Where the editor saves: the layout's config file, or the mod's own source assets in a development
 * environment when no config file exists yet.
 */
public final class LayoutFiles {
	/** How many directories up from the game directory the source walk probes. */
	private static final int SEARCH_DEPTH = 6;

	private LayoutFiles() {}

	/**
	 * The game directory, where the walk for assets starts: {@code config} minus its last component,
	 * or the config directory itself when it has no parent.
	 */
	public static Path gameDirectory() {
		Path config = Services.PLATFORM.configDirectory().toAbsolutePath();
		Path parent = config.getParent();
		// A config directory at the filesystem root has no parent.
		return parent != null ? parent : config;
	}

	/** The file a save of {@code id} should write: the existing config file, else source assets under dev, else config. */
	public static Path saveTarget(Identifier id) {
		Path config = UiLayouts.configFile(id);
		// An existing config file always wins, and outside development the config path is used
		// even when the file does not exist yet.
		if (Files.isRegularFile(config) || !Services.PLATFORM.isDevelopmentEnvironment()) return config;
		Path assets = findSourceAssets(id.getNamespace());
		// When no source tree is found the save falls back to the config file.
		return assets == null ? config : assets.resolve(UiLayouts.FOLDER).resolve(id.getPath() + ".json");
	}

	/** Whether {@code file} lies outside the config directory. */
	public static boolean isSourceFile(Path file) {
		return !file.toAbsolutePath().normalize()
				.startsWith(Services.PLATFORM.configDirectory().toAbsolutePath().normalize());
	}

	/**
	 * Finds {@code <dir>/src/main/resources/assets/<namespace>/} near the game directory: in each
	 * directory walking up from it, first the directory itself, then its subdirectories. Among
	 * subdirectory matches a {@code /common/} path is preferred, else the first one found.
	 */
	@Nullable
	public static Path findSourceAssets(String namespace) {
		Path dir = gameDirectory();
		// Level 0 is the game directory itself. The walk stops after SEARCH_DEPTH directories or
		// at the filesystem root, whichever comes first.
		for (int level = 0; dir != null && level < SEARCH_DEPTH; level++, dir = dir.getParent()) {
			Path direct = assetsIn(dir, namespace);
			if (direct != null) return direct;
			List<Path> found = new ArrayList<>();
			try (Stream<Path> children = Files.list(dir)) {
				children.filter(Files::isDirectory).forEach(child -> {
					Path assets = assetsIn(child, namespace);
					if (assets != null) found.add(assets);
				});
			} catch (IOException ignored) {
				// An unlistable directory is skipped; continue still runs the update clause, so
				// the walk goes on to the parent.
				continue;
			}
			if (!found.isEmpty()) {
				for (Path candidate : found)
					if (candidate.toString().replace('\\', '/').contains("/common/")) return candidate;
				return found.get(0);
			}
		}
		return null;
	}

	@Nullable
	private static Path assetsIn(Path project, String namespace) {
		Path assets = project.resolve("src").resolve("main").resolve("resources").resolve("assets").resolve(namespace);
		return Files.isDirectory(assets) ? assets : null;
	}

	/** The file an export of {@code id} is written to: {@code exports/<namespace>/<path>.java} under the layouts config directory. */
	public static Path exportFile(Identifier id) {
		return UiLayouts.configDirectory().resolve("exports").resolve(id.getNamespace())
				.resolve(id.getPath() + ".java");
	}

	/**
	 * A display path for {@code file}, relative to the game directory or one of the few directories
	 * above it when it lies within one. Absolute otherwise.
	 */
	public static String describe(Path file) {
		Path absolute = file.toAbsolutePath().normalize();
		Path base = gameDirectory().normalize();
		// Uses the same depth as findSourceAssets, so any source file that walk can find is shown
		// relative to some base.
		for (int level = 0; level < SEARCH_DEPTH && base != null; level++, base = base.getParent())
			if (absolute.startsWith(base)) return base.relativize(absolute).toString().replace('\\', '/');
		return absolute.toString();
	}
}
