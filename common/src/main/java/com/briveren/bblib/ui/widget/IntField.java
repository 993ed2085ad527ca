package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.geom.Size;

import java.util.Optional;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * An integer field with the rules of {@link DecimalField}: out-of-range values snap to the nearest
 * bound on commit and Enter, and while typing once clearly beyond a bound; the wheel steps within
 * the range.
 */
public class IntField extends TextField {
    /** Characters accepted while typing: an optional sign and digits. */
    private static final Pattern PARTIAL = Pattern.compile("-?\\d*");
    private static final Pattern WHOLE = Pattern.compile("-?\\d+");

    /** These extremes double as "unbounded" markers for the messages. */
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;
    private int step = 1;
    private boolean snapping;

    public IntField() {
        // Drafts "" and "-" pass the filter and read as zero (clamped) in intValue.
        filter(text -> PARTIAL.matcher(text).matches());
        onScroll((text, up) -> Optional.of(Integer.toString(clamp((long) intValue() + (up ? step : -step)))));
    }

    public IntField range(int min, int max) {
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        if (!snapping) {
            snap(true);
        }
        return this;
    }

    /** A zero or negative step falls back to 1. */
    public IntField step(int step) {
        this.step = step > 0 ? step : 1;
        return this;
    }

    public IntField onValue(IntConsumer consumer) {
        responder(text -> consumer.accept(intValue()));
        return this;
    }

    private int clamp(long value) {
        return (int) Math.max(min, Math.min(max, value));
    }

    /** Digits too long for a long saturate, so they still read as beyond a bound. */
    @Nullable
    private static Long parse(String text) {
        if (!WHOLE.matcher(text).matches()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException exception) {
            return text.startsWith("-") ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
    }

    /** The current value, clamped to the range; a draft reads as zero (or the bound). */
    public int intValue() {
        Long parsed = parse(value());
        return clamp(parsed == null ? 0 : parsed);
    }

    public void setValue(int value) {
        setValue(Integer.toString(clamp(value)));
    }

    @Override
    @Nullable
    public Component validationError() {
        Long parsed = parse(value());
        if (parsed != null && (parsed < min || parsed > max)) {
            if (min == Integer.MIN_VALUE) {
                return Component.translatable("bblib.validation.max", Integer.toString(max));
            }
            if (max == Integer.MAX_VALUE) {
                return Component.translatable("bblib.validation.min", Integer.toString(min));
            }
            return Component.translatable("bblib.validation.range", Integer.toString(min), Integer.toString(max));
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

    /** Replaces an out-of-range number with its bound; drafts stay. */
    private void snap(boolean force) {
        Long parsed = parse(value());
        if (parsed == null || parsed == clamp(parsed)) {
            return;
        }
        // While typing, only a positive number above the maximum or a negative one below the
        // minimum snaps: "2" on the way to "20" survives a minimum of 10.
        if (!force && !(parsed > max && parsed > 0) && !(parsed < min && parsed < 0)) {
            return;
        }
        snapping = true;
        try {
            replaceText(Integer.toString(clamp(parsed)));
        } finally {
            snapping = false;
        }
    }

    @Override
    protected Size measure() {
        return new Size(60, HEIGHT);
    }
}
