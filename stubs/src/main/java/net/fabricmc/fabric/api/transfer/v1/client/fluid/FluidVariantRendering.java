// Stand-in for Fabric's FluidVariantRendering: water takes the default water tint, other fluids none.
package net.fabricmc.fabric.api.transfer.v1.client.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.world.level.material.Fluids;

public final class FluidVariantRendering {
    private FluidVariantRendering() {
    }

    public static int getColor(FluidVariant variant) {
        return variant.getFluid() == Fluids.WATER ? 0xFF3F76E4 : -1;
    }
}
