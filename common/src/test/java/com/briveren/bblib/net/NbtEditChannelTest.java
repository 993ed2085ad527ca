package com.briveren.bblib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.command.BBCommands;
import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.nbtedit.NbtResponseHandlers;
import com.briveren.bblib.platform.Services;
import com.briveren.bblib.platform.TestNetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NbtEditChannelTest {
    static final ServerPlayer PLAYER = TestNetworkHelper.SENDER;
    static final ServerLevel LEVEL = PLAYER.level();
    static final BlockPos POS = new BlockPos(1, 64, 3);
    static final BlockEntity CHEST = new BlockEntity(BlockEntityType.CHEST, POS);
    final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void start() {
        BBNetworking.registerPayloads();
        NbtResponseHandlers.registerBuiltIn();
        BBCommands.register(LEVEL.getServer().getCommands().getDispatcher());
        LEVEL.setBlockEntity(CHEST);
        LEVEL.addFreshEntity(PLAYER);
    }

    void run(String command, int permission) {
        LEVEL.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(LEVEL.getServer(), LEVEL, PLAYER,
                PLAYER.position(), permission, c -> chat.add(c.getString())), command);
    }

    static CompoundTag tag(String key, int value) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(key, value);
        return tag;
    }

    @Test
    void nbtBlockOpensASessionAndSendsTheEditor() {
        run("/bblib nbt block 1 64 3", 2);
        assertEquals(List.of("Opened the NBT editor for 1, 64, 3"), chat);
        assertEquals(NbtResponseHandlers.blockInfo(POS), NbtEditSessions.get(PLAYER.getUUID()));
    }

    @Test
    void commandErrors() {
        run("/bblib nbt block 9 64 9", 2);
        run("/bblib nbt entity Nobody", 2);
        run("/bblib nosuch", 2);
        run("/bblib nbt block 1 64 3", 1);
        assertEquals(List.of("There is no block entity at 9, 64, 9", "No entity was found", "Incorrect argument for command",
                "bblib nosuch<--[HERE]", "Incorrect argument for command", "bblib nbt block 1 64 3<--[HERE]"), chat);
    }

    @Test
    void aResultIsAcceptedOnceAndAReplayOrChangedInfoIsRefused() {
        CompoundTag info = NbtResponseHandlers.blockInfo(POS);
        NbtEditSessions.put(PLAYER.getUUID(), info);
        CompoundTag changed = info.copy();
        changed.putString("kind", "entity");
        Services.NETWORK.sendToServer(new BBNetworking.NbtResult(changed, tag("a", 1)));
        Services.NETWORK.sendToServer(new BBNetworking.NbtResult(info, tag("a", 2)));
        Services.NETWORK.sendToServer(new BBNetworking.NbtResult(info, tag("a", 3)));
        assertEquals(tag("a", 2), CHEST.saveWithoutMetadata());
        assertNull(NbtEditSessions.get(PLAYER.getUUID()));
    }

    @Test
    void handlerKinds() {
        NbtResponseHandlers.registerBuiltIn();
        assertThrows(IllegalArgumentException.class, () -> NbtResponseHandlers.register("block", (p, i, d) -> { }));
        assertFalse(NbtResponseHandlers.apply(PLAYER, tag("kind", 0), new CompoundTag()));
        Entity pig = new Entity(EntityType.PIG);
        UUID uuid = pig.getUUID();
        LEVEL.addFreshEntity(pig);
        CompoundTag data = new Entity(EntityType.PIG).saveWithoutId(tag("Health", 4));
        assertTrue(NbtResponseHandlers.apply(PLAYER, NbtResponseHandlers.entityInfo(uuid), data));
        assertEquals(uuid, pig.getUUID());
        assertEquals(4, pig.saveWithoutId(new CompoundTag()).getInt("Health").orElseThrow());
    }

    @Test
    void uiActionsReachTheOpenMenu() {
        List<String> got = new ArrayList<>();
        class Menu extends AbstractContainerMenu implements UiActionHandler {
            public boolean handleUiAction(ServerPlayer player, int action, int value, String text) {
                return got.add(player.getName().getString() + " " + action + " " + value + " " + text);
            }
        }
        PLAYER.containerMenu = new Menu();
        Services.NETWORK.sendToServer(new BBNetworking.UiAction(3, -7, "hi"));
        PLAYER.containerMenu = new AbstractContainerMenu();
        assertEquals(List.of("Sender 3 -7 hi"), got);
    }

    @Test
    void payloadCodecs() {
        CompoundTag info = NbtResponseHandlers.entityInfo(UUID.randomUUID());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        BBNetworking.UiAction.CODEC.encode(buf, new BBNetworking.UiAction(300, -1, "\u00e9t\u00e9"));
        BBNetworking.NbtOpen.CODEC.encode(buf, new BBNetworking.NbtOpen(info, tag("x", 1)));
        BBNetworking.NbtResult.CODEC.encode(buf, new BBNetworking.NbtResult(info, new CompoundTag()));
        assertEquals(new BBNetworking.UiAction(300, -1, "\u00e9t\u00e9"), BBNetworking.UiAction.CODEC.decode(buf));
        assertEquals(new BBNetworking.NbtOpen(info, tag("x", 1)), BBNetworking.NbtOpen.CODEC.decode(buf));
        assertEquals(new BBNetworking.NbtResult(info, new CompoundTag()), BBNetworking.NbtResult.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
        assertThrows(IndexOutOfBoundsException.class, () -> BBNetworking.UiAction.CODEC.decode(buf));
    }
}
