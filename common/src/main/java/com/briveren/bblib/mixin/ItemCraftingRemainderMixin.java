/*
 * Mixes CraftingRemainderSetter into every Item, so an item's crafting remainder template can be
 * replaced after the item is built. The shadowed field is marked mutable because Item declares it
 * final.
 */
package com.briveren.bblib.mixin;

import com.briveren.bblib.item.CraftingRemainderSetter;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Item.class)
public class ItemCraftingRemainderMixin implements CraftingRemainderSetter {
    @Shadow
    @Mutable
    @Final
    private @Nullable ItemStackTemplate craftingRemainingItem;

    @Override
    public void bblib$setCraftingRemainder(@Nullable ItemStackTemplate template) {
        // Passing null clears the remainder. The template is stored as given, with no copy, so the
        // caller and the item share the same object.
        this.craftingRemainingItem = template;
    }

}
