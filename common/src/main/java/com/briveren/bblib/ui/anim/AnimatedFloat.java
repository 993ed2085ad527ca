package com.briveren.bblib.ui.anim;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * A float that eases toward a target over a duration, queried per frame.
 *
 * <p>Animation is explicit and caller-driven: {@link #animateTo(float, long)} sets a new target,
 * {@link #get()} returns the current interpolated value. No global tick registry, no async.
 * Re-targeting mid-flight starts from the current interpolated value so motion stays continuous.
 * {@code duration == 0} resolves instantly.
 */
public final class AnimatedFloat {
    private float from;
    private float to;
    private long startTime;
    private long duration;
    private Easing easing = Easing.EASE_OUT;

    public AnimatedFloat(float initial) {
        this.from = initial;
        this.to = initial;
        this.startTime = Util.getMillis();
        this.duration = 0L;
    }

    public AnimatedFloat easing(Easing easing) {
        this.easing = easing;
        return this;
    }

    /** Snap to a value with no animation. */
    public void set(float value) {
        this.from = value;
        this.to = value;
        // startTime is left as is; with a zero duration get() never reads it.
        this.duration = 0L;
    }

    /** Ease toward {@code target} over {@code durationMs}. */
    public void animateTo(float target, long durationMs) {
        // Same target with a nonzero duration is a no-op, so calling this every frame does not
        // restart the clock.
        if (target == to && duration > 0L) return; // already heading there
        // Sampled before startTime moves, so the new leg starts from the value currently shown.
        this.from = get();
        this.to = target;
        this.startTime = Util.getMillis();
        // Negative durations clamp to 0, which get() resolves instantly.
        this.duration = Math.max(0L, durationMs);
    }

    public float target() {
        return to;
    }

    /** Current value, eased between the start and the target. */
    public float get() {
        if (duration <= 0L) return to;
        long elapsed = Util.getMillis() - startTime;
        if (elapsed >= duration) return to;
        // Linear fraction in [0, 1) before easing; e.g. 150 ms into 300 ms gives 0.5.
        float t = easing.apply((float) elapsed / (float) duration);
        return Mth.lerp(t, from, to);
    }

    public boolean isAnimating() {
        return duration > 0L && (Util.getMillis() - startTime) < duration;
    }
}
