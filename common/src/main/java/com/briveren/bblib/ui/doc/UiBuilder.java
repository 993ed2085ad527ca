/*
 * Builds a live widget tree from a UiDocument by walking its nodes depth-first from the root. For
 * each node, a factory registered for its id wins, then the WidgetTypes entry for its type, and an
 * error label stands in when neither exists. Document-wide props are then applied and the
 * node/widget pair is recorded in the BuiltUi before any child is built, so records go in
 * pre-order. Children are built only when the widget is a Panel, and each child gets LayoutData
 * parsed from its own layout map. Overrides must be registered before build() to take effect.
 */
package com.briveren.bblib.ui.doc;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.widget.Label;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Turns a {@link UiDocument} into a live {@link BuiltUi} widget tree via the {@link WidgetTypes}
 * registry.
 *
 * <p>Overrides ({@link #override}) replace the built widget for a given node id, so a layout can
 * reserve a spot with an id and the caller supplies the real widget for it.</p>
 */
public final class UiBuilder {

    private final UiDocument document;
    /**
     * Keyed by document id; registering the same id again replaces the earlier factory. Nodes
     * without an id never consult this map.
     */
    private final Map<String, Function<UiNode, ? extends Widget>> overrides = new HashMap<>();

    public UiBuilder(UiDocument document) {
        this.document = document;
    }

    /**
     * The factory's widget still goes through applyCommon and is attached with the child's layout
     * data, so document props override whatever the factory set.
     */
    public UiBuilder override(String id, Function<UiNode, ? extends Widget> factory) {
        overrides.put(id, factory);
        return this;
    }

    public BuiltUi build() {
        BuiltUi out = new BuiltUi(document);
        // The root widget is stored only after the whole tree is built; the recursion has already
        // recorded the root node itself.
        out.root(build(document.root(), out));
        return out;
    }

    private Widget build(UiNode node, BuiltUi out) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        // The type is looked up even when an override exists, so an overridden node of a known
        // type still has its children attached through that type's addChild.
        Function<UiNode, ? extends Widget> override = node.id() == null ? null : overrides.get(node.id());
        Widget widget;
        if (override != null) {
            widget = override.apply(node);
        } else if (type != null) {
            widget = type.create(node);
        } else {
            // unknown type: show it, don't crash - a broken widget shouldn't brick a screen
            widget = new Label(Component.literal("Unknown widget type: " + node.type()))
                    .colorToken(ColorToken.NEGATIVE);
        }
        // Runs after creation so x, y, w, h, visible, enabled and tooltip from the document beat
        // the factory's defaults. Recording before the children keeps pre-order, so when ids
        // repeat, the parent or earlier sibling keeps the id in byId.
        applyCommon(widget, node);
        out.record(node, widget);

        // A widget that is not a Panel drops any children the document lists for it.
        if (widget instanceof Panel panel) {
            for (UiNode child : node.children()) {
                Widget built = build(child, out);
                if (type != null) {
                    type.addChild(widget, built, child, layoutData(child));
                } else {
                    // Reached only when an override produced a Panel for a type the registry does
                    // not know, so there is no type-specific addChild to call.
                    panel.add(built, layoutData(child));
                }
            }
        }
        return widget;
    }

    /**
     * x and y are set together: with only "x": 5 present, y comes from asInt(null), which parses
     * "" and falls back to 0, giving setPos(5, 0). A missing w or h keeps the widget's current
     * size instead, so "w": 100 on a 20x10 widget gives 100x10. An empty tooltip is skipped, and
     * "$key" becomes a translatable through asText.
     */
    public static void applyCommon(Widget widget, UiNode node) {
        if (node.id() != null) widget.id(node.id());
        Map<String, Object> props = node.props();
        if (props.containsKey("x") || props.containsKey("y")) {
            widget.setPos(PropertySpec.asInt(props.get("x")), PropertySpec.asInt(props.get("y")));
        }
        if (props.containsKey("w") || props.containsKey("h")) {
            int w = props.containsKey("w") ? PropertySpec.asInt(props.get("w")) : widget.width();
            int h = props.containsKey("h") ? PropertySpec.asInt(props.get("h")) : widget.height();
            widget.setSize(w, h);
        }
        if (props.containsKey("visible")) widget.setVisible(PropertySpec.asBool(props.get("visible")));
        if (props.containsKey("enabled")) widget.setEnabled(PropertySpec.asBool(props.get("enabled")));
        if (props.containsKey("tooltip") && !PropertySpec.asString(props.get("tooltip")).isEmpty()) {
            widget.tooltip(PropertySpec.asText(props.get("tooltip")));
        }
    }

    /**
     * Each key is applied only when present and sensible. Weight must be above 0, width and height
     * at least 0, and margin non-blank. fill and lineBreak are only ever switched on. A missing
     * row or column defaults to 0, and spans are clamped to at least 1, so "columnSpan": 0 becomes
     * 1.
     */
    public static LayoutData layoutData(UiNode node) {
        Map<String, Object> l = node.layout();
        LayoutData data = l.containsKey("anchor") ? LayoutData.anchored(anchor(l.get("anchor"))) : LayoutData.create();
        if (l.containsKey("offsetX") || l.containsKey("offsetY")) {
            data.offset(PropertySpec.asInt(l.get("offsetX")), PropertySpec.asInt(l.get("offsetY")));
        }
        if (l.containsKey("weight") && PropertySpec.asDouble(l.get("weight")) > 0) {
            data.weight((float) PropertySpec.asDouble(l.get("weight")));
        }
        if (PropertySpec.asBool(l.get("fill"))) data.fill(true);
        if (l.containsKey("width") && PropertySpec.asInt(l.get("width")) >= 0) {
            data.width(PropertySpec.asInt(l.get("width")));
        }
        if (l.containsKey("height") && PropertySpec.asInt(l.get("height")) >= 0) {
            data.height(PropertySpec.asInt(l.get("height")));
        }
        if (l.containsKey("margin") && !PropertySpec.asString(l.get("margin")).isBlank()) {
            data.margin(insets(l.get("margin")));
        }
        if (l.containsKey("crossAlign")) data.crossAlign(WidgetTypes.align(l.get("crossAlign")));
        if (l.containsKey("column") || l.containsKey("row")) {
            data.at(PropertySpec.asInt(l.getOrDefault("column", 0)),
                    PropertySpec.asInt(l.getOrDefault("row", 0)));
        }
        if (l.containsKey("columnSpan") || l.containsKey("rowSpan")) {
            data.span(Math.max(1, PropertySpec.asInt(l.getOrDefault("columnSpan", 1))),
                    Math.max(1, PropertySpec.asInt(l.getOrDefault("rowSpan", 1))));
        }
        if (PropertySpec.asBool(l.get("lineBreak"))) data.lineBreak(true);
        return data;
    }

    /**
     * Matches the enum constant name case-insensitively, so "top_left" gives TOP_LEFT. An empty,
     * null or unmatched value makes valueOf throw, and TOP_LEFT is returned instead.
     */
    public static Anchor anchor(Object value) {
        try {
            return Anchor.valueOf(
                    PropertySpec.asString(value).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Anchor.TOP_LEFT;
        }
    }

    /** Insets written as one value for all sides, two values, or four comma-separated values. */
    public static Insets insets(Object value) {
        // "4" gives all(4) and "2,6" gives symmetric(2, 6). Three parts fill the first three slots
        // and leave the fourth at 0, and parts beyond four are ignored. An unparsable part reads
        // as 0.
        String[] parts = PropertySpec.asString(value).split(",");
        int[] v = new int[4];
        for (int i = 0; i < parts.length && i < 4; i++) v[i] = PropertySpec.asInt(parts[i].strip());
        if (parts.length == 1) return Insets.all(v[0]);
        if (parts.length == 2) return Insets.symmetric(v[0], v[1]);
        return new Insets(v[0], v[1], v[2], v[3]);
    }
}
