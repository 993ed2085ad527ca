/*
 * Shows the chosen option in a button-like box and, on a left click, opens a context menu under it
 * with one row per option. Picking a row calls pick, which stores the option and then runs
 * onSelect; setValue changes the choice without running it. The options are copied once at
 * construction, so measure and paint always see the same list.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Shows the chosen option; a click opens the options as a menu below it. */
public class Dropdown<T> extends Widget {
    private final List<T> options;
    private final Function<T, Component> labeler;
    @Nullable private T value;
    @Nullable private Consumer<T> onSelect;

    /** The first option is chosen to begin with. */
    public Dropdown(List<T> options, Function<T, Component> labeler) {
        this.options = List.copyOf(options);
        this.labeler = labeler;
        // With no options the value stays null, the box paints no text and clicks are not taken.
        this.value = this.options.isEmpty() ? null : this.options.getFirst();
    }

    @Nullable
    public T value() {
        return value;
    }

    /** Chooses an option without running onSelect; a value that is not an option is ignored. */
    public void setValue(T value) {
        if (options.contains(value)) {
            this.value = value;
        }
    }

    /** Runs when the user picks an option. */
    public Dropdown<T> onSelect(@Nullable Consumer<T> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    private void pick(T option) {
        value = option;
        if (onSelect != null) {
            onSelect.accept(option);
        }
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        UiRoot root = root();
        // Returning false leaves other mouse buttons, a detached widget and an empty list to
        // whatever handles the click next.
        if (button != 0 || root == null || options.isEmpty()) return false;
        List<MenuItem> items = new ArrayList<>();
        for (T option : options) {
            // Each row's action captures its own option; the menu closes itself before running it,
            // so onSelect may open another menu or dialog.
            items.add(MenuItem.of(labeler.apply(option), () -> pick(option)));
        }
        // The menu's top-left corner goes at the dropdown's bottom-left corner, local point (0,
        // height()).
        root.openContextMenu(items, this, 0, height());
        return true;
    }

    @Override
    protected @Nullable CursorType ownCursor() {
        return CursorType.HAND;
    }

    @Override
    protected Size measure() {
        int w = 0;
        for (T option : options) {
            w = Math.max(w, TextUtil.font().width(labeler.apply(option)));
        }
        // The text 4 pixels in, then room for the arrow.
        return new Size(w + 18, 14);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        g.fill(r, g.color(isHovered() && isEnabled() ? ColorToken.BUTTON_HOVER : ColorToken.BUTTON));
        g.outline(r, g.color(ColorToken.BORDER));
        int color = g.color(isEnabled() ? ColorToken.TEXT : ColorToken.TEXT_DISABLED);
        // Centres the 8-pixel glyphs: at the measured height of 14 the text is drawn at y 3.
        int y = (r.h() - 8) / 2;
        // Clips the label 12 pixels short of the right edge, so long text never runs into the
        // arrow drawn at w - 9.
        g.pushScissor(new Rect(1, 1, r.w() - 12, r.h() - 2));
        try {
            if (value != null) {
                g.text(labeler.apply(value), 4, y, color);
            }
        } finally {
            g.popScissor();
        }
        g.text(Component.literal("v"), r.w() - 9, y, color);
    }
}
