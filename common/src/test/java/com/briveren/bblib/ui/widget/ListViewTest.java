/*
 * Tests ListView's press handling, selection, scrolling, filtering, row tooltips and row dragging
 * on a list of 20 rows shown five at a time. The row source is a lambda over the rows field. The
 * callbacks log each select, click and double click, so the log's order shows what each press
 * triggered. rowRect and indexAt take coordinates local to the list, while root events use screen
 * coordinates.
 */
package com.briveren.bblib.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ListViewTest {
    final List<String> log = new ArrayList<>();
    final List<String> rows = new ArrayList<>(IntStream.range(0, 20).mapToObj(i -> "r" + i).toList());
    final UiRoot root = new UiRoot(200, 100);
    // At (10, 10), 5 rows of 10 inside a 1-pixel frame: row i starts at screen y 11 + 10 i.
    final ListView<String> list = root.add(ListView.simple(() -> rows, Component::literal).rowHeight(10)
            .onSelect(s -> log.add("select " + s))
            .onClick((s, b) -> log.add("click " + s + " " + b))
            .onDoubleClick((s, b) -> log.add("double " + s)));

    ListViewTest() {
        // The 80 x 52 bounds, less a 1-pixel frame, leave 50 inside for five rows of 10.
        list.setBounds(new Rect(10, 10, 80, 52));
    }

    @Test
    void pressesSelectAndTheWheelAndFilterMoveTheRows() {
        String[] query = {""};
        list.filter(s -> s.contains(query[0])).rowTooltip(s -> List.of(Component.literal("tip " + s)));
        // y 36 is row (36 - 11) / 10 = 2, which is both selected and clicked.
        root.mouseClicked(20, 36, 0, false);
        root.mouseReleased(20, 36, 0);
        // The right-button press on row 3 logs only a click with button 1. The left-button double
        // click that follows selects r3, clicks it and then reports the double click.
        root.mouseClicked(20, 46, 1, false);
        root.mouseClicked(20, 46, 0, true);
        assertEquals(List.of("select r2", "click r2 0", "click r3 1", "select r3", "click r3 0", "double r3"), log);
        assertEquals("r3", list.selectedItem());

        // One notch down moves the view by two rows, so local y 1 now shows row 2 at the top of
        // the inner area.
        root.mouseScrolled(20, 30, 0, -1);
        assertEquals(2, list.indexAt(5, 1));
        assertEquals(new Rect(1, 1, 78, 10), list.rowRect(2));
        // Screen y 12 is local y 2, inside row 2, so that row's tooltip shows.
        root.updateHover(20, 12);
        assertEquals("tip r2", list.tooltipLines().getFirst().getString());

        // The filter drops the selection it hides; selecting reveals the row, notifying only when asked.
        query[0] = "1";
        // With the query "1" the rows become r1 and r10 to r19, eleven in all, and the selected r3
        // is hidden.
        list.invalidateFilter();
        assertNull(list.selectedItem());
        log.clear();
        // r19 is filtered index 10. Selecting it without notifying scrolls until its bottom meets
        // the inner bottom at 51, and nothing is logged.
        list.selectItem("r19");
        assertEquals(51, list.rowRect(10).bottom());
        list.selectItem("r1", true);
        assertEquals(List.of("select r1"), log);
        assertEquals(1, list.rowRect(0).y());
        // Local y 60 is below the list, so no row is found.
        assertEquals(-1, list.indexAt(5, 60));
    }

    @Test
    void rowsDragOutClickOnReleaseAndCancel() {
        list.rowDrag(new ListView.RowDrag<>() {
            public boolean begin(String row) {
                log.add("begin " + row);
                return !row.equals("r0");
            }

            public void moved(double x, double y) {
                log.add("moved " + (int) x + "," + (int) y);
            }

            public void dropped(double x, double y) {
                log.add("dropped " + (int) x + "," + (int) y);
            }

            public void clicked(String row) {
                log.add("clicked " + row);
            }
        });
        list.onSelect(null).onClick(null);
        // y 26 is row 1. No move is logged for the 1-pixel drag; begin and moved appear only with
        // the larger drag.
        root.mouseClicked(20, 26, 0, false);
        root.mouseDragged(21, 27, 0, 1, 1);
        root.mouseDragged(20, 40, 0, 0, 13);
        root.mouseReleased(20, 90, 0);
        // A refused drag released back on its row is a click; so is a plain press and release.
        root.mouseClicked(20, 12, 0, false);
        root.mouseDragged(20, 30, 0, 0, 18);
        root.mouseReleased(20, 12, 0);
        root.mouseClicked(20, 36, 0, false);
        root.mouseReleased(20, 36, 0);
        // y 46 is row 3. After cancelRowDrag the release logs neither a drop nor a click.
        root.mouseClicked(20, 46, 0, false);
        root.mouseDragged(20, 30, 0, 0, -16);
        list.cancelRowDrag();
        root.mouseReleased(20, 30, 0);
        assertEquals(List.of("begin r1", "moved 20,40", "dropped 20,90", "begin r0", "clicked r0", "clicked r2",
                "begin r3", "moved 20,30"), log);

        // The view is at the top, so a point 2 from the top scrolls nothing. Local y 48, near the
        // bottom, scrolls down, and row 0 moves up four pixels to y -3.
        assertFalse(list.scrollNearEdge(5, 2));
        assertTrue(list.scrollNearEdge(5, 48));
        assertEquals(-3, list.rowRect(0).y());
    }
}
