// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class Player extends Entity {
    private final String name;

    /**
     * Takes a name only, where Minecraft's Player also needs a level and profile.
     */
    public Player(String name) {
        super(EntityType.PLAYER);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }
}
