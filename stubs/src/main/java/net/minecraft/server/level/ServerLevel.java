// Stand-in for Minecraft's ServerLevel: block entities by position and the entities (players included).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class ServerLevel {
    private final MinecraftServer server;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public Iterable<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    public boolean addFreshEntity(Entity entity) {
        // Adds every entity and returns true here; the game returns false for a UUID it already
        // holds.
        return entities.add(entity);
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        return entities.stream().filter(e -> e.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** The stand-in world is loaded from -256 to 255 on x and z, and from -64 to 319 in height. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getX() >= -256 && pos.getX() < 256 && pos.getZ() >= -256 && pos.getZ() < 256;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Height is fixed here; the game reads the dimension's build limits.
        return pos.getY() >= -64 && pos.getY() < 320 && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }
}
