// Stand-in for Minecraft's FluidModel: a fluid's textures and tint. The stand-in knows water and lava.
package net.minecraft.client.renderer.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public record FluidModel(Identifier stillTexture, @Nullable TintSource fluidTintSource) {
    private static final FluidModel WATER = new FluidModel(Identifier.withDefaultNamespace("block/water_still"), stack -> 0xFF3F76E4);
    private static final FluidModel LAVA = new FluidModel(Identifier.withDefaultNamespace("block/lava_still"), null);

    public interface TintSource {
        int colorAsStack(net.neoforged.neoforge.fluids.FluidStack stack);
    }

    /** Stand-in host: the model the client's model set holds for a fluid, if any. */
    public static @Nullable FluidModel get(Fluid fluid) {
        return fluid == Fluids.WATER ? WATER : fluid == Fluids.LAVA ? LAVA : null;
    }
}
