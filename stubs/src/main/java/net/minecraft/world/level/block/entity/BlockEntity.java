// Stand-in for Minecraft's BlockEntity: a kind, a position and its saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos) {
        this.type = type;
        this.worldPosition = pos;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public CompoundTag saveWithoutMetadata() {
        return data.copy();
    }

    public void loadWithComponents(CompoundTag tag) {
        data = tag.copy();
    }

    /**
     * Does nothing here; the game marks the chunk for saving and updates comparators nearby.
     */
    public void setChanged() {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type) + " at " + worldPosition.toShortString();
    }
}
