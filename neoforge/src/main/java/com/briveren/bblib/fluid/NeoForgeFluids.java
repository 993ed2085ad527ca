package com.briveren.bblib.fluid;

/**
 * Conversions between the portable {@link FluidStack} and NeoForge's own fluid stack, for code
 * that has to hand data across that boundary.
 */
public final class NeoForgeFluids {
	private NeoForgeFluids() {
	}

	/** Wraps a NeoForge fluid stack as a portable {@link FluidStack}. */
	public static FluidStack fromStack(net.neoforged.neoforge.fluids.FluidStack stack) {
		// An empty NeoForge stack always becomes the shared EMPTY constant, so any component patch
		// on it is dropped.
		return stack.isEmpty() ? FluidStack.EMPTY
			: new FluidStack(stack.getFluid(), stack.getAmount(), stack.getComponentsPatch());
	}

	/** Converts a portable {@link FluidStack} to a NeoForge fluid stack. */
	public static net.neoforged.neoforge.fluids.FluidStack toStack(FluidStack stack) {
		if (stack.isEmpty()) {
			return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
		}
		net.neoforged.neoforge.fluids.FluidStack result =
			new net.neoforged.neoforge.fluids.FluidStack(stack.getFluid(), stack.getAmount());
		// The constructor used takes only fluid and amount, so the component patch is applied
		// afterwards to keep the stack's data.
		result.applyComponents(stack.getComponentsPatch());
		return result;
	}
}
