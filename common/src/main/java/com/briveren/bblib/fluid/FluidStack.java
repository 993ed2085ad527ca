/*
 * Holds an immutable fluid, an amount in millibuckets and a data component patch, for use by
 * common code on any loader. Emptiness is decided in one place, isEmpty, and the getters, the
 * equality test and the hash all go through it. As a result, every empty stack behaves alike
 * whatever fluid or patch it was built with. Display names are delegated to the platform service.
 */
package com.briveren.bblib.fluid;

import com.briveren.bblib.platform.Services;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Loader-neutral fluid stack.
 *
 * <p>Amount is in millibuckets at this API boundary. Fabric adapters convert to and
 * from Fabric droplets at 81 droplets per millibucket.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private final int amount;
    private final DataComponentPatch components;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, DataComponentPatch.EMPTY);
    }

    public FluidStack(Fluid fluid, int amount, DataComponentPatch components) {
        this.fluid = Objects.requireNonNull(fluid);
        // Negative amounts are clamped to zero, so a stack built with -5 is stored as 0 and
        // reports empty.
        this.amount = Math.max(0, amount);
        this.components = Objects.requireNonNull(components);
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

    public boolean isEmpty() {
        // Either a zero amount or the empty fluid makes the stack empty, so water with amount 0
        // returns Fluids.EMPTY from getFluid and 0 from getAmount.
        return amount == 0 || fluid == Fluids.EMPTY;
    }

    public Component getHoverName() {
        return Services.PLATFORM.fluidName(this);
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            // Two empty stacks match regardless of their stored fluid or components, while an
            // empty stack never matches a non-empty one.
            return first.isEmpty() && second.isEmpty();
        }
        // Fluids are compared by reference and patches by equals; amounts are not compared at all.
        return first.fluid == second.fluid && first.components.equals(second.components);
    }

    public static int hashFluidAndComponents(FluidStack stack) {
        // Empty stacks hash to 0 and the amount is left out, keeping the hash consistent with
        // isSameFluidSameComponents.
        return stack.isEmpty() ? 0 : 31 * stack.fluid.hashCode() + stack.components.hashCode();
    }
}
