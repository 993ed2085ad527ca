package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

/**
 * Children left to right in rows, at their fixed or preferred size; a row ends where the next
 * child would pass the right edge, or before a child with {@code lineBreak}.
 */
public final class FlowLayout implements Layout {
    private final int gapX;
    private final int gapY;

    private FlowLayout(int gapX, int gapY) {
        this.gapX = gapX;
        this.gapY = gapY;
    }

    public static FlowLayout create(int gapX, int gapY) {
        return new FlowLayout(gapX, gapY);
    }

    @Override
    public void apply(Panel panel, Rect content) {
        int x = content.x();
        int y = content.y();
        int rowHeight = 0;
        boolean rowStarted = false;
        for (Widget child : panel.children()) {
            if (!child.isVisible()) continue;
            LayoutData data = child.layoutData();
            Insets m = data.margin();
            Size size = Layout.childSize(child);
            int outerW = size.w() + m.horizontal();
            // A child wider than the whole row still gets a row of its own rather than none.
            if (rowStarted && (data.lineBreak() || x + outerW > content.right())) {
                x = content.x();
                y += rowHeight + gapY;
                rowHeight = 0;
            }
            child.setBounds(new Rect(x + m.left(), y + m.top(), size.w(), size.h()));
            x += outerW + gapX;
            rowHeight = Math.max(rowHeight, size.h() + m.vertical());
            rowStarted = true;
        }
    }

    /** The rows broken only where children ask for it: the widest row, and the rows stacked. */
    @Override
    public Size measure(Panel panel) {
        int width = 0;
        int height = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        boolean rowStarted = false;
        for (Widget child : panel.children()) {
            if (!child.isVisible()) continue;
            LayoutData data = child.layoutData();
            Size size = Layout.childSize(child);
            if (rowStarted && data.lineBreak()) {
                width = Math.max(width, rowWidth);
                height += rowHeight + gapY;
                rowWidth = 0;
                rowHeight = 0;
                rowStarted = false;
            }
            rowWidth += (rowStarted ? gapX : 0) + size.w() + data.margin().horizontal();
            rowHeight = Math.max(rowHeight, size.h() + data.margin().vertical());
            rowStarted = true;
        }
        return new Size(Math.max(width, rowWidth), height + rowHeight);
    }
}
