/*
 * Draws a framed inset track with an accent fill whose length is the supplier's value, read on
 * each paint and clamped to 0..1. vertical() swaps the natural size and makes the fill grow up
 * from the bottom edge.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.function.Supplier;

/** A bar filled to a fraction 0..1 read every frame; vertical bars fill upwards. */
public class ProgressBar extends Widget {
    private final Supplier<Float> progress;
    private boolean vertical;

    public ProgressBar(Supplier<Float> progress) {
        this.progress = progress;
    }

    public ProgressBar vertical() {
        this.vertical = true;
        invalidateLayout();
        return this;
    }

    @Override
    protected Size measure() {
        return vertical ? new Size(8, 60) : new Size(60, 8);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        g.fill(r, g.color(ColorToken.INSET_BG));
        g.outline(r, g.color(ColorToken.BORDER));
        // Clamped here, so a supplier giving 1.5 fills the whole inner rect and -0.2 fills
        // nothing.
        float f = Math.max(0, Math.min(1, progress.get()));
        // The fill sits one pixel inside the outline on every side.
        Rect inner = r.grow(-1);
        if (vertical) {
            // Example: inner height 58 and f 0.5 give h 29, filled from bottom - 29 down to the
            // bottom.
            int h = Math.round(inner.h() * f);
            g.fill(new Rect(inner.x(), inner.bottom() - h, inner.w(), h), g.color(ColorToken.ACCENT));
        } else {
            g.fill(new Rect(inner.x(), inner.y(), Math.round(inner.w() * f), inner.h()), g.color(ColorToken.ACCENT));
        }
    }
}
