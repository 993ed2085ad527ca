// Stand-in for Minecraft's BuiltInRegistries. As the game's bootstrap does, first use fills every registry:
// the classes holding entries load, and the entries no caller names are registered here by id.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Fluid> FLUID = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();

    static {
        for (Class<?> entries : List.of(Items.class, Fluids.class, EntityType.class, BlockEntityType.class)) {
            try {
                // A class whose loading led here is already loading, and this returns at once.
                Class.forName(entries.getName(), true, entries.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only the listed blocks, effects and sounds exist in this stub, so any other vanilla id
        // the game knows is missing here.
        for (String name : List.of("air", "stone", "oak_log", "birch_log", "chest", "furnace", "water", "fire")) {
            Registry.register(BLOCK, Identifier.withDefaultNamespace(name), new Block());
        }
        for (String name : List.of("speed", "slowness", "haste", "strength", "regeneration", "night_vision", "poison")) {
            Registry.register(MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect());
        }
        for (String name : List.of("block.chest.open", "block.furnace.fire_crackle", "entity.pig.ambient", "entity.player.levelup", "ui.button.click")) {
            Registry.register(SOUND_EVENT, Identifier.withDefaultNamespace(name), new SoundEvent());
        }
    }

    private BuiltInRegistries() {
    }
}
