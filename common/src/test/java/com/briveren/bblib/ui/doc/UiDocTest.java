/*
 * Builds widget trees from JSON layout documents and checks them: each panel layout and container
 * type, fallbacks for missing or unknown settings, the JSON round trip, the order in which
 * config-directory files and pack resources are looked up, BuiltUi lookups by id, and the demo
 * screen. The helpers wrap a JSON node in a 200 x 100 document named t, add the built root to a
 * UiRoot of the same size and lay it out at once. They can also render one frame into a
 * GuiGraphicsExtractor, whose drawn() entries are joined into text that the assertions search.
 */
package com.briveren.bblib.ui.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.client.demo.DemoScreen;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.layout.AbsoluteLayout;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.widget.Button;
import com.briveren.bblib.ui.widget.Label;
import com.briveren.bblib.ui.widget.ScrollPanel;
import com.briveren.bblib.ui.widget.TabPanel;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class UiDocTest {
    /** Builds a node written as JSON into a 200 x 100 root and lays it out. */
    static BuiltUi build(String node) {
        // The document name t is what appears in BuiltUi's error messages ("in layout t").
        BuiltUi ui = UiLayouts.build(new UiDocument("t", 200, 100, UiNode.fromJson(JsonParser.parseString(node).getAsJsonObject())));
        // The root has to sit in a sized UiRoot before layoutNow, and drawn() later reaches that
        // UiRoot through parent().
        new UiRoot(200, 100).add(ui.root()).setSize(200, 100);
        ((UiRoot) ui.root().parent()).layoutNow();
        return ui;
    }

    /** What one frame of the built layout draws. */
    static String drawn(BuiltUi ui) {
        // The extractor has the root's size, so everything the layout draws lands inside it.
        GuiGraphicsExtractor gx = new GuiGraphicsExtractor(200, 100);
        ((UiRoot) ui.root().parent()).renderFrame(new UiGraphics(gx, 0, 0));
        return String.join("\n", gx.drawn());
    }

    /** Where button b2 lands in a panel with these props, after a button b1. */
    static Rect second(String type, String props, String b2Layout) {
        // B1 always comes first, so each case shows how the layout places a second child after it.
        return build("{'type':'" + type + "','props':{" + props + "},'children':[{'type':'button','props':{'label':'B1'}},"
                + "{'type':'button','id':'b2','props':{'label':'B2'},'layout':{" + b2Layout + "}}]}").get("b2", Button.class).bounds();
    }

    @Test
    void eachPanelLayoutPlacesChildrenAsThePropertiesSay() {
        // In an absolute panel, the x and y props place the button directly.
        assertEquals(new Rect(10, 20, 24, 14), build("{'type':'panel','children':[{'type':'button','id':'b2','props':{'label':'B2','x':10,'y':20}}]}")
                .get("b2", Button.class).bounds());
        // Anchored at the centre of 200 x 100: (200 - 24) / 2 = 88 and (100 - 14) / 2 = 43.
        assertEquals(new Rect(88, 43, 24, 14), second("panel", "'layout':'anchor'", "'anchor':'center'"));
        // B1 is 14 high, plus a gap of 2, so b2 starts at y 16. fill stretches it across the full
        // 200.
        assertEquals(new Rect(0, 16, 200, 14), second("panel", "'layout':'vertical','gap':2", "'fill':true"));
        // y is 0 despite padding 5, so bounds are measured from the content area. The content is
        // 190 wide and B2 ends there, so x = 190 - 24 = 166.
        assertEquals(new Rect(166, 0, 24, 14), second("panel", "'layout':'horizontal','gap':5,'mainAlign':'end','padding':5", ""));
        // Columns are (200 - 2*2) / 3 ≈ 65.3 wide, so column 1 starts at 65.3 + 2 ≈ 67. Rows are
        // (100 - 2) / 2 = 49 high, so row 1 starts at 49 + 2 = 51.
        assertEquals(new Rect(67, 51, 24, 14), second("panel", "'layout':'grid','columns':3,'rows':2,'gap':2", "'column':1,'row':1"));
        // The line break puts b2 under B1: 14 + 3 = 17.
        assertEquals(new Rect(0, 17, 24, 14), second("panel", "'layout':'flow','gap':3", "'lineBreak':true"));
        // Column 0 is 50 wide. The stars share 200 - 50 - 4 = 146 as 1:2, so column 1 starts at 52
        // and is about 49 wide. Row 0 is 20, row 1 starts at 22 and takes 100 - 20 - 2 = 78. fill
        // makes b2 fill that cell.
        assertEquals(new Rect(52, 22, 49, 78), second("panel", "'layout':'table','columns':3,'rows':2,'gap':2,'columnSizes':'50, *, 2*','rowSizes':'20, *'",
                "'column':1,'row':1,'fill':true"));
        // Containers: a window's body sits under its frame and title bar, tabs are titled by the
        // child's "tab" (else its id), a form row carries its label, a scroll panel takes the wheel.
        assertEquals(new Rect(4, 16, 24, 14), build("{'type':'window','props':{'padding':2},'children':[{'type':'button','id':'b','props':{'label':'B1'}}]}")
                .get("b", Button.class).screenRect());
        // If the root were not a TabPanel, tabs would be null and the next line would throw.
        TabPanel tabs = build("{'type':'tabs','children':[{'type':'panel','layout':{'tab':'First'}},{'type':'panel','id':'two'}]}").root() instanceof TabPanel t ? t : null;
        // The first tab takes its title from the 'tab' layout key; the second has none, so it uses
        // its id.
        assertEquals(List.of("First", "two"), tabs.tabs().stream().map(tab -> tab.title().getString()).toList());
        BuiltUi form = build("{'type':'form','props':{'labelWidth':50},'children':[{'type':'textfield','id':'f','layout':{'label':'Name'}}]}");
        // The 50-wide label column comes before the field.
        assertTrue(form.find("f").bounds().x() >= 50);
        assertTrue(drawn(form).contains("\"Name\""));
        // Four 30-high buttons plus one more exceed the 100-high root, so the panel has room to
        // scroll.
        BuiltUi scroll = build("{'type':'scroll','children':[" + "{'type':'button','layout':{'height':30}},".repeat(4) + "{'type':'button'}]}");
        // The first button's 30 height puts the second directly under it with no gap.
        assertEquals(new Rect(0, 30, 48, 30), ((Panel) scroll.root()).children().get(1).bounds());
        ((UiRoot) scroll.root().parent()).mouseScrolled(10, 10, 0, -1);
        // One notch of the wheel (vertical -1) moves the offset by exactly one SCROLL_STEP.
        assertEquals(ScrollPanel.SCROLL_STEP, ((ScrollPanel) scroll.root()).offset());
    }

    @Test
    void deepLayoutsDrawTheirInnermostWidget() {
        // Eight levels stay within the game's 16-deep pose stack.
        String node = "{'type':'label','props':{'text':'Deep'}}";
        // Each wrap adds a panel with 1 pixel of padding, so after eight wraps the label's text
        // starts 8 pixels in.
        for (int i = 0; i < 8; i++) node = "{'type':'panel','props':{'padding':1},'children':[" + node + "]}";
        assertTrue(drawn(build("{'type':'scroll','children':[" + node + "]}")).contains("text 8 9 #FFE0E0E0 \"Deep\""));
    }

    @Test
    void panelLayoutFallbacks() {
        // No layout key: the type's default; an unknown name: absolute, whatever the default.
        assertInstanceOf(AbsoluteLayout.class, ((Panel) build("{'type':'panel'}").root()).layoutStrategy());
        assertInstanceOf(LinearLayout.class, ((Panel) build("{'type':'scroll'}").root()).layoutStrategy());
        assertInstanceOf(AbsoluteLayout.class, ((Panel) build("{'type':'scroll','props':{'layout':'spiral'}}").root()).layoutStrategy());
        // Grid columns are at least one; a table without columns has two, without sizes auto tracks.
        assertEquals(new Rect(0, 50, 24, 14), second("panel", "'layout':'grid','columns':0,'rows':2", ""));
        // With two auto-sized columns, b2 lands in column 1, directly after B1's 24 width.
        assertEquals(new Rect(24, 0, 24, 14), second("panel", "'layout':'table'", ""));
    }

    @Test
    void documentJsonRoundTripLeavesDefaultsOut() {
        // The window carries properties of several kinds (text with a leading $, integer, decimal,
        // boolean and a list), and the child carries layout data, so the round trip covers each
        // value kind.
        UiDocument doc = new UiDocument("Round", 150, 90, new UiNode("window").id("root").prop("title", "$gui.bblib.ok").prop("gap", 4)
                .prop("step", 0.5).prop("closable", false).prop("options", List.of("a", "b"))
                .child(new UiNode("button").id("ok").layout("weight", 1).layout("anchor", "center")));
        String text = doc.toJsonString();
        // Parsing and writing again gives the same text, so nothing is lost or reordered.
        assertEquals(text, UiDocument.fromJsonString(text).toJsonString());
        // Unset properties are not written; building fills in the type's defaults.
        assertEquals("{\"type\":\"button\"}", new UiNode("button").toJson().toString());
        // None of the nodes sets a property, so the default texts Window, Button and Label must
        // come from the type defaults at build time.
        String drawn = drawn(build("{'type':'window','children':[{'type':'button'},{'type':'label'}]}"));
        for (String word : List.of("Window", "Button", "Label")) assertTrue(drawn.contains("\"" + word + "\""), drawn);
    }

    @Test
    void configDirectoryFileWinsOverThePackAndIdsAreListedOnce() throws Exception {
        // c's path contains a slash, so its config file sits in a subdirectory, which is created
        // first.
        Identifier a = Identifier.fromNamespaceAndPath("t", "a"), b = Identifier.fromNamespaceAndPath("t", "b"), c = Identifier.fromNamespaceAndPath("t", "c/d");
        // The pack has a and b, plus "bad", whose JSON is an array rather than an object.
        UiLayouts.setResources(Map.of(a, JsonParser.parseString("{'name':'pack a'}"), b, JsonParser.parseString("{'name':'pack b'}"),
                Identifier.fromNamespaceAndPath("t", "bad"), JsonParser.parseString("[1]")));
        Files.createDirectories(UiLayouts.configFile(c).getParent());
        UiLayouts.write(UiLayouts.configFile(a), UiDocument.blank("config a"));
        UiLayouts.write(UiLayouts.configFile(c), UiDocument.blank("config c"));
        // b's config file is not valid JSON.
        Files.writeString(UiLayouts.configFile(b), "{ broken");
        try {
            // A readable config file takes precedence over the pack's copy.
            assertEquals("config a", UiLayouts.get(a).name());
            // An unreadable config file leaves the pack's layout in force.
            assertEquals("pack b", UiLayouts.get(b).name());
            assertEquals("config c", UiLayouts.get(c).name());
            // A pack entry that is not an object yields no layout.
            assertNull(UiLayouts.get(Identifier.fromNamespaceAndPath("t", "bad")));
            // a appears once although it exists in both the pack and the config directory. bad is
            // not listed, and the order is a, b, c.
            assertEquals(List.of(a, b, c), new ArrayList<>(UiLayouts.ids()));
        } finally {
            // The config files and the resource map are reset so that later tests do not see these
            // layouts.
            for (Identifier id : List.of(a, b, c)) Files.delete(UiLayouts.configFile(id));
            UiLayouts.setResources(Map.of());
        }
    }

    @Test
    void builtUiGetNamesAMissingIdOrAWrongType() {
        // Two widgets share the id ok, and the lookup finds the first one, the button.
        BuiltUi ui = build("{'type':'panel','children':[{'type':'button','id':'ok'},{'type':'label','id':'ok'}]}");
        assertInstanceOf(Button.class, ui.get("ok", Widget.class));
        assertEquals("No widget with id 'nope' in layout t",
                assertThrows(IllegalArgumentException.class, () -> ui.get("nope", Button.class)).getMessage());
        assertEquals("Widget 'ok' is a Button, not a Label",
                assertThrows(IllegalArgumentException.class, () -> ui.get("ok", Label.class)).getMessage());
    }

    @Test
    void demoShowsOneWidgetOfEachRegisteredType() {
        DemoScreen screen = new DemoScreen(null);
        Minecraft.getInstance().setScreen(screen);
        ScrollPanel all = (ScrollPanel) screen.root().children().getFirst();
        // The demo's own scroll container is not among its children, so its type is added by hand.
        // Each child's id is the name of its type.
        List<String> types = new ArrayList<>(List.of("scroll"));
        all.children().forEach(w -> types.add(w.id()));
        // Comparing the sorted lists shows that each registered type appears exactly once.
        assertEquals(WidgetTypes.all().stream().map(WidgetType::name).sorted().toList(), types.stream().sorted().toList());
        for (Widget w : all.children()) {
            // Each demo widget must be an instance of the class registered for its type.
            assertInstanceOf(WidgetTypes.get(w.id()).widgetClass(), w);
        }
        // The screen is cleared so that later tests start without it.
        Minecraft.getInstance().setScreen(null);
    }
}
