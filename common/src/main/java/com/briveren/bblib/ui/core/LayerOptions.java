package com.briveren.bblib.ui.core;

import org.jetbrains.annotations.Nullable;

/** How a layer pushed on a {@link UiRoot} behaves. Both kinds close on an outside click by default. */
public final class LayerOptions {
    private final boolean modal;
    private boolean closeOnOutsideClick = true;
    @Nullable private EditSession session;

    private LayerOptions(boolean modal) {
        this.modal = modal;
    }

    /** A layer that shields everything below it from the pointer and the keyboard. */
    public static LayerOptions modal() {
        return new LayerOptions(true);
    }

    /** A popup, such as a menu: what lies outside it still shows hover. */
    public static LayerOptions popup() {
        return new LayerOptions(false);
    }

    public LayerOptions closeOnOutsideClick(boolean close) {
        this.closeOnOutsideClick = close;
        return this;
    }

    /** The session finished as not accepted when the layer closes without finishing it. */
    public LayerOptions session(@Nullable EditSession session) {
        this.session = session;
        return this;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean closesOnOutsideClick() {
        return closeOnOutsideClick;
    }

    @Nullable
    public EditSession session() {
        return session;
    }
}
