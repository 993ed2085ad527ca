package com.briveren.bblib.ui.geom;

/** A point of an area that a box is placed against; offsets are measured from that point. */
public enum Anchor {
    TOP_LEFT(Align.START, Align.START),
    TOP_CENTER(Align.CENTER, Align.START),
    TOP_RIGHT(Align.END, Align.START),
    CENTER_LEFT(Align.START, Align.CENTER),
    CENTER(Align.CENTER, Align.CENTER),
    CENTER_RIGHT(Align.END, Align.CENTER),
    BOTTOM_LEFT(Align.START, Align.END),
    BOTTOM_CENTER(Align.CENTER, Align.END),
    BOTTOM_RIGHT(Align.END, Align.END);

    private final Align horizontal;
    private final Align vertical;

    Anchor(Align horizontal, Align vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * A {@code w} x {@code h} box placed in {@code area}: a right anchor in a 192-wide area puts a
     * 40-wide box at 152, and an offset of -2 moves it to 150.
     */
    public Rect place(Rect area, int w, int h, int offsetX, int offsetY) {
        return new Rect(horizontal.place(area.x(), area.w(), w) + offsetX,
                vertical.place(area.y(), area.h(), h) + offsetY, w, h);
    }
}
