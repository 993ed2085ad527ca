/*
 * Checks FabricFluids' unit conversions and its FluidVariant round trip, at 81 droplets per
 * millibucket.
 */
package com.briveren.bblib.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class FabricFluidsTest {
    @Test
    void dropletsAndMillibuckets() {
        // 161 droplets is 1 mB with 80 droplets left over, so the result rounds down.
        assertEquals(1, FabricFluids.toMillibuckets(161));
        // Negative amounts clamp to zero in both directions.
        assertEquals(0, FabricFluids.toMillibuckets(-81));
        // A droplet count beyond int range clamps to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, FabricFluids.toMillibuckets(Long.MAX_VALUE));
        assertEquals(81_000, FabricFluids.toDroplets(1000));
        assertEquals(0, FabricFluids.toDroplets(-5));
        // Droplets are long, so Integer.MAX_VALUE times 81 stays exact.
        assertEquals(Integer.MAX_VALUE * 81L, FabricFluids.toDroplets(Integer.MAX_VALUE));
    }

    @Test
    void variantsKeepFluidAndComponents() {
        DataComponentPatch patch = new DataComponentPatch(Map.of(Identifier.parse("test:tint"), 3));
        // The variant drops the stack's amount of 5; the 810 droplets passed back in become 10 mB.
        FluidStack stack = FabricFluids.fromVariant(FabricFluids.toVariant(new FluidStack(Fluids.WATER, 5, patch)), 810);
        assertTrue(FluidStack.isSameFluidSameComponents(new FluidStack(Fluids.WATER, 1, patch), stack));
        assertEquals(10, stack.getAmount());
    }
}
