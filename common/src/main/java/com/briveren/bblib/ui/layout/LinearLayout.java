/*
 * Lays out a panel's visible children in one row or column. The setters fix the alignment and fill
 * options, and apply then makes two passes. The first pass sizes each child on both axes and sums
 * the main space taken; weighted children then split what is left, and the second pass walks a
 * position along the main axis to set each child's bounds. mainOf and crossOf let one code path
 * serve both rows and columns.
 */
package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * A row or a column. Along the main axis each child takes its fixed size, else its preferred
 * size; weighted children share the space left over by weight (then {@code mainAlign} has nothing
 * to place). Across, a filling child (or every child, with {@code fillCross}) takes the whole
 * width or height; the others keep their preferred size, placed by their own cross alignment
 * when it is not START, else by the layout's.
 */
public final class LinearLayout implements Layout {
    private final Axis axis;
    private final int gap;
    private Align mainAlign = Align.START;
    private Align crossAlign = Align.START;
    private boolean fillCross;

    private LinearLayout(Axis axis, int gap) {
        this.axis = axis;
        this.gap = gap;
    }

    public static LinearLayout vertical(int gap) {
        return new LinearLayout(Axis.VERTICAL, gap);
    }

    public static LinearLayout horizontal(int gap) {
        return new LinearLayout(Axis.HORIZONTAL, gap);
    }

    public LinearLayout mainAlign(Align align) {
        this.mainAlign = align;
        return this;
    }

    public LinearLayout crossAlign(Align align) {
        this.crossAlign = align;
        return this;
    }

    public LinearLayout fillCross(boolean fillCross) {
        this.fillCross = fillCross;
        return this;
    }

    @Override
    public void apply(Panel panel, Rect content) {
        boolean vertical = axis == Axis.VERTICAL;
        List<Widget> children = visible(panel);
        int n = children.size();
        // With no visible children there is nothing to place, and returning here also keeps the
        // gap count below from going negative.
        if (n == 0) return;
        int mainSpace = vertical ? content.h() : content.w();
        int crossSpace = vertical ? content.w() : content.h();
        int[] main = new int[n];
        int[] cross = new int[n];
        float weights = 0f;
        // Gaps sit only between children, so three children take two gaps; margins are added per
        // child below.
        int used = gap * (n - 1);
        for (int i = 0; i < n; i++) {
            Widget child = children.get(i);
            LayoutData data = child.layoutData();
            Size size = Layout.childSize(child);
            int crossRoom = Math.max(0, crossSpace - crossOf(data.margin()));
            int fixedCross = vertical ? data.fixedW() : data.fixedH();
            // A fixed cross size wins even over fill and is not cut to the room the margins leave;
            // otherwise a preferred size is capped at that room.
            cross[i] = fixedCross >= 0 ? fixedCross
                    : data.fill() || fillCross ? crossRoom : Math.min(vertical ? size.w() : size.h(), crossRoom);
            int fixedMain = vertical ? data.fixedH() : data.fixedW();
            // A fixed main size beats a weight; weighted children add nothing to used and get
            // their size only from the spare space later.
            if (fixedMain < 0 && data.weight() > 0f) {
                weights += data.weight();
            } else {
                // A column asks Layout.childMain for a main size at the cross width just chosen,
                // while a row takes the preferred width.
                main[i] = vertical ? Layout.childMain(child, Axis.VERTICAL, cross[i]) : size.w();
                used += main[i];
            }
            used += mainOf(data.margin());
        }
        int spare = Math.max(0, mainSpace - used);
        if (weights > 0f) {
            // Rounding the running end keeps the shares adding up to the spare space exactly.
            float passed = 0f;
            int assigned = 0;
            for (int i = 0; i < n; i++) {
                LayoutData data = children.get(i).layoutData();
                if ((vertical ? data.fixedH() : data.fixedW()) < 0 && data.weight() > 0f) {
                    passed += data.weight();
                    // For a spare of 10 and three weights of 1, the running ends round to 3, 7 and
                    // 10, giving shares of 3, 4 and 3.
                    int end = Math.round(spare * passed / weights);
                    main[i] = end - assigned;
                    assigned = end;
                }
            }
            spare = 0;
        }
        // The alignment offsets the whole run within the spare space; size 0 is passed because
        // spare already leaves out the children.
        int pos = mainAlign.place(vertical ? content.y() : content.x(), spare, 0);
        for (int i = 0; i < n; i++) {
            Widget child = children.get(i);
            LayoutData data = child.layoutData();
            Insets m = data.margin();
            pos += vertical ? m.top() : m.left();
            // START on a child means it defers, so a child cannot pick START against a layout set
            // to another alignment.
            Align align = data.crossAlign() != Align.START ? data.crossAlign() : crossAlign;
            int crossStart = vertical ? content.x() + m.left() : content.y() + m.top();
            int c = align.place(crossStart, Math.max(0, crossSpace - crossOf(m)), cross[i]);
            child.setBounds(vertical ? new Rect(c, pos, cross[i], main[i]) : new Rect(pos, c, main[i], cross[i]));
            // Each step moves past the child, its trailing margin and one gap; the gap after the
            // last child is never used.
            pos += main[i] + (vertical ? m.bottom() : m.right()) + gap;
        }
    }

    /** The children's main sizes, margins and gaps added up, and the widest across. */
    @Override
    public Size measure(Panel panel) {
        boolean vertical = axis == Axis.VERTICAL;
        List<Widget> children = visible(panel);
        // The max keeps an empty panel at zero; measure uses preferred sizes only, not fixed sizes
        // or weights.
        int main = gap * Math.max(0, children.size() - 1);
        int cross = 0;
        for (Widget child : children) {
            Size size = Layout.childSize(child);
            Insets m = child.layoutData().margin();
            main += (vertical ? size.h() : size.w()) + mainOf(m);
            cross = Math.max(cross, (vertical ? size.w() : size.h()) + crossOf(m));
        }
        return vertical ? new Size(cross, main) : new Size(main, cross);
    }

    private int mainOf(Insets m) {
        return axis == Axis.VERTICAL ? m.vertical() : m.horizontal();
    }

    private int crossOf(Insets m) {
        return axis == Axis.VERTICAL ? m.horizontal() : m.vertical();
    }

    /**
     * Hidden children are skipped entirely, so they take no gap or margin and get no new bounds.
     */
    private static List<Widget> visible(Panel panel) {
        List<Widget> out = new ArrayList<>();
        for (Widget child : panel.children()) {
            if (child.isVisible()) out.add(child);
        }
        return out;
    }
}
