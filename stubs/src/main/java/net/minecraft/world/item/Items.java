// Stand-in for Minecraft's Items: a few vanilla items, and the item tags a data pack would give them.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIAMOND = register("diamond");
    public static final Item ENCHANTED_BOOK = register("enchanted_book");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item BIRCH_LOG = register("birch_log");
    public static final Item CHEST = register("chest");
    public static final Item FURNACE = register("furnace");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg");

    static {
        // Binds these tags in code when the class loads, whereas Minecraft takes item tags only
        // from data packs and rebinds them on each reload.
        tag("logs", OAK_LOG, BIRCH_LOG);
        tag("swords", IRON_SWORD, DIAMOND_SWORD);
    }

    private Items() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item());
    }

    private static void tag(String name, Item... items) {
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), List.of(items));
    }
}
