package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

import net.minecraft.resources.Identifier;

/** A GUI sprite stretched over the widget, optionally tinted. */
public class Image extends Widget {
    private final Identifier sprite;
    private int tint = 0xFFFFFFFF;

    private Image(Identifier sprite) {
        this.sprite = sprite;
    }

    public static Image sprite(Identifier sprite) {
        return new Image(sprite);
    }

    /** ARGB; white leaves the sprite as it is. */
    public Image tint(int argb) {
        this.tint = argb;
        return this;
    }

    @Override
    protected Size measure() {
        return new Size(16, 16);
    }

    @Override
    protected void paint(UiGraphics g) {
        g.sprite(sprite, localRect(), tint);
    }
}
