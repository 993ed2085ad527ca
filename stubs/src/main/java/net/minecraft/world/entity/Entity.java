// Stand-in for Minecraft's Entity: a kind, a UUID, a position and the rest of its saved data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = new Vec3(0, 0, 0);
    private CompoundTag extra = new CompoundTag();

    public Entity(EntityType<?> type) {
        this.type = type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Component getName() {
        // CustomName is taken as plain text here; the game stores it as a serialized text
        // component.
        return extra.getString("CustomName").<Component>map(Component::literal).orElseGet(type::getDescription);
    }

    /** The entity's data: Pos, UUID and everything else it carries, as the game saves it. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only Pos, UUID and the tags kept from load are written; the game also writes motion,
        // rotation, air, fire and other fields.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(position.x()));
        pos.add(DoubleTag.valueOf(position.y()));
        pos.add(DoubleTag.valueOf(position.z()));
        tag.put("Pos", pos);
        long hi = uuid.getMostSignificantBits();
        long lo = uuid.getLeastSignificantBits();
        tag.putIntArray("UUID", new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
        extra.keySet().forEach(k -> tag.put(k, extra.get(k).copy()));
        return tag;
    }

    public void load(CompoundTag tag) {
        CompoundTag rest = tag.copy();
        if (rest.remove("Pos") instanceof ListTag pos && pos.size() == 3 && pos.getElementType() == Tag.TAG_DOUBLE) {
            setPos(((DoubleTag) pos.get(0)).value(), ((DoubleTag) pos.get(1)).value(), ((DoubleTag) pos.get(2)).value());
        }
        rest.getIntArray("UUID").filter(a -> a.length == 4).ifPresent(a -> uuid = new UUID(
                (long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
        rest.remove("UUID");
        extra = rest;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type) + " '" + getName().getString() + "' " + uuid;
    }
}
