/*
 * Drives UiEditorScreen through the game's screen input calls. Before each test, the layout
 * edit:abs is written to the edit config directory as abs.json and opened in the editor;
 * afterwards the directory is deleted. The helpers find things on screen from what a rendered
 * frame draws: the status text at 3,230, texts by exact label, widgets through the canvas's
 * rectangles, and table cells through the panel's tracks. Other helpers send presses, drags,
 * releases, keys and typed characters, with modifier keys also held down on the window. The tests
 * cover menus and shortcuts, selection, moves and snapping, undo, property edits, tables and a
 * failed save.
 */
package com.briveren.bblib.ui.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.doc.UiLayouts;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.layout.CellLayout;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor's jobs, driven through the screen's input as a user would, on edit:abs (an absolute root). */
class UiEditorScreenTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Layouts of the namespace edit are read from and saved to this directory: abs.json here
     * becomes edit:abs, and "Save as" writes copy.json beside it.
     */
    static final Path DIR = Path.of("target", "test-config", "bblib", "ui", "edit");
    /**
     * The root is an absolute panel with three 40 x 14 buttons at different positions and an empty
     * vertical panel, box. The move, align and distribute expectations below are worked out from
     * these numbers.
     */
    static final String ABS = "{'name':'Abs','width':200,'height':120,'root':{'type':'panel','id':'root','props':{'layout':'absolute'},'children':["
            + "{'type':'button','id':'a','props':{'label':'A','x':10,'y':10,'w':40,'h':14}},{'type':'button','id':'b','props':{'label':'B','x':70,'y':30,'w':40,'h':14}},"
            + "{'type':'button','id':'c','props':{'label':'C','x':130,'y':60,'w':40,'h':14}},"
            + "{'type':'panel','id':'box','props':{'layout':'vertical','x':10,'y':70,'w':80,'h':40}}]}}";
    UiEditorScreen ed;
    /**
     * The last pointer position. drag uses it to compute deltas, and release and frame use it as
     * the current point.
     */
    double mx, my;
    /**
     * The mouse button of the gesture in progress; event reuses it for the drags and the release.
     */
    int button;

    @BeforeEach
    void open() throws IOException {
        Files.createDirectories(DIR);
        // The single-quoted text is written back out as standard JSON.
        Files.writeString(DIR.resolve("abs.json"), JsonParser.parseString(ABS).toString());
        MC.setScreen(null);
        UiEditorScreen.open(Identifier.parse("edit:abs"));
        ed = (UiEditorScreen) MC.screen;
        // One frame lays out the editor, so rectangles and drawn texts exist before the first
        // helper reads them.
        frame();
    }

    @AfterEach
    void clean() throws IOException {
        try (Stream<Path> files = Files.walk(DIR)) {
            // Reverse order deletes files before the directories that hold them.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    String frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        // Rendering at the last pointer position keeps hover states the same as during the input.
        MC.screen.render(g, (int) mx, (int) my, 0);
        // Toasts are drawn into the same extractor, so their text can be found in the frame.
        MC.getToastManager().render(g);
        return String.join("\n", g.drawn());
    }

    String status() {
        // The status line is the text drawn at 3,230; without it, the result is empty.
        Matcher m = Pattern.compile("text 3 230 #\\w+ \"(.*)\"").matcher(frame());
        return m.find() ? m.group(1) : "";
    }

    UiNode n(String id) {
        return ed.document().root().findById(id);
    }

    String ids(String parent) {
        return n(parent).children().stream().map(UiNode::id).toList().toString();
    }

    EditorCanvas canvas() {
        EditorCanvas[] found = new EditorCanvas[1];
        // The whole widget tree is walked, and the last EditorCanvas found is kept.
        ed.root().forEachDescendant(w -> found[0] = w instanceof EditorCanvas c ? c : found[0]);
        return found[0];
    }

    /** A node's widget on screen. */
    Rect rect(UiNode node) {
        Rect r = canvas().rectOf(node);
        // rectOf gives a rectangle relative to the canvas; adding the canvas's screen origin puts
        // it in screen coordinates.
        return new Rect(r.x() + canvas().screenX(), r.y() + canvas().screenY(), r.w(), r.h());
    }

    double[] at(String id) {
        return middle(rect(n(id)));
    }

    /** Where the last text drawn as exactly {@code label} sits, or the first (a palette row, not a header of that name). */
    double[] text(String label, boolean... first) {
        // A newline is appended so that the last drawn line matches like the others. Pattern.quote
        // keeps characters in the label literal.
        Matcher m = Pattern.compile("text (\\d+) (\\d+) #\\w+ \"" + Pattern.quote(label) + "\"\n").matcher(frame() + "\n");
        double[] at = null;
        while ((at == null || first.length == 0) && m.find()) at = new double[] {Integer.parseInt(m.group(1)) + 2, Integer.parseInt(m.group(2)) + 3};
        assertTrue(at != null, label + " not drawn");
        return at;
    }

    /** A table cell on screen, from the tracks its panel laid out. */
    Rect cell(String table, int column, int row) {
        Panel p = (Panel) canvas().built().widgetOf(n(table));
        // The tracks are recomputed over the panel's content size, in child coordinates, which
        // then go through local coordinates to screen coordinates.
        CellLayout.Tracks t = ((CellLayout) p.layoutStrategy()).tracks(p, new Rect(0, 0, p.contentSize().w(), p.contentSize().h()));
        int x = (int) p.toScreenX(p.childToLocalX(t.columnStarts()[column])), y = (int) p.toScreenY(p.childToLocalY(t.rowStarts()[row]));
        return new Rect(x, y, (int) p.toScreenX(p.childToLocalX(t.columnStarts()[column] + t.columnSizes()[column])) - x,
                (int) p.toScreenY(p.childToLocalY(t.rowStarts()[row] + t.rowSizes()[row])) - y);
    }

    static double[] middle(Rect r) {
        return new double[] {r.x() + r.w() / 2.0, r.y() + r.h() / 2.0};
    }

    void hold(int mods, boolean down) {
        // Setting the window's key state lets code that reads held keys see the same modifiers as
        // the event; down=false releases all three.
        MC.getWindow().setKeyDown(GLFW_KEY_LEFT_SHIFT, down && (mods & GLFW_MOD_SHIFT) != 0);
        MC.getWindow().setKeyDown(GLFW_KEY_LEFT_CONTROL, down && (mods & GLFW_MOD_CONTROL) != 0);
        MC.getWindow().setKeyDown(GLFW_KEY_LEFT_ALT, down && (mods & GLFW_MOD_ALT) != 0);
    }

    MouseButtonEvent event(double x, double y, int mods) {
        // The pointer moves before each button event, and mx and my are updated as part of that.
        MC.screen.mouseMoved(mx = x, my = y);
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, mods));
    }

    void press(int button, int mods, double x, double y) {
        this.button = button;
        hold(mods, true);
        MC.screen.mouseClicked(event(x, y, mods), false);
    }

    void drag(double x, double y) {
        // The delta must be taken before event overwrites mx and my.
        double dx = x - mx, dy = y - my;
        MC.screen.mouseDragged(event(x, y, 0), dx, dy);
    }

    void release() {
        // A gesture can close the screen (File, Close), after which there is nothing left to
        // release on.
        if (MC.screen != null) MC.screen.mouseReleased(event(mx, my, 0));
        hold(0, false);
    }

    /** Presses at the first point with the modifiers held, drags through the others, releases at the last. */
    void gesture(int button, int mods, double... xy) {
        press(button, mods, xy[0], xy[1]);
        // Pairs after the first are drag points, in order.
        for (int i = 2; i < xy.length; i += 2) drag(xy[i], xy[i + 1]);
        release();
    }

    void click(double[] at, int... mods) {
        // A single point makes the gesture a plain press and release.
        gesture(0, mods.length > 0 ? mods[0] : 0, at);
    }

    /** Clicks a menu title, then each item in turn. */
    void menu(String... path) {
        // Each label is looked up in a fresh frame, so every click must have opened whatever the
        // next label sits in.
        for (String label : path) click(text(label));
    }

    void key(int key, int mods) {
        hold(mods, true);
        MC.screen.keyPressed(new KeyEvent(key, 0, mods));
        hold(mods, false);
    }

    void type(String text) {
        text.chars().forEach(c -> MC.screen.charTyped(new CharacterEvent(c, 0)));
    }

    void retype(String text) {
        // Ctrl+A selects the field's text, the typing replaces it, and Enter commits it.
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        type(text);
        key(GLFW_KEY_ENTER, 0);
    }

    @Test
    void fileMenuSavesSavesAsCopiesPastesAndReloadsByClickAndShortcut() throws IOException {
        click(at("a"));
        // Deleting a makes the document dirty, and Ctrl+S saves it to abs.json.
        key(GLFW_KEY_DELETE, 0);
        key(GLFW_KEY_S, GLFW_MOD_CONTROL);
        assertFalse(ed.isDirty());
        assertFalse(Files.readString(DIR.resolve("abs.json")).contains("\"a\""));
        menu("File", "Save as...");
        retype("edit:copy");
        // After "Save as", the editor works on the new id.
        assertEquals("edit:copy", String.valueOf(ed.layoutId()));
        assertTrue(Files.isRegularFile(DIR.resolve("copy.json")) && UiLayouts.ids().contains(Identifier.parse("edit:copy")));
        assertTrue(status().endsWith("Saved to test-config/bblib/ui/edit/copy.json"), status());

        menu("File", "Copy layout JSON");
        assertEquals(ed.document().toJsonString(), MC.keyboardHandler.getClipboard());
        // Pasting layout JSON replaces the document, which brings a back.
        MC.keyboardHandler.setClipboard(ABS);
        menu("File", "Paste layout JSON");
        assertEquals("[a, b, c, box]", ids("root"));
        menu("File", "Reload from disk");
        // Reloading asks for confirmation first; after OK, the saved file without a is back and
        // nothing is unsaved.
        click(text("OK"));
        assertEquals("[b, c, box]", ids("root"));
        assertFalse(ed.isDirty());
    }

    @Test
    void newOpenAndCloseAskFirstWhenThereAreUnsavedChanges() {
        click(at("a"));
        key(GLFW_KEY_DELETE, 0);
        // With a deleted and not yet saved, Ctrl+N, Escape and File > Close each ask first, and
        // Cancel keeps everything as it is.
        key(GLFW_KEY_N, GLFW_MOD_CONTROL);
        assertTrue(frame().contains("Discard changes?"));
        click(text("Cancel"));
        key(GLFW_KEY_ESCAPE, 0);
        click(text("Cancel"));
        menu("File", "Close");
        assertTrue(frame().contains("This layout has unsaved changes."));
        click(text("Cancel"));
        key(GLFW_KEY_O, GLFW_MOD_CONTROL);
        // Ctrl+O has not replaced anything until the prompts are confirmed.
        assertEquals("[b, c, box]", ids("root"));
        click(text("OK"));
        click(text("OK"));
        // After the two OK clicks, abs.json is read again, with a in it.
        assertEquals("[a, b, c, box]", ids("root"));
        assertTrue(status().endsWith("Opened edit:abs"), status());

        // Nothing is unsaved now, so Ctrl+N goes straight to the id prompt, and the new document
        // has a window root.
        key(GLFW_KEY_N, GLFW_MOD_CONTROL);
        retype("edit:fresh");
        assertEquals("edit:fresh", String.valueOf(ed.layoutId()));
        assertEquals("window", ed.document().root().type());
        menu("File", "Close");
        // With no unsaved changes, Close shuts the screen without asking.
        assertNull(MC.screen);
    }

    @Test
    void editMenuCopiesPastesDuplicatesDeletesCutsMovesWrapsAndUndoesByClickAndShortcut() {
        click(at("a"));
        key(GLFW_KEY_C, GLFW_MOD_CONTROL);
        key(GLFW_KEY_V, GLFW_MOD_CONTROL);
        menu("Edit", "Duplicate  Ctrl+D");
        // Paste and Duplicate each add a copy with a free id, a1 and then a2.
        assertEquals("[a, a1, a2, b, c, box]", ids("root"));
        assertEquals(18, n("a2").prop("x"));
        menu("Edit", "Delete  Del");
        // After the delete, the selection moves to b.
        assertEquals("b", ed.selected().id());
        key(GLFW_KEY_X, GLFW_MOD_CONTROL);
        assertEquals("[a, a1, c, box]", ids("root"));
        menu("Edit", "Paste  Ctrl+V");
        assertEquals("[a, a1, c, b, box]", ids("root"));
        menu("Edit", "Undo  Ctrl+Z");
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        // One menu Undo and one Ctrl+Z take back the paste and the cut, so b is back after a1.
        assertEquals("[a, a1, b, c, box]", ids("root"));
        menu("Edit", "Redo  Ctrl+Y");
        key(GLFW_KEY_Y, GLFW_MOD_CONTROL);
        assertEquals("[a, a1, c, b, box]", ids("root"));

        key(GLFW_KEY_UP, GLFW_MOD_ALT);
        menu("Edit", "Move up  Alt+Up");
        // The shortcut and the menu item each move b up one place, from index 3 to index 1.
        assertEquals("[a, b, a1, c, box]", ids("root"));
        key(GLFW_KEY_DOWN, GLFW_MOD_ALT);
        menu("Edit", "Move down  Alt+Down");
        assertEquals("[a, a1, c, b, box]", ids("root"));
        menu("Edit", "Wrap in panel");
        // The new panel takes b's place and becomes the selection.
        assertEquals("[b]", ed.selected().children().stream().map(UiNode::id).toList().toString());
        menu("Edit", "Select parent");
        assertEquals("root", ed.selected().id());
        click(at("c"));
        menu("Edit", "Select all  Ctrl+A");
        // Select all selects the five children of c's parent, root.
        assertEquals(5, ed.selectionCount());
        menu("Edit", "Copy  Ctrl+C");
        assertEquals(5, JsonParser.parseString(MC.keyboardHandler.getClipboard()).getAsJsonArray().size());
        // Pasted into box, then box duplicated: each copy of a1, a2 ... gets an id of its own.
        click(at("box"));
        key(GLFW_KEY_V, GLFW_MOD_CONTROL);
        menu("Edit", "Select parent");
        key(GLFW_KEY_D, GLFW_MOD_CONTROL);
        // The wrapping panel has no id, so its copy prints null.
        assertEquals("[a4, a5, c2, null, box3]", ids("box2"));
    }

    @Test
    void insertMenuAndPaletteAddWidgetsByClickAndDrag() {
        click(at("box"));
        menu("Insert", "Controls", "Checkbox");
        click(text("Panel", true));
        // Clicking a palette row adds that widget to the selected container, as the Insert menu
        // does.
        assertEquals("[checkbox1, panel1]", ids("box"));
        Rect root = rect(n("root"));
        double[] from = text("Window", true);
        // The first 8-pixel move turns the press into a drag, and the drop lands 76 and 6 pixels
        // inside the root.
        gesture(0, 0, from[0], from[1], from[0] + 8, from[1], root.x() + 76, root.y() + 6);
        assertEquals("[a, b, c, box, window1]", ids("root"));
        // At zoom 0.5, the value Reset view gives below, 76 and 6 screen pixels are 152 and 12 in
        // the document.
        assertEquals("152 12", n("window1").prop("x") + " " + n("window1").prop("y"));
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        // A single undo removes the inserted window.
        assertEquals("[a, b, c, box]", ids("root"));
    }

    @Test
    void selectsByClickCtrlShiftMarqueeTreeAndSelectAll() {
        click(at("a"));
        click(at("b"), GLFW_MOD_CONTROL);
        // Ctrl and Shift clicks add to the selection.
        click(at("c"), GLFW_MOD_SHIFT);
        assertEquals(3, ed.selectionCount());
        // A second Ctrl click on b removes it from the selection.
        click(at("b"), GLFW_MOD_CONTROL);
        assertFalse(ed.isSelected(n("b")));
        click(at("a"));
        // A plain click leaves only a selected.
        assertEquals(1, ed.selectionCount());
        Rect root = rect(n("root"));
        double[] b = at("b");
        // A Shift marquee from the root's corner to b's middle takes a and b but not c.
        gesture(0, GLFW_MOD_SHIFT, root.x() + 2, root.y() + 2, b[0], b[1]);
        assertTrue(ed.isGroup() && ed.isSelected(n("a")) && ed.isSelected(n("b")) && !ed.isSelected(n("c")));
        click(text("Button #c \"C\""), GLFW_MOD_CONTROL);
        assertEquals(3, ed.selectionCount());
        click(text("Panel #box"));
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        // With the root's tree row clicked, Ctrl+A selects its four children.
        assertEquals(4, ed.selectionCount());
    }

    @Test
    void movesResizesNudgesSnapsAndReparentsEachAsOneUndoStep() {
        double[] a = at("a");
        // Shift, held once the drag runs, turns snapping off.
        press(0, 0, a[0], a[1]);
        hold(GLFW_MOD_SHIFT, true);
        drag(a[0] + 5, a[1]);
        drag(a[0] + 20, a[1]);
        release();
        // 20 screen pixels at zoom 0.5 move a by 40, from 10 to 50.
        assertEquals("50 10", n("a").prop("x") + " " + n("a").prop("y"));
        // Without it the left edge, dragged to 68, snaps to b's left edge at 70.
        gesture(0, 0, a[0] + 20, a[1], a[0] + 25, a[1], a[0] + 29, a[1]);
        assertEquals(70, n("a").prop("x"));
        // The whole drag is undone as one step.
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        assertEquals(50, n("a").prop("x"));
        Rect r = rect(n("a"));
        // Pressing on the right edge grabs the resize handle rather than moving a.
        press(0, 0, r.right(), r.y() + r.h() / 2.0);
        hold(GLFW_MOD_SHIFT, true);
        drag(r.right() + 5, r.y() + 7);
        drag(r.right() + 10, r.y() + 7);
        release();
        // 10 screen pixels at zoom 0.5 widen a by 20, from 40 to 60.
        assertEquals(60, n("a").prop("w"));
        key(GLFW_KEY_RIGHT, 0);
        key(GLFW_KEY_RIGHT, 0);
        key(GLFW_KEY_DOWN, GLFW_MOD_SHIFT);
        // Each Right moves a by 1, and Shift+Down moves it by 4 here.
        assertEquals("52 14", n("a").prop("x") + " " + n("a").prop("y"));
        // All three nudges are undone by one Z, and the next Z undoes the resize.
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        assertEquals("50 10", n("a").prop("x") + " " + n("a").prop("y"));
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        assertEquals(40, n("a").prop("w"));

        double[] box = at("box");
        gesture(0, 0, at("a")[0], at("a")[1], box[0], box[1] - 5, box[0], box[1]);
        assertEquals("[a]", ids("box"));
        // Inside the vertical box, a no longer has an x prop.
        assertNull(n("a").prop("x"));
        double[] row = text("Button #b \"B\"");
        double[] into = text("Panel #box");
        // Dragging b's tree row onto box's row appends b to box.
        gesture(0, 0, row[0], row[1], row[0], row[1] + 5, into[0], into[1]);
        assertEquals("[a, b]", ids("box"));
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        // Each reparenting move is one step, so two undos restore the original order.
        assertEquals("[a, b, c, box]", ids("root"));
    }

    @Test
    void arrangeMenuAlignsAndDistributesTheGroup() {
        click(at("a"));
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        menu("Arrange", "Align top");
        // Align top moves everything to the topmost y, 10.
        assertEquals("10 10 10 10", n("a").prop("y") + " " + n("b").prop("y") + " " + n("c").prop("y") + " " + n("box").prop("y"));
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        // The undo takes back the alignment first. From a at 10 to box's bottom at 110 the heights
        // add up to 82, leaving 18, so each gap is 6: 10, 30, 50, 70.
        menu("Arrange", "Distribute vertically");
        assertEquals("10 30 50 70", n("a").prop("y") + " " + n("b").prop("y") + " " + n("c").prop("y") + " " + n("box").prop("y"));
    }

    @Test
    void viewMenuPreviewsTogglesTheGridZoomsAndPicksAPreviewTheme() {
        key(GLFW_KEY_P, 0);
        // P starts the preview, and Escape ends it.
        assertTrue(canvas().isPreviewing() && frame().contains("\"Preview\""));
        key(GLFW_KEY_ESCAPE, 0);
        menu("View", "Preview  P");
        // While previewing, the menu item reads "Stop preview".
        menu("View", "Stop preview  P");
        assertFalse(canvas().isPreviewing());
        menu("View", "Hide grid");
        assertFalse(canvas().showsGrid());
        key(GLFW_KEY_EQUAL, GLFW_MOD_CONTROL);
        menu("View", "Zoom in  Ctrl+=");
        assertEquals(1f, canvas().zoom());
        key(GLFW_KEY_MINUS, GLFW_MOD_CONTROL);
        menu("View", "Reset view  Ctrl+0");
        frame();
        // Reset view returns to zoom 0.5, whatever the earlier zoom steps were.
        assertEquals(0.5f, canvas().zoom());
        menu("View", "Preview theme", "bblib:default");
        assertEquals(Identifier.parse("bblib:default"), canvas().theme().id());
        menu("View", "Preview theme", "Default");
        // Choosing Default clears the preview theme.
        assertNull(canvas().theme());
    }

    @Test
    void propertyPaneEditsPropertiesAndLayoutAndRefusesAnInvalidValue() {
        click(at("a"));
        // x 380 falls in the value column of the property pane, on the row of the Label property.
        click(new double[] {380, text("Label")[1]});
        retype("Go");
        assertEquals("Go", n("a").prop("label"));
        // The tree row shows the new label at once.
        assertTrue(frame().contains("\"Button #a \"Go\"\""));
        click(at("box"));
        menu("Insert", "Text", "Label");
        // The pane is scrolled down to reach the layout's Width row.
        MC.screen.mouseScrolled(350, 150, 0, -10);
        click(new double[] {380, text("Width")[1]});
        retype("30");
        assertEquals(30, ed.selected().layout().get("width"));

        click(text("Panel #root"));
        MC.screen.mouseScrolled(350, 150, 0, 10);
        double[] width = {380, text("Width")[1]};
        click(width);
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        type("5");
        // 5 is out of range, so an error appears and the document width stays at the lower bound
        // 16.
        assertTrue(frame().contains("Must be between 16 and 4096"));
        assertEquals(16, ed.document().width());
        click(at("c"));
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        // Clicking away ends the edit, and one undo restores the original 200.
        assertEquals(200, ed.document().width());
    }

    @Test
    void tablesTakeChildrenIntoCellsSpanThemAndInsertDeleteAndResizeTracks() {
        click(text("Table...", true));
        // The Table... palette row opens a dialog, and OK inserts table1.
        click(text("OK"));
        UiNode table = n("table1");
        menu("Insert", "Text", "Label");
        click(middle(cell("table1", 1, 1)));
        menu("Insert", "Controls", "Button");
        // The label takes cell (0,0), and the button goes to the clicked cell (1,1).
        assertEquals("null@0,0+1x1 button1@1,1+1x1", EditorRulesTest.cells(table));
        click(text("Label \"Label\""));
        Rect label = rect(table.children().get(0));
        // Dragging the label's right edge into column 1 makes it span two columns.
        gesture(0, 0, label.right(), label.y() + label.h() / 2.0, label.right() + 4, label.y() + 2, middle(cell("table1", 1, 0))[0], label.y() + 2);
        assertEquals("null@0,0+2x1 button1@1,1+1x1", EditorRulesTest.cells(table));

        // A right click on a cell opens menus for its column and row, numbered from 1.
        gesture(1, 0, middle(cell("table1", 1, 1)));
        menu("Column 2", "Insert right");
        assertEquals(3, table.prop("columns"));
        Rect left = cell("table1", 0, 1), right = cell("table1", 1, 1);
        // The point lies between columns 0 and 1, on the line that is dragged.
        double x = (left.right() + right.x()) / 2.0, y = left.y() + 2;
        gesture(0, 0, x, y, x + 4, y, x + 10, y);
        assertEquals("36, *", table.prop("columnSizes"));
        gesture(1, 0, middle(cell("table1", 1, 1)));
        menu("Row 2", "Delete row");
        // Deleting row 2 also removes button1, which sat in it.
        assertEquals("null@0,0+2x1", EditorRulesTest.cells(table));
        // The undo brings the row's button back.
        key(GLFW_KEY_Z, GLFW_MOD_CONTROL);
        assertEquals(2, n("table1").children().size());
    }

    @Test
    void aFailedSaveShowsItsToastAndKeepsTheChanges() throws IOException {
        // A plain file named blocker stands where edit:blocker/x needs a directory, so the save
        // cannot be written.
        Files.writeString(DIR.resolve("blocker"), "");
        click(at("a"));
        key(GLFW_KEY_DELETE, 0);
        menu("File", "Save as...");
        retype("edit:blocker/x");
        assertTrue(frame().contains("\"Save failed\""));
        // The editor keeps edit:abs with its unsaved marker and shows the failure in the status
        // line.
        assertTrue(status().startsWith("edit:abs *") && status().contains("Save failed: "), status());
    }
}
