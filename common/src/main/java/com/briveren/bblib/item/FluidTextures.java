package com.briveren.bblib.item;

import com.briveren.bblib.fluid.FluidStack;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only look-ups of a fluid's model, shared by both loaders.
 */
public final class FluidTextures {
    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private FluidTextures() {
    }

    public static @Nullable FluidModel model(FluidStack stack) {
        return stack.isEmpty() ? null : FluidModel.get(stack.getFluid());
    }

    /** An empty stack, or a fluid without a model, shows the missing texture. */
    public static Identifier stillTexture(FluidStack stack) {
        FluidModel model = model(stack);
        return model == null ? MISSING : model.stillTexture();
    }
}
