package com.briveren.bblib.ui.anim;

/** Maps the linear progress of an animation, 0 to 1, to the eased progress. */
@FunctionalInterface
public interface Easing {
    /** Fast at first, slowing into the target (cubic). */
    Easing EASE_OUT = t -> {
        float rest = 1f - t;
        return 1f - rest * rest * rest;
    };

    float apply(float t);
}
