/*
 * Drives a Binder end to end through a UiRoot using simulated mouse and key input. Four widgets
 * are bound to the test's own fields, and toggling, selecting, applying, invalid entries and
 * resetting are each checked against both the widgets and the model fields. Clicks hit fixed
 * coordinates, so they depend on the rows that put assigns.
 */
package com.briveren.bblib.ui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.widget.Button;
import com.briveren.bblib.ui.widget.Checkbox;
import com.briveren.bblib.ui.widget.Dropdown;
import com.briveren.bblib.ui.widget.IntField;
import com.briveren.bblib.ui.widget.TextField;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BinderTest {
    /**
     * These are the model values. The binder's getters read them on load and its setters write
     * them on apply, and the assertions read them directly.
     */
    String name = "Ann";
    int count = 3;
    boolean flag;
    String mode = "b";
    final List<String> log = new ArrayList<>();
    /**
     * Every widget added through put gets a 90x14 box, so a click at x 5 and y row plus 5 lands
     * inside the widget at that row.
     */
    final UiRoot root = new UiRoot(200, 100);

    void put(Widget w, int x, int y) {
        root.add(w).setBounds(new Rect(x, y, 90, 14));
    }

    /**
     * Clicks the widget at row y to focus it, selects everything with Ctrl+A, deletes it, then
     * types text one character at a time. The field ends up holding exactly text.
     */
    void replace(int y, String text) {
        root.mouseClicked(5, y + 5, 0, false);
        root.keyPressed(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        root.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        text.chars().forEach(c -> root.charTyped(c, 0));
    }

    @Test
    void loadsReportsDirtyAndInvalidAppliesAndResets() {
        TextField field = new TextField().validation(Validator.of(s -> !s.isBlank(), Component.literal("Required")));
        IntField number = new IntField().range(0, 10);
        Checkbox box = new Checkbox(Component.literal("Flag"));
        Dropdown<String> dropdown = new Dropdown<>(List.of("a", "b"), Component::literal);
        // load() copies the model into the widgets, which is why they start at Ann, 3, false and
        // b. validWhen adds a form-wide rule over the live widget value, not the model.
        Binder binder = new Binder().text(field, () -> name, v -> name = v).integer(number, () -> count, v -> count = v)
                .checkbox(box, () -> flag, v -> flag = v).dropdown(dropdown, () -> mode, v -> mode = v)
                .validWhen(() -> number.intValue() != 5, Component.literal("Not five"))
                .onApply(() -> log.add("apply")).onReset(() -> log.add("reset")).load();
        Button apply = binder.applyButton();
        put(field, 0, 0);
        put(number, 0, 20);
        put(box, 0, 40);
        put(dropdown, 0, 60);
        put(apply, 100, 0);
        put(binder.resetButton(), 100, 20);
        assertEquals(List.of("Ann", 3, false, "b"), List.of(field.value(), number.intValue(), box.isChecked(), dropdown.value()));
        // Right after load nothing differs from the model, so the apply button is disabled.
        assertFalse(binder.isDirty() || apply.isEnabled());

        // The click at y 45 hits the checkbox at row 40 and ticks it, so only that widget is
        // dirty.
        root.mouseClicked(5, 45, 0, false);
        assertTrue(binder.isDirty(box) && !binder.isDirty(field) && apply.isEnabled());
        // The dropdown's menu rows start under it, at y 75.
        root.mouseClicked(5, 65, 0, false);
        // y 80 falls in the first menu row and picks a. The click at (105, 5) then hits apply,
        // which writes flag true and mode a and runs onApply once.
        root.mouseClicked(5, 80, 0, false);
        root.mouseClicked(105, 5, 0, false);
        assertEquals(List.of(true, "a", List.of("apply")), List.of(flag, mode, log));
        assertFalse(binder.isDirty());

        // An invalid field, then a failing form rule, block apply; the model keeps its values.
        replace(0, "");
        assertEquals("Required", binder.validationError().getString());
        replace(0, "Bo");
        // With the text field valid again, the number 5 trips the validWhen rule instead.
        replace(20, "5");
        assertEquals("Not five", binder.validationError().getString());
        assertFalse(apply.isEnabled() || binder.apply());
        assertEquals(List.of("Ann", 3), List.of(name, count));
        // This click hits the reset button at row 20. It reloads the model's Ann and 3 into the
        // widgets and runs onReset, leaving the form clean.
        root.mouseClicked(105, 25, 0, false);
        assertEquals(List.of("Ann", 3), List.of(field.value(), number.intValue()));
        assertEquals(List.of("apply", "reset"), log);
        assertFalse(binder.isDirty());
    }
}
