/*
 * Tests theme loading from resource packs and the config folder. Before each test, clean() deletes
 * the bblib config folder and applies an empty pack map, so no theme or saved default carries
 * over. The tests then check that the built-in theme covers every token, that bad or missing
 * tokens fall back to it, and that config files beat pack themes. They also check that the chosen
 * default is saved, and that an unknown choice falls back to the built-in theme.
 */
package com.briveren.bblib.ui.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.platform.Services;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThemesTest {
    private static final Identifier DARK = Identifier.fromNamespaceAndPath("test", "dark");
    /**
     * The platform config directory plus bblib, under target/test-config for these tests.
     */
    private final Path config = Services.PLATFORM.configDirectory().resolve("bblib");

    @BeforeEach
    void clean() throws IOException {
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                // Reverse order puts children before their parents, so each folder is empty by the
                // time it is deleted.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        // Loading no pack themes leaves only the built-in theme registered.
        new ThemeLoader().apply(Map.of(), null, null);
    }

    @Test
    void theBuiltInThemeNamesEveryToken() throws IOException {
        try (var in = new InputStreamReader(Themes.class.getResourceAsStream("/assets/bblib/bblib/themes/default.json"),
                StandardCharsets.UTF_8)) {
            Set<String> keys = JsonParser.parseReader(in).getAsJsonObject().keySet();
            // The built-in file must have exactly one key per token, named as the lower-case token
            // name, with no extras.
            assertEquals(Arrays.stream(ColorToken.values()).map(t -> t.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.toSet()), keys);
        }
    }

    @Test
    void missingAndUnreadableTokensComeFromTheBuiltInTheme() {
        // text is valid, "red" cannot be read as accent, and "nope" is not a token, so dark has
        // its own text colour, the built-in accent, and no effect from the unknown key.
        JsonElement json = JsonParser.parseString("{\"text\": \"#FF123456\", \"accent\": \"red\", \"nope\": \"#FF000000\"}");
        new ThemeLoader().apply(Map.of(DARK, json), null, null);
        Theme dark = Themes.find(DARK);
        assertEquals(0xFF123456, dark.color(ColorToken.TEXT));
        assertEquals(Themes.builtIn().color(ColorToken.ACCENT), dark.color(ColorToken.ACCENT));
        assertEquals(Set.of(Themes.DEFAULT_ID, DARK), Set.copyOf(Themes.ids()));
    }

    @Test
    void configThemesOverridePacksAndTheChosenDefaultIsSaved() throws IOException {
        // A file at themes/test/dark.json defines test:dark. It beats the pack's copy, so text is
        // #FF000001, not #FF000002, and themes.json makes it the default.
        Files.createDirectories(config.resolve("themes/test"));
        Files.writeString(config.resolve("themes/test/dark.json"), "{\"text\": \"#FF000001\"}");
        Files.writeString(config.resolve("themes.json"), "{\"default\": \"test:dark\"}");
        new ThemeLoader().apply(Map.of(DARK, JsonParser.parseString("{\"text\": \"#FF000002\"}")), null, null);
        assertEquals(DARK, Themes.getDefaultId());
        assertEquals(0xFF000001, Themes.current().color(ColorToken.TEXT));

        // setDefault saves the choice, and reloading the config reads the built-in id back.
        Themes.setDefault(Themes.DEFAULT_ID);
        ThemeLoader.loadConfig();
        assertEquals(Themes.DEFAULT_ID, Themes.getDefaultId());
        assertSame(Themes.builtIn(), Themes.current());

        // An unknown chosen id keeps the built-in look.
        Files.writeString(config.resolve("themes.json"), "{\"default\": \"test:gone\"}");
        ThemeLoader.loadConfig();
        assertNull(Themes.find(Identifier.fromNamespaceAndPath("test", "gone")));
        assertSame(Themes.builtIn(), Themes.current());
        assertTrue(Themes.ids().contains(DARK));
    }
}
