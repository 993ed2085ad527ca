package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** One line of text, coloured by a theme token unless a fixed colour is set. */
public class Label extends Widget {
    public static final int HEIGHT = 10;
    /** A section header: a title line with a rule under it. */
    public static final int HEADER_HEIGHT = 12;

    private Supplier<Component> text;
    /** Null: text colour, or the title colour for a header. */
    @Nullable private ColorToken colorToken;
    @Nullable private Integer color;
    private Align align = Align.START;
    private boolean shadow;
    private boolean header;
    // The width at the last frame, so a live text that changes length lays the parent out again.
    private int lastWidth = -1;

    public Label(Component text) {
        this.text = () -> text;
    }

    /** A live text, read every frame. */
    public Label text(Supplier<Component> text) {
        this.text = text;
        invalidateLayout();
        return this;
    }

    public Label colorToken(ColorToken token) {
        this.colorToken = token;
        return this;
    }

    /** A fixed ARGB colour; it wins over the token. */
    public Label color(int argb) {
        this.color = argb;
        return this;
    }

    public Label dim() {
        return colorToken(ColorToken.TEXT_DIM);
    }

    public Label title() {
        return colorToken(ColorToken.TEXT_TITLE);
    }

    public Label header(boolean header) {
        this.header = header;
        invalidateLayout();
        return this;
    }

    public Label align(Align align) {
        this.align = align;
        return this;
    }

    public Label shadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    private Component current() {
        Component t = text.get();
        return t == null ? Component.empty() : t;
    }

    @Override
    protected Size measure() {
        return new Size(TextUtil.font().width(current()), header ? HEADER_HEIGHT : HEIGHT);
    }

    @Override
    protected void beforeRender(UiGraphics g) {
        int w = g.textWidth(current());
        if (w != lastWidth) {
            lastWidth = w;
            invalidateLayout();
        }
    }

    @Override
    protected void paint(UiGraphics g) {
        Component t = current();
        int argb;
        if (!isEnabled()) {
            argb = g.color(ColorToken.TEXT_DISABLED);
        } else if (color != null) {
            argb = color;
        } else {
            argb = g.color(colorToken != null ? colorToken : header ? ColorToken.TEXT_TITLE : ColorToken.TEXT);
        }
        // Centres the 8-pixel glyphs: a 10-high label draws at y 1, a 12-high header at y 2.
        g.text(t, align.place(0, width(), g.textWidth(t)), (height() - 8) / 2, argb, shadow);
        if (header) {
            g.hLine(0, width() - 1, height() - 1, g.color(ColorToken.BORDER_SOFT));
        }
    }
}
