package com.briveren.bblib.net;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;

/**
 * What a payload handler gets besides the payload: the player on the other end (the sender on the
 * server, the local player on the client) and a way to run work on the game thread.
 */
public record PayloadContext(Player player, Consumer<Runnable> enqueueWork) {
}
