package com.briveren.bblib.ui.render;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;

/** Paints something for a widget, in its local pixels; also the shared row and title tints. */
@FunctionalInterface
public interface Painter {
    void paint(Widget widget, UiGraphics g);

    /** The wash under a selected row or an open menu title. */
    static void selectionTint(UiGraphics g, Rect rect) {
        g.fill(rect, g.color(ColorToken.SELECTION));
    }

    /** The wash under the row or title the pointer is over. */
    static void hoverTint(UiGraphics g, Rect rect) {
        g.fill(rect, g.color(ColorToken.HOVER));
    }
}
