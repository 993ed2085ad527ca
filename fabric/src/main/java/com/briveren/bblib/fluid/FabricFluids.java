/*
 * Converts between the millibucket FluidStack and Fabric's FluidVariant with droplet amounts.
 */
package com.briveren.bblib.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;

public final class FabricFluids {
    private FabricFluids() {}

    // Fabric measures fluids in droplets: 81 droplets per millibucket.
    public static int toMillibuckets(long droplets) {
        // Negative input becomes 0, division truncates and the result is capped at
        // Integer.MAX_VALUE, so 100 droplets gives 1 mB and loses 19.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, droplets) / 81L);
    }

    public static long toDroplets(int millibuckets) {
        // The max with 0L makes the product a long, so Integer.MAX_VALUE mB gives about 174
        // billion droplets without int overflow.
        return Math.max(0L, millibuckets) * 81L;
    }

    public static FluidStack fromVariant(FluidVariant variant, long droplets) {
        return new FluidStack(variant.getFluid(), toMillibuckets(droplets), variant.getComponentsPatch());
    }

    public static FluidVariant toVariant(FluidStack stack) {
        return FluidVariant.of(stack.getFluid(), stack.getComponentsPatch());
    }
}
