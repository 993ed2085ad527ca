package com.briveren.bblib.ui.core;

import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

/** Places a panel's children inside its content area, which is given in the panel's child space. */
public interface Layout {
    /** Sets the bounds of every visible child inside {@code content}. */
    void apply(Panel panel, Rect content);

    /** The content size the children want; hidden children take no space. */
    Size measure(Panel panel);

    /** The size a layout gives a child: the fixed layout size where set, else the preferred size. */
    static Size childSize(Widget child) {
        LayoutData data = child.layoutData();
        Size preferred = child.preferredSize();
        return new Size(data.fixedW() >= 0 ? data.fixedW() : preferred.w(),
                data.fixedH() >= 0 ? data.fixedH() : preferred.h());
    }

    /**
     * The child's size along {@code axis} when it is {@code cross} pixels across: a fixed size where
     * set, else the height wrapped text needs at that width, or the preferred width.
     */
    static int childMain(Widget child, Axis axis, int cross) {
        LayoutData data = child.layoutData();
        if (axis == Axis.VERTICAL) {
            return data.fixedH() >= 0 ? data.fixedH() : child.heightForWidth(cross);
        }
        return data.fixedW() >= 0 ? data.fixedW() : child.preferredSize().w();
    }
}
