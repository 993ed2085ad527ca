/*
 * Checks each layout strategy by building a sized Panel of fixed-size leaves, forcing layoutNow,
 * and comparing each child's bounds, and sometimes the strategy's own measure, with numbers worked
 * out by hand. Panels without a layout call place children absolutely; the other strategies are
 * set with Panel.layout before any child is added. Per-child options travel in the LayoutData
 * passed to add.
 */
package com.briveren.bblib.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

import org.junit.jupiter.api.Test;

class LayoutsTest {
    /** A leaf that prefers w x h. */
    static Widget box(int w, int h) {
        // Only measure is overridden, so the leaf's preferred size is fixed and every position
        // below follows from w and h alone.
        return new Widget() {
            @Override
            protected Size measure() {
                return new Size(w, h);
            }
        };
    }

    /**
     * The panel's own size is set up front, because the layouts under test divide this outer size
     * among the children.
     */
    static Panel panel(int w, int h) {
        Panel p = new Panel();
        p.setSize(w, h);
        return p;
    }

    @Test
    void absoluteKeepsPositionsAndSizesUnsizedChildren() {
        Panel p = panel(100, 50);
        Widget placed = p.add(box(10, 10));
        placed.setPos(30, 5);
        placed.setSize(40, 8);
        // A filled child ignores its 10 x 10 preference. The 100 x 50 panel, less a margin of 2 on
        // each side, gives 2, 2, 96, 46.
        Widget filled = p.add(box(10, 10), LayoutData.filled().margin(Insets.all(2)));
        // Relative position 0.5 scales the panel size, which puts the corner at 50, 25, while the
        // child keeps its preferred 6 x 4.
        Widget relative = p.add(box(6, 4), LayoutData.create().relativePos(0.5f, 0.5f));
        p.layoutNow();
        assertEquals(new Rect(30, 5, 40, 8), placed.bounds());
        assertEquals(new Rect(2, 2, 96, 46), filled.bounds());
        assertEquals(new Rect(50, 25, 6, 4), relative.bounds());
        // The measured width 70 is the right edge of the explicitly placed child, 30 + 40.
        assertEquals(new Size(30 + 40, 10 + 4), p.layoutStrategy().measure(p));
    }

    @Test
    void anchorPlacesFromTheAnchorPoint() {
        Panel p = panel(192, 100).layout(AnchorLayout.INSTANCE);
        // BOTTOM_RIGHT puts the child's corner on the panel's corner, and the offset then shifts
        // it: x = 192 - 40 - 2 = 150, y = 100 - 10 - 1 = 89.
        Widget right = p.add(box(40, 10), LayoutData.anchored(Anchor.BOTTOM_RIGHT).offset(-2, -1));
        // The height override replaces the measured 10, and CENTER halves what is left: x = (192 -
        // 40) / 2 = 76, y = (100 - 20) / 2 = 40.
        Widget center = p.add(box(40, 10), LayoutData.anchored(Anchor.CENTER).height(20));
        p.layoutNow();
        assertEquals(new Rect(150, 89, 40, 10), right.bounds());
        assertEquals(new Rect(76, 40, 40, 20), center.bounds());
    }

    @Test
    void linearSharesSpareSpaceByWeightAndAlignsAcross() {
        // CENTER on the cross axis centres the 10-high children in 30, at y 10, unless a child
        // fills.
        Panel p = panel(100, 30).layout(LinearLayout.horizontal(2).crossAlign(Align.CENTER));
        Widget fixed = p.add(box(5, 10), LayoutData.create().width(20));
        Widget one = p.add(box(5, 10), LayoutData.weighted(1));
        Widget hidden = p.add(box(50, 10));
        // A hidden child takes neither space nor a gap, which is why only two gaps are counted
        // below.
        hidden.setVisible(false);
        Widget three = p.add(box(5, 10), LayoutData.weighted(3).fill(true).margin(new Insets(1, 0, 0, 0)));
        p.layoutNow();
        // 100 - 20 - 1 (margin) - 2 gaps of 2 = 75 spare: 19 and 56 after rounding the running end.
        assertEquals(new Rect(0, 10, 20, 10), fixed.bounds());
        assertEquals(new Rect(22, 10, 19, 10), one.bounds());
        assertEquals(new Rect(44, 0, 56, 30), three.bounds());
        // The measured width adds the fixed 20, the two preferred widths of 5, the margin of 1 and
        // two gaps of 2. The hidden 50-wide child adds nothing.
        assertEquals(new Size(20 + 5 + 5 + 1 + 4, 10), p.layoutStrategy().measure(p));
    }

    @Test
    void linearPacksToTheEndAndFillsAcross() {
        // Children 20 and 30 high with one gap of 4 use 54 of the 100. END packing therefore
        // starts the first at 46 and the second at 46 + 20 + 4 = 70.
        Panel p = panel(40, 100).layout(LinearLayout.vertical(4).mainAlign(Align.END).fillCross(true));
        Widget a = p.add(box(10, 20));
        // The per-child crossAlign and width win over the layout's fillCross: the child is 8 wide
        // and pushed to the right edge at 40 - 8 = 32.
        Widget b = p.add(box(10, 30), LayoutData.create().crossAlign(Align.END).width(8));
        p.layoutNow();
        assertEquals(new Rect(0, 46, 40, 20), a.bounds());
        assertEquals(new Rect(32, 70, 8, 30), b.bounds());
    }

    @Test
    void gridSplitsOrRepeatsCells() {
        // Two columns and two rows with gaps of 2 split 102 x 52 into cells of (102 - 2) / 2 = 50
        // by (52 - 2) / 2 = 25.
        Panel p = panel(102, 52).layout(GridLayout.split(2, 2, 2, 2));
        Widget a = p.add(box(10, 10), LayoutData.filled());
        // The second child falls into the next cell at x 52 and is centred there: 52 + (50 - 10) /
        // 2 = 72, and y = (25 - 10) / 2 rounds down to 7.
        Widget b = p.add(box(10, 10), LayoutData.anchored(Anchor.CENTER));
        Widget c = p.add(box(10, 10), LayoutData.filled().at(1, 1));
        p.layoutNow();
        assertEquals(new Rect(0, 0, 50, 25), a.bounds());
        assertEquals(new Rect(72, 7, 10, 10), b.bounds());
        assertEquals(new Rect(52, 27, 50, 25), c.bounds());

        Panel fixed = panel(100, 100).layout(GridLayout.fixed(2, 20, 10, 1, 1));
        for (int i = 0; i < 5; i++) fixed.add(box(4, 4), LayoutData.filled());
        fixed.layoutNow();
        // Five children in two columns take three rows.
        assertEquals(new Rect(0, 22, 20, 10), fixed.children().get(4).bounds());
        // The measured size is two 20-wide columns plus one gap, 41, by three 10-high rows plus
        // two gaps, 32.
        assertEquals(new Size(41, 32), fixed.layoutStrategy().measure(fixed));
    }

    @Test
    void flowWrapsAtTheEdgeAndOnLineBreak() {
        // b starts at 20 + 2 = 22. c would end at 64, past the width of 50, so it wraps to y = 10
        // + 3, the line's tallest child plus the vertical gap.
        Panel p = panel(50, 100).layout(FlowLayout.create(2, 3));
        Widget a = p.add(box(20, 10));
        Widget b = p.add(box(20, 6));
        Widget c = p.add(box(20, 10));
        Widget d = p.add(box(5, 5), LayoutData.create().lineBreak(true));
        p.layoutNow();
        assertEquals(new Rect(22, 0, 20, 6), b.bounds());
        assertEquals(new Rect(0, 13, 20, 10), c.bounds());
        // The forced break starts a third line at 13 + 10 + 3 = 26.
        assertEquals(new Rect(0, 26, 5, 5), d.bounds());
        // Measuring ignores the panel's width and wraps only at the forced break. The first three
        // fit on one line, 3 * 20 + 2 * 2 = 64 wide, and the break adds a line: 10 + 3 + 5 = 18.
        assertEquals(new Size(64, 18), p.layoutStrategy().measure(p));
    }

    @Test
    void tableSolvesFixedAutoAndStarTracks() {
        // Column 30 is fixed, auto takes the preferred width 12, and the star column gets the
        // rest: 100 - 30 - 12 - 2 * 2 = 54. The single star row takes all 40.
        Panel p = panel(100, 40).layout(TableLayout.create(3, 1).gap(2, 0).columnSizes("30,auto,*").rowSizes("*"));
        Widget a = p.add(box(5, 5), LayoutData.filled());
        Widget b = p.add(box(12, 5), LayoutData.filled());
        Widget c = p.add(box(5, 5), LayoutData.filled());
        p.layoutNow();
        assertEquals(new Rect(0, 0, 30, 40), a.bounds());
        assertEquals(new Rect(32, 0, 12, 40), b.bounds());
        assertEquals(new Rect(46, 0, 54, 40), c.bounds());
    }
}
