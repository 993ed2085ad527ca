/*
 * Draws one item stack at its fixed 16-pixel size in the middle of the widget. When slotBackground
 * is on, an inset fill and a border are painted first, under the item.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

import net.minecraft.world.item.ItemStack;

/** An item stack centred in the widget, optionally on a slot. */
public class ItemView extends Widget {
    private final ItemStack stack;
    private boolean slotBackground;

    /** An empty stack shows nothing (or just the slot). */
    public ItemView(ItemStack stack) {
        this.stack = stack;
    }

    public ItemView slotBackground(boolean slotBackground) {
        this.slotBackground = slotBackground;
        return this;
    }

    @Override
    protected Size measure() {
        return new Size(18, 18);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        if (slotBackground) {
            g.fill(r, g.color(ColorToken.INSET_BG));
            g.outline(r, g.color(ColorToken.BORDER));
        }
        // The offsets centre the 16-pixel item: at the measured 18 by 18 it lands at (1, 1), which
        // leaves the one-pixel outline clear.
        g.item(stack, (r.w() - 16) / 2, (r.h() - 16) / 2);
    }
}
