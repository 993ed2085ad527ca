/*
 * Mixin accessor that exposes the two containers held by a CompoundContainer, so callers can reach
 * each half directly.
 */
package com.briveren.bblib.mixin;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompoundContainer.class)
public interface CompoundContainerAccessor {
    @Accessor("container1")
    Container bblib$container1();

    @Accessor("container2")
    Container bblib$container2();
}
