package com.briveren.bblib.ui.color;

/** A semantic colour; a theme maps each to ARGB. In theme files the names are lower case. */
public enum ColorToken {
    WINDOW_BG,
    PANEL_BG,
    INSET_BG,
    HEADER_BG,
    BORDER,
    BORDER_SOFT,
    TEXT,
    TEXT_DIM,
    TEXT_TITLE,
    TEXT_DISABLED,
    ACCENT,
    ACCENT_DIM,
    FOCUS,
    HOVER,
    SELECTION,
    POSITIVE,
    NEGATIVE,
    BUTTON,
    BUTTON_HOVER,
    FIELD_BG
}
