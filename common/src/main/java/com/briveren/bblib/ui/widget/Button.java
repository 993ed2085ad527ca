package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** A push button: a left press runs its action. A disabled button takes no press. */
public class Button extends Widget {
    public static final int HEIGHT = 14;
    /** Space between the frame and the content on either side. */
    public static final int PADDING = 6;
    private static final int ICON_GAP = 2;

    private final Component label;
    @Nullable private final Runnable action;
    @Nullable private Identifier icon;
    private ItemStack itemIcon = ItemStack.EMPTY;
    private boolean flat;
    private Align textAlign = Align.CENTER;

    /** A button whose press does nothing yet, as a layout document builds it. */
    public Button(Component label) {
        this(label, null);
    }

    public Button(Component label, @Nullable Runnable action) {
        this.label = label;
        this.action = action;
    }

    /** A GUI sprite drawn before the label. */
    public Button icon(@Nullable Identifier sprite) {
        this.icon = sprite;
        invalidateLayout();
        return this;
    }

    /** An item drawn before the label; it wins over a sprite icon. */
    public Button itemIcon(ItemStack stack) {
        this.itemIcon = stack;
        invalidateLayout();
        return this;
    }

    /** No frame or fill, only the hover tint. */
    public Button flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public Button textAlign(Align align) {
        this.textAlign = align;
        return this;
    }

    // Covariant, so that chains such as Binder's stay Buttons.

    @Override
    public Button enabledWhen(@Nullable BooleanSupplier predicate) {
        super.enabledWhen(predicate);
        return this;
    }

    @Override
    public Button tooltip(Component text) {
        super.tooltip(text);
        return this;
    }

    @Override
    public Button tooltip(Supplier<List<Component>> lines) {
        super.tooltip(lines);
        return this;
    }

    /** Runs the action; a toggle flips here instead. */
    protected void onPress() {
        if (action != null) {
            action.run();
        }
    }

    /** Drawn latched (a toggle that is on). */
    protected boolean isDown() {
        return false;
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        if (button != 0) {
            return false;
        }
        onPress();
        return true;
    }

    @Override
    @Nullable
    protected CursorType ownCursor() {
        return isEnabled() ? CursorType.HAND : null;
    }

    /** Items are 16 pixels; a sprite fits inside the natural height. */
    private int iconSide() {
        return !itemIcon.isEmpty() ? 16 : icon != null ? HEIGHT - 2 : 0;
    }

    private int contentWidth() {
        int text = TextUtil.font().width(label);
        int side = iconSide();
        return side == 0 ? text : side + (text > 0 ? ICON_GAP + text : 0);
    }

    @Override
    protected Size measure() {
        return new Size(2 * PADDING + contentWidth(), HEIGHT);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        boolean enabled = isEnabled();
        boolean hot = enabled && isHovered();
        if (!flat) {
            g.fill(r, g.color(isDown() ? ColorToken.ACCENT_DIM : hot ? ColorToken.BUTTON_HOVER : ColorToken.BUTTON));
            g.outline(r, g.color(ColorToken.BORDER));
        } else if (isDown()) {
            Painter.selectionTint(g, r);
        } else if (hot) {
            Painter.hoverTint(g, r);
        }
        int x = textAlign.place(PADDING, r.w() - 2 * PADDING, contentWidth());
        int side = iconSide();
        if (!itemIcon.isEmpty()) {
            g.item(itemIcon, x, (r.h() - 16) / 2);
        } else if (icon != null) {
            // A disabled icon is drawn at half strength.
            g.sprite(icon, new Rect(x, (r.h() - side) / 2, side, side), enabled ? 0xFFFFFFFF : 0x80FFFFFF);
        }
        if (side > 0) {
            x += side + ICON_GAP;
        }
        g.text(label, x, (r.h() - 8) / 2, g.color(enabled ? ColorToken.TEXT : ColorToken.TEXT_DISABLED));
    }
}
