package com.briveren.bblib.nbtedit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side tracking of outstanding NBT edit sessions. Each open editor is registered here
 * with a copy of its root {@code CompoundTag}; when an edited result comes back, it is only
 * accepted if it matches the stored info, and the session is atomically removed from this map.
 *
 * <p>Single-use semantics are critical: a replayed result can't apply twice (the entry has
 * already been consumed) and a bogus result with no matching session is ignored entirely.
 */
public final class NbtEditSessions {

    /**
     * targetValid is checked only when a matching result is consumed, so the target may disappear
     * while the editor is open.
     */
    private record Session(CompoundTag info, BooleanSupplier targetValid) {
    }

    private static final Map<UUID, Session> OPEN = new ConcurrentHashMap<>();

    private NbtEditSessions() {
    }

    /**
     * Stores a copy of {@code info} for {@code player}. Overwrites any prior session for that
     * player — there is at most one open NBT editor per player.
     */
    public static void put(UUID player, CompoundTag info) {
        // With no validity check, the session's target always counts as valid.
        put(player, info, () -> true);
    }

    public static void put(UUID player, CompoundTag info, BooleanSupplier targetValid) {
        // Stored as a copy so later changes to the caller's tag can't alter what consume compares
        // against.
        OPEN.put(player, new Session(info.copy(), targetValid));
    }

    /**
     * Returns a defensive copy of the session info for the given player, or {@code null}
     * if no session is open.
     */
    public static @Nullable CompoundTag get(UUID player) {
        Session session = OPEN.get(player);
        return session == null ? null : session.info().copy();
    }

    /**
     * If a session exists for {@code player} and its stored info equals {@code received},
     * removes the session and returns whether its target is still valid.
     * Returns false otherwise (no session, mismatched info, or already consumed).
     */
    public static boolean consume(UUID player, CompoundTag received) {
        Session session = OPEN.get(player);
        // The two-argument remove succeeds only if this exact session is still mapped. Concurrent
        // consumes, or a put in between, make all but one caller return false.
        if (session != null && session.info().equals(received) && OPEN.remove(player, session)) {
            // The session is already removed here, so a result whose target is no longer valid
            // still ends it.
            return session.targetValid().getAsBoolean();
        }
        return false;
    }

    /** Drops any open session for the given player. */
    public static void clear(UUID player) {
        OPEN.remove(player);
    }

    /** Drops all open sessions. */
    public static void clearAll() {
        OPEN.clear();
    }
}
