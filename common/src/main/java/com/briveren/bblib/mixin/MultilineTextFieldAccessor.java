/*
 * Generates a getter and a setter for MultilineTextField's private selectCursor field, so callers
 * can read and move it directly.
 */
package com.briveren.bblib.mixin;

import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultilineTextField.class)
public interface MultilineTextFieldAccessor {
    @Accessor("selectCursor")
    int bblib$getSelectCursor();

    @Accessor("selectCursor")
    void bblib$setSelectCursor(int value);
}
