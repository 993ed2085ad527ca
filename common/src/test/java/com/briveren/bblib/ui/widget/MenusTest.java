package com.briveren.bblib.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Rect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MenusTest {
    final List<String> log = new ArrayList<>();
    final UiRoot root = new UiRoot(200, 100);

    List<MenuItem> items() {
        return List.of(MenuItem.of(Component.literal("New"), () -> log.add("new")),
                MenuItem.of(Component.literal("Off"), () -> log.add("off")).enabled(false),
                MenuItem.separator(), MenuItem.title(Component.literal("Title")),
                MenuItem.subMenu(Component.literal("More"), List.of(MenuItem.of(Component.literal("Deep"), () -> log.add("deep")))));
    }

    @Test
    void menusOpenRunTheirItemsAndClose() {
        MenuBar bar = root.add(new MenuBar().menu("File", this::items));
        bar.setBounds(new Rect(0, 0, 200, 12));
        root.mouseClicked(5, 5, 0, false);
        assertTrue(bar.isMenuOpen());
        // Rows from y 13: New, Off, a separator, the title (to 54), More (to 66). Disabled rows and titles do nothing.
        root.mouseClicked(10, 30, 0, false);
        root.mouseClicked(10, 45, 0, false);
        assertTrue(bar.isMenuOpen());
        // Resting on More opens the submenu beside the 60-wide menu.
        root.updateHover(10, 60);
        assertEquals(2, root.layers().size());
        assertEquals(new Rect(59, 53, 60, 14), root.layers().get(1).widget().bounds());
        root.mouseClicked(70, 60, 0, false);
        assertEquals(List.of("deep"), log);
        assertTrue(root.layers().isEmpty());
        assertFalse(bar.isMenuOpen());

        // A click outside closes menu and submenu and does nothing else; so does Escape, one layer at a time.
        root.mouseClicked(5, 5, 0, false);
        root.mouseClicked(10, 60, 0, false);
        root.mouseClicked(150, 90, 0, false);
        assertTrue(root.layers().isEmpty());
        root.updateHover(190, 95);
        ContextMenu menu = root.openContextMenu(items());
        assertEquals(new Rect(140, 45, 60, 55), menu.bounds());
        root.mouseClicked(150, 90, 0, false);
        assertEquals(new Rect(81, 86, 60, 14), root.layers().get(1).widget().bounds());
        root.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertTrue(menu.isOpen());
        root.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertFalse(menu.isOpen());
        assertEquals(List.of("deep"), log);
    }

    @Test
    void dropdownPicksFromItsMenu() {
        Dropdown<String> dropdown = root.add(new Dropdown<>(List.of("a", "b", "c"), Component::literal));
        dropdown.onSelect(v -> log.add("pick " + v)).setBounds(new Rect(100, 20, 60, 14));
        dropdown.setValue("zz");
        assertEquals("a", dropdown.value());
        root.mouseClicked(110, 25, 0, false);
        root.mouseClicked(110, 50, 0, false);
        assertEquals("b", dropdown.value());
        assertEquals(List.of("pick b"), log);
        assertTrue(root.layers().isEmpty());
    }
}
