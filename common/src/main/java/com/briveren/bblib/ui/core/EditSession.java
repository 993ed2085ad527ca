package com.briveren.bblib.ui.core;

import com.briveren.bblib.util.BooleanConsumer;

/**
 * An edit that ends exactly once, accepted or not. A layer bound to a session finishes it as not
 * accepted when it closes without an answer, so the callback always runs, and runs only once.
 */
public final class EditSession {
    private final BooleanConsumer onFinish;
    private boolean finished;

    private EditSession(BooleanConsumer onFinish) {
        this.onFinish = onFinish;
    }

    public static EditSession of(BooleanConsumer onFinish) {
        return new EditSession(onFinish);
    }

    /** Runs the callback with {@code accepted}; a second finish does nothing. */
    public void finish(boolean accepted) {
        if (finished) return;
        // Marked first, so a callback that closes the layer does not finish it again.
        finished = true;
        onFinish.accept(accepted);
    }

    public boolean isFinished() {
        return finished;
    }
}
