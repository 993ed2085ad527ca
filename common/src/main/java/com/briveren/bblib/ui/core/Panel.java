package com.briveren.bblib.ui.core;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.AbsoluteLayout;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A widget holding children. Inside its bounds come the chrome, an optional header strip and the
 * padding; what is left is the content area. The children live in the child space, whose origin
 * is the content area's top-left corner and whose pixels are {@link #scale()} local pixels wide.
 * Children are painted in order, so the last is on top and gets the pointer first.
 */
public class Panel extends Widget {
    public enum Chrome { NONE, WINDOW, PANEL, INSET }

    public static final int HEADER_HEIGHT = 12;

    private final List<Widget> children = new ArrayList<>();
    private Layout layout = AbsoluteLayout.INSTANCE;
    private Insets padding = Insets.NONE;
    private Chrome chrome = Chrome.NONE;
    @Nullable private Component header;
    @Nullable private Painter background;
    private boolean clip;
    private float scale = 1f;
    private boolean layoutValid;
    // Visibility of each child at the last layout, so a visibleWhen that flips lays out again.
    private boolean[] laidOutVisible = new boolean[0];
    /** The child that consumed the last press; it gets the drags and the release. */
    @Nullable Widget pressed;
    /** The child the pointer is over, if any. */
    @Nullable Widget hoverTarget;

    // --- children ---

    /** Adds a child with the layout data it already has; returns the child. */
    public <W extends Widget> W add(W child) {
        return add(child, child.layoutData());
    }

    public <W extends Widget> W add(W child, LayoutData data) {
        if (child.parent != null) {
            child.parent.remove(child);
        }
        child.layoutData = data;
        child.parent = this;
        children.add(child);
        invalidateLayout();
        return child;
    }

    public void remove(Widget child) {
        if (!children.remove(child)) return;
        detach(child);
        invalidateLayout();
    }

    public void clear() {
        for (Widget child : List.copyOf(children)) {
            children.remove(child);
            detach(child);
        }
        invalidateLayout();
    }

    void detach(Widget child) {
        UiRoot root = root();
        if (root != null) {
            root.forget(child);
        }
        if (pressed == child) {
            pressed = null;
        }
        if (hoverTarget == child) {
            hoverTarget = null;
        }
        child.parent = null;
        child.clearHover();
    }

    public List<Widget> children() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public void forEachDescendant(Consumer<Widget> action) {
        action.accept(this);
        for (Widget child : List.copyOf(children)) {
            child.forEachDescendant(action);
        }
    }

    /** The deepest visible widget under a local point, this panel included; null outside it. */
    @Nullable
    public Widget deepestHit(double lx, double ly) {
        return deepest(this, lx, ly);
    }

    @Nullable
    static Widget deepest(Widget widget, double lx, double ly) {
        // A point outside a widget never reaches its children.
        if (!widget.isVisible() || !widget.contains(lx, ly)) return null;
        if (widget instanceof Panel p) {
            double cx = p.toChildX(lx);
            double cy = p.toChildY(ly);
            for (int i = p.children.size() - 1; i >= 0; i--) {
                Widget child = p.children.get(i);
                Widget hit = deepest(child, cx - child.bounds().x(), cy - child.bounds().y());
                if (hit != null) return hit;
            }
        }
        return widget;
    }

    // --- layout ---

    public Panel layout(Layout layout) {
        this.layout = layout;
        invalidateLayout();
        return this;
    }

    public Layout layoutStrategy() {
        return layout;
    }

    /** Lays the children out again before the next frame or input event. */
    public void requestLayout() {
        invalidateLayout();
    }

    @Override
    public void invalidateLayout() {
        layoutValid = false;
        super.invalidateLayout();
    }

    @Override
    protected void onResized() {
        layoutValid = false;
    }

    /** Lays this panel out now, then every panel below it that needs it. */
    public void layoutNow() {
        layoutValid = false;
        validateLayout();
    }

    void validateLayout() {
        if (!layoutValid || visibilityChanged()) {
            layoutValid = true;
            Size content = contentSize();
            layout.apply(this, new Rect(0, 0, content.w(), content.h()));
            laidOutVisible = new boolean[children.size()];
            for (int i = 0; i < children.size(); i++) {
                laidOutVisible[i] = children.get(i).isVisible();
            }
        }
        for (Widget child : List.copyOf(children)) {
            if (child instanceof Panel p && p.isVisible()) {
                p.validateLayout();
            }
        }
    }

    private boolean visibilityChanged() {
        if (laidOutVisible.length != children.size()) return true;
        for (int i = 0; i < children.size(); i++) {
            if (laidOutVisible[i] != children.get(i).isVisible()) return true;
        }
        return false;
    }

    /** The layout's size in child space, scaled, plus chrome and padding. */
    @Override
    protected Size measure() {
        Size content = layout.measure(this);
        Insets insets = contentInsets();
        return new Size(Math.round(content.w() * scale) + insets.horizontal(),
                Math.round(content.h() * scale) + insets.vertical());
    }

    // --- content box ---

    /** The border the chrome takes, plus the header strip; a subclass adds a title bar here. */
    protected Insets chromeInsets() {
        int border = switch (chrome) {
            case NONE -> 0;
            case PANEL, INSET -> 1;
            case WINDOW -> 2;
        };
        return new Insets(border, border + (header != null ? HEADER_HEIGHT : 0), border, border);
    }

    private Insets contentInsets() {
        return chromeInsets().plus(padding);
    }

    /** The content area in local pixels. */
    public Rect contentRect() {
        return localRect().inset(contentInsets());
    }

    /** The content area measured in child space. */
    public Size contentSize() {
        Rect content = contentRect();
        return new Size((int) Math.floor(content.w() / scale), (int) Math.floor(content.h() / scale));
    }

    public Panel padding(int padding) {
        return padding(Insets.all(padding));
    }

    public Panel padding(Insets padding) {
        this.padding = padding;
        invalidateLayout();
        return this;
    }

    public Insets padding() {
        return padding;
    }

    public Panel chrome(Chrome chrome) {
        this.chrome = chrome;
        invalidateLayout();
        return this;
    }

    public Chrome chrome() {
        return chrome;
    }

    /** A title strip above the content. */
    public Panel header(@Nullable Component header) {
        this.header = header;
        invalidateLayout();
        return this;
    }

    /** Painted over the chrome, under the header and the children. */
    public Panel background(@Nullable Painter painter) {
        this.background = painter;
        return this;
    }

    /** Children are cut off at the content area and take no pointer input outside it. */
    public Panel clip(boolean clip) {
        this.clip = clip;
        return this;
    }

    public float scale() {
        return scale;
    }

    /** Scales the child space: at 2, a 10-pixel child covers 20 local pixels. */
    public Panel scale(float scale) {
        this.scale = scale;
        invalidateLayout();
        return this;
    }

    // --- coordinate mapping ---

    public double childToLocalX(double childX) {
        return contentRect().x() + childX * scale;
    }

    public double childToLocalY(double childY) {
        return contentRect().y() + childY * scale;
    }

    public double toChildX(double lx) {
        return (lx - contentRect().x()) / scale;
    }

    public double toChildY(double ly) {
        return (ly - contentRect().y()) / scale;
    }

    // --- input ---

    @Override
    public boolean mouseClicked(double lx, double ly, int button) {
        if (!isVisible() || !isEnabled()) return false;
        pressed = null;
        return dispatchMouseClicked(lx, ly, button) || super.mouseClicked(lx, ly, button);
    }

    @Override
    public boolean mouseReleased(double lx, double ly, int button) {
        return dispatchMouseReleased(lx, ly, button) || onMouseReleased(lx, ly, button);
    }

    @Override
    public boolean mouseDragged(double lx, double ly, int button, double dx, double dy) {
        return dispatchMouseDragged(lx, ly, button, dx, dy) || onMouseDragged(lx, ly, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        if (!isVisible() || !isEnabled()) return false;
        return dispatchMouseScrolled(lx, ly, scrollX, scrollY) || onMouseScrolled(lx, ly, scrollX, scrollY);
    }

    @Override
    public boolean mouseDoubleClicked(double lx, double ly, int button) {
        if (!isVisible() || !isEnabled()) return false;
        return dispatchMouseDoubleClicked(lx, ly, button) || onMouseDoubleClicked(lx, ly, button);
    }

    /** Offers a press to the children under the point, topmost first; false lets the panel's own hook run. */
    protected boolean dispatchMouseClicked(double lx, double ly, int button) {
        Widget hit = offer(lx, ly, (child, x, y) -> child.mouseClicked(x, y, button));
        if (hit != null) {
            pressed = hit;
        }
        return hit != null;
    }

    /** Hands the release to the child that consumed the press. */
    protected boolean dispatchMouseReleased(double lx, double ly, int button) {
        Widget child = pressed;
        pressed = null;
        if (child == null || child.parent != this) return false;
        return child.mouseReleased(toChildX(lx) - child.bounds().x(), toChildY(ly) - child.bounds().y(), button);
    }

    /** Hands the drag to the child that consumed the press. */
    protected boolean dispatchMouseDragged(double lx, double ly, int button, double dragX, double dragY) {
        Widget child = pressed;
        if (child == null || child.parent != this) return false;
        return child.mouseDragged(toChildX(lx) - child.bounds().x(), toChildY(ly) - child.bounds().y(),
                button, dragX / scale, dragY / scale);
    }

    protected boolean dispatchMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        return offer(lx, ly, (child, x, y) -> child.mouseScrolled(x, y, scrollX, scrollY)) != null;
    }

    protected boolean dispatchMouseDoubleClicked(double lx, double ly, int button) {
        return offer(lx, ly, (child, x, y) -> child.mouseDoubleClicked(x, y, button)) != null;
    }

    private interface ChildEvent {
        boolean handle(Widget child, double x, double y);
    }

    /** The first child under the point, topmost first, that consumes the event. */
    @Nullable
    private Widget offer(double lx, double ly, ChildEvent event) {
        if (clip && !contentRect().contains(lx, ly)) return null;
        double cx = toChildX(lx);
        double cy = toChildY(ly);
        List<Widget> snapshot = List.copyOf(children);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            Widget child = snapshot.get(i);
            Rect b = child.bounds();
            if (child.isVisible() && b.contains(cx, cy) && event.handle(child, cx - b.x(), cy - b.y())) {
                return child;
            }
        }
        return null;
    }

    // --- hover and focus ---

    /** Only the topmost child under the point is hovered. */
    @Override
    public void updateHover(double lx, double ly) {
        super.updateHover(lx, ly);
        hoverChildren(isHovered() && (!clip || contentRect().contains(lx, ly)), toChildX(lx), toChildY(ly));
    }

    private void hoverChildren(boolean inside, double cx, double cy) {
        hoverTarget = null;
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            Rect b = child.bounds();
            if (inside && hoverTarget == null && child.isVisible() && b.contains(cx, cy)) {
                hoverTarget = child;
                child.updateHover(cx - b.x(), cy - b.y());
            } else {
                child.clearHover();
            }
        }
    }

    @Override
    public void clearHover() {
        super.clearHover();
        hoverTarget = null;
        for (Widget child : children) {
            child.clearHover();
        }
    }

    @Override
    public void collectFocusable(List<Widget> out) {
        if (!isVisible() || !isEnabled()) return;
        super.collectFocusable(out);
        for (Widget child : children) {
            child.collectFocusable(out);
        }
    }

    @Override
    protected void tick() {
        for (Widget child : List.copyOf(children)) {
            child.tick();
        }
    }

    // --- painting ---

    @Override
    protected void beforeRender(UiGraphics g) {
        for (Widget child : List.copyOf(children)) {
            if (child.isVisible()) {
                child.beforeRender(g);
            }
        }
    }

    @Override
    protected void paint(UiGraphics g) {
        paintBackground(g);
        paintChildren(g);
        paintForeground(g);
    }

    /** The chrome, the background painter and the header, in local pixels. */
    protected void paintBackground(UiGraphics g) {
        Rect r = localRect();
        switch (chrome) {
            case NONE -> {
            }
            case WINDOW -> frame(g, r, ColorToken.WINDOW_BG, ColorToken.BORDER, 2);
            case PANEL -> frame(g, r, ColorToken.PANEL_BG, ColorToken.BORDER_SOFT, 1);
            case INSET -> frame(g, r, ColorToken.INSET_BG, ColorToken.BORDER, 1);
        }
        if (background != null) {
            background.paint(this, g);
        }
        if (header != null) {
            Insets insets = chromeInsets();
            Rect strip = new Rect(insets.left(), insets.top() - HEADER_HEIGHT, r.w() - insets.horizontal(), HEADER_HEIGHT);
            g.fill(strip, g.color(ColorToken.HEADER_BG));
            g.text(header, strip.x() + 3, strip.y() + 2, g.color(ColorToken.TEXT_TITLE));
        }
    }

    private static void frame(UiGraphics g, Rect r, ColorToken fill, ColorToken border, int width) {
        g.fill(r, g.color(fill));
        for (int i = 0; i < width; i++) {
            g.outline(r.grow(-i), g.color(border));
        }
    }

    /** Draws the children in child space, cut to the content area when clipping. */
    protected void paintChildren(UiGraphics g) {
        Rect content = contentRect();
        if (clip) {
            g.pushScissor(content);
        }
        g.push(content.x(), content.y(), scale, null);
        try {
            for (Widget child : List.copyOf(children)) {
                child.render(g);
            }
        } finally {
            g.pop();
            if (clip) {
                g.popScissor();
            }
        }
    }

    /** Drawn over the children, in local pixels. */
    protected void paintForeground(UiGraphics g) {
    }
}
