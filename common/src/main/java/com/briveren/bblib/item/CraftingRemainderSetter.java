package com.briveren.bblib.item;

import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Every Item implements this through a mixin; cast an item to it to change what crafting leaves
 * behind.
 */
public interface CraftingRemainderSetter {
    void bblib$setCraftingRemainder(@Nullable ItemStackTemplate template);
}
