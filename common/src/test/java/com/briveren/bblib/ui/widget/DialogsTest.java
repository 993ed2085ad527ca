/*
 * Tests the dialog helpers Prompt, Confirm, RegistryPicker, IdField and ListEditor, plus error
 * toasts, on a 427 x 240 UiRoot. The root is driven with clicks and typed text, and the checks
 * look at which callbacks wrote to the log. Dialogs open as layers, so the lookup helpers search
 * the top layer, which holds the newest dialog. Typing goes through TextFieldTest.type, which
 * sends one charTyped per character.
 */
package com.briveren.bblib.ui.widget;

import static com.briveren.bblib.ui.widget.TextFieldTest.type;
import static net.minecraft.network.chat.Component.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DialogsTest {
    final List<String> log = new ArrayList<>();
    final UiRoot root = new UiRoot(427, 240);

    /** The first widget of a type in the top layer. */
    <W> W first(Class<W> type) {
        // Walks the top layer's descendants in order and keeps the matches. getFirst throws when
        // there are none, which fails the test at the lookup.
        List<W> out = new ArrayList<>();
        root.layers().getLast().widget().forEachDescendant(w -> {
            if (type.isInstance(w)) out.add(type.cast(w));
        });
        return out.getFirst();
    }

    /** The top dialog's OK (0) or Cancel (1): the last two buttons. */
    Button footer(int which) {
        List<Button> buttons = new ArrayList<>();
        root.layers().getLast().widget().forEachDescendant(w -> {
            if (w instanceof Button b) buttons.add(b);
        });
        // With n buttons found, index n - 2 is OK and n - 1 is Cancel. This holds only while those
        // two are the last buttons in the walk.
        return buttons.get(buttons.size() - 2 + which);
    }

    void click(Widget w) {
        Rect r = w.screenRect();
        // Sends a full press and release at the centre of the widget's screen rectangle, using
        // integer halves of its size.
        root.mouseClicked(r.x() + r.w() / 2, r.y() + r.h() / 2, 0, false);
        root.mouseReleased(r.x() + r.w() / 2, r.y() + r.h() / 2, 0);
    }

    void doubleClickFirstRow() {
        Rect r = first(ListView.class).screenRect();
        // The last argument marks the press as a double click. The point (5, 4) in from the list's
        // corner lands on the first row.
        root.mouseClicked(r.x() + 5, r.y() + 4, 0, true);
    }

    void enter() {
        root.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
    }

    @Test
    void textPromptAcceptsOnceOnlyWhenValid() {
        Prompt.text(root, literal("T"), literal("Name"), "old", v -> log.add("ok " + v));
        // Typing replaces the initial "old" entirely, so the accepted value is "new".
        type(root, "new");
        enter();
        // The dialog has already closed, so the second Enter accepts nothing and "ok new" is
        // logged once.
        enter();
        DialogWindow dialog = Prompt.text(root, literal("T"), literal("Name"), "",
                Validator.of(s -> !s.isEmpty(), literal("empty")), v -> log.add("ok " + v));
        // While the validator rejects the empty text, neither Enter nor OK accepts.
        enter();
        click(footer(0));
        assertTrue(dialog.isOpen());
        // The field is clicked first so that it takes the typed character.
        click(first(TextField.class));
        type(root, "x");
        click(footer(0));
        assertFalse(dialog.isOpen());
        // Escape cancels; the session, finished by cancel and again by the layer closing, runs it once.
        Prompt.text(root, literal("T"), literal("Name"), "", v -> log.add("ok " + v)).onCancel(() -> log.add("cancel"));
        root.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertEquals(List.of("ok new", "ok x", "cancel"), log);
        assertTrue(root.layers().isEmpty());
    }

    @Test
    void choicePromptSearchesPastTheThresholdAndAcceptsADoubleClick() {
        DialogWindow few = Prompt.choose(root, literal("C"), List.of("a", "b"), Component::literal, "b", v -> log.add(v));
        // Two options are below the search threshold, so the main area holds just the list, with
        // no search box. "b" is preselected, so OK accepts it.
        assertEquals(1, few.main().children().size());
        click(footer(0));
        List<String> many = IntStream.range(0, Prompt.SEARCH_THRESHOLD + 2).mapToObj(i -> "opt" + i).toList();
        Prompt.choose(root, literal("C"), many, Component::literal, v -> log.add(v));
        // With no initial value nothing is selected, so OK starts out disabled.
        assertFalse(footer(0).isEnabled());
        click(first(SearchBox.class));
        // After the search "7" the first row is opt7, and the double click accepts it and closes
        // the dialog in one step.
        type(root, "7");
        doubleClickFirstRow();
        assertEquals(List.of("b", "opt7"), log);
        assertTrue(root.layers().isEmpty());
    }

    @Test
    void confirmRunsOnOkOnly() {
        DialogWindow dialog = Confirm.ask(root, literal("Sure?"),
                literal("A question long enough to wrap over two lines of the dialog."), () -> log.add("yes"));
        // Title bar and frames 16, inset 12, two lines 18, footer 20.
        assertEquals(66, dialog.height());
        // Cancel, index 1, closes the first question without running its action. Only OK on the
        // second question logs "yes".
        click(footer(1));
        Confirm.ask(root, literal("Sure?"), literal("Q"), () -> log.add("yes"));
        click(footer(0));
        assertEquals(List.of("yes"), log);
    }

    @Test
    void errorToastsShowAndExpire() {
        ToastManager toasts = Minecraft.getInstance().getToastManager();
        Toasts.error(literal("Save failed"), literal("disk full"));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        // The toast manager draws into a recorder, so the title appears among the drawn strings.
        toasts.render(g);
        assertTrue(g.drawn().toString().contains("Save failed"), g.drawn().toString());
        // One hundred updates outlast the error toast's display time, and after that nothing is
        // drawn.
        for (int i = 0; i < 100; i++) {
            toasts.update();
        }
        g = new GuiGraphicsExtractor(427, 240);
        toasts.render(g);
        assertTrue(g.drawn().isEmpty());
    }

    @Test
    void registryPickerAndIdFieldSearchTheItemRegistry() {
        // Opening with stone preselected enables OK at once.
        RegistryPicker.open(root, literal("Item"), RegistryPicker.items(), Identifier.parse("stone"), id -> log.add(id.toString()));
        assertTrue(footer(0).isEnabled());
        click(first(SearchBox.class));
        // The search "#logs" replaces the rows and drops the selection, so OK stays disabled until
        // a row is picked.
        type(root, "#logs");
        assertFalse(footer(0).isEnabled());
        ListView<?> list = first(ListView.class);
        // rowRect is in list coordinates. toScreenRect converts it, so the click lands on row 1,
        // which is oak_log.
        Rect row = list.toScreenRect(list.rowRect(1));
        root.mouseClicked(row.x() + 5, row.y() + 5, 0, false);
        click(footer(0));

        IdField field = root.add(IdField.items().onPick(id -> log.add("picked " + id)));
        field.setBounds(new Rect(10, 10, 150, 14));
        root.layoutNow();
        click(field.field());
        type(root, "minecraft:nope");
        // Text that names no item in the registry sets this validation error.
        assertEquals("Unknown id: minecraft:nope", field.field().validationError().getString());
        field.setValue("minecraft:stone");
        assertNull(field.field().validationError());
        click(field.browseButton());
        click(first(SearchBox.class));
        // Each word of "dia sword" matches part of diamond_sword, which becomes the first row.
        // Double-clicking it fills the field and fires onPick.
        type(root, "dia sword");
        doubleClickFirstRow();
        assertEquals("minecraft:diamond_sword", field.value());
        // The picker opened directly reports the bare id, while the IdField's onPick adds the
        // "picked" prefix.
        assertEquals(List.of("minecraft:oak_log", "picked minecraft:diamond_sword"), log);
    }

    @Test
    void listEditorAddsEditsMovesAndRemovesThroughItsButtons() {
        List<String> items = new ArrayList<>(List.of("a", "b", "c"));
        ListEditor<String> editor = root.add(new ListEditor<>(items, Component::literal)
                .adder(() -> "new").confirmRemove(s -> literal("Remove " + s + "?"))
                .onChange(() -> log.add("changed")).onEdit(s -> log.add("edit " + s)));
        editor.setBounds(new Rect(0, 0, 200, 100));
        root.layoutNow();
        assertFalse(editor.upButton().isEnabled());
        // Rows of 12 from y 1.
        root.mouseClicked(20, 18, 0, false);
        // Up swaps b with a, and the two downs then give a, b, c and then a, c, b. Each move logs
        // "changed".
        click(editor.upButton());
        click(editor.downButton());
        click(editor.downButton());
        assertEquals(List.of("a", "c", "b"), items);
        // A double click on row 0 calls onEdit with "a" and leaves the list unchanged.
        root.mouseClicked(20, 6, 0, true);
        // The adder supplies "new", which is appended and selected.
        click(editor.addButton());
        assertEquals("new", editor.selected());
        // Removing asks first; only OK removes, and the last item left is selected.
        click(editor.removeButton());
        click(footer(1));
        assertEquals(4, items.size());
        click(editor.removeButton());
        click(footer(0));
        assertEquals(List.of("a", "c", "b"), items);
        assertEquals("b", editor.selected());
        // Three moves, one add and one completed removal each log "changed". The cancelled removal
        // logs nothing.
        assertEquals(List.of("changed", "changed", "changed", "edit a", "changed", "changed"), log);
    }
}
