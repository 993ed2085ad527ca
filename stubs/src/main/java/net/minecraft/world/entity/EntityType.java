// Stand-in for Minecraft's EntityType: a registered kind of entity.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<Entity> PIG = register("pig");
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand");

    /**
     * Builds a bare type with no factory, category or size, unlike the one Minecraft's
     * EntityType.Builder makes.
     */
    private static <T extends Entity> EntityType<T> register(String name) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>());
    }

    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }
}
