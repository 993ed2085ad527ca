package com.briveren.bblib.net;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.nbtedit.NbtEditor;
import com.briveren.bblib.nbtedit.NbtResponseHandlers;
import com.briveren.bblib.platform.Services;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The bblib payloads. Registration must not depend on BBLib.init: NeoForge registers them in the
 * mod constructor, before common setup.
 */
public final class BBNetworking {
    public static final CustomPacketPayload.Type<UiAction> UI_ACTION = new CustomPacketPayload.Type<>(BBLib.id("ui_action"));
    public static final CustomPacketPayload.Type<NbtOpen> NBT_OPEN = new CustomPacketPayload.Type<>(BBLib.id("nbt_open"));
    public static final CustomPacketPayload.Type<NbtResult> NBT_RESULT = new CustomPacketPayload.Type<>(BBLib.id("nbt_result"));

    private BBNetworking() {
    }

    /** Client to server: a typed action for the menu the player has open. */
    public record UiAction(int action, int value, String text) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, UiAction> CODEC = CustomPacketPayload.codec(UiAction::write, UiAction::new);

        private UiAction(RegistryFriendlyByteBuf buf) {
            this(buf.readVarInt(), buf.readVarInt(), buf.readUtf());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(action);
            buf.writeVarInt(value);
            buf.writeUtf(text);
        }

        @Override
        public Type<UiAction> type() {
            return UI_ACTION;
        }
    }

    /** Server to client: open an NBT editor on data; info names the session and its target. */
    public record NbtOpen(CompoundTag info, CompoundTag data) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, NbtOpen> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeNbt(p.info).writeNbt(p.data), buf -> new NbtOpen(buf.readNbt(), buf.readNbt()));

        @Override
        public Type<NbtOpen> type() {
            return NBT_OPEN;
        }
    }

    /** Client to server: the edited data, with the info of the session it answers. */
    public record NbtResult(CompoundTag info, CompoundTag data) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, NbtResult> CODEC = CustomPacketPayload.codec(
                (p, buf) -> buf.writeNbt(p.info).writeNbt(p.data), buf -> new NbtResult(buf.readNbt(), buf.readNbt()));

        @Override
        public Type<NbtResult> type() {
            return NBT_RESULT;
        }
    }

    public static void registerPayloads() {
        Services.NETWORK.registerC2S(UI_ACTION, UiAction.CODEC, (payload, context) -> context.enqueueWork().accept(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player.containerMenu instanceof UiActionHandler handler) {
                handler.handleUiAction(player, payload.action(), payload.value(), payload.text());
            }
        }));
        Services.NETWORK.registerS2C(NBT_OPEN, NbtOpen.CODEC, (payload, context) ->
                context.enqueueWork().accept(() -> NbtEditor.open(payload.info(), payload.data())));
        Services.NETWORK.registerC2S(NBT_RESULT, NbtResult.CODEC, (payload, context) -> context.enqueueWork().accept(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // A result without its open session, a replay or one with changed info is dropped.
            if (NbtEditSessions.consume(player.getUUID(), payload.info())) {
                NbtResponseHandlers.apply(player, payload.info(), payload.data());
            } else {
                BBLib.LOGGER.warn("Ignored an NBT result from {} that matches no open session", player.getName().getString());
            }
        }));
    }
}
