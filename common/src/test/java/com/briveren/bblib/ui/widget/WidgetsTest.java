/*
 * Tests that interactive widgets react to clicks, drags and releases sent through a UiRoot, and
 * that display widgets draw and size themselves in panel layouts. Each test places widgets at
 * fixed rectangles with the helpers from TextFieldTest, feeds pointer events to the root, then
 * renders a frame and checks the recorded draw lines as strings. A shared log records callbacks in
 * order, so the final equality also shows which clicks fired and which were ignored.
 */
package com.briveren.bblib.ui.widget;

import static com.briveren.bblib.ui.widget.TextFieldTest.frame;
import static com.briveren.bblib.ui.widget.TextFieldTest.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.layout.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class WidgetsTest {
    @Test
    void controlsFollowThePointer() {
        UiRoot root = new UiRoot(200, 100);
        List<String> log = new ArrayList<>();
        boolean[] allowed = {true};
        // The one-element array lets the test switch the button's enabled state after it is
        // placed, because the lambda can read a changed element but not a reassigned local.
        place(root, new Button(Component.literal("Go"), () -> log.add("go")).enabledWhen(() -> allowed[0]), 0, 0, 60, 14);
        root.mouseClicked(5, 5, 0, false);
        // Button 1 is not the primary button. The log expects a single "go", so this click and the
        // one after disabling must both do nothing.
        root.mouseClicked(5, 5, 1, false);
        allowed[0] = false;
        root.mouseClicked(5, 5, 0, false);
        ToggleButton toggle = place(root, new ToggleButton(Component.literal("T")).onChange(on -> log.add("toggle " + on)), 0, 20, 60, 14);
        // Two clicks on the toggle turn it on and then off, logging "toggle true" and then "toggle
        // false".
        root.mouseClicked(5, 25, 0, false);
        assertTrue(toggle.isOn());
        root.mouseClicked(5, 25, 0, false);
        CycleButton<String> cycle = place(root, new CycleButton<>(List.of("a", "b", "c"), Component::literal), 0, 40, 60, 14);
        cycle.setValue("c");
        // The test expects the value "a" both after clicking past the last entry "c" and after
        // setting "zz", which is not among the values.
        root.mouseClicked(5, 45, 0, false);
        cycle.setValue("zz");
        assertEquals("a", cycle.value());
        Checkbox box = place(root, new Checkbox(Component.literal("Box")).onChange(v -> log.add("box " + v)), 0, 60, 80, 12);
        // The click at x 30 lands past the box itself, on the label area of the 80-wide row, and
        // still checks it.
        root.mouseClicked(30, 65, 0, false);
        assertTrue(box.isChecked());
        assertEquals(List.of("go", "toggle true", "toggle false", "box true"), log);
        // The handle's centre runs over 60 pixels: 45 % of 0..10 is 4.5, snapped to the step of 2.
        Slider slider = place(root, new Slider(0, 10).step(2).label(Component.literal("V")), 100, 0, 66, 14);
        root.mouseClicked(100 + 3 + 27, 5, 0, false);
        assertEquals(4.0, slider.value());
        // Dragging far past the slider's right edge and then releasing is expected to clamp the
        // value to its maximum of 10.
        root.mouseDragged(300, 5, 0, 170, 0);
        root.mouseReleased(300, 5, 0);
        assertEquals(10.0, slider.value());
        List<String> drawn = frame(root, 0, 0);
        assertTrue(drawn.contains("text 118 3 #FFE0E0E0 shadow \"V: 10\""), drawn::toString);
        // The button is still disabled here, and its label is expected in the dimmer grey.
        assertTrue(drawn.contains("text 24 3 #FF6E6E6E \"Go\""), drawn::toString);
        // Fill coordinates are x1 y1 x2 y2, so this is the off toggle's full 60 by 14 background.
        assertTrue(drawn.contains("fill 0 20 60 34 #FF3A3A3A"), drawn::toString);
    }

    @Test
    void displayWidgetsDrawAndSizeThemselves() {
        UiRoot root = new UiRoot(200, 100);
        // fillCross stretches each child to the column's 60 pixels, which is why the separators
        // span 0 to 60.
        Panel column = place(root, new Panel().layout(LinearLayout.vertical(0).fillCross(true)), 0, 0, 60, 100);
        Panel row = column.add(new Panel().layout(LinearLayout.horizontal(0)));
        String[] status = {"ab"};
        // The empty component is replaced by the supplier, which is read again on every frame.
        row.add(new Label(Component.empty()).text(() -> Component.literal(status[0])).dim());
        row.add(Image.sprite(Identifier.withDefaultNamespace("icon")).tint(0xFF00FF00));
        row.add(new ItemView(new ItemStack(Items.DIAMOND)).slotBackground(true));
        column.add(new Label(Component.literal("Head")).header(true));
        column.add(new TextBlock(Component.literal("one two three four")).color(0xFF112233));
        column.add(new Spacer(5, 4));
        column.add(new Separator(Axis.HORIZONTAL));
        // The bar's inner span is 58 pixels, from 1 to 59, so 0.5 fills 29 of them: the 1 to 30
        // expected below.
        column.add(new ProgressBar(() -> 0.5f));
        List<String> drawn = frame(root, 0, 0);
        for (String line : List.of(
                "text 0 1 #FFA0A0A0 \"ab\"", "sprite minecraft:icon 12 0 28 16 #FF00FF00", "item 29 1 minecraft:diamond x1",
                // Header at y 18 (row 18 high), wrapped text at 30 (two lines), spacer, separator, bar.
                "text 0 20 #FFFFFFFF \"Head\"", "fill 0 29 60 30 #FF3C3C3C", "text 0 30 #FF112233 \"one two\"",
                "text 0 39 #FF112233 \"three four\"", "fill 0 53 60 54 #FF3C3C3C", "fill 1 56 30 62 #FF4C9EFF")) {
            assertTrue(drawn.contains(line), () -> line + " missing from " + drawn);
        }
        // A live label that grows moves what follows it.
        status[0] = "abcdef";
        // Four more characters at 6 pixels each widen the label from 12 to 36, and the sprite
        // moves from x 12 to 36.
        assertTrue(frame(root, 0, 0).contains("sprite minecraft:icon 36 0 52 16 #FF00FF00"));
    }
}
