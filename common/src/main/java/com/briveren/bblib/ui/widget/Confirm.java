package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.UiRoot;

import net.minecraft.network.chat.Component;

/** A yes/no question as a {@link DialogWindow}: OK runs the action, Cancel does nothing. */
public final class Confirm {
    private Confirm() {
    }

    public static DialogWindow ask(UiRoot root, Component title, Component question, Runnable onYes) {
        DialogWindow dialog = new DialogWindow(title);
        dialog.main().add(new TextBlock(question), LayoutData.filled());
        dialog.onAccept(onYes);
        // Laid out once at the dialog's width, so the fitted height has the question as wrapped there.
        dialog.setSize(DialogWindow.DEFAULT_WIDTH, 0);
        dialog.layoutNow();
        return dialog.open(root);
    }
}
