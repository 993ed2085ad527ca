package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.EditSession;
import com.briveren.bblib.ui.core.LayerOptions;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Insets;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A small modal dialog: a {@link FormWindow} with a fixed width.
 *
 * <p>With an {@link EditSession} bound ({@link #open} does this) accepting or cancelling finishes
 * the session and removes the layer; the registered confirm or dismiss action runs when the session
 * finishes. Without a session the action runs directly.</p>
 */
public class DialogWindow extends FormWindow {
    public static final int DEFAULT_WIDTH = 220;

    private int dialogWidth = DEFAULT_WIDTH;
    @Nullable private Runnable onConfirm;
    @Nullable private Runnable onDismiss;
    @Nullable private EditSession session;

    public DialogWindow(Component title) {
        super(title);
        mainInset(Insets.all(6));
        // The base accept and cancel hooks always route through finish. The overrides below only
        // store the user actions, so callers cannot replace this routing.
        super.onAccept(() -> finish(true));
        super.onCancel(() -> finish(false));
    }

    public DialogWindow width(int width) {
        // Widths below 60 are raised to 60.
        dialogWidth = Math.max(60, width);
        return this;
    }

    /** Registers the accept action. */
    @Override
    public DialogWindow onAccept(Runnable onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }

    /** Registers the cancel action. */
    @Override
    public DialogWindow onCancel(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    /** True between {@link #open} and the finish of the {@link EditSession} (accept or cancel). */
    public boolean isOpen() {
        return session != null && !session.isFinished();
    }

    /** The dialog height its current body wants, including insets and footer chrome. */
    public int fittedHeight() {
        return effectiveTopHeight() + mainInset().vertical()
                + main().contentLength()
                + bottomHeight() + chromeInset() * 2 + padding().vertical();
    }

    /**
     * Sizes the dialog to its width and fitted height, capped to the screen, centers it, and pushes
     * it as a modal layer bound to a new {@link EditSession} that runs the registered actions.
     */
    public DialogWindow open(UiRoot root) {
        // The dialog is capped to the screen minus 20 but kept at least 60 wide. A 150-wide screen
        // gives 130; a 50-wide screen still gives 60.
        int w = Math.min(dialogWidth, Math.max(60, root.screenWidth() - 20));
        // The height is capped the same way with a floor of 40.
        int h = Math.min(fittedHeight(), Math.max(40, root.screenHeight() - 20));
        setSize(w, h);
        root.centerOnScreen(this);
        this.session = EditSession.of(accepted -> {
            // Actions are read when the session finishes, so onAccept or onCancel called after
            // open still takes effect.
            Runnable action = accepted ? onConfirm : onDismiss;
            if (action != null) {
                action.run();
            }
        });
        root.pushLayer(this, LayerOptions.modal().closeOnOutsideClick(false).session(session));
        return this;
    }

    /**
     * Finishes the bound session and removes the layer, or runs the action directly when no session
     * is bound.
     */
    private void finish(boolean accepted) {
        EditSession current = session;
        if (current == null) {
            Runnable action = accepted ? onConfirm : onDismiss;
            if (action != null) {
                action.run();
            }
            return;
        }
        UiRoot root = root();
        // The session finishes, running the chosen action, before the layer is removed. Without a
        // root, only the session is finished.
        current.finish(accepted);
        if (root != null) {
            root.removeLayer(this);
        }
    }
}
