package com.briveren.bblib.ui.core;

import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.widget.ContextMenu;
import com.briveren.bblib.ui.widget.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The widget tree of one screen, in screen space (GUI pixels). Its children are placed where they
 * are put; above them lies a stack of layers (dialogs, menus), the last one on top. The root takes
 * the screen's input: the pointer goes to the layers top-down, a modal layer shielding everything
 * below it, then to the children; keys go to the focused widget and on to its parents.
 */
public class UiRoot extends Panel {
    /** A widget shown above the root's children. */
    public record Layer(Widget widget, LayerOptions options) {
        public boolean modal() {
            return options.isModal();
        }
    }

    private final List<Layer> layers = new ArrayList<>();
    @Nullable private Widget focused;
    /** The layer the pointer is over, if any. */
    @Nullable private Widget hoverLayer;
    /** The innermost widget that consumed the current press. */
    @Nullable Widget pressConsumer;
    private boolean buttonDown;
    private double mouseX;
    private double mouseY;
    @Nullable private ContextMenu contextMenu;

    public UiRoot(int width, int height) {
        setBounds(new Rect(0, 0, width, height));
    }

    public int screenWidth() {
        return width();
    }

    public int screenHeight() {
        return height();
    }

    /** Moves a child or layer to the middle of the screen, keeping its size. */
    public void centerOnScreen(Widget widget) {
        widget.setPos((width() - widget.width()) / 2, (height() - widget.height()) / 2);
    }

    // --- layers ---

    public List<Layer> layers() {
        return Collections.unmodifiableList(layers);
    }

    /**
     * Shows {@code widget} above everything, at its bounds in screen space; an unsized widget gets
     * its preferred size. Focus outside the new layer is dropped, since the layer owns the keyboard.
     */
    public void pushLayer(Widget widget, LayerOptions options) {
        if (widget.parent != null) {
            widget.parent.remove(widget);
        }
        if (widget.width() == 0 && widget.height() == 0) {
            Size size = widget.preferredSize();
            widget.setSize(size.w(), size.h());
        }
        widget.parent = this;
        layers.add(new Layer(widget, options));
        if (focused != null && !isInside(focused, widget)) {
            setFocus(null);
        }
        if (widget instanceof Panel panel) {
            panel.layoutNow();
        }
    }

    /** Closes the layer of {@code widget}, finishing its session as not accepted unless it already finished. */
    public void removeLayer(Widget widget) {
        Layer layer = null;
        for (Layer l : layers) {
            if (l.widget() == widget) {
                layer = l;
            }
        }
        if (layer == null) return;
        forget(widget);
        layers.remove(layer);
        if (pressed == widget) {
            pressed = null;
        }
        if (hoverLayer == widget) {
            hoverLayer = null;
        }
        widget.parent = null;
        widget.clearHover();
        EditSession session = layer.options().session();
        if (session != null) {
            session.finish(false);
        }
    }

    /**
     * Opens a context menu at a point local to {@code anchor}, closing the one open before: there
     * is one context menu at a time.
     */
    public ContextMenu openContextMenu(List<MenuItem> items, Widget anchor, int x, int y) {
        return openContextMenuAt(items, anchor.toScreenX(x), anchor.toScreenY(y));
    }

    /** Opens a context menu at the pointer. */
    public ContextMenu openContextMenu(List<MenuItem> items) {
        return openContextMenuAt(items, mouseX, mouseY);
    }

    private ContextMenu openContextMenuAt(List<MenuItem> items, double x, double y) {
        closeContextMenu();
        contextMenu = new ContextMenu(items).open(this, x, y);
        return contextMenu;
    }

    /** Closes the open context menu and its submenus, if any. */
    public void closeContextMenu() {
        ContextMenu menu = contextMenu;
        contextMenu = null;
        if (menu != null) {
            menu.close();
        }
    }

    @Nullable
    private Layer topLayer() {
        return layers.isEmpty() ? null : layers.getLast();
    }

    // --- focus ---

    @Nullable
    public Widget focused() {
        return focused;
    }

    void setFocus(@Nullable Widget widget) {
        if (focused == widget) return;
        Widget old = focused;
        focused = widget;
        if (old != null) {
            old.onFocusLost();
        }
        // A focus-lost hook may have moved the focus on already.
        if (widget != null && focused == widget) {
            widget.onFocusGained();
        }
    }

    /** A subtree is leaving the tree: it gives up the focus. */
    void forget(Widget subtree) {
        if (focused != null && isInside(focused, subtree)) {
            setFocus(null);
        }
    }

    private static boolean isInside(Widget widget, Widget ancestor) {
        for (Widget w = widget; w != null; w = w.parent) {
            if (w == ancestor) return true;
        }
        return false;
    }

    /** The focused widget, unless a layer in front holds the keyboard; then that layer. */
    @Nullable
    private Widget keyTarget() {
        Layer top = topLayer();
        Widget target = focused != null && focused.root() == this && focused.isInteractive() ? focused : null;
        if (top != null && (target == null || !isInside(target, top.widget()))) {
            return top.widget();
        }
        return target;
    }

    /** Moves the focus to the next (or previous) Tab stop of the top layer, or of the root. */
    private boolean moveFocus(boolean forward) {
        Layer top = topLayer();
        List<Widget> stops = new ArrayList<>();
        (top != null ? top.widget() : this).collectFocusable(stops);
        if (stops.isEmpty()) return false;
        int index = stops.indexOf(focused);
        int n = stops.size();
        int next = forward ? (index + 1) % n : (index <= 0 ? n - 1 : index - 1);
        setFocus(stops.get(next));
        return true;
    }

    // --- keyboard ---

    /**
     * The key goes to the focused widget and then its parents. Unconsumed, Tab moves the focus
     * (shift: backwards) and Escape closes the top layer. A shift-held Enter goes to a focused
     * {@link AcceptsShiftEnter} first.
     */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        validateLayout();
        Widget target = keyTarget();
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && shift && target == focused
                && target instanceof AcceptsShiftEnter accepts && accepts.acceptsOnShiftEnter()) {
            accepts.onShiftEnter();
            return true;
        }
        for (Widget w = target; w != null && w != this; w = w.parent) {
            if (w.isInteractive() && w.onKeyPressed(key, scanCode, modifiers)) return true;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            return moveFocus(!shift);
        }
        Layer top = topLayer();
        if (key == GLFW.GLFW_KEY_ESCAPE && top != null) {
            removeLayer(top.widget());
            return true;
        }
        return false;
    }

    /** A typed character, for the focused widget (or the layer in front). */
    public boolean charTyped(int codepoint, int modifiers) {
        validateLayout();
        Widget target = keyTarget();
        return target != null && target.onCharTyped(codepoint, modifiers);
    }

    // --- pointer ---

    /**
     * A press from the screen. The innermost widget that consumes it takes the focus when it is
     * focusable; otherwise the focus is dropped, unless the handler moved it itself. The second
     * press of a double click is then delivered as a double click too.
     */
    public boolean mouseClicked(double x, double y, int button, boolean doubleClick) {
        validateLayout();
        mouseX = x;
        mouseY = y;
        Widget before = focused;
        pressConsumer = null;
        buttonDown = true;
        boolean handled = mouseClicked(x, y, button);
        if (focused == before) {
            setFocus(pressConsumer != null && pressConsumer.isFocusable() ? pressConsumer : null);
        }
        if (doubleClick) {
            handled |= mouseDoubleClicked(x, y, button);
        }
        return handled;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        pressed = null;
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Widget widget = layer.widget();
            Rect b = widget.bounds();
            if (widget.isVisible() && b.contains(x, y)) {
                if (widget.mouseClicked(x - b.x(), y - b.y(), button)) {
                    pressed = widget;
                }
                return true;
            }
            // A click outside that closes the layer does nothing else.
            if (layer.options().closesOnOutsideClick()) {
                removeLayer(widget);
                return true;
            }
            if (layer.modal()) return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        validateLayout();
        buttonDown = false;
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        validateLayout();
        return super.mouseDragged(x, y, button, dx, dy);
    }

    /** The wheel goes to a focused widget that accepts it anywhere, else to what is under the pointer. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        validateLayout();
        Widget f = focused;
        if (f != null && f.acceptsScrollWhileFocused() && f.root() == this && f.isInteractive()
                && f.mouseScrolled(f.fromScreenX(x), f.fromScreenY(y), scrollX, scrollY)) {
            return true;
        }
        Layer layer = layerAt(x, y);
        if (layer != null) {
            Rect b = layer.widget().bounds();
            layer.widget().mouseScrolled(x - b.x(), y - b.y(), scrollX, scrollY);
            return true;
        }
        return !pointerBlocked(x, y) && super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean mouseDoubleClicked(double x, double y, int button) {
        Layer layer = layerAt(x, y);
        if (layer != null) {
            Rect b = layer.widget().bounds();
            layer.widget().mouseDoubleClicked(x - b.x(), y - b.y(), button);
            return true;
        }
        return !pointerBlocked(x, y) && super.mouseDoubleClicked(x, y, button);
    }

    /** The topmost layer under the point that no modal layer above it shields. */
    @Nullable
    private Layer layerAt(double x, double y) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer.widget().isVisible() && layer.widget().bounds().contains(x, y)) return layer;
            if (layer.modal()) return null;
        }
        return null;
    }

    /** True when a layer lies under the point or a modal layer shields it. */
    private boolean pointerBlocked(double x, double y) {
        for (Layer layer : layers) {
            if (layer.modal() || layer.widget().isVisible() && layer.widget().bounds().contains(x, y)) return true;
        }
        return false;
    }

    /** Hover goes to the topmost layer under the point, else (unless a modal layer shields them) the children. */
    @Override
    public void updateHover(double x, double y) {
        mouseX = x;
        mouseY = y;
        Layer hit = layerAt(x, y);
        hoverLayer = hit == null ? null : hit.widget();
        // A copy: hovering a menu row may open a submenu layer.
        for (Layer layer : List.copyOf(layers)) {
            Widget widget = layer.widget();
            if (widget == hoverLayer) {
                widget.updateHover(x - widget.bounds().x(), y - widget.bounds().y());
            } else {
                widget.clearHover();
            }
        }
        if (pointerBlocked(x, y)) {
            super.clearHover();
        } else {
            super.updateHover(x, y);
        }
    }

    /**
     * The cursor asked for by the widgets under the pointer, or during a press by the widgets that
     * took it; the outermost one that asks wins. Null is the default arrow.
     */
    @Nullable
    public CursorType cursor() {
        boolean pressing = buttonDown && pressed != null;
        Widget w = pressing ? pressed : hoverLayer != null ? hoverLayer : hoverTarget;
        while (w != null) {
            CursorType cursor = w.ownCursor();
            if (cursor != null) return cursor;
            // The press path ends at the widget that took the press.
            w = w instanceof Panel p ? (pressing ? p.pressed : p.hoverTarget) : null;
        }
        return null;
    }

    /** The innermost widget under the pointer, as of the last hover update. */
    @Nullable
    public Widget hovered() {
        Widget w = hoverLayer != null ? hoverLayer : hoverTarget;
        while (w instanceof Panel p && p.hoverTarget != null) {
            w = p.hoverTarget;
        }
        return w;
    }

    // --- frame ---

    /** Ticks every widget, layers included. */
    @Override
    public void tick() {
        super.tick();
        for (Layer layer : List.copyOf(layers)) {
            layer.widget().tick();
        }
    }

    @Override
    protected void beforeRender(UiGraphics g) {
        super.beforeRender(g);
        for (Layer layer : List.copyOf(layers)) {
            if (layer.widget().isVisible()) {
                layer.widget().beforeRender(g);
            }
        }
    }

    @Override
    void validateLayout() {
        super.validateLayout();
        for (Layer layer : layers) {
            if (layer.widget() instanceof Panel panel) {
                panel.validateLayout();
            }
        }
    }

    /**
     * One frame: the before-render hooks, layout, hover at the pointer, the children, each layer
     * on a stratum of its own, then the tooltip of the innermost hovered widget that has one.
     */
    public void renderFrame(UiGraphics g) {
        beforeRender(g);
        validateLayout();
        updateHover(g.mouseX(), g.mouseY());
        render(g);
        for (Widget w = hovered(); w != null; w = w.parent) {
            List<Component> lines = w.tooltipLines();
            if (!lines.isEmpty()) {
                g.tooltip(lines);
                break;
            }
        }
    }

    @Override
    protected void paintChildren(UiGraphics g) {
        super.paintChildren(g);
        for (Layer layer : List.copyOf(layers)) {
            g.nextStratum();
            layer.widget().render(g);
        }
    }
}
