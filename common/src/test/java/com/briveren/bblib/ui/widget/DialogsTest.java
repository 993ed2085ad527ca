package com.briveren.bblib.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DialogsTest {
    final List<String> log = new ArrayList<>();
    final UiRoot root = new UiRoot(427, 240);

    static <W> List<W> all(Widget in, Class<W> type) {
        List<W> out = new ArrayList<>();
        in.forEachDescendant(w -> {
            if (type.isInstance(w)) out.add(type.cast(w));
        });
        return out;
    }

    /** A press and release on the middle of a widget, or on its first row when double. */
    static void click(UiRoot root, Widget w, boolean doubleClick) {
        Rect r = w.screenRect();
        int x = r.x() + r.w() / 2;
        int y = doubleClick ? r.y() + 4 : r.y() + r.h() / 2;
        root.mouseClicked(x, y, 0, doubleClick);
        root.mouseReleased(x, y, 0);
    }

    /** The footer's OK (0) or Cancel (1). */
    static Button footer(Widget dialog, int which) {
        List<Button> buttons = all(dialog, Button.class);
        return buttons.get(buttons.size() - 2 + which);
    }

    void type(String text) {
        text.chars().forEach(c -> root.charTyped(c, 0));
    }

    @Test
    void textPromptAcceptsOnceOnlyWhenValid() {
        Prompt.text(root, Component.literal("T"), Component.literal("Name"), "old", v -> log.add("ok " + v));
        type("new");
        root.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        root.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertTrue(root.layers().isEmpty());

        DialogWindow dialog = Prompt.text(root, Component.literal("T"), Component.literal("Name"), "",
                Validator.of(s -> !s.isEmpty(), Component.literal("empty")), v -> log.add("ok " + v));
        dialog.onCancel(() -> log.add("cancel"));
        root.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        click(root, footer(dialog, 0), false);
        assertTrue(dialog.isOpen());
        click(root, all(dialog, TextField.class).getFirst(), false);
        type("x");
        click(root, footer(dialog, 0), false);
        assertFalse(dialog.isOpen());

        // Escape cancels; the session, finished by cancel and again by the layer closing, runs it once.
        Prompt.text(root, Component.literal("T"), Component.literal("Name"), "", v -> log.add("ok " + v))
                .onCancel(() -> log.add("cancel"));
        root.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertEquals(List.of("ok new", "ok x", "cancel"), log);
        assertTrue(root.layers().isEmpty());
    }

    @Test
    void choicePromptSearchesPastTheThresholdAndAcceptsADoubleClick() {
        List<String> few = List.of("a", "b");
        DialogWindow small = Prompt.choose(root, Component.literal("C"), few, Component::literal, "b", v -> log.add(v));
        assertTrue(all(small, SearchBox.class).isEmpty());
        click(root, footer(small, 0), false);

        List<String> many = IntStream.range(0, Prompt.SEARCH_THRESHOLD + 2).mapToObj(i -> "opt" + i).toList();
        DialogWindow dialog = Prompt.choose(root, Component.literal("C"), many, Component::literal, v -> log.add(v));
        assertFalse(footer(dialog, 0).isEnabled());
        click(root, all(dialog, SearchBox.class).getFirst(), false);
        type("7");
        click(root, all(dialog, ListView.class).getFirst(), true);
        assertEquals(List.of("b", "opt7"), log);
        assertTrue(root.layers().isEmpty());
    }

    @Test
    void confirmRunsOnOkOnly() {
        DialogWindow dialog = Confirm.ask(root, Component.literal("Sure?"),
                Component.literal("A question long enough to wrap over two lines of the dialog."), () -> log.add("yes"));
        // Title bar and frames 16, inset 12, two lines 18, footer 20.
        assertEquals(66, dialog.height());
        click(root, footer(dialog, 1), false);
        Confirm.ask(root, Component.literal("Sure?"), Component.literal("Q"), () -> log.add("yes"));
        click(root, footer(root.layers().getFirst().widget(), 0), false);
        assertEquals(List.of("yes"), log);
    }

    @Test
    void errorToastsShowAndExpire() {
        ToastManager toasts = Minecraft.getInstance().getToastManager();
        Toasts.error(Component.literal("Save failed"), Component.literal("disk full"));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        toasts.render(g);
        assertTrue(g.drawn().stream().anyMatch(line -> line.contains("Save failed")), g.drawn().toString());
        for (int i = 0; i < 100; i++) {
            toasts.update();
        }
        g = new GuiGraphicsExtractor(427, 240);
        toasts.render(g);
        assertTrue(g.drawn().isEmpty());
    }
}
