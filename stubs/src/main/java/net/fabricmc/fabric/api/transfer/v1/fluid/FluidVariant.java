// Stand-in for Fabric's FluidVariant: a fluid with its components.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;

public record FluidVariant(Fluid getFluid, DataComponentPatch getComponentsPatch) {
    public static FluidVariant of(Fluid fluid, DataComponentPatch components) {
        return new FluidVariant(fluid, components);
    }
}
