/*
 * Exercises the shared HudRegistry. It checks where registered elements are drawn on a 427x240
 * screen, staged placement edits limited to one mod's namespace, placements saved to hud.json and
 * loaded back, and one-time registration of the edit-HUD key. Registering a key twice throws and
 * the registry is shared, so each test registers under its own namespace.
 */
package com.briveren.bblib.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.hud.HudRegistry.Entry;
import com.briveren.bblib.ui.hud.HudRegistry.Placement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class HudRulesTest {
    /**
     * The registry writes its placements here during tests, and the save test reads and rewrites
     * this file directly.
     */
    private static final Path FILE = Path.of("target", "test-config", "bblib", "hud.json");

    private static Entry box(String key, Anchor anchor, int x, int y) {
        // Registers a 40x10 element at the given anchor and offset that draws one green fill over
        // its whole box.
        return HudRegistry.register(Identifier.parse(key), 40, 10, new Placement(anchor, x, y), (g, d) -> g.fill(0, 0, 40, 10, 0xFF00FF00), () -> { });
    }

    @Test
    void elementsAreDrawnAtTheirAnchorPlusOffsetOncePerKey() {
        box("anchoring:corner", Anchor.BOTTOM_RIGHT, -2, -2);
        box("anchoring:middle", Anchor.CENTER, 0, 5);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        HudRegistry.render(g, DeltaTracker.ONE);
        // BOTTOM_RIGHT with offset -2 puts the box at 427-40-2 = 385 and 240-10-2 = 228. CENTER
        // gives (427-40)/2 = 193 after integer division and (240-10)/2 + 5 = 120.
        assertTrue(g.drawn().containsAll(List.of("fill 385 228 425 238 #FF00FF00", "fill 193 120 233 130 #FF00FF00")), g.drawn()::toString);
        // Registering anchoring:corner again throws even with a different placement.
        assertThrows(IllegalArgumentException.class, () -> box("anchoring:corner", Anchor.TOP_LEFT, 0, 0));
    }

    @Test
    void scopedEditsStageInsideTheirModUntilApplied() {
        Entry mine = box("scoped:a", Anchor.TOP_LEFT, 4, 4);
        Entry other = box("elsewhere:b", Anchor.TOP_LEFT, 0, 0);
        HudLayoutEdit edit = new HudLayoutEdit("scoped");
        // entries() lists only elements in the scoped namespace, so elsewhere:b is absent and
        // staging it throws.
        assertEquals(List.of(mine), edit.entries());
        assertThrows(IllegalArgumentException.class, () -> edit.stage(other, new Placement(Anchor.CENTER, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new HudLayoutEdit("Not A Mod"));
        Placement moved = new Placement(Anchor.TOP_LEFT, 50, 60);
        edit.stage(mine, moved);
        // Staging leaves the live placement at its default; only edit.placement reports the staged
        // value until apply.
        assertEquals(List.of(mine.defaults(), moved), List.of(mine.placement(), edit.placement(mine)));
        edit.apply();
        assertEquals(moved, mine.placement());
        // resetToDefaults only stages the defaults. The live placement keeps the applied move
        // until the second apply.
        edit.resetToDefaults();
        assertEquals(List.of(moved, mine.defaults()), List.of(mine.placement(), edit.placement(mine)));
        edit.apply();
        assertEquals(mine.defaults(), mine.placement());
    }

    @Test
    void placementsAreSavedAndReadBack() throws Exception {
        Entry entry = box("saved:a", Anchor.TOP_LEFT, 1, 1);
        entry.setPlacement(new Placement(Anchor.BOTTOM_CENTER, 3, -4));
        // setPlacement saves at once and writes the anchor in lower case. Setting the default
        // removes the key from the file.
        assertTrue(Files.readString(FILE).contains("\"saved:a\":{\"anchor\":\"bottom_center\",\"x\":3,\"y\":-4}"));
        entry.setPlacement(entry.defaults());
        assertFalse(Files.readString(FILE).contains("saved:a"));
        // A hand edit is read by load and a bad entry skipped; an element the file lacks goes back to its default.
        Files.writeString(FILE, "{\"saved:a\": {\"anchor\": \"center\", \"x\": 7, \"y\": 8}, \"saved:b\": {\"anchor\": \"nowhere\"}}");
        HudRegistry.load();
        assertEquals(new Placement(Anchor.CENTER, 7, 8), entry.placement());
        Files.delete(FILE);
        HudRegistry.load();
        assertEquals(entry.defaults(), entry.placement());
    }

    @Test
    void theGlobalKeyRegistersOnce() {
        List<Object> registered = new ArrayList<>();
        // registerGlobal hands the category and then the key to the two callbacks and returns the
        // key. The second call adds nothing, so each is recorded once.
        assertEquals(HudKeyBindings.EDIT_HUD, HudKeyBindings.registerGlobal(registered::add, registered::add));
        HudKeyBindings.registerGlobal(registered::add, registered::add);
        assertEquals(List.of(HudKeyBindings.CATEGORY, HudKeyBindings.EDIT_HUD), registered);
    }
}
