/*
 * Registers the server's /bblib nbt block and /bblib nbt entity subcommands, which open an NBT
 * editor on the calling player's client for a block entity or an entity. Each one snapshots the
 * target's data, builds session info through NbtResponseHandlers and hands both to open with a
 * check that the same target still exists. open records the session in NbtEditSessions and only
 * then sends the NbtOpen payload. The edited data later returns as an NbtResult that must match
 * that session before it is applied.
 */
package com.briveren.bblib.command;

import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.nbtedit.NbtResponseHandlers;
import com.briveren.bblib.net.BBNetworking;
import com.briveren.bblib.platform.Services;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The server's /bblib commands. The client's /bblib tree sends the subcommands it lacks on to the
 * server, so these share the root with it.
 */
public final class BBCommands {
    /**
     * Its argument is the position's short string, such as "10, 64, -3".
     */
    private static final DynamicCommandExceptionType NO_BLOCK_ENTITY = new DynamicCommandExceptionType(
            pos -> Component.translatable("commands.bblib.nbt.block.none", pos));

    private BBCommands() {
    }

    /**
     * The nbt branch needs permission level 2; getLoadedBlockPos rejects an unloaded position
     * before openBlock runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("bblib")
                .then(Commands.literal("nbt")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("block")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> openBlock(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
                        .then(Commands.literal("entity")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .executes(ctx -> openEntity(ctx.getSource(), EntityArgument.getEntity(ctx, "target")))))));
    }

    /**
     * Looks the block entity up in the command source's level.
     */
    private static int openBlock(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            throw NO_BLOCK_ENTITY.create(pos.toShortString());
        }
        // The check compares the instance, so a block entity replaced at the same position after
        // the command no longer counts as the target.
        return open(source, NbtResponseHandlers.blockInfo(pos), blockEntity.saveWithoutMetadata(),
                () -> level.getBlockEntity(pos) == blockEntity, Component.literal(pos.toShortString()));
    }

    /**
     * The entity's data is saved without its type id, and the check looks the UUID up again in the
     * source's level and compares the instance.
     */
    private static int openEntity(CommandSourceStack source, Entity entity) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        return open(source, NbtResponseHandlers.entityInfo(entity.getUUID()), entity.saveWithoutId(new CompoundTag()),
                () -> level.getEntity(entity.getUUID()) == entity, entity.getName());
    }

    /** The session opens only when the editor can be sent, so a client without it leaves none behind. */
    private static int open(CommandSourceStack source, CompoundTag info, CompoundTag data, BooleanSupplier targetValid,
            Component target) throws CommandSyntaxException {
        // A source that is not a player fails here with a syntax exception, before any session is
        // stored.
        ServerPlayer player = source.getPlayerOrException();
        // The channel check comes first, so a client that cannot receive NbtOpen gets a failure
        // message and returns 0 with no session stored.
        if (!Services.NETWORK.hasChannel(player, BBNetworking.NBT_OPEN)) {
            source.sendFailure(Component.translatable("commands.bblib.nbt.no_channel"));
            return 0;
        }
        // The session is stored before the payload goes out, so it already exists when the
        // client's reply is handled.
        NbtEditSessions.put(player.getUUID(), info, targetValid);
        Services.NETWORK.sendTo(player, new BBNetworking.NbtOpen(info, data));
        source.sendSuccess(() -> Component.translatable("commands.bblib.nbt.opened", target), false);
        // Counts as one success for Brigadier.
        return 1;
    }
}
