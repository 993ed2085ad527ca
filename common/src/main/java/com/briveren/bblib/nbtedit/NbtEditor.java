package com.briveren.bblib.nbtedit;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.net.BBNetworking;
import com.briveren.bblib.platform.Services;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.screen.BBScreen;
import com.briveren.bblib.ui.widget.DialogWindow;
import com.briveren.bblib.ui.widget.TextArea;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

/**
 * The client's plain NBT editor for an {@code nbt_open}: the data as SNBT in a text area. OK sends
 * the parsed text back with the session's info; while the text does not parse, the area shows why
 * and OK stays disabled. Cancel sends nothing.
 */
public final class NbtEditor {
    private NbtEditor() {
    }

    public static DialogWindow open(CompoundTag info, CompoundTag data) {
        Component title = Component.translatable("gui.bblib.nbt.title");
        // No character limit: a cut text would send the data back cut.
        TextArea text = new TextArea().maxLength(Integer.MAX_VALUE).validation(value -> {
            try {
                TagParser.parseCompoundFully(value);
                return null;
            } catch (CommandSyntaxException e) {
                return Component.literal(e.getMessage());
            }
        });
        text.setValue(data.toString());
        DialogWindow dialog = new DialogWindow(title).width(320);
        dialog.main().add(text, LayoutData.filled().height(140));
        dialog.onAccept(() -> {
            try {
                Services.NETWORK.sendToServer(new BBNetworking.NbtResult(info, TagParser.parseCompoundFully(text.value())));
            } catch (CommandSyntaxException e) {
                // The dialog accepts only while the text is valid.
                BBLib.LOGGER.warn("NBT editor accepted a text that does not parse: {}", e.getMessage());
            }
        });
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof BBScreen screen) {
            dialog.open(screen.root());
        } else {
            minecraft.setScreen(new BBScreen(title, minecraft.screen) {
                @Override
                protected void build(UiRoot root) {
                    dialog.open(root);
                }
            }.closeWhenEmpty(true));
        }
        text.requestFocus();
        return dialog;
    }
}
