package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** Text wrapped to the widget's width; its height follows the line count. */
public class TextBlock extends Widget {
    /** The wrap width while no width has been given. */
    public static final int DEFAULT_WIDTH = 120;

    private final Component text;
    @Nullable private Integer color;

    public TextBlock(Component text) {
        this.text = text;
    }

    /** A fixed ARGB colour, used instead of the theme's text colour. */
    public TextBlock color(int argb) {
        this.color = argb;
        return this;
    }

    private List<FormattedCharSequence> lines(int width) {
        return TextUtil.font().split(text, Math.max(1, width));
    }

    @Override
    public int heightForWidth(int width) {
        return lines(width).size() * TextUtil.font().lineHeight;
    }

    @Override
    protected Size measure() {
        int w = width() > 0 ? width() : Math.min(DEFAULT_WIDTH, TextUtil.font().width(text));
        return new Size(w, heightForWidth(w));
    }

    @Override
    protected void paint(UiGraphics g) {
        int argb = !isEnabled() ? g.color(ColorToken.TEXT_DISABLED) : color != null ? color : g.color(ColorToken.TEXT);
        int y = 0;
        for (FormattedCharSequence line : lines(width())) {
            g.text(line, 0, y, argb, false);
            y += g.font().lineHeight;
        }
    }
}
