/*
 * Takes up space in a layout at a natural size fixed on construction; it paints nothing of its
 * own.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Size;

/** Empty space of a fixed natural size. */
public class Spacer extends Widget {
    private final Size size;

    public Spacer(int w, int h) {
        // Negative sizes become 0.
        this.size = new Size(Math.max(0, w), Math.max(0, h));
    }

    @Override
    protected Size measure() {
        return size;
    }
}
