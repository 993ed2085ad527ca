package com.briveren.bblib.ui.doc;

import com.briveren.bblib.ui.core.Widget;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The runtime widget tree produced by building a {@link UiDocument}: the root {@link Widget}
 * plus every node's widget, addressable by its document id.
 *
 * <p>Other code talks to a data-driven layout through this - {@link #get(String, Class)} a widget
 * by id, then drive it like any hand-written widget.</p>
 */
public final class BuiltUi {

    private final UiDocument document;
    private Widget root;
    private final Map<String, Widget> byId = new LinkedHashMap<>();
    /**
     * Identity maps key by reference, so two nodes or widgets that are equal by equals() still get
     * separate entries.
     */
    private final Map<UiNode, Widget> widgetsByNode = new IdentityHashMap<>();
    private final Map<Widget, UiNode> nodesByWidget = new IdentityHashMap<>();

    BuiltUi(UiDocument document) {
        this.document = document;
    }

    /**
     * Called once per node, before that node's children are built, so the tree is recorded in
     * pre-order.
     */
    void record(UiNode node, Widget widget) {
        widgetsByNode.put(node, widget);
        nodesByWidget.put(widget, node);
        // When ids repeat, the first node recorded in pre-order keeps the id, and later nodes with
        // it can be reached only through widgetOf.
        if (node.id() != null) byId.putIfAbsent(node.id(), widget);
    }

    void root(Widget root) {
        this.root = root;
    }

    public UiDocument document() {
        return document;
    }

    public Widget root() {
        return root;
    }

    /** The widget with the given id, or null. */
    @Nullable
    public Widget find(String id) {
        return byId.get(id);
    }

    /** The widget with the given id, cast to {@code type} (fails fast on a missing id or wrong type). */
    public <W extends Widget> W get(String id, Class<W> type) {
        Widget widget = byId.get(id);
        if (widget == null) {
            throw new IllegalArgumentException("No widget with id '" + id + "' in layout " + document.name());
        }
        if (!type.isInstance(widget)) {
            throw new IllegalArgumentException("Widget '" + id + "' is a " + widget.getClass().getSimpleName()
                    + ", not a " + type.getSimpleName());
        }
        return type.cast(widget);
    }

    /** All ids->widgets of this build, read-only. */
    public Map<String, Widget> byId() {
        // This is a view, so it reflects any later record() calls, but callers cannot change it.
        return Collections.unmodifiableMap(byId);
    }

    @Nullable
    public Widget widgetOf(UiNode node) {
        return widgetsByNode.get(node);
    }

    @Nullable
    public UiNode nodeOf(Widget widget) {
        return nodesByWidget.get(widget);
    }
}
