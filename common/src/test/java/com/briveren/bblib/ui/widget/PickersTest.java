package com.briveren.bblib.ui.widget;

import static com.briveren.bblib.ui.widget.DialogsTest.all;
import static com.briveren.bblib.ui.widget.DialogsTest.click;
import static com.briveren.bblib.ui.widget.DialogsTest.footer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Rect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PickersTest {
    final List<String> log = new ArrayList<>();
    final UiRoot root = new UiRoot(427, 240);

    void type(String text) {
        text.chars().forEach(c -> root.charTyped(c, 0));
    }

    @Test
    void registryPickerSearchesTheItemRegistry() {
        DialogWindow dialog = RegistryPicker.open(root, Component.literal("Item"), RegistryPicker.items(),
                Identifier.withDefaultNamespace("stone"), id -> log.add(id.toString()));
        assertTrue(footer(dialog, 0).isEnabled());
        click(root, all(dialog, SearchBox.class).getFirst(), false);
        type("#logs");
        assertFalse(footer(dialog, 0).isEnabled());
        ListView<?> list = all(dialog, ListView.class).getFirst();
        Rect row = list.toScreenRect(list.rowRect(1));
        root.mouseClicked(row.x() + 5, row.y() + 5, 0, false);
        click(root, footer(dialog, 0), false);
        assertEquals(List.of("minecraft:oak_log"), log);
    }

    @Test
    void idFieldFlagsUnknownIdsAndBrowsesForOne() {
        IdField field = root.add(IdField.items().onPick(id -> log.add("picked " + id)));
        field.setBounds(new Rect(10, 10, 150, 14));
        root.layoutNow();
        click(root, field.field(), false);
        type("minecraft:nope");
        assertEquals("Unknown id: minecraft:nope", field.field().validationError().getString());
        field.setValue("minecraft:stone");
        assertNull(field.field().validationError());

        click(root, field.browseButton(), false);
        DialogWindow picker = (DialogWindow) root.layers().getFirst().widget();
        click(root, all(picker, SearchBox.class).getFirst(), false);
        type("dia sword");
        click(root, all(picker, ListView.class).getFirst(), true);
        assertEquals("minecraft:diamond_sword", field.value());
        assertEquals(List.of("picked minecraft:diamond_sword"), log);
    }

    @Test
    void listEditorAddsEditsMovesAndRemovesThroughItsButtons() {
        List<String> items = new ArrayList<>(List.of("a", "b", "c"));
        ListEditor<String> editor = root.add(new ListEditor<>(items, Component::literal)
                .adder(() -> "new").confirmRemove(s -> Component.literal("Remove " + s + "?"))
                .onChange(() -> log.add("changed")).onEdit(s -> log.add("edit " + s)));
        editor.setBounds(new Rect(0, 0, 200, 100));
        root.layoutNow();
        assertFalse(editor.upButton().isEnabled());
        // Rows of 12 from y 1.
        root.mouseClicked(20, 18, 0, false);
        click(root, editor.upButton(), false);
        click(root, editor.downButton(), false);
        click(root, editor.downButton(), false);
        assertEquals(List.of("a", "c", "b"), items);
        assertEquals("b", editor.selected());
        root.mouseClicked(20, 6, 0, true);
        click(root, editor.addButton(), false);
        assertEquals("new", editor.selected());

        // Removing asks first; only OK removes, and the last item left is selected.
        click(root, editor.removeButton(), false);
        click(root, footer(root.layers().getFirst().widget(), 1), false);
        assertEquals(4, items.size());
        click(root, editor.removeButton(), false);
        click(root, footer(root.layers().getFirst().widget(), 0), false);
        assertEquals(List.of("a", "c", "b"), items);
        assertEquals("b", editor.selected());
        assertEquals(List.of("changed", "changed", "changed", "edit a", "changed", "changed"), log);
    }
}
