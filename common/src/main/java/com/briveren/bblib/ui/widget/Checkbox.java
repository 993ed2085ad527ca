/*
 * Draws a square box with its label beside it. A left press flips the stored flag and then passes
 * the new state to the optional callback, while setChecked changes the flag without calling it.
 * measure and paint use the same box and gap constants, so the preferred width matches what is
 * drawn.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;
import com.briveren.bblib.util.BooleanConsumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A box and its label; a left press anywhere on it flips the box. */
public class Checkbox extends Widget {
    public static final int HEIGHT = 12;
    private static final int BOX = 10;
    private static final int GAP = 4;

    private final Component label;
    private boolean checked;
    @Nullable private BooleanConsumer onChange;

    public Checkbox(Component label) {
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    /** Sets the state without running the change callback. */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Runs with the new state after each press. */
    public Checkbox onChange(@Nullable BooleanConsumer onChange) {
        this.onChange = onChange;
        return this;
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        // Other buttons are declined, so the press is left for other handlers.
        if (button != 0) return false;
        checked = !checked;
        if (onChange != null) {
            onChange.accept(checked);
        }
        return true;
    }

    @Override
    @Nullable
    protected CursorType ownCursor() {
        return isEnabled() ? CursorType.HAND : null;
    }

    @Override
    protected Size measure() {
        int text = TextUtil.font().width(label);
        // With an empty label the width is just the box, 10; a label 30 wide gives 10 + 4 + 30 =
        // 44.
        return new Size(BOX + (text > 0 ? GAP + text : 0), HEIGHT);
    }

    @Override
    protected void paint(UiGraphics g) {
        boolean enabled = isEnabled();
        // The box is centred vertically: at the natural height of 12 it starts at y = 1.
        Rect box = new Rect(0, (height() - BOX) / 2, BOX, BOX);
        g.fill(box, g.color(ColorToken.FIELD_BG));
        g.outline(box, g.color(enabled && isHovered() ? ColorToken.FOCUS : ColorToken.BORDER_SOFT));
        if (checked) {
            // The mark is the box passed through grow(-2), drawn over the field fill, and is
            // greyed when the checkbox is disabled.
            g.fill(box.grow(-2), g.color(enabled ? ColorToken.ACCENT : ColorToken.TEXT_DISABLED));
        }
        // The label starts after the box and the gap, at x = 14.
        g.text(label, BOX + GAP, (height() - 8) / 2, g.color(enabled ? ColorToken.TEXT : ColorToken.TEXT_DISABLED));
    }
}
