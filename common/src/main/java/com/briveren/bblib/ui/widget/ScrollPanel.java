package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.render.UiGraphics;

/**
 * A panel whose children may be taller than it: they are laid out at their own height and
 * scrolled vertically with the wheel. The children are a column by default.
 */
public class ScrollPanel extends Panel {
    /** Pixels per wheel notch. */
    public static final int SCROLL_STEP = 12;

    private int offset;

    public ScrollPanel() {
        layout(LinearLayout.vertical(0));
    }

    /** How far the content is scrolled, in child pixels. */
    public int offset() {
        return offset;
    }

    /** Scrolls to {@code offset}, kept between the top and as far as the content reaches. */
    public void setOffset(int offset) {
        this.offset = Math.max(0, Math.min(offset, maxOffset()));
    }

    public int maxOffset() {
        return Math.max(0, contentLength() - viewportHeight());
    }

    private int viewportHeight() {
        return (int) Math.floor(contentRect().h() / scale());
    }

    /**
     * The height of the content in child pixels, insets not included. Once laid out at a width it
     * is where the children reach (wrapped text has its height at that width); before, what the
     * layout measures.
     */
    public int contentLength() {
        if (width() == 0) {
            return layoutStrategy().measure(this).h();
        }
        int length = 0;
        for (Widget child : children()) {
            if (child.isVisible()) {
                length = Math.max(length, child.bounds().bottom() + child.layoutData().margin().bottom());
            }
        }
        return length;
    }

    /** The layout gets the viewport's width and at least the content's height. */
    @Override
    public Size contentSize() {
        Size viewport = super.contentSize();
        return new Size(viewport.w(), Math.max(viewport.h(), layoutStrategy().measure(this).h()));
    }

    @Override
    public double childToLocalY(double childY) {
        return super.childToLocalY(childY - offset);
    }

    @Override
    public double toChildY(double ly) {
        return super.toChildY(ly) + offset;
    }

    // The children are cut to the viewport here rather than by clip(), which would cut them
    // before they are scrolled.

    @Override
    protected boolean dispatchMouseClicked(double lx, double ly, int button) {
        return contentRect().contains(lx, ly) && super.dispatchMouseClicked(lx, ly, button);
    }

    @Override
    protected boolean dispatchMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        return contentRect().contains(lx, ly) && super.dispatchMouseScrolled(lx, ly, scrollX, scrollY);
    }

    @Override
    protected boolean dispatchMouseDoubleClicked(double lx, double ly, int button) {
        return contentRect().contains(lx, ly) && super.dispatchMouseDoubleClicked(lx, ly, button);
    }

    @Override
    public void updateHover(double lx, double ly) {
        if (contentRect().contains(lx, ly)) {
            super.updateHover(lx, ly);
        } else {
            clearHover();
        }
    }

    @Override
    protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        if (maxOffset() == 0) return false;
        setOffset(offset - (int) Math.round(scrollY * SCROLL_STEP));
        return true;
    }

    @Override
    protected void paintChildren(UiGraphics g) {
        // Content that shrank since the last scroll takes the offset with it.
        setOffset(offset);
        Rect content = contentRect();
        g.pushScissor(content);
        g.push(0, -offset * scale(), 1f, null);
        try {
            super.paintChildren(g);
        } finally {
            g.pop();
            g.popScissor();
        }
        int max = maxOffset();
        if (max > 0) {
            // A thumb along the right edge, as long as the visible share of the content.
            int h = content.h();
            int thumb = Math.max(8, h * h / (h + max));
            int y = content.y() + (h - thumb) * offset / max;
            g.fill(new Rect(content.right() - 2, y, 2, thumb), g.color(ColorToken.ACCENT_DIM));
        }
    }
}
