// Stand-in for Minecraft's BlockEntityType.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> CHEST = register("chest");
    public static final BlockEntityType<BlockEntity> FURNACE = register("furnace");
    public static final BlockEntityType<BlockEntity> SIGN = register("sign");

    private static BlockEntityType<BlockEntity> register(String name) {
        // Registered with no factory or valid blocks, unlike the game's types.
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name), new BlockEntityType<>());
    }
}
