package com.briveren.bblib.ui.core;

import com.briveren.bblib.ui.color.Theme;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The base of every widget. Its bounds are in its parent's child space; everything it draws and
 * every pointer position it gets is in its own local pixels, with (0, 0) at its top-left corner.
 * The {@code on...} hooks return true when they consumed the event.
 */
public abstract class Widget {
    @Nullable Panel parent;
    LayoutData layoutData = LayoutData.create();
    @Nullable private String id;
    private Rect bounds = Rect.EMPTY;
    private boolean visible = true;
    @Nullable private BooleanSupplier visibleWhen;
    private boolean enabled = true;
    @Nullable private BooleanSupplier enabledWhen;
    private boolean focusable;
    private boolean hovered;
    @Nullable private Supplier<List<Component>> tooltip;
    @Nullable private Theme theme;

    // --- identity and tree ---

    public Widget id(@Nullable String id) {
        this.id = id;
        return this;
    }

    @Nullable
    public String id() {
        return id;
    }

    /** The panel this widget sits in; for a layer it is the root. Null while detached. */
    @Nullable
    public Panel parent() {
        return parent;
    }

    /** The root this widget is attached to, or null while it is not on screen. */
    @Nullable
    public UiRoot root() {
        Widget top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top instanceof UiRoot root ? root : null;
    }

    /** Runs {@code action} on this widget and, for panels, on every widget below it. */
    public void forEachDescendant(Consumer<Widget> action) {
        action.accept(this);
    }

    // --- geometry ---

    public void setPos(int x, int y) {
        setBounds(new Rect(x, y, bounds.w(), bounds.h()));
    }

    public void setSize(int w, int h) {
        setBounds(new Rect(bounds.x(), bounds.y(), w, h));
    }

    /** Negative sizes become 0. */
    public void setBounds(Rect rect) {
        Rect next = new Rect(rect.x(), rect.y(), Math.max(0, rect.w()), Math.max(0, rect.h()));
        boolean resized = next.w() != bounds.w() || next.h() != bounds.h();
        bounds = next;
        if (resized) {
            onResized();
        }
    }

    /** Called after the size changed. */
    protected void onResized() {
    }

    public int width() {
        return bounds.w();
    }

    public int height() {
        return bounds.h();
    }

    /** In the parent's child space. */
    public Rect bounds() {
        return bounds;
    }

    public Rect localRect() {
        return new Rect(0, 0, bounds.w(), bounds.h());
    }

    /** Half-open, in local pixels. */
    public boolean contains(double lx, double ly) {
        return lx >= 0 && ly >= 0 && lx < bounds.w() && ly < bounds.h();
    }

    /** How many screen pixels one local pixel covers: the product of the ancestors' scales. */
    public double screenScale() {
        return parent == null ? 1.0 : parent.screenScale() * parent.scale();
    }

    public double toScreenX(double lx) {
        double x = bounds.x() + lx;
        return parent == null ? x : parent.toScreenX(parent.childToLocalX(x));
    }

    public double toScreenY(double ly) {
        double y = bounds.y() + ly;
        return parent == null ? y : parent.toScreenY(parent.childToLocalY(y));
    }

    public double fromScreenX(double screenX) {
        double x = parent == null ? screenX : parent.toChildX(parent.fromScreenX(screenX));
        return x - bounds.x();
    }

    public double fromScreenY(double screenY) {
        double y = parent == null ? screenY : parent.toChildY(parent.fromScreenY(screenY));
        return y - bounds.y();
    }

    public int screenX() {
        return (int) Math.round(toScreenX(0));
    }

    public int screenY() {
        return (int) Math.round(toScreenY(0));
    }

    /** The widget's area on screen, scale included. */
    public Rect screenRect() {
        return toScreenRect(localRect());
    }

    /** A local rectangle mapped to the screen, its corners rounded. */
    public Rect toScreenRect(Rect local) {
        int x0 = (int) Math.round(toScreenX(local.x()));
        int y0 = (int) Math.round(toScreenY(local.y()));
        int x1 = (int) Math.round(toScreenX(local.right()));
        int y1 = (int) Math.round(toScreenY(local.bottom()));
        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

    // --- size and layout ---

    public Size preferredSize() {
        return measure();
    }

    /** The natural size; by default the size the widget has been given. */
    protected Size measure() {
        return new Size(width(), height());
    }

    /** The height wanted at {@code width}; wrapped text overrides this. */
    public int heightForWidth(int width) {
        return preferredSize().h();
    }

    /** Never null; set by {@link Panel#add(Widget, LayoutData)}. */
    public LayoutData layoutData() {
        return layoutData;
    }

    /** The natural size changed: every panel above lays out again before the next frame. */
    public void invalidateLayout() {
        if (parent != null) {
            parent.invalidateLayout();
        }
    }

    // --- visibility and enabled state ---

    /** The flag and the predicate, read live. A hidden widget takes no space, paint or input. */
    public boolean isVisible() {
        return visible && (visibleWhen == null || visibleWhen.getAsBoolean());
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            invalidateLayout();
        }
    }

    public Widget visibleWhen(@Nullable BooleanSupplier predicate) {
        this.visibleWhen = predicate;
        invalidateLayout();
        return this;
    }

    public boolean isEnabled() {
        return enabled && (enabledWhen == null || enabledWhen.getAsBoolean());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Widget enabledWhen(@Nullable BooleanSupplier predicate) {
        this.enabledWhen = predicate;
        return this;
    }

    /** Visible and enabled, and so is every panel above it. */
    public boolean isInteractive() {
        for (Widget w = this; w != null; w = w.parent) {
            if (!w.isVisible() || !w.isEnabled()) return false;
        }
        return true;
    }

    // --- tooltip ---

    public Widget tooltip(Component text) {
        this.tooltip = () -> List.of(text);
        return this;
    }

    /** Read again every frame the tooltip shows; an empty list shows none. */
    public Widget tooltip(Supplier<List<Component>> lines) {
        this.tooltip = lines;
        return this;
    }

    /** The lines shown while the pointer rests on this widget; empty for none. */
    public List<Component> tooltipLines() {
        List<Component> lines = tooltip == null ? null : tooltip.get();
        return lines == null ? List.of() : lines;
    }

    // --- focus and keyboard ---

    public boolean isFocused() {
        UiRoot root = root();
        return root != null && root.focused() == this;
    }

    /** Takes the keyboard; does nothing while detached. */
    public void requestFocus() {
        UiRoot root = root();
        if (root != null) {
            root.setFocus(this);
        }
    }

    /** A focusable widget takes focus when it consumes a press, and is a Tab stop. */
    public Widget focusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public boolean isFocusable() {
        return focusable;
    }

    /** Adds the Tab stops of this subtree in order. */
    public void collectFocusable(List<Widget> out) {
        if (isInteractive() && isFocusable()) {
            out.add(this);
        }
    }

    protected void onFocusGained() {
    }

    protected void onFocusLost() {
    }

    /**
     * A key for the focused widget; unconsumed keys go on to its parents. Key codes are GLFW's,
     * modifiers GLFW's bits (shift 1, control 2, alt 4).
     */
    protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    /** A typed character for the focused widget. */
    protected boolean onCharTyped(int codepoint, int modifiers) {
        return false;
    }

    // --- pointer ---

    public boolean isHovered() {
        return hovered;
    }

    public void updateHover(double lx, double ly) {
        hovered = contains(lx, ly);
    }

    public void clearHover() {
        hovered = false;
    }

    /** The cursor while the pointer is over this widget; null lets what is beneath decide. */
    @Nullable
    protected CursorType ownCursor() {
        return null;
    }

    /** True when the wheel goes to this widget while it is focused, wherever the pointer is. */
    public boolean acceptsScrollWhileFocused() {
        return false;
    }

    /** A press in local pixels; the widget that consumes it gets the drags and the release. */
    protected boolean onMouseClicked(double lx, double ly, int button) {
        return false;
    }

    /** In local pixels, also when the pointer has left the widget. */
    protected boolean onMouseReleased(double lx, double ly, int button) {
        return false;
    }

    /** In local pixels, also when the pointer has left the widget; the deltas too are local. */
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        return false;
    }

    protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        return false;
    }

    /** The second press of a double click, after it was delivered as a press. */
    protected boolean onMouseDoubleClicked(double lx, double ly, int button) {
        return false;
    }

    // Input entry points, called by the parent with local coordinates.

    public boolean mouseClicked(double lx, double ly, int button) {
        if (!isVisible() || !isEnabled() || !onMouseClicked(lx, ly, button)) return false;
        UiRoot root = root();
        if (root != null) {
            root.pressConsumer = this;
        }
        return true;
    }

    public boolean mouseReleased(double lx, double ly, int button) {
        return onMouseReleased(lx, ly, button);
    }

    public boolean mouseDragged(double lx, double ly, int button, double dx, double dy) {
        return onMouseDragged(lx, ly, button, dx, dy);
    }

    public boolean mouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        return isVisible() && isEnabled() && onMouseScrolled(lx, ly, scrollX, scrollY);
    }

    public boolean mouseDoubleClicked(double lx, double ly, int button) {
        return isVisible() && isEnabled() && onMouseDoubleClicked(lx, ly, button);
    }

    // --- painting ---

    /** The theme for this subtree's colours; null uses the nearest one above, else the default. */
    public Widget theme(@Nullable Theme theme) {
        this.theme = theme;
        return this;
    }

    @Nullable
    public Theme theme() {
        return theme;
    }

    /**
     * Runs every frame before layout and painting, on visible widgets only. {@code g} is not yet
     * in this widget's space, so nothing is drawn here.
     */
    protected void beforeRender(UiGraphics g) {
    }

    /** Draws the widget in local pixels. */
    protected void paint(UiGraphics g) {
    }

    /** Runs every client tick while the screen is open. */
    protected void tick() {
    }

    /** Draws this widget; {@code g} is in the parent's child space. */
    void render(UiGraphics g) {
        if (!isVisible()) return;
        g.push(bounds.x(), bounds.y(), 1f, theme);
        try {
            paint(g);
        } finally {
            g.pop();
        }
    }
}
