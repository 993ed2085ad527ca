/*
 * Paints a one-pixel line in the soft border color through the middle of its box, across or down
 * by the given axis. Its natural size is 100 long and 3 thick.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

/** A thin rule through the middle of its box, across or down. */
public class Separator extends Widget {
    private final Axis axis;

    public Separator(Axis axis) {
        this.axis = axis;
    }

    @Override
    protected Size measure() {
        return axis == Axis.HORIZONTAL ? new Size(100, 3) : new Size(3, 100);
    }

    @Override
    protected void paint(UiGraphics g) {
        int color = g.color(ColorToken.BORDER_SOFT);
        if (axis == Axis.HORIZONTAL) {
            // The line spans x 0 to width - 1; at the natural height of 3 it lands on row 1, the
            // middle.
            g.hLine(0, width() - 1, height() / 2, color);
        } else {
            g.vLine(width() / 2, 0, height() - 1, color);
        }
    }
}
