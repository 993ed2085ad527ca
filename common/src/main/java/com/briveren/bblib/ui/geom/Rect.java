package com.briveren.bblib.ui.geom;

/** An integer rectangle; {@code right()} and {@code bottom()} are exclusive. */
public record Rect(int x, int y, int w, int h) {
    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    /** The rectangle between two corners given in any order. */
    public static Rect fromCorners(int x0, int y0, int x1, int y1) {
        return new Rect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public int right() {
        return x + w;
    }

    public int bottom() {
        return y + h;
    }

    public int centerX() {
        return x + w / 2;
    }

    public int centerY() {
        return y + h / 2;
    }

    /** Half-open: the left and top edges are inside, the right and bottom edges are not. */
    public boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public boolean intersects(Rect other) {
        return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
    }

    public boolean isEmpty() {
        return w <= 0 || h <= 0;
    }

    /** Larger by {@code amount} on every side; a negative amount shrinks. */
    public Rect grow(int amount) {
        return new Rect(x - amount, y - amount, w + amount * 2, h + amount * 2);
    }

    /** Smaller by the insets; the size never drops below 0. */
    public Rect inset(Insets insets) {
        return new Rect(x + insets.left(), y + insets.top(),
                Math.max(0, w - insets.horizontal()), Math.max(0, h - insets.vertical()));
    }
}
