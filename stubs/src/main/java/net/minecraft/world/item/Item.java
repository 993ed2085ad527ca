// Stand-in for Minecraft's Item. craftingRemainingItem is final, as vanilla's (a mixin target).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class Item {
    private final @Nullable ItemStackTemplate craftingRemainingItem;

    public Item() {
        // Always null here; the game sets it from the item's properties.
        this.craftingRemainingItem = null;
    }

    public @Nullable ItemStackTemplate getCraftingRemainder() {
        return craftingRemainingItem;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
