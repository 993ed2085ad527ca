/*
 * Draws a debug overlay over a UiRoot and dumps widget trees as text. render outlines every
 * visible widget in the base children and then in each layer, and hit-tests the cursor with
 * hovered. It then highlights that widget and replaces the tooltip with the lines from describe.
 * handleKey turns F8 into a clipboard and log dump of the hovered subtree. The only shared state
 * is the static enabled flag, which handleKey and isEnabled read but render does not, so callers
 * must gate render themselves.
 */
package com.briveren.bblib.ui.debug;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Opt-in developer inspector: draw the layout skeleton, hit-test the widget under the cursor
 * and dump its parameters.
 */
public final class UiInspector {
    /**
     * Compared against the raw key code in handleKey; the hint line in describe spells out "F8"
     * literally, so changing this key means changing that text too.
     */
    public static final int DUMP_KEY = GLFW.GLFW_KEY_F8;

    /**
     * Packed colour ints handed to UiGraphics; panels and leaf widgets get different outline
     * colours so containers stand out in the skeleton.
     */
    private static final int PANEL_COLOR = 0xC0FF55FF;
    private static final int WIDGET_COLOR = 0x9055FFFF;
    private static final int HOVER_FILL = 0x30FFFF55;
    private static final int HOVER_OUTLINE = 0xFFFFFF55;
    private static final int CONTENT_COLOR = 0xC055FF55;

    private static boolean enabled;

    private UiInspector() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Returns the new state, so a caller can report whether the inspector just turned on or off.
     */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    /** Paints the skeleton + hovered-widget parameters — call after the whole frame rendered. */
    public static void render(UiRoot root, UiGraphics g) {
        g.nextStratum();
        for (Widget child : root.children()) {
            outline(g, child);
        }
        // Layers are outlined after the base children and in list order, matching the order
        // hovered treats as bottom to top.
        for (UiRoot.Layer layer : root.layers()) {
            outline(g, layer.widget());
        }
        Widget hovered = hovered(root, g.mouseX(), g.mouseY());
        if (hovered != null) {
            Rect r = hovered.screenRect();
            g.fill(r, HOVER_FILL);
            g.outline(r, HOVER_OUTLINE);
            // contentRect is in the panel's own coordinates, so it is mapped to screen space
            // first; the gap between the two outlines shows the padding.
            if (hovered instanceof Panel p) {
                g.outline(p.toScreenRect(p.contentRect()), CONTENT_COLOR);
            }
            // Start the tooltip fresh so the parameters replace any tooltip already set.
            g.clearTooltip();
            g.tooltip(describe(hovered));
        }
    }

    private static void outline(UiGraphics g, Widget widget) {
        // Returning here drops the whole subtree of a hidden widget, not just the widget itself.
        if (!widget.isVisible()) return;
        g.outline(widget.screenRect(), widget instanceof Panel ? PANEL_COLOR : WIDGET_COLOR);
        if (widget instanceof Panel p) {
            for (Widget child : p.children()) {
                outline(g, child);
            }
        }
    }

    /** @return true if the key was consumed (the dump hotkey). */
    public static boolean handleKey(UiRoot root, int key) {
        // Returning false for any other key, or while disabled, leaves the key to the normal
        // handlers.
        if (!enabled || key != DUMP_KEY) return false;
        Minecraft mc = Minecraft.getInstance();
        // The mouse handler reports window pixels, while screenRect uses GUI coordinates; for
        // example 640 at GUI scale 2 becomes 320.
        double scale = mc.getWindow().getGuiScale();
        double mx = mc.mouseHandler.xpos() / scale;
        double my = mc.mouseHandler.ypos() / scale;
        Widget target = hovered(root, mx, my);
        // With nothing under the cursor the entire root tree is dumped instead.
        String dump = dump(target == null ? root : target);
        mc.keyboardHandler.setClipboard(dump);
        BBLib.LOGGER.info("BBLib UI dump:\n{}", dump);
        return true;
    }

    /** Deepest widget under the cursor, honoring layer order and modal shielding. */
    @Nullable
    public static Widget hovered(UiRoot root, double screenX, double screenY) {
        List<UiRoot.Layer> layers = root.layers();
        // The last layer is topmost, so layers are searched from the end; a modal layer the cursor
        // misses still blocks everything beneath it, including the base children, and yields null.
        for (int i = layers.size() - 1; i >= 0; i--) {
            UiRoot.Layer layer = layers.get(i);
            Widget hit = deepest(layer.widget(), screenX, screenY);
            if (hit != null) return hit;
            if (layer.modal()) return null;
        }
        List<Widget> children = root.children();
        // Later base children are drawn over earlier ones, so they are hit-tested first.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget hit = deepest(children.get(i), screenX, screenY);
            if (hit != null) return hit;
        }
        return null;
    }

    @Nullable
    private static Widget deepest(Widget widget, double screenX, double screenY) {
        // A miss on the parent rejects the whole subtree, even if a child extends past the
        // parent's rect; if no child is hit, the panel itself is the result.
        if (!widget.isVisible() || !widget.screenRect().contains(screenX, screenY)) return null;
        if (widget instanceof Panel p) {
            List<Widget> children = p.children();
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget hit = deepest(children.get(i), screenX, screenY);
                if (hit != null) return hit;
            }
        }
        return widget;
    }

    /** Class simple name (nearest named superclass for anonymous classes), with {@code #id} when set. */
    public static String name(Widget widget) {
        Class<?> type = widget.getClass();
        String name = type.getSimpleName();
        // Anonymous classes have an empty simple name, so the loop climbs to the nearest named
        // superclass; for example an anonymous Button subclass reports "Button".
        while (name.isEmpty() && type.getSuperclass() != null) {
            type = type.getSuperclass();
            name = type.getSimpleName();
        }
        // A set id is appended, giving names such as "Button#ok".
        return widget.id() == null ? name : name + "#" + widget.id();
    }

    /** Multi-line parameter tooltip for a single widget. */
    public static List<Component> describe(Widget widget) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(name(widget)).withStyle(ChatFormatting.YELLOW));
        Rect b = widget.bounds();
        lines.add(Component.literal("bounds " + b.x() + "," + b.y() + " " + b.w() + "x" + b.h()
                + "  screen " + widget.screenX() + "," + widget.screenY()));
        Size pref = widget.preferredSize();
        lines.add(Component.literal("preferred " + pref.w() + "x" + pref.h()));
        // The layout data line is left out entirely when every field is at its default.
        String layout = layoutData(widget.layoutData());
        if (!layout.isEmpty()) {
            lines.add(Component.literal("layout data " + layout));
        }
        if (widget instanceof Panel p) {
            lines.add(Component.literal("layout " + simpleName(p.layoutStrategy())
                    + "  padding " + insets(p.padding()) + "  chrome " + p.chrome().name().toLowerCase(Locale.ROOT)));
            lines.add(Component.literal(p.children().size() + " children"));
        }
        Panel parent = widget.parent();
        if (parent != null) {
            lines.add(Component.literal("in " + name(parent) + " (" + simpleName(parent.layoutStrategy()) + ")")
                    .withStyle(ChatFormatting.GRAY));
        }
        String flags = flags(widget);
        if (!flags.isEmpty()) {
            lines.add(Component.literal(flags).withStyle(ChatFormatting.GRAY));
        }
        // Plain hint text; it does not read DUMP_KEY.
        lines.add(Component.literal("F8 copies this subtree").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** Compact text dump of a subtree: one widget per line, indented by depth. */
    public static String dump(Widget widget) {
        StringBuilder out = new StringBuilder();
        dump(widget, 0, out);
        return out.toString();
    }

    /**
     * Each line looks like "  Label [4,2 60x9] {fill} (disabled)", two spaces per depth level;
     * unlike outline, this recursion also includes hidden widgets and their children.
     */
    private static void dump(Widget widget, int depth, StringBuilder out) {
        Rect b = widget.bounds();
        out.append("  ".repeat(depth)).append(name(widget))
                .append(" [").append(b.x()).append(',').append(b.y())
                .append(' ').append(b.w()).append('x').append(b.h()).append(']');
        String layout = layoutData(widget.layoutData());
        if (!layout.isEmpty()) out.append(" {").append(layout).append('}');
        if (widget instanceof Panel p) out.append(" layout=").append(simpleName(p.layoutStrategy()));
        String flags = flags(widget);
        if (!flags.isEmpty()) out.append(" (").append(flags).append(')');
        out.append('\n');
        if (widget instanceof Panel p) {
            for (Widget child : p.children()) {
                dump(child, depth + 1, out);
            }
        }
    }

    /** Non-default layout-data fields; {@code ""} when everything is at its default. */
    public static String layoutData(LayoutData ld) {
        List<String> parts = new ArrayList<>();
        // Each check skips a field at its default: TOP_LEFT anchor, zero offset, negative fixed
        // size, zero weight, START alignment, no margin, negative cell and span 1.
        if (ld.anchor() != Anchor.TOP_LEFT) parts.add("anchor=" + ld.anchor().name().toLowerCase(Locale.ROOT));
        if (ld.offsetX() != 0 || ld.offsetY() != 0) parts.add("offset=" + ld.offsetX() + "," + ld.offsetY());
        if (ld.hasRelativePos()) parts.add("relPos=" + ld.relativeX() + "," + ld.relativeY());
        if (ld.hasRelativeW() || ld.hasRelativeH()) parts.add("relSize=" + ld.relativeW() + "," + ld.relativeH());
        // Either dimension may be auto on its own; fixedW 20 with fixedH -1 prints "size=20xauto".
        if (ld.fixedW() >= 0 || ld.fixedH() >= 0) parts.add("size=" + dim(ld.fixedW()) + "x" + dim(ld.fixedH()));
        if (ld.weight() > 0f) parts.add("weight=" + ld.weight());
        if (ld.fill()) parts.add("fill");
        if (ld.crossAlign() != Align.START) parts.add("cross=" + ld.crossAlign().name().toLowerCase(Locale.ROOT));
        if (!ld.margin().equals(Insets.NONE)) parts.add("margin=" + insets(ld.margin()));
        if (ld.column() >= 0 || ld.row() >= 0) parts.add("cell=" + ld.column() + "," + ld.row());
        if (ld.columnSpan() > 1 || ld.rowSpan() > 1) parts.add("span=" + ld.columnSpan() + "x" + ld.rowSpan());
        if (ld.lineBreak()) parts.add("lineBreak");
        return String.join(" ", parts);
    }

    private static String flags(Widget widget) {
        List<String> parts = new ArrayList<>();
        if (!widget.isVisible()) parts.add("hidden");
        if (!widget.isEnabled()) parts.add("disabled");
        if (widget.isFocused()) parts.add("focused");
        return String.join(" ", parts);
    }

    private static String dim(int v) {
        // Any negative value, not just -1, is shown as auto.
        return v >= 0 ? Integer.toString(v) : "auto";
    }

    private static String insets(Insets i) {
        // Printed in left, top, right, bottom order.
        return i.left() + "," + i.top() + "," + i.right() + "," + i.bottom();
    }

    private static String simpleName(Object o) {
        String name = o.getClass().getSimpleName();
        // Anonymous classes fall back to the full binary name, such as a nested "$1" form, so the
        // line is never blank.
        return name.isEmpty() ? o.getClass().getName() : name;
    }
}
