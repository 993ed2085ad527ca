/*
 * Maps a kind string to a Handler that writes edited NBT into its target. blockInfo and entityInfo
 * build the session info for the two built-in kinds, and apply reads the "kind" entry of that info
 * back to pick the handler. registerBuiltIn has to run before apply can handle those kinds, and
 * register adds further kinds.
 */
package com.briveren.bblib.nbtedit;

import com.briveren.bblib.BBLib;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Applies an accepted NBT edit to its target, by the kind named in the session info.
 */
public final class NbtResponseHandlers {
    @FunctionalInterface
    public interface Handler {
        void apply(ServerPlayer player, CompoundTag info, CompoundTag data);
    }

    /**
     * A ConcurrentHashMap, so each putIfAbsent check-and-insert is atomic.
     */
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    private NbtResponseHandlers() {
    }

    /** Runs on every server start in one process, so a second call keeps what is there. */
    public static void registerBuiltIn() {
        HANDLERS.putIfAbsent("block", NbtResponseHandlers::applyBlock);
        HANDLERS.putIfAbsent("entity", NbtResponseHandlers::applyEntity);
    }

    /**
     * Unlike registerBuiltIn, a taken kind throws; register("block", h) after registerBuiltIn
     * fails.
     */
    public static void register(String kind, Handler handler) {
        if (HANDLERS.putIfAbsent(kind, handler) != null) {
            throw new IllegalArgumentException("NBT response handler already registered for " + kind);
        }
    }

    /** Returns false when no handler knows the kind in info. */
    public static boolean apply(ServerPlayer player, CompoundTag info, CompoundTag data) {
        // Info without a kind string is looked up under the empty string.
        Handler handler = HANDLERS.get(info.getString("kind").orElse(""));
        if (handler == null) {
            BBLib.LOGGER.warn("No NBT response handler for {}", info);
            return false;
        }
        handler.apply(player, info, data);
        return true;
    }

    public static CompoundTag blockInfo(BlockPos pos) {
        CompoundTag info = new CompoundTag();
        info.putString("kind", "block");
        // Stored as an x, y, z array, so (10, 64, -3) becomes [10, 64, -3]; applyBlock reads
        // indices 0 to 2 back.
        info.putIntArray("pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
        return info;
    }

    public static CompoundTag entityInfo(UUID uuid) {
        CompoundTag info = new CompoundTag();
        info.putString("kind", "entity");
        // Stored in string form and parsed back with UUID.fromString in applyEntity.
        info.putString("uuid", uuid.toString());
        return info;
    }

    private static void applyBlock(ServerPlayer player, CompoundTag info, CompoundTag data) {
        // Info without a pos array throws here.
        int[] p = info.getIntArray("pos").orElseThrow();
        // The lookup uses the player's current level; the info holds no dimension.
        BlockEntity blockEntity = player.level().getBlockEntity(new BlockPos(p[0], p[1], p[2]));
        // A block entity that is gone by now is skipped with no message to the player.
        if (blockEntity != null) {
            blockEntity.loadWithComponents(data);
            // Marks the block entity as changed after loading the new data.
            blockEntity.setChanged();
            player.sendSystemMessage(Component.translatable("commands.bblib.nbt.applied", blockEntity.getBlockPos().toShortString()));
        }
    }

    private static void applyEntity(ServerPlayer player, CompoundTag info, CompoundTag data) {
        Entity entity = player.level().getEntity(UUID.fromString(info.getString("uuid").orElseThrow()));
        if (entity != null) {
            // The data carries a UUID too; the entity keeps its own.
            UUID uuid = entity.getUUID();
            // load would take the UUID from the edited data, so the old one is restored right
            // after.
            entity.load(data);
            entity.setUUID(uuid);
            player.sendSystemMessage(Component.translatable("commands.bblib.nbt.applied", entity.getName()));
        }
    }
}
