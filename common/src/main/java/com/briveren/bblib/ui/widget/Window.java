package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A panel with a title bar: it drags by the bar, and the bar's buttons collapse it to the bar and
 * close it. A resizable window has a grip in its bottom-right corner. Without a chrome of its own
 * it draws a window frame; its children are a column by default.
 */
public class Window extends Panel {
    public static final int TITLE_HEIGHT = 12;
    /** The frame drawn when the window has no chrome. */
    public static final int FRAME = 2;
    private static final int BUTTON = 10;
    private static final int GRIP = 6;
    private static final int MIN_WIDTH = 40;

    private enum Drag { NONE, MOVE, RESIZE }

    private final Component title;
    private boolean closable = true;
    private boolean collapsible;
    private boolean draggable = true;
    private boolean resizable;
    private boolean collapsed;
    private int expandedHeight;
    private Drag drag = Drag.NONE;
    // Where the press took the window, in local pixels (for a resize, from the bottom-right corner).
    private double grabX;
    private double grabY;

    public Window(Component title) {
        this.title = title;
        layout(LinearLayout.vertical(0));
    }

    public Window closable(boolean closable) {
        this.closable = closable;
        return this;
    }

    public Window collapsible(boolean collapsible) {
        this.collapsible = collapsible;
        return this;
    }

    public Window draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public Window resizable(boolean resizable) {
        this.resizable = resizable;
        return this;
    }

    /**
     * Takes the window off screen: a layer closes, a child leaves its panel (so a screen that
     * closes when empty closes with its last window).
     */
    public void close() {
        Panel parent = parent();
        if (parent instanceof UiRoot root) {
            root.removeLayer(this);
        }
        if (parent != null) {
            parent.remove(this);
        }
    }

    /** Folds the window up to its title bar, or opens it out again. */
    public void toggleCollapsed() {
        if (collapsed) {
            collapsed = false;
            setSize(width(), expandedHeight);
        } else {
            expandedHeight = height();
            collapsed = true;
            setSize(width(), chromeInsets().vertical());
        }
        invalidateLayout();
    }

    // --- chrome ---

    /** The width of the border on each side. */
    public int chromeInset() {
        return chromeInsets().left();
    }

    /** What the top takes above the content besides the border: the title bar and any header. */
    public int effectiveTopHeight() {
        return chromeInsets().top() - chromeInset();
    }

    @Override
    protected Insets chromeInsets() {
        Insets base = super.chromeInsets();
        int frame = chrome() == Chrome.NONE ? FRAME : 0;
        return new Insets(base.left() + frame, base.top() + frame + TITLE_HEIGHT, base.right() + frame,
                base.bottom() + frame);
    }

    private Rect titleBar() {
        int b = chromeInset();
        return new Rect(b, b, width() - 2 * b, TITLE_HEIGHT);
    }

    private Rect closeRect() {
        Rect bar = titleBar();
        return new Rect(bar.right() - BUTTON - 1, bar.y() + 1, BUTTON, TITLE_HEIGHT - 2);
    }

    private Rect collapseRect() {
        Rect close = closeRect();
        return closable ? new Rect(close.x() - BUTTON - 1, close.y(), BUTTON, close.h()) : close;
    }

    private Rect gripRect() {
        int b = chromeInset();
        return new Rect(width() - b - GRIP, height() - b - GRIP, GRIP, GRIP);
    }

    @Override
    protected Size measure() {
        Size size = super.measure();
        return collapsed ? new Size(size.w(), chromeInsets().vertical()) : size;
    }

    // --- input ---

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        if (button == 0) {
            if (closable && closeRect().contains(lx, ly)) {
                close();
            } else if (collapsible && collapseRect().contains(lx, ly)) {
                toggleCollapsed();
            } else if (draggable && titleBar().contains(lx, ly)) {
                drag = Drag.MOVE;
                grabX = lx;
                grabY = ly;
            } else if (resizable && !collapsed && gripRect().contains(lx, ly)) {
                drag = Drag.RESIZE;
                grabX = width() - lx;
                grabY = height() - ly;
            }
        }
        // The window takes every press on it, so none reaches what lies beneath.
        return true;
    }

    @Override
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        switch (drag) {
            case MOVE -> setPos(bounds().x() + (int) Math.round(lx - grabX), bounds().y() + (int) Math.round(ly - grabY));
            case RESIZE -> setSize(Math.max(MIN_WIDTH, (int) Math.round(lx + grabX)),
                    Math.max(chromeInsets().vertical() + GRIP, (int) Math.round(ly + grabY)));
            case NONE -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onMouseReleased(double lx, double ly, int button) {
        boolean dragged = drag != Drag.NONE;
        drag = Drag.NONE;
        return dragged;
    }

    @Override
    public void collectFocusable(List<Widget> out) {
        if (!collapsed) {
            super.collectFocusable(out);
        }
    }

    // --- painting ---

    @Override
    protected void paintBackground(UiGraphics g) {
        Rect r = localRect();
        if (chrome() == Chrome.NONE) {
            g.fill(r, g.color(ColorToken.WINDOW_BG));
            g.outline(r, g.color(ColorToken.BORDER));
            g.outline(r.grow(-1), g.color(ColorToken.BORDER));
        }
        super.paintBackground(g);
        Rect bar = titleBar();
        g.fill(bar, g.color(ColorToken.HEADER_BG));
        int buttons = (closable ? BUTTON + 1 : 0) + (collapsible ? BUTTON + 1 : 0);
        g.pushScissor(new Rect(bar.x(), bar.y(), bar.w() - buttons - 1, bar.h()));
        try {
            g.text(title, bar.x() + 4, bar.y() + 2, g.color(ColorToken.TEXT_TITLE));
        } finally {
            g.popScissor();
        }
        if (collapsible) {
            titleButton(g, collapseRect(), collapsed ? "+" : "-");
        }
        if (closable) {
            titleButton(g, closeRect(), "x");
        }
        if (resizable && !collapsed) {
            // An L in the corner marks the grip.
            Rect grip = gripRect();
            g.fill(new Rect(grip.right() - 2, grip.y(), 2, GRIP), g.color(ColorToken.BORDER_SOFT));
            g.fill(new Rect(grip.x(), grip.bottom() - 2, GRIP, 2), g.color(ColorToken.BORDER_SOFT));
        }
    }

    private void titleButton(UiGraphics g, Rect r, String symbol) {
        if (isHovered() && r.contains(g.localMouseX(), g.localMouseY())) {
            Painter.hoverTint(g, r);
        }
        g.text(Component.literal(symbol), r.x() + 2, r.y() + 1, g.color(ColorToken.TEXT));
    }

    @Override
    protected void paintChildren(UiGraphics g) {
        if (!collapsed) {
            super.paintChildren(g);
        }
    }
}
