package com.briveren.bblib.ui.geom;

public enum Align {
    START, CENTER, END;

    /** Where a box of {@code size} starts when aligned in {@code space} pixels from {@code origin}. */
    public int place(int origin, int space, int size) {
        return switch (this) {
            case START -> origin;
            case CENTER -> origin + (space - size) / 2;
            case END -> origin + space - size;
        };
    }
}
