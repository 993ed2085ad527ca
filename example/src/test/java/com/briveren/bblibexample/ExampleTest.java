package com.briveren.bblibexample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

/** Starts the game with the example beside bblib, under the loader whose bblib is on the class path (the pom runs both). */
class ExampleTest {
    static final boolean FABRIC = ExampleTest.class.getResource("/bblib.fabric.mixins.json") != null;
    // Blank the greeting (refused), type "Hi" and count 7, apply; send before and after the server opens the menu.
    static final String SCRIPT = """
            /bblibexample
            click 100 25
            key ctrl+A
            key BACKSPACE
            click 143 113
            move 100 25
            render
            click 100 25
            type Hi
            click 100 43
            key ctrl+A
            type 7
            click 143 113
            click 320 227
            /bblibexample_menu
            click 320 227
            key ESCAPE
            render
            quit
            """;

    public static class Start implements Callable<String> {
        public String call() throws Exception {
            return Game.console(SCRIPT, FABRIC ? "fabric" : "neoforge", "--gameDir", "target/run") + "applied: " + BBLibExample.SETTINGS.greeting + " " + BBLibExample.SETTINGS.count;
        }
    }

    @Test
    void opensTheScreenAppliesTheFormAndReachesTheMenu() throws Exception {
        String out = (String) Launch.callInGame(FABRIC ? "fabric" : "neoforge", Start.class.getName());
        for (String line : List.of("Registered custom text colour bblibexample:sky", "tooltip 112 13 214 23 Must not be blank",
                "[chat] Opened the example menu", "[chat] The example menu greeted 7 times with \"Hi\" (7 in all)",
                "text 4 4 #FF55CCFF shadow \"Hi (0 HUD ticks)\"")) {
            assertTrue(out.contains(line), () -> line + " missing from\n" + out);
        }
        // The send before the menu opened reached nothing.
        assertEquals(1, out.split("greeted").length - 1, out);
        assertTrue(out.endsWith("applied: Hi 7"), out);
    }
}
