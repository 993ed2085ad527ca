/*
 * Checks EditorRules, the editor's operations on UiNode trees. These cover which nodes may move
 * and how position props and layout data change when they move, table cells and spans, inserting,
 * deleting and resizing tracks, drop targets in the tree and on the canvas, and snapping, aligning
 * and distributing rectangles. The helpers parse single-quoted JSON nodes, build a fresh 3 x 2
 * table each time, and write each child's cell as "id@column,row+columnsxrows" for comparison;
 * UiEditorScreenTest reuses both helpers.
 */
package com.briveren.bblib.ui.doc.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.editor.EditorRules.CellMove;
import com.briveren.bblib.ui.doc.editor.EditorRules.Drop;
import com.briveren.bblib.ui.geom.Rect;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EditorRulesTest {
    static UiNode node(String json) {
        return UiNode.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    /** A 3 x 2 table: a at column 0, b spanning columns 1-2, c placed automatically (0,1). */
    static UiNode table() {
        return node("{'type':'panel','props':{'layout':'table','columns':3,'rows':2,'columnSizes':'auto, *, 40'},'children':["
                + "{'type':'label','id':'a'},{'type':'label','id':'b','layout':{'columnSpan':2}},{'type':'label','id':'c'}]}");
    }

    /** Each child's cell as id@column,row+columnsxrows. */
    static String cells(UiNode table) {
        List<String> out = new ArrayList<>();
        // A child without an id prints as null.
        EditorRules.cells(table).forEach((n, c) -> out.add(n.id() + "@" + c.column() + "," + c.row() + "+" + c.columns() + "x" + c.rows()));
        return String.join(" ", out);
    }

    @Test
    void movesFollowTheParentLayoutAndAdaptWhatLeavesIt() {
        // a sits in an absolute panel, b in an anchor panel (anc) and c in a vertical stack (v),
        // so the cases cover three different parent layouts.
        UiDocument doc = new UiDocument("t", 200, 100, node("{'type':'panel','props':{'layout':'absolute'},'children':["
                + "{'type':'label','id':'a','props':{'x':5,'y':6},'layout':{'width':30}},{'type':'panel','id':'anc','props':{'layout':'anchor'},"
                + "'children':[{'type':'label','id':'b'}]},{'type':'panel','id':'v','props':{'layout':'vertical'},'children':[{'type':'label','id':'c'}]}]}"));
        UiNode root = doc.root(), a = root.findById("a"), b = root.findById("b"), c = root.findById("c");
        assertTrue(EditorRules.canMove(doc, root) && EditorRules.canMove(doc, a) && EditorRules.canMove(doc, b));
        // The vertical stack decides where c goes, so c cannot be moved freely.
        assertFalse(EditorRules.canMove(doc, c));
        EditorRules.setPosition(doc, b, 7, 0);
        // The point is stored as an anchor with an offset; the zero offsetY is not written.
        assertEquals("{anchor=top_left, offsetX=7}", b.layout().toString());
        assertArrayEquals(new int[] {7, 0}, EditorRules.position(doc, b));

        // Into a vertical stack: the absolute position goes, the stack's fill comes; back out at a point: the layout size becomes w.
        assertTrue(EditorRules.moveNodes(doc, List.of(a), Drop.into(root.findById("v"), 0)));
        assertEquals("[a, c]", root.findById("v").children().stream().map(UiNode::id).toList().toString());
        // The x and y props are gone, and fill=true has been added next to the kept layout width
        // 30.
        assertEquals("{w=60, h=10} {width=30, fill=true}", a.props() + " " + a.layout());
        assertTrue(EditorRules.moveNodes(doc, List.of(a), Drop.at(root, 3, 12, 16)));
        // x and y come from the drop point 12,16, and w takes the old layout width 30.
        assertEquals("{w=30, h=10, x=12, y=16}", a.props().toString());
    }

    @Test
    void spansGrowOnlyIntoFreeCellsOfTheTable() {
        UiNode t = table(), a = t.findById("a"), c = t.findById("c");
        // c is placed automatically: row 0 is full (a, then b across columns 1 and 2), so c takes
        // column 0 of row 1.
        assertEquals("a@0,0+1x1 b@1,0+2x1 c@0,1+1x1", cells(t));
        // b sits to the right and c below, so a cannot grow and stays 1 x 1.
        assertArrayEquals(new int[] {1, 1}, EditorRules.clampSpan(t, a, 3, 2));
        // Row 1 is free in all three columns, and the table has only two rows, so 5 x 5 is clamped
        // to 3 x 1.
        EditorRules.setSpan(t, c, 5, 5);
        assertEquals("a@0,0+1x1 b@1,0+2x1 c@0,1+3x1", cells(t));
        // A spanned cell gets an explicit column and row, the span and fill. A row span of 1 is
        // not written.
        assertEquals("{column=0, row=1, columnSpan=3, fill=true}", c.layout().toString());
        assertTrue(EditorRules.lineCrossesWidget(t, true, 0, 1));
        assertFalse(EditorRules.lineCrossesWidget(t, true, 0, 0));
    }

    @Test
    void tracksInsertBeforeOrInsideSpansAndDeleteWithTheirWidgets() {
        UiNode t = table();
        // Column 2 lies inside b's span (1 to 2), so the span grows to 3, and the new track is
        // sized auto.
        EditorRules.insertTrack(t, true, 2);
        assertEquals("a@0,0+1x1 b@1,0+3x1 c@0,1+1x1", cells(t));
        assertEquals("auto, *, auto, 40", t.prop("columnSizes"));
        // A new row 0 moves every child down one row.
        EditorRules.insertTrack(t, false, 0);
        assertEquals("a@0,1+1x1 b@1,1+3x1 c@0,2+1x1", cells(t));
        assertEquals(3, t.prop("rows"));

        // Deleting column 0 removes a and c with it, and the return value is the 2 widgets
        // removed. b shifts to column 0.
        assertEquals(2, EditorRules.deleteTrack(t, true, 0));
        assertEquals("b@0,1+3x1", cells(t));
        assertEquals("*, auto, 40", t.prop("columnSizes"));
        // Deleting a column inside b's span shortens the span and removes no widget.
        assertEquals(0, EditorRules.deleteTrack(t, true, 1));
        assertEquals("b@0,1+2x1", cells(t));
        // A table with a single column refuses to delete it and returns -1.
        assertEquals(-1, EditorRules.deleteTrack(node("{'type':'panel','props':{'layout':'table','columns':1}}"), true, 0));

        EditorRules.setTrackSize(t, false, 1, "*");
        // Earlier rows without a size are written as auto.
        assertEquals("auto, *", t.prop("rowSizes"));
        // Two star tracks trade weight; a fixed or auto track before a star one takes pixels on the grid.
        EditorRules.resizeTrackLine(t, true, 0, List.of("*", "*"), new int[] {100, 100}, 50, 4);
        // The line after column 0 moves 50 pixels across two 100-pixel star columns: 150/100 =
        // 1.5* and 50/100 = 0.5*, so the total weight stays 2.
        assertEquals("1.5*, 0.5*", t.prop("columnSizes"));
        EditorRules.resizeTrackLine(t, true, 0, List.of("auto", "*"), new int[] {30, 70}, 13, 4);
        // The auto column of 30 grows by 13 to 43, which the 4-pixel grid rounds to 44.
        assertEquals("44, *", t.prop("columnSizes"));
    }

    @Test
    void dropsNestBesideSwapAndRefuse() {
        UiNode root = node("{'type':'panel','props':{'layout':'vertical'},'children':[{'type':'panel','id':'p','children':[{'type':'panel','id':'in'}]},"
                + "{'type':'label','id':'x'}]}");
        UiNode p = root.findById("p"), x = root.findById("x");
        // A drop on the middle of a panel's row goes inside it, after its existing child.
        assertEquals(Drop.into(p, 1), EditorRules.treeDrop(root, p, 0.5, List.of(x)));
        // A drop near the top of a row goes before it, in its parent.
        assertEquals(Drop.into(root, 0), EditorRules.treeDrop(root, p, 0.1, List.of(x)));
        // A drop near the bottom of a row goes after it.
        assertEquals(Drop.into(root, 2), EditorRules.treeDrop(root, x, 0.9, List.of()));
        // A panel cannot be dropped into its own descendant.
        assertNull(EditorRules.treeDrop(root, root.findById("in"), 0.5, List.of(p)));
        List<Rect> rows = List.of(new Rect(0, 0, 50, 10), new Rect(0, 10, 50, 10));
        // y 12 is past row 0's middle (5) but not row 1's (15), so the index is 1; y 18 gives 2.
        assertEquals(1, EditorRules.insertionIndex("vertical", rows, 5, 12));
        assertEquals(2, EditorRules.insertionIndex("vertical", rows, 5, 18));
        // A horizontal layout compares x 5 with each middle at 25, so the index is 0.
        assertEquals(0, EditorRules.insertionIndex("horizontal", rows, 5, 18));

        UiNode t = table(), a = t.findById("a"), b = t.findById("b"), c = t.findById("c");
        // b is two columns wide; placed at column 0 of row 1, it would overlap c.
        assertTrue(EditorRules.dropBlocked(t, List.of(b), Drop.cell(t, 3, 0, 1)));
        // a moved onto c's taken cell trades places with c.
        assertEquals(CellMove.SWAPPED, EditorRules.moveToCell(t, a, 0, 1));
        assertEquals("a@0,1+1x1 b@1,0+2x1 c@0,0+1x1", cells(t));
        // Two new widgets dropped on a taken cell fill the next free ones, and the rows grow to hold them.
        UiNode d = node("{'type':'label','id':'d'}"), e = node("{'type':'label','id':'e'}");
        UiDocument doc = new UiDocument("t", 100, 100, t);
        // a now holds cell (0,1), so d and e go to the free cells (1,1) and (2,1).
        assertTrue(EditorRules.moveNodes(doc, List.of(d, e), Drop.cell(t, 3, 0, 1)));
        assertEquals("a@0,1+1x1 b@1,0+2x1 c@0,0+1x1 d@1,1+1x1 e@2,1+1x1", cells(t));
        EditorRules.placeInCells(t, List.of(node("{'type':'label'}")), 2, 1);
        // Every cell is taken, so a further row is added to hold the new label.
        assertEquals(3, t.prop("rows"));
    }

    @Test
    void snapsPullTheNearestEdgeAndArrangingLinesUp() {
        // The targets are the rectangle's edges 10 and 30 and its middle 20, plus the container's
        // edges 0 and 100 and its middle 50.
        Set<Integer> targets = EditorRules.guideTargets(List.of(new Rect(10, 10, 20, 10)), new Rect(0, 0, 100, 50), true);
        assertEquals("[0, 10, 20, 30, 50, 100]", targets.toString());
        // The span 27 to 37 has its middle at 32, 2 from the target 30, so it snaps by -2 and 30
        // is the guide shown.
        assertEquals(new EditorRules.Snap(-2, List.of(30)), EditorRules.snapAxis(27, 10, targets, 3));
        // The start 21 and the end 31 are both 1 past a target, so -1 snaps both and shows the
        // guides 20 and 30.
        assertEquals(new EditorRules.Snap(-1, List.of(20, 30)), EditorRules.snapAxis(21, 10, targets, 3));
        // None of 61, 66 or 71 is within 3 of a target, so there is no snap.
        assertNull(EditorRules.snapAxis(61, 10, targets, 3));

        List<Rect> rects = List.of(new Rect(0, 0, 10, 10), new Rect(15, 5, 10, 10), new Rect(50, 20, 10, 10));
        // LEFT aligns to the leftmost x, 0, so the offsets are -15 and -50.
        assertEquals("[0,0] [-15,0] [-50,0]", offsets(EditorRules.alignOffsets(rects, EditorRules.Align.LEFT, Rect.EMPTY)));
        // The bottoms are 10, 15 and 30; aligning to 30 gives offsets of +20 and +15.
        assertEquals("[0,20] [0,15] [0,0]", offsets(EditorRules.alignOffsets(rects, EditorRules.Align.BOTTOM, Rect.EMPTY)));
        // The outer rectangles stay in place. 40 pixels of space minus the middle rectangle's 10
        // leaves 30, which makes two gaps of 15, so the middle rectangle moves from 15 to 25.
        assertEquals("[0,0] [10,0] [0,0]", offsets(EditorRules.distributeOffsets(rects, true)));
    }

    static String offsets(List<int[]> offsets) {
        return String.join(" ", offsets.stream().map(o -> "[" + o[0] + "," + o[1] + "]").toList());
    }
}
