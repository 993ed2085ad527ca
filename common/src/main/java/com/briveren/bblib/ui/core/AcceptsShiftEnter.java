package com.briveren.bblib.ui.core;

/**
 * A focused widget that handles a shift-held Enter as a confirm/activate action.
 */
public interface AcceptsShiftEnter {
    /**
     * Called on a shift-held Enter, only when acceptsOnShiftEnter() returns true.
     */
    void onShiftEnter();

    /**
     * Whether shift-Enter is currently handled. Defaults to always on.
     */
    default boolean acceptsOnShiftEnter() {
        return true;
    }
}
