package com.briveren.bblib.ui.core;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A widget that owns its own validation. Returning {@code null} means valid.
 */
public interface Validatable {
    @Nullable
    Component validationError();

    default boolean isValid() {
        // Valid only when no error is returned; an empty component still counts as invalid.
        return validationError() == null;
    }
}
