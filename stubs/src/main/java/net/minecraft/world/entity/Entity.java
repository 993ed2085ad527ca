// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }
}
