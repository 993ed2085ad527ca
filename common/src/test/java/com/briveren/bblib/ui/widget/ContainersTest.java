package com.briveren.bblib.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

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

class ContainersTest {
    final List<String> log = new ArrayList<>();
    final UiRoot root = new UiRoot(200, 100);

    Button button(String name) {
        return new Button(Component.literal(name), () -> log.add(name));
    }

    @Test
    void scrollPanelScrollsItsColumnAndHitsWhatIsShown() {
        ScrollPanel scroll = root.add(new ScrollPanel());
        scroll.header(Component.literal("H")).setBounds(new Rect(10, 10, 100, 50));
        for (int i = 0; i < 5; i++) {
            scroll.add(button("b" + i), LayoutData.create().height(20).fill(true));
        }
        root.layoutNow();
        assertEquals(100, scroll.contentLength());
        // The viewport is 38 high under the header: the wheel scrolls 12 a notch, as far as 62.
        root.mouseScrolled(20, 30, 0, -1);
        assertEquals(12, scroll.offset());
        root.mouseScrolled(20, 30, 0, -10);
        assertEquals(62, scroll.offset());
        root.mouseClicked(20, 30, 0, false);
        root.mouseClicked(20, 15, 0, false);
        assertEquals(List.of("b3"), log);
        scroll.remove(scroll.children().getLast());
        scroll.layoutNow();
        scroll.setOffset(70);
        assertEquals(42, scroll.offset());
    }

    @Test
    void tabPanelSwitchesTabsAndHidesTheOthers() {
        TabPanel tabs = root.add(new TabPanel());
        tabs.setBounds(new Rect(0, 0, 200, 100));
        Button one = button("one");
        tabs.addTab(Component.literal("One"), one).addTab(Component.literal("Two"), button("two"));
        root.mouseClicked(10, 50, 0, false);
        // The titles are 28 wide: "Two" is at 28..56.
        root.mouseClicked(35, 5, 0, false);
        root.mouseClicked(10, 50, 0, false);
        assertEquals(List.of("one", "two"), log);
        assertEquals(1, tabs.selectedIndex());
        assertFalse(one.isVisible());
    }

    @Test
    void windowsDragCollapseResizeAndClose() {
        Window window = new Window(Component.literal("Win")).collapsible(true).resizable(true);
        BBScreen screen = new BBScreen(Component.literal("S"), null) {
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
        ui.mouseClicked(120, 35, 0, false);
        assertEquals(16, window.height());
        ui.mouseClicked(120, 35, 0, false);
        ui.mouseClicked(135, 85, 0, false);
        ui.mouseDragged(155, 95, 0, 20, 10);
        assertEquals(new Rect(40, 30, 120, 70), window.bounds());
        ui.mouseReleased(155, 95, 0);

        screen.mouseClicked(new MouseButtonEvent(151, 35, new MouseButtonInfo(0, 0)), false);
        assertNull(window.parent());
        assertNull(Minecraft.getInstance().screen);
    }
}
