package com.briveren.bblib.ui.core;

/**
 * A widget that can be the target of a ghost ingredient drag: {@link #acceptsGhost} tells
 * whether the dragged ingredient fits, {@link #acceptGhost} takes it.
 */
public interface GhostIngredientTarget {
    /**
     * Returns whether the dragged component would be taken by acceptGhost.
     */
    boolean acceptsGhost(Object component);

    void acceptGhost(Object component);
}
