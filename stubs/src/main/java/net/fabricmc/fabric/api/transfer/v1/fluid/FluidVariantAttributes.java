// Stand-in for Fabric's FluidVariantAttributes: a fluid's name is its block's name.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class FluidVariantAttributes {
    private FluidVariantAttributes() {
    }

    public static Component getName(FluidVariant variant) {
        Identifier id = BuiltInRegistries.FLUID.getKey(variant.getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }
}
