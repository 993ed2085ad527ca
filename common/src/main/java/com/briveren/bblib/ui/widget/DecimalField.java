package com.briveren.bblib.ui.widget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.function.DoubleConsumer;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A numeric text field with range enforcement, snapping and wheel stepping.
 *
 * <p>Committing or pressing enter with a value outside the range snaps it to the nearest bound.
 * While typing, only values clearly beyond a bound are snapped. Formatted values use a decimal
 * point and no exponent (via {@link BigDecimal}).</p>
 */
public class DecimalField extends TextField {
    /** Characters accepted while typing: an optional sign, digits, one optional decimal point. */
    private static final Pattern PARTIAL = Pattern.compile("-?\\d*(\\.\\d*)?");

    /**
     * These extremes double as "unbounded" markers: validationError compares against them to pick
     * a min-only or max-only message.
     */
    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;
    private double step = 1.0;
    /** Fixed decimal places after formatting, or -1 for plain shortest formatting. */
    private int places = -1;
    private boolean snapping;

    public DecimalField() {
        // Drafts such as "", "-", "." and "-." pass the filter but do not parse; they read as zero
        // (clamped) in doubleValue.
        filter(text -> PARTIAL.matcher(text).matches());
        // The wheel steps from the clamped current value and clamps again, so it never leaves the
        // range.
        onScroll((text, up) -> Optional.of(format(clamp(doubleValue() + (up ? step : -step)))));
    }

    public DecimalField range(double min, double max) {
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        // Existing text is forced into the new range immediately, except when a snap is already
        // replacing the text.
        if (!snapping) {
            snap(true);
        }
        return this;
    }

    public DecimalField step(double step) {
        // A zero or negative step falls back to 1.0, so the wheel always moves the value.
        this.step = step > 0 ? step : 1.0;
        return this;
    }

    /** Pins the number of decimal places used when formatting the value. */
    public DecimalField places(int places) {
        this.places = places;
        return this;
    }

    public DecimalField onValue(DoubleConsumer consumer) {
        responder(text -> consumer.accept(doubleValue()));
        return this;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    public double step() {
        return step;
    }

    private double clamp(double value) {
        return Math.max(min, Math.min(max, value));
    }

    @Nullable
    private static Double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** The current value, clamped to the range. An unparsable draft reads as zero (or the bound). */
    public double doubleValue() {
        Double parsed = parse(value());
        return clamp(parsed == null ? 0.0 : parsed);
    }

    /** Sets the value, formatting it canonically and applying the range. */
    public void setValue(double value) {
        setValue(format(clamp(value)));
    }

    public String format(double value) {
        BigDecimal decimal = BigDecimal.valueOf(value);
        if (places >= 0) {
            return decimal.setScale(places, RoundingMode.HALF_UP).toPlainString();
        }
        // Shortest form without exponent: 2.50 gives "2.5" and 1000.0 gives "1000". With places 2,
        // 2.345 gives "2.35" (HALF_UP).
        String plain = decimal.stripTrailingZeros().toPlainString();
        return plain.equals("-0") ? "0" : plain;
    }

    @Override
    @Nullable
    public Component validationError() {
        Double parsed = parse(value());
        // Only parsable out-of-range drafts get a range message; unparsable ones defer to the base
        // validation.
        if (parsed != null && (parsed < min || parsed > max)) {
            if (min == -Double.MAX_VALUE) {
                return Component.translatable("bblib.validation.max", format(max));
            }
            if (max == Double.MAX_VALUE) {
                return Component.translatable("bblib.validation.min", format(min));
            }
            return Component.translatable("bblib.validation.range", format(min), format(max));
        }
        return super.validationError();
    }

    @Override
    public void commit() {
        snap(true);
        super.commit();
    }

    @Override
    protected boolean onEnter() {
        snap(true);
        return super.onEnter();
    }

    @Override
    protected void onChanged() {
        if (!snapping) {
            snap(false);
        }
    }

    /**
     * While typing, out-of-range values snap only once the draft is clearly beyond the bound: a
     * positive number above the maximum, or a negative number below the minimum. Small values typed
     * in passing ("2") survive ranges whose minimum is larger ("20") untouched.
     */
    private boolean snapsWhileTyping(double value) {
        // With range 20..50, "2" and "-" stay while typing but "60" becomes "50". With range
        // -50..-20, "-5" stays but "-60" becomes "-50".
        return (value > max && value > 0) || (value < min && value < 0);
    }

    /** Replaces an out-of-range parsable draft with its formatted clamp; unparsable drafts stay. */
    private void snap(boolean force) {
        Double parsed = parse(value());
        if (parsed == null) {
            return;
        }
        double clamped = clamp(parsed);
        // In-range values keep the text as typed; "5.0" is not reformatted to "5".
        if (parsed.doubleValue() == clamped) {
            return;
        }
        if (!force && !snapsWhileTyping(parsed)) {
            return;
        }
        // The flag stops onChanged and range from starting another snap while replaceText is
        // running.
        snapping = true;
        try {
            replaceText(format(clamped));
        } finally {
            snapping = false;
        }
    }
}
