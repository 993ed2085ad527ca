/*
 * Describes one kind of widget and turns a UiNode into a live instance of it. The nested builder
 * collects the name, display name, category, factory, property specs, child-layout specs, an
 * optional after-hook, an optional child adder and a default size. The constructor copies both
 * spec lists, so later builder calls don't reach a built type. create() runs the factory, then the
 * matching property appliers, then the hook. addChild() places an already built child into a
 * parent of this kind.
 */
package com.briveren.bblib.ui.doc;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable descriptor for a widget component kind: its name, how to create an instance
 * and the ordered list of {@code PropertySpec}s applied to it.
 *
 * <p>The factory and after-creation hook receive the {@link UiNode} the widget is built from.</p>
 */
public final class WidgetType<W extends Widget> {

    /** Strategy for adding a built child to a container parent. */
    public interface ChildAdder<W extends Widget> {
        void add(W parent, Widget child, UiNode childNode, LayoutData layout);
    }

    private final String name;
    private final String displayName;
    private final String category;
    private final Class<W> widgetClass;
    private final Function<UiNode, W> factory;
    private final List<PropertySpec<W>> properties;
    /**
     * Typed on Widget rather than W; this class only stores and exposes these specs, and create()
     * does not apply them.
     */
    private final List<PropertySpec<Widget>> childLayout;
    @Nullable private final BiConsumer<W, UiNode> after;
    @Nullable private final ChildAdder<W> adder;
    /**
     * Set by either container() overload, so a container may still have a null adder and rely on
     * the Panel fallback in addChild.
     */
    private final boolean container;
    private final int defaultWidth;
    private final int defaultHeight;

    private WidgetType(Builder<W> builder) {
        this.name = builder.name;
        this.displayName = builder.displayName;
        this.category = builder.category;
        this.widgetClass = builder.widgetClass;
        this.factory = builder.factory;
        // List.copyOf makes an immutable snapshot and throws on null elements.
        this.properties = List.copyOf(builder.properties);
        this.childLayout = List.copyOf(builder.childLayout);
        this.after = builder.after;
        this.adder = builder.adder;
        this.container = builder.container;
        this.defaultWidth = builder.defaultWidth;
        this.defaultHeight = builder.defaultHeight;
    }

    public static <W extends Widget> Builder<W> builder(String name, Class<W> widgetClass, Function<UiNode, W> factory) {
        return new Builder<>(name, widgetClass, factory);
    }

    public String name() { return name; }
    public String displayName() { return displayName; }
    public String category() { return category; }
    public Class<W> widgetClass() { return widgetClass; }
    public boolean isContainer() { return container; }
    public int defaultWidth() { return defaultWidth; }
    public int defaultHeight() { return defaultHeight; }

    public List<PropertySpec<W>> properties() {
        return Collections.unmodifiableList(properties);
    }

    public List<PropertySpec<Widget>> childLayout() {
        return Collections.unmodifiableList(childLayout);
    }

    @Nullable
    public PropertySpec<W> property(String propName) {
        // Linear scan in declaration order: with duplicate names the first spec wins, and an
        // unknown name gives null.
        for (PropertySpec<W> p : properties) {
            if (p.name().equals(propName)) return p;
        }
        return null;
    }

    /** Creates a widget from a node, applying its supported properties and after-hook. */
    public W create(UiNode node) {
        W widget = factory.apply(node);
        // Specs run in the order they were added to the builder, and only for names the node
        // actually carries with a non-null value. For props {text:"Hi"} and specs [text, color],
        // only the text applier runs and color keeps the factory's default.
        for (PropertySpec<W> spec : properties) {
            Object value = node.props().get(spec.name());
            if (value != null) {
                spec.applier().accept(widget, value);
            }
        }
        // Runs after every applier, so the hook sees the widget with all node properties already
        // set.
        if (after != null) {
            after.accept(widget, node);
        }
        return widget;
    }

    public void addChild(Widget parent, Widget child, UiNode childNode, LayoutData layout) {
        if (adder != null) {
            // The cast is unchecked; callers must pass a parent built by this type.
            adder.add((W) parent, child, childNode, layout);
        } else if (parent instanceof Panel panel) {
            panel.add(child, layout);
        }
    }

    public static final class Builder<W extends Widget> {

        private final String name;
        private final Class<W> widgetClass;
        private final Function<UiNode, W> factory;
        private String displayName;
        /**
         * Category falls back to "Other" and the display name to the type name unless the setters
         * are called.
         */
        private String category = "Other";
        private final List<PropertySpec<W>> properties = new ArrayList<>();
        private final List<PropertySpec<Widget>> childLayout = new ArrayList<>();
        @Nullable private BiConsumer<W, UiNode> after;
        @Nullable private ChildAdder<W> adder;
        private boolean container;
        /**
         * Default size is 60 by 14 until defaultSize() replaces both values together.
         */
        private int defaultWidth = 60;
        private int defaultHeight = 14;

        private Builder(String name, Class<W> widgetClass, Function<UiNode, W> factory) {
            this.name = name;
            this.widgetClass = widgetClass;
            this.factory = factory;
            this.displayName = name;
        }

        public Builder<W> displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder<W> category(String category) {
            this.category = category;
            return this;
        }

        public Builder<W> prop(PropertySpec<W> spec) {
            this.properties.add(spec);
            return this;
        }

        public Builder<W> props(List<PropertySpec<W>> specs) {
            // Appends after any specs already added, keeping their order, which is the order
            // create() applies them in.
            this.properties.addAll(specs);
            return this;
        }

        public Builder<W> childLayout(PropertySpec<Widget> spec) {
            this.childLayout.add(spec);
            return this;
        }

        /**
         * Only one hook is kept; a second call replaces the first.
         */
        public Builder<W> after(BiConsumer<W, UiNode> after) {
            this.after = after;
            return this;
        }

        public Builder<W> container(ChildAdder<W> adder) {
            this.container = true;
            this.adder = adder;
            return this;
        }

        public Builder<W> container() {
            this.container = true;
            return this;
        }

        public Builder<W> defaultSize(int width, int height) {
            this.defaultWidth = width;
            this.defaultHeight = height;
            return this;
        }

        /**
         * Each call builds an independent type from the builder's current state.
         */
        public WidgetType<W> build() {
            return new WidgetType<>(this);
        }
    }
}
