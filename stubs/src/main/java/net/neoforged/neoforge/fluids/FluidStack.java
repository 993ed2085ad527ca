// Stand-in for NeoForge's FluidStack: a fluid, an amount in millibuckets and components.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Lacks most of NeoForge's FluidStack methods, such as copy and isSameFluid.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);
    private final Fluid fluid;
    private final int amount;
    private DataComponentPatch components = DataComponentPatch.EMPTY;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public DataComponentPatch getComponentsPatch() {
        return components;
    }

    public void applyComponents(DataComponentPatch patch) {
        Map<Identifier, Object> merged = new HashMap<>(components.changes());
        merged.putAll(patch.changes());
        components = new DataComponentPatch(Map.copyOf(merged));
    }

    public Component getHoverName() {
        Identifier id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }
}
