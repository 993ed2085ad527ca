/*
 * Exercises the container widgets ScrollPanel, TabPanel, Window, MenuBar with its menus,
 * ContextMenu and Dropdown. Synthetic pointer and key events go to a 200 x 100 UiRoot, and the
 * checks read bounds, scroll offsets, open layers and the actions that ran. Each button and menu
 * action appends a name to the shared log, so the log's order shows which actions fired. Menus and
 * submenus live as layers on the root, so an empty layer list means every popup is closed.
 */
package com.briveren.bblib.ui.widget;

import static net.minecraft.network.chat.Component.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.screen.BBScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ContainersTest {
    final List<String> log = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test method, so every test starts with its own empty
     * root and log.
     */
    final UiRoot root = new UiRoot(200, 100);

    Button button(String name) {
        return new Button(literal(name), () -> log.add(name));
    }

    @Test
    void scrollPanelScrollsItsColumnAndHitsWhatIsShown() {
        ScrollPanel scroll = root.add(new ScrollPanel());
        scroll.header(literal("H")).setBounds(new Rect(10, 10, 100, 50));
        for (int i = 0; i < 5; i++) {
            scroll.add(button("b" + i), LayoutData.create().height(20).fill(true));
        }
        root.layoutNow();
        // Five rows of 20 make 100 of content.
        assertEquals(100, scroll.contentLength());
        // The viewport is 38 high under the header: the wheel scrolls 12 a notch, as far as 62.
        root.mouseScrolled(20, 30, 0, -1);
        assertEquals(12, scroll.offset());
        root.mouseScrolled(20, 30, 0, -10);
        assertEquals(62, scroll.offset());
        // At offset 62 the pointer at y 30 lies over b3, which spans 60 to 80 of the content. The
        // click at y 15 lands in the header and runs nothing.
        root.mouseClicked(20, 30, 0, false);
        root.mouseClicked(20, 15, 0, false);
        assertEquals(List.of("b3"), log);
    }

    @Test
    void tabPanelSwitchesTabsAndHidesTheOthers() {
        TabPanel tabs = root.add(new TabPanel());
        tabs.setBounds(new Rect(0, 0, 200, 100));
        Button one = button("one");
        tabs.addTab(literal("One"), one).addTab(literal("Two"), button("two"));
        // (10, 50) falls inside the first tab's content and presses its button.
        root.mouseClicked(10, 50, 0, false);
        // The titles are 28 wide: "Two" is at 28..56.
        root.mouseClicked(35, 5, 0, false);
        // The same point now presses the second tab's button, because the first tab's content is
        // hidden.
        root.mouseClicked(10, 50, 0, false);
        assertEquals(List.of("one", "two"), log);
        assertEquals(1, tabs.selectedIndex());
        assertFalse(one.isVisible());
    }

    @Test
    void windowsDragCollapseResizeAndClose() {
        Window window = new Window(literal("Win")).collapsible(true).resizable(true);
        BBScreen screen = new BBScreen(literal("S"), null) {
            @Override
            protected void build(UiRoot ui) {
                ui.add(window).setBounds(new Rect(20, 20, 100, 60));
            }
        };
        screen.closeWhenEmpty(true);
        Minecraft.getInstance().setScreen(screen);
        UiRoot ui = screen.root();
        // Frame 2, title bar 12: close at 87..97 across, collapse at 76..86, the grip at 92..98.
        ui.mouseClicked(40, 25, 0, false);
        ui.mouseDragged(60, 35, 0, 20, 10);
        ui.mouseReleased(60, 35, 0);
        assertEquals(new Rect(40, 30, 100, 60), window.bounds());
        // Window-relative x is 120 - 40 = 80, inside the collapse box. Collapsing leaves the title
        // bar and both frames: 12 + 2 + 2 = 16.
        ui.mouseClicked(120, 35, 0, false);
        assertEquals(16, window.height());
        // A second click expands the window again. The next press is 135 - 40 = 95 across and 85 -
        // 30 = 55 down, on the grip in the bottom corner, and the drag grows the window by (20,
        // 10).
        ui.mouseClicked(120, 35, 0, false);
        ui.mouseClicked(135, 85, 0, false);
        ui.mouseDragged(155, 95, 0, 20, 10);
        assertEquals(new Rect(40, 30, 120, 70), window.bounds());
        ui.mouseReleased(155, 95, 0);

        // At width 120 the close box has moved 20 to the right, to 107..117, and 151 - 40 = 111
        // hits it. This click goes through the screen's own input method.
        screen.mouseClicked(new MouseButtonEvent(151, 35, new MouseButtonInfo(0, 0)), false);
        assertNull(window.parent());
        // With the window removed the root is empty, and closeWhenEmpty on a screen without a
        // parent leaves no screen at all.
        assertNull(Minecraft.getInstance().screen);
    }

    /**
     * One item of each kind: an action, a disabled action, a separator, a title, and a submenu
     * holding one action.
     */
    List<MenuItem> items() {
        return List.of(MenuItem.of(literal("New"), () -> log.add("new")),
                MenuItem.of(literal("Off"), () -> log.add("off")).enabled(false),
                MenuItem.separator(), MenuItem.title(literal("Title")),
                MenuItem.subMenu(literal("More"), List.of(MenuItem.of(literal("Deep"), () -> log.add("deep")))));
    }

    @Test
    void menusOpenRunTheirItemsAndClose() {
        MenuBar bar = root.add(new MenuBar().menu("File", this::items));
        bar.setBounds(new Rect(0, 0, 200, 12));
        // A click on the bar's File title opens its menu.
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
        // Running Deep closes the whole chain of layers and resets the bar.
        root.mouseClicked(70, 60, 0, false);
        assertEquals(List.of("deep"), log);
        assertTrue(root.layers().isEmpty());
        assertFalse(bar.isMenuOpen());

        // A click outside closes menu and submenu and does nothing else; so does Escape, one layer at a time.
        root.mouseClicked(5, 5, 0, false);
        root.mouseClicked(10, 60, 0, false);
        root.mouseClicked(150, 90, 0, false);
        assertTrue(root.layers().isEmpty());
        // The pointer set here places the context menu, which is pushed back inside the 200 x 100
        // root: 200 - 60 = 140 and 100 - 55 = 45.
        root.updateHover(190, 95);
        ContextMenu menu = root.openContextMenu(items());
        assertEquals(new Rect(140, 45, 60, 55), menu.bounds());
        // (150, 90) is on More in the context menu. The right of the menu ends at 140 + 60 = 200
        // with no room beyond, so the submenu opens on the left at 140 - 60 + 1 = 81.
        root.mouseClicked(150, 90, 0, false);
        assertEquals(new Rect(81, 86, 60, 14), root.layers().get(1).widget().bounds());
        // The first Escape closes only the submenu's layer.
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
        // A value that is not among the options is ignored, and the first option stays selected.
        dropdown.setValue("zz");
        assertEquals("a", dropdown.value());
        // The first click opens the options below the box. The second picks b, fires onSelect and
        // closes the layer.
        root.mouseClicked(110, 25, 0, false);
        root.mouseClicked(110, 50, 0, false);
        assertEquals("b", dropdown.value());
        assertEquals(List.of("pick b"), log);
        assertTrue(root.layers().isEmpty());
    }
}
