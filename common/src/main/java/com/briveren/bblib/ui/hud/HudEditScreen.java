package com.briveren.bblib.ui.hud;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.layout.AnchorLayout;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.screen.BBScreen;
import com.briveren.bblib.ui.widget.Button;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD editor: shows the HUD elements in its scope at their places, to be dragged elsewhere or
 * reset to their defaults. Nothing moves on the HUD until the edit is applied; cancel or Escape
 * leaves it as it was.
 */
public final class HudEditScreen extends BBScreen {
    private final HudLayoutEdit edit;

    private HudEditScreen(Component title, HudLayoutEdit edit) {
        super(title, null);
        this.edit = edit;
    }

    /** Edits every registered HUD element. */
    public static void open() {
        Minecraft.getInstance().setScreen(new HudEditScreen(Component.translatable("gui.bblib.hud.title"), new HudLayoutEdit(null)));
    }

    /** Edits only the HUD elements of {@code modId}. */
    public static void openFor(String modId, Component displayName) {
        Minecraft.getInstance().setScreen(new HudEditScreen(Component.translatable("gui.bblib.hud.title_for", displayName),
                new HudLayoutEdit(modId)));
    }

    @Override
    protected void build(UiRoot root) {
        root.layout(AnchorLayout.INSTANCE);
        root.add(new Canvas(), LayoutData.filled());
        // In the middle, where HUD elements seldom are.
        Panel buttons = root.add(new Panel().layout(LinearLayout.horizontal(4)), LayoutData.anchored(Anchor.CENTER));
        buttons.add(new Button(Component.translatable("gui.bblib.reset"), edit::resetToDefaults));
        buttons.add(new Button(Component.translatable("gui.bblib.cancel"), this::onClose));
        buttons.add(new Button(Component.translatable("gui.bblib.apply"), () -> {
            edit.apply();
            onClose();
        }));
    }

    /** The whole screen: draws each element at its edited place and drags it with the left button. */
    private final class Canvas extends Widget {
        @Nullable private HudRegistry.Entry dragged;
        private double grabX;
        private double grabY;

        private Rect box(HudRegistry.Entry entry) {
            return entry.box(edit.placement(entry), width(), height());
        }

        @Override
        protected void paint(UiGraphics g) {
            List<HudRegistry.Entry> entries = edit.entries();
            if (entries.isEmpty()) {
                Component empty = Component.translatable("gui.bblib.hud.empty");
                g.text(empty, (width() - g.textWidth(empty)) / 2, height() / 3, g.color(ColorToken.TEXT_DIM));
            }
            for (HudRegistry.Entry entry : entries) {
                Rect box = box(entry);
                entry.draw(g.graphics(), DeltaTracker.ONE, box);
                g.outline(box, g.color(entry == dragged ? ColorToken.ACCENT : ColorToken.TEXT_DIM));
            }
        }

        @Override
        protected boolean onMouseClicked(double lx, double ly, int button) {
            if (button != 0) {
                return false;
            }
            // The last drawn is on top, so it is the one picked.
            for (HudRegistry.Entry entry : edit.entries().reversed()) {
                Rect box = box(entry);
                if (box.contains(lx, ly)) {
                    dragged = entry;
                    grabX = lx - box.x();
                    grabY = ly - box.y();
                    return true;
                }
            }
            return false;
        }

        @Override
        protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
            if (dragged == null) {
                return false;
            }
            // The element stays whole on screen; its anchor stays and the offset follows.
            HudRegistry.Placement at = edit.placement(dragged);
            Rect box = box(dragged);
            int x = (int) Math.round(Math.clamp(lx - grabX, 0, Math.max(0, width() - box.w())));
            int y = (int) Math.round(Math.clamp(ly - grabY, 0, Math.max(0, height() - box.h())));
            edit.stage(dragged, new HudRegistry.Placement(at.anchor(), at.x() + x - box.x(), at.y() + y - box.y()));
            return true;
        }

        @Override
        protected boolean onMouseReleased(double lx, double ly, int button) {
            boolean was = dragged != null;
            dragged = null;
            return was;
        }
    }
}
