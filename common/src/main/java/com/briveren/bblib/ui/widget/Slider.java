/*
 * Holds a value in [min, max], set by pressing or dragging. seek maps the pointer x to a fraction
 * of the track and passes the result to setValue, the one place that snaps and clamps. paint
 * places the handle over the same track length, width minus the handle, so the handle follows the
 * pointer. The label and the formatted value are centered on the track.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A value between two bounds, set by pressing or dragging along the track. With a step the value
 * snaps to min + n * step; with step 0 it is continuous. The track shows the label and the value.
 */
public class Slider extends Widget {
    public static final int HEIGHT = 14;
    private static final int HANDLE = 6;

    private final double min;
    private final double max;
    private double step;
    private double value;
    @Nullable private Component label;

    public Slider(double min, double max) {
        // Swapped bounds are reordered, so Slider(10, 0) ranges over 0..10 and starts at 0.
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        this.value = this.min;
    }

    /** 0 or less: continuous. */
    public Slider step(double step) {
        this.step = Math.max(0, step);
        // Re-snaps the current value to the new step.
        setValue(value);
        return this;
    }

    public Slider label(@Nullable Component label) {
        this.label = label;
        return this;
    }

    public double value() {
        return value;
    }

    /** Snapped to the step and clamped to the bounds. */
    public void setValue(double value) {
        double v = value;
        if (step > 0) {
            // In decimals, so a step of 0.1 lands on 0.3 rather than 0.30000000000000004.
            long n = Math.round((value - min) / step);
            v = BigDecimal.valueOf(min).add(BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(n))).doubleValue();
        }
        // Clamping after the snap pulls a snap point that lands past max back to max.
        this.value = Math.max(min, Math.min(max, v));
    }

    private void seek(double lx) {
        // Half the handle is taken off so the handle's center follows the pointer. Math.max(1,
        // ...) keeps the divisor positive when the widget is no wider than the handle. Example:
        // width 106 and lx 53 give (53 - 3) / 100 = 0.5.
        double fraction = (lx - HANDLE / 2.0) / Math.max(1, width() - HANDLE);
        setValue(min + Math.max(0, Math.min(1, fraction)) * (max - min));
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        if (button != 0) return false;
        seek(lx);
        return true;
    }

    @Override
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        if (button != 0) return false;
        seek(lx);
        return true;
    }

    @Override
    @Nullable
    protected CursorType ownCursor() {
        return isEnabled() ? CursorType.HAND : null;
    }

    @Override
    protected Size measure() {
        return new Size(100, HEIGHT);
    }

    /** Up to two decimals, without trailing zeros. */
    private String format() {
        // Example: 3.14159 shows as "3.14", 2.0 as "2" and 100.0 as "100", since toPlainString
        // writes no exponent.
        String plain = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return plain.equals("-0") ? "0" : plain;
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        boolean enabled = isEnabled();
        g.fill(r, g.color(ColorToken.FIELD_BG));
        g.outline(r, g.color(ColorToken.BORDER));
        // When min equals max the fraction is 0 rather than a division by zero.
        double fraction = max > min ? (value - min) / (max - min) : 0;
        // Example: width 106 at the halfway value gives round(0.5 * 100) = 50, so the handle
        // covers x 50 to 55.
        Rect handle = new Rect((int) Math.round(fraction * (r.w() - HANDLE)), 0, HANDLE, r.h());
        g.fill(handle, g.color(!enabled ? ColorToken.BUTTON : isHovered() ? ColorToken.BUTTON_HOVER : ColorToken.ACCENT_DIM));
        g.outline(handle, g.color(ColorToken.BORDER));
        Component text = label == null ? Component.literal(format())
                : Component.empty().append(label).append(": " + format());
        // The text is centered horizontally by its measured width, and at HEIGHT 14 it sits at y
        // 3.
        g.text(text, (r.w() - g.textWidth(text)) / 2, (r.h() - 8) / 2,
                g.color(enabled ? ColorToken.TEXT : ColorToken.TEXT_DISABLED), true);
    }
}
