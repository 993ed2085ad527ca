/*
 * Holds a name-keyed registry of widget types and fills it once, at class load, with the built-in
 * widgets. Each built-in pairs a factory that builds the widget from a UiNode with a list of
 * PropertySpec entries; some carry a setter lambda that pushes a value onto the widget, while
 * those made with PropertySpec.info or an empty setter are instead read by the factory, an after
 * hook or the panel layout code. Panel-like types share panelProperties for their declared
 * properties and applyPanelLayout to turn those same node properties into a layout object. The
 * registry map is read and written only through synchronized static methods.
 */
package com.briveren.bblib.ui.doc;

import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.widget.CycleButton;
import com.briveren.bblib.ui.widget.Dropdown;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of widget types, seeded with every built-in widget.
 *
 * <p>Each {@link WidgetType} declares its typed properties. Further types can be added by
 * {@linkplain #register registering} them.
 */
public final class WidgetTypes {

    /** Layout choices a panel can use. */
    public static final List<String> LAYOUTS = List.of("absolute", "anchor", "vertical", "horizontal", "grid", "flow", "table");
    /**
     * Choices for the alignment properties; align() maps each of these names to an Align constant
     * and turns any other string into START.
     */
    public static final List<String> ALIGNS = List.of("start", "center", "end");
    /**
     * Each entry needs a matching Panel.Chrome constant, because the chrome setter in
     * panelProperties upper-cases the value and passes it to Enum.valueOf, which throws
     * IllegalArgumentException on an unknown name.
     */
    public static final List<String> CHROMES = List.of("none", "window", "panel", "inset");
    /**
     * Offered as the choices of the anchor layout-data property in LAYOUT, whose default is
     * top_left.
     */
    public static final List<String> ANCHORS = List.of("top_left", "top_center", "top_right",
            "center_left", "center", "center_right", "bottom_left", "bottom_center", "bottom_right");

    /** Choices for registry-backed fields. */
    public static final List<String> REGISTRIES =
            List.of("items", "blocks", "entities", "effects", "sounds", "enchantments");

    /** Common properties every widget shares. */
    public static final List<PropertySpec<Widget>> COMMON = List.of(
            PropertySpec.info("x", PropertySpec.Kind.INT, 0),
            PropertySpec.info("y", PropertySpec.Kind.INT, 0),
            PropertySpec.info("w", PropertySpec.Kind.INT, 0),
            PropertySpec.info("h", PropertySpec.Kind.INT, 0),
            PropertySpec.info("visible", PropertySpec.Kind.BOOL, true),
            PropertySpec.info("enabled", PropertySpec.Kind.BOOL, true),
            PropertySpec.info("tooltip", PropertySpec.Kind.TEXT, ""));

    /** Layout-data properties applied to a widget by its parent panel. */
    public static final List<PropertySpec<Widget>> LAYOUT = List.of(
            new PropertySpec<>("anchor", PropertySpec.Kind.CHOICE, "top_left", ANCHORS,
                    (w, v) -> {
                    }),
            PropertySpec.info("offsetX", PropertySpec.Kind.INT, 0),
            PropertySpec.info("offsetY", PropertySpec.Kind.INT, 0),
            PropertySpec.info("weight", PropertySpec.Kind.DECIMAL, 0.0),
            PropertySpec.info("fill", PropertySpec.Kind.BOOL, false),
            PropertySpec.info("width", PropertySpec.Kind.INT, -1),
            PropertySpec.info("height", PropertySpec.Kind.INT, -1),
            PropertySpec.info("margin", PropertySpec.Kind.STRING, ""),
            new PropertySpec<>("crossAlign", PropertySpec.Kind.CHOICE, "start", ALIGNS,
                    (w, v) -> {
                    }),
            PropertySpec.info("column", PropertySpec.Kind.INT, -1),
            PropertySpec.info("row", PropertySpec.Kind.INT, -1),
            PropertySpec.info("columnSpan", PropertySpec.Kind.INT, 1),
            PropertySpec.info("rowSpan", PropertySpec.Kind.INT, 1),
            PropertySpec.info("lineBreak", PropertySpec.Kind.BOOL, false));

    /**
     * LinkedHashMap keeps insertion order, so all() lists the built-ins in the order
     * registerBuiltIns adds them. Registering an existing name again replaces the value but keeps
     * the key's original position.
     */
    private static final Map<String, WidgetType<?>> TYPES = new LinkedHashMap<>();

    static {
        // Runs once during class initialisation, so get and all already see every built-in on the
        // first call.
        registerBuiltIns();
    }

    /**
     * Only static members; no instances are made.
     */
    private WidgetTypes() {
    }

    /** Registers (or replaces) a widget type under its {@linkplain WidgetType#name name}. */
    public static synchronized void register(WidgetType<?> type) {
        // A later registration with the same name silently replaces the earlier type, built-ins
        // included.
        TYPES.put(type.name(), type);
    }

    /** @return the type registered under {@code name}, or {@code null} */
    @Nullable
    public static synchronized WidgetType<?> get(String name) {
        // Unknown names give null rather than throwing, so callers must check the result.
        return TYPES.get(name);
    }

    /** @return a snapshot of every registered type */
    public static synchronized Collection<WidgetType<?>> all() {
        // The values are copied into a new list while the lock is held. A caller can then iterate
        // the result without racing later register calls, and those calls do not show up in it.
        return Collections.unmodifiableCollection(new ArrayList<>(TYPES.values()));
    }

    // ---- container support ----

    /**
     * @param defaultLayout the default {@code layout} property value for this panel kind
     * @return the standard layout + chrome + padding + header properties for a panel
     */
    public static <W extends com.briveren.bblib.ui.core.Panel> List<PropertySpec<W>> panelProperties(
            String defaultLayout) {
        // The layout, mainAlign and crossAlign entries have empty setters, and gap through
        // rowSizes are info-only. All of them take effect only when applyPanelLayout reads them
        // back from the node. Only padding, chrome and header are applied directly by their
        // setters. The defaultLayout passed here should match the one the same type passes to
        // applyPanelLayout, so the declared default agrees with the layout actually installed.
        return List.of(
                new PropertySpec<>("layout", PropertySpec.Kind.CHOICE, defaultLayout, LAYOUTS,
                        (w, v) -> {
                        }),
                PropertySpec.info("gap", PropertySpec.Kind.INT, 0),
                PropertySpec.info("columns", PropertySpec.Kind.INT, 2),
                PropertySpec.info("rows", PropertySpec.Kind.INT, 1),
                PropertySpec.info("cellWidth", PropertySpec.Kind.INT, 0),
                PropertySpec.info("cellHeight", PropertySpec.Kind.INT, 0),
                // Track schemes of a table, e.g. "auto, 2*, 96" (see TrackSize).
                PropertySpec.info("columnSizes", PropertySpec.Kind.STRING, ""),
                PropertySpec.info("rowSizes", PropertySpec.Kind.STRING, ""),
                new PropertySpec<>("mainAlign", PropertySpec.Kind.CHOICE, "start", ALIGNS,
                        (w, v) -> {
                        }),
                new PropertySpec<>("crossAlign", PropertySpec.Kind.CHOICE, "start", ALIGNS,
                        (w, v) -> {
                        }),
                PropertySpec.info("fillCross", PropertySpec.Kind.BOOL, false),
                PropertySpec.of("padding", PropertySpec.Kind.INT, 0,
                        (w, v) -> w.padding(PropertySpec.asInt(v))),
                PropertySpec.choice("chrome", CHROMES, "none",
                        (w, v) -> w.chrome(com.briveren.bblib.ui.core.Panel.Chrome
                                .valueOf(PropertySpec.asString(v).toUpperCase(java.util.Locale.ROOT)))),
                PropertySpec.of("header", PropertySpec.Kind.TEXT, "",
                        (w, v) -> {
                            // an empty header string means "no header"
                            if (!PropertySpec.asString(v).isEmpty()) {
                                // Only reached for a non-empty string, so the default "" leaves
                                // the panel without a header.
                                w.header(PropertySpec.asText(v));
                            }
                        }));
    }

    /**
     * Installs a layout on {@code panel} according to the node's {@code layout} (and related) properties.
     */
    public static void applyPanelLayout(com.briveren.bblib.ui.core.Panel panel, UiNode node, String defaultLayout) {
        // The node's layout is used only if the key is present; otherwise the caller's default
        // applies, for example "vertical" for scroll panels and windows.
        String layout = node.props().containsKey("layout")
                ? PropertySpec.asString(node.prop("layout"))
                : defaultLayout;
        // One gap value is used for both axes in the grid, table and flow layouts below, and as
        // the spacing of linear layouts.
        int gap = PropertySpec.asInt(node.prop("gap"));
        // Any unmatched name, including "absolute" and typos, falls through to the default branch
        // and gets AbsoluteLayout.
        switch (layout) {
            case "vertical", "horizontal" -> {
                // Both directions share one branch; only the factory differs, and the alignment
                // and fill settings below are applied to either.
                com.briveren.bblib.ui.layout.LinearLayout lin = layout.equals("vertical")
                        ? com.briveren.bblib.ui.layout.LinearLayout.vertical(gap)
                        : com.briveren.bblib.ui.layout.LinearLayout.horizontal(gap);
                // mainAlign and crossAlign go through align(), so an unknown or absent value
                // becomes START.
                panel.layout(lin.mainAlign(align(node.prop("mainAlign")))
                        .crossAlign(align(node.prop("crossAlign")))
                        .fillCross(PropertySpec.asBool(node.prop("fillCross"))));
            }
            case "grid" -> {
                // Columns default to 2 when the key is absent and are clamped to at least 1. For
                // example, columns 0 or -3 gives a single column, and columns 4 gives 4.
                int columns = Math.max(1, node.props().containsKey("columns") ? PropertySpec.asInt(node.prop("columns")) : 2);
                int cellW = PropertySpec.asInt(node.prop("cellWidth"));
                int cellH = PropertySpec.asInt(node.prop("cellHeight"));
                // Fixed cells are used only when both cell sizes are positive. With cellWidth 20
                // and cellHeight 0 the grid falls back to split, which divides the panel into
                // columns by rows, with rows defaulting to 1 and clamped to at least 1.
                panel.layout(cellW > 0 && cellH > 0
                        ? com.briveren.bblib.ui.layout.GridLayout.fixed(columns, cellW, cellH, gap, gap)
                        : com.briveren.bblib.ui.layout.GridLayout.split(columns,
                                Math.max(1, PropertySpec.asInt(node.props().getOrDefault("rows", 1))), gap, gap));
            }
            // Columns and rows default as for a grid; TableLayout keeps at least one of each.
            case "table" -> panel.layout(com.briveren.bblib.ui.layout.TableLayout.create(
                            node.props().containsKey("columns") ? PropertySpec.asInt(node.prop("columns")) : 2,
                            PropertySpec.asInt(node.props().getOrDefault("rows", 1)))
                    .gap(gap, gap)
                    .columnSizes(PropertySpec.asString(node.prop("columnSizes")))
                    .rowSizes(PropertySpec.asString(node.prop("rowSizes"))));
            // A shared instance; this branch reads no node properties and ignores gap.
            case "anchor" -> panel.layout(com.briveren.bblib.ui.layout.AnchorLayout.INSTANCE);
            // Uses the same gap horizontally and vertically.
            case "flow" -> panel.layout(com.briveren.bblib.ui.layout.FlowLayout.create(gap, gap));
            // Also handles "absolute" itself, since it has no case of its own.
            default -> panel.layout(com.briveren.bblib.ui.layout.AbsoluteLayout.INSTANCE);
        }
    }

    /** @return the {@link com.briveren.bblib.ui.geom.Align} named by {@code value} */
    public static com.briveren.bblib.ui.geom.Align align(@Nullable Object value) {
        // Lower-cased with Locale.ROOT, so "CENTER" and "center" both match, independent of the
        // system locale. "start" and every unrecognised string give START.
        return switch (PropertySpec.asString(value).toLowerCase(java.util.Locale.ROOT)) {
            case "center" -> com.briveren.bblib.ui.geom.Align.CENTER;
            case "end" -> com.briveren.bblib.ui.geom.Align.END;
            default -> com.briveren.bblib.ui.geom.Align.START;
        };
    }

    // ---- shared property helpers for the built-ins below ----

    private static ItemStack item(@Nullable Object value) {
        // A missing or unparsable id, or one not present in the item registry, gives
        // ItemStack.EMPTY, so callers get an empty stack rather than null. For example,
        // "minecraft:diamond" gives a one-item diamond stack.
        net.minecraft.resources.Identifier id = PropertySpec.asId(value);
        if (id == null) return ItemStack.EMPTY;
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id)
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Shared by the cycle button and dropdown factories, which take these strings as their values.
     */
    private static List<String> options(UiNode n) {
        List<String> opts = PropertySpec.asList(n.prop("options"));
        // An empty options list is replaced by the single value "Option", so the cycle button and
        // dropdown are never built with no values.
        return opts.isEmpty() ? List.of("Option") : opts;
    }

    /**
     * The node's text is used when the key is present, even if it is empty. Only an absent key
     * falls back to a literal Component of the fallback string.
     */
    private static net.minecraft.network.chat.Component label(UiNode n, String key, String fallback) {
        return n.props().containsKey(key)
                ? PropertySpec.asText(n.prop(key))
                : net.minecraft.network.chat.Component.literal(fallback);
    }

    // ---- built-in types ----

    private static void registerBuiltIns() {
        // Plain panels default to absolute placement in both the declared property and the after
        // hook, which builds the layout from the node.
        register(WidgetType.builder("panel", com.briveren.bblib.ui.core.Panel.class, n -> new com.briveren.bblib.ui.core.Panel())
                .displayName("Panel").category("Containers")
                .props(panelProperties("absolute"))
                .after((panel, n) -> applyPanelLayout(panel, n, "absolute"))
                .container().defaultSize(100, 60).build());

        // Scroll panels default to vertical, so children stack unless the node picks another
        // layout.
        register(WidgetType.builder("scroll", com.briveren.bblib.ui.widget.ScrollPanel.class, n -> new com.briveren.bblib.ui.widget.ScrollPanel())
                .displayName("Scroll panel").category("Containers")
                .props(panelProperties("vertical"))
                .after((panel, n) -> applyPanelLayout(panel, n, "vertical"))
                .container().defaultSize(120, 80).build());

        // a window takes its title from the title property
        register(WidgetType.builder("window", com.briveren.bblib.ui.widget.Window.class,
                        n -> new com.briveren.bblib.ui.widget.Window(label(n, "title", "Window")))
                .displayName("Window").category("Containers")
                .prop(PropertySpec.info("title", PropertySpec.Kind.TEXT, "Window"))
                .prop(PropertySpec.of("closable", PropertySpec.Kind.BOOL, true,
                        (w, v) -> w.closable(PropertySpec.asBool(v))))
                .prop(PropertySpec.of("collapsible", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.collapsible(PropertySpec.asBool(v))))
                .prop(PropertySpec.of("draggable", PropertySpec.Kind.BOOL, true,
                        (w, v) -> w.draggable(PropertySpec.asBool(v))))
                .prop(PropertySpec.of("resizable", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.resizable(PropertySpec.asBool(v))))
                .props(panelProperties("vertical"))
                .after((panel, n) -> applyPanelLayout(panel, n, "vertical"))
                .container().defaultSize(200, 120).build());

        // tabs: each child becomes a tab titled by its tab layout property, else by its id
        register(WidgetType.builder("tabs", com.briveren.bblib.ui.widget.TabPanel.class, n -> new com.briveren.bblib.ui.widget.TabPanel())
                .displayName("Tab panel").category("Containers")
                .childLayout(PropertySpec.info("tab", PropertySpec.Kind.TEXT, "Tab"))
                .container((tabs, w, cn, ld) -> tabs.addTab(
                        cn.layout().containsKey("tab") ? PropertySpec.asText(cn.layout().get("tab"))
                                : net.minecraft.network.chat.Component.literal(cn.id() != null ? cn.id() : "Tab"),
                        w))
                .defaultSize(160, 100).build());

        // form rows: section children become section headers, labelled children become rows, the rest span the full width
        register(WidgetType.builder("form", com.briveren.bblib.ui.widget.FormRows.class, n -> new com.briveren.bblib.ui.widget.FormRows())
                .displayName("Form rows").category("Containers")
                .prop(PropertySpec.of("gap", PropertySpec.Kind.INT, 4,
                        (w, v) -> w.gap(PropertySpec.asInt(v))))
                .prop(PropertySpec.of("rowHeight", PropertySpec.Kind.INT, 14,
                        (w, v) -> w.rowHeight(PropertySpec.asInt(v))))
                .prop(PropertySpec.of("labelWidth", PropertySpec.Kind.INT, -1,
                        (w, v) -> w.labelWidth(PropertySpec.asInt(v))))
                .childLayout(PropertySpec.info("label", PropertySpec.Kind.TEXT, ""))
                .container((form, w, cn, ld) -> {
                    // Reads the child's height layout-data value. The LAYOUT default for height is
                    // -1, and the Math.max calls below turn that into 0.
                    int rh = PropertySpec.asInt(cn.layout().get("height"));
                    // The type check comes first, so a section child becomes a header even if it
                    // also has a label. In that branch the built section widget w is not passed to
                    // the form; only its text is.
                    if (cn.type().equals("section")) {
                        // Reads the child node's own text property, falling back to "Section" as
                        // the section widget's factory does.
                        form.section(label(cn, "text", "Section"));
                    } else if (cn.layout().containsKey("label")) {
                        // The child's label layout-data property, declared by childLayout above,
                        // decides between a labelled row and a full-width row.
                        form.row(PropertySpec.asText(cn.layout().get("label")), w, Math.max(0, rh));
                    } else {
                        // Children with neither a section type nor a label take the full width.
                        form.full(w, Math.max(0, rh));
                    }
                })
                .defaultSize(200, 80).build());

        // labels / text
        register(WidgetType.builder("label", com.briveren.bblib.ui.widget.Label.class,
                        n -> new com.briveren.bblib.ui.widget.Label(label(n, "text", "Label")))
                .displayName("Label").category("Text")
                .prop(PropertySpec.info("text", PropertySpec.Kind.TEXT, "Label"))
                .prop(PropertySpec.of("color", PropertySpec.Kind.COLOR, "", (w, v) -> {
                    // An empty colour string, the default, leaves the label's own colour unchanged
                    // instead of parsing "".
                    if (!PropertySpec.asString(v).isEmpty()) w.color(PropertySpec.asColor(v));
                }))
                .prop(PropertySpec.choice("style", List.of("normal", "dim", "title", "header"), "normal",
                        (w, v) -> {
                            // "normal" and any unrecognised style do nothing, keeping the label's
                            // base look.
                            switch (PropertySpec.asString(v)) {
                                case "dim" -> w.dim();
                                case "title" -> w.title();
                                case "header" -> w.header(true);
                                default -> {
                                }
                            }
                        }))
                .prop(PropertySpec.choice("align", ALIGNS, "start", (w, v) -> w.align(align(v))))
                .prop(PropertySpec.of("shadow", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.shadow(PropertySpec.asBool(v))))
                .defaultSize(60, 10).build());

        // Unlike label, the text is passed to the TextBlock constructor, and the widget has no
        // style or alignment properties.
        register(WidgetType.builder("text", com.briveren.bblib.ui.widget.TextBlock.class,
                        n -> new com.briveren.bblib.ui.widget.TextBlock(label(n, "text", "Some wrapped text")))
                .displayName("Wrapped text").category("Text")
                .prop(PropertySpec.info("text", PropertySpec.Kind.TEXT, "Some wrapped text"))
                .prop(PropertySpec.of("color", PropertySpec.Kind.COLOR, "", (w, v) -> {
                    // Same rule as the label colour: the empty default skips the call.
                    if (!PropertySpec.asString(v).isEmpty()) w.color(PropertySpec.asColor(v));
                }))
                .defaultSize(120, 20).build());

        // a section header label
        register(WidgetType.builder("section", com.briveren.bblib.ui.widget.Label.class,
                        n -> new com.briveren.bblib.ui.widget.Label(label(n, "text", "Section")).header(true))
                .displayName("Section header").category("Text")
                .prop(PropertySpec.info("text", PropertySpec.Kind.TEXT, "Section"))
                .defaultSize(100, 12).build());

        // controls
        register(WidgetType.builder("button", com.briveren.bblib.ui.widget.Button.class,
                        n -> new com.briveren.bblib.ui.widget.Button(label(n, "label", "Button")))
                .displayName("Button").category("Controls")
                .prop(PropertySpec.info("label", PropertySpec.Kind.TEXT, "Button"))
                .prop(PropertySpec.of("icon", PropertySpec.Kind.ID, "", (w, v) -> {
                    // asId gives null for the empty default or an unparsable id, and in that case
                    // no sprite icon is set.
                    net.minecraft.resources.Identifier id = PropertySpec.asId(v);
                    if (id != null) w.icon(id);
                }))
                .prop(PropertySpec.of("item", PropertySpec.Kind.ID, "", (w, v) -> {
                    // Resolved through item(), so an unknown item id gives an empty stack and no
                    // item icon is set. A button can receive both an icon and an item icon if both
                    // properties are given.
                    ItemStack stack = item(v);
                    if (!stack.isEmpty()) w.itemIcon(stack);
                }))
                .prop(PropertySpec.of("flat", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.flat(PropertySpec.asBool(v))))
                .prop(PropertySpec.choice("textAlign", ALIGNS, "center", (w, v) -> w.textAlign(align(v))))
                .defaultSize(60, 14).build());

        // The label is fixed at construction; checked is applied afterwards through setChecked.
        register(WidgetType.builder("checkbox", com.briveren.bblib.ui.widget.Checkbox.class,
                        n -> new com.briveren.bblib.ui.widget.Checkbox(label(n, "label", "Checkbox")))
                .displayName("Checkbox").category("Controls")
                .prop(PropertySpec.info("label", PropertySpec.Kind.TEXT, "Checkbox"))
                .prop(PropertySpec.of("checked", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.setChecked(PropertySpec.asBool(v))))
                .defaultSize(80, 12).build());

        // min and max are passed to the constructor, not set later, and default to 0.0 and 1.0
        // when absent. Step and value are applied afterwards by their setters.
        register(WidgetType.builder("slider", com.briveren.bblib.ui.widget.Slider.class,
                        n -> new com.briveren.bblib.ui.widget.Slider(
                                n.props().containsKey("min") ? PropertySpec.asDouble(n.prop("min")) : 0.0,
                                n.props().containsKey("max") ? PropertySpec.asDouble(n.prop("max")) : 1.0))
                .displayName("Slider").category("Controls")
                .prop(PropertySpec.info("min", PropertySpec.Kind.DECIMAL, 0.0))
                .prop(PropertySpec.info("max", PropertySpec.Kind.DECIMAL, 1.0))
                .prop(PropertySpec.of("step", PropertySpec.Kind.DECIMAL, 0.0,
                        (w, v) -> w.step(PropertySpec.asDouble(v))))
                .prop(PropertySpec.of("value", PropertySpec.Kind.DECIMAL, 0.0,
                        (w, v) -> w.setValue(PropertySpec.asDouble(v))))
                .prop(PropertySpec.of("label", PropertySpec.Kind.TEXT, "", (w, v) -> {
                    // An empty label, the default, leaves the slider without a label.
                    if (!PropertySpec.asString(v).isEmpty()) w.label(PropertySpec.asText(v));
                }))
                .defaultSize(100, 14).build());

        // The factory builds a CycleButton over the String options, each shown as a literal
        // Component of itself. castCycle supplies a wildcard class token the builder accepts.
        register(WidgetType.builder("cycle", castCycle(),
                        n -> new CycleButton<>(options(n),
                                net.minecraft.network.chat.Component::literal))
                .displayName("Cycle button").category("Controls")
                .prop(PropertySpec.info("options", PropertySpec.Kind.LIST, List.of("One", "Two")))
                .prop(PropertySpec.of("value", PropertySpec.Kind.STRING, "",
                        (w, v) -> setCycle(w, PropertySpec.asString(v))))
                .defaultSize(70, 14).build());

        // Built the same way as the cycle button: String options shown as literal text, with the
        // value applied through a raw-typed helper.
        register(WidgetType.builder("dropdown", castDropdown(),
                        n -> new Dropdown<>(options(n),
                                net.minecraft.network.chat.Component::literal))
                .displayName("Dropdown").category("Controls")
                .prop(PropertySpec.info("options", PropertySpec.Kind.LIST, List.of("One", "Two")))
                .prop(PropertySpec.of("value", PropertySpec.Kind.STRING, "",
                        (w, v) -> setDropdown(w, PropertySpec.asString(v))))
                .defaultSize(90, 14).build());

        // text input
        register(WidgetType.builder("textfield", com.briveren.bblib.ui.widget.TextField.class,
                        n -> new com.briveren.bblib.ui.widget.TextField())
                .displayName("Text field").category("Input")
                .prop(PropertySpec.of("maxLength", PropertySpec.Kind.INT, 64,
                        (w, v) -> w.maxLength(PropertySpec.asInt(v))))
                .prop(PropertySpec.of("value", PropertySpec.Kind.STRING, "",
                        (w, v) -> w.setValue(PropertySpec.asString(v))))
                .prop(PropertySpec.of("hint", PropertySpec.Kind.TEXT, "", (w, v) -> {
                    // The empty default leaves the field without a hint.
                    if (!PropertySpec.asString(v).isEmpty()) w.hint(PropertySpec.asText(v));
                }))
                .prop(PropertySpec.of("editable", PropertySpec.Kind.BOOL, true,
                        (w, v) -> w.editable(PropertySpec.asBool(v))))
                .defaultSize(100, 14).build());

        // min, max and value are declared info-only and applied together in the after hook, not by
        // separate setters.
        register(WidgetType.builder("intfield", com.briveren.bblib.ui.widget.IntField.class,
                        n -> new com.briveren.bblib.ui.widget.IntField())
                .displayName("Integer field").category("Input")
                .prop(PropertySpec.info("min", PropertySpec.Kind.INT, Integer.MIN_VALUE))
                .prop(PropertySpec.info("max", PropertySpec.Kind.INT, Integer.MAX_VALUE))
                .prop(PropertySpec.of("step", PropertySpec.Kind.INT, 1,
                        (w, v) -> w.step(PropertySpec.asInt(v))))
                .prop(PropertySpec.info("value", PropertySpec.Kind.INT, 0))
                .after((w, n) -> {
                    // An absent min or max falls back to the full int range, matching the declared
                    // defaults.
                    int min = n.props().containsKey("min") ? PropertySpec.asInt(n.prop("min")) : Integer.MIN_VALUE;
                    int max = n.props().containsKey("max") ? PropertySpec.asInt(n.prop("max")) : Integer.MAX_VALUE;
                    // The range is set before the value, so the value is applied against the final
                    // bounds.
                    w.range(min, max);
                    // The value is set only when the node gives one; otherwise the widget keeps
                    // its own initial value instead of being forced to 0.
                    if (n.props().containsKey("value")) w.setValue(PropertySpec.asInt(n.prop("value")));
                })
                .defaultSize(60, 14).build());

        // Mirrors the integer field with doubles, plus a places property.
        register(WidgetType.builder("decimalfield", com.briveren.bblib.ui.widget.DecimalField.class,
                        n -> new com.briveren.bblib.ui.widget.DecimalField())
                .displayName("Decimal field").category("Input")
                .prop(PropertySpec.info("min", PropertySpec.Kind.DECIMAL, -Double.MAX_VALUE))
                .prop(PropertySpec.info("max", PropertySpec.Kind.DECIMAL, Double.MAX_VALUE))
                .prop(PropertySpec.of("step", PropertySpec.Kind.DECIMAL, 1.0,
                        (w, v) -> w.step(PropertySpec.asDouble(v))))
                .prop(PropertySpec.of("places", PropertySpec.Kind.INT, -1,
                        (w, v) -> w.places(PropertySpec.asInt(v))))
                .prop(PropertySpec.info("value", PropertySpec.Kind.DECIMAL, 0.0))
                .after((w, n) -> {
                    // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE would
                    // be the smallest positive double and would wrongly exclude negative numbers.
                    double min = n.props().containsKey("min") ? PropertySpec.asDouble(n.prop("min")) : -Double.MAX_VALUE;
                    double max = n.props().containsKey("max") ? PropertySpec.asDouble(n.prop("max")) : Double.MAX_VALUE;
                    // As with the integer field, the range comes first and the value is set only
                    // if present.
                    w.range(min, max);
                    if (n.props().containsKey("value")) w.setValue(PropertySpec.asDouble(n.prop("value")));
                })
                .defaultSize(60, 14).build());

        // The maxLength default of 1024 is larger than the text field's 64.
        register(WidgetType.builder("textarea", com.briveren.bblib.ui.widget.TextArea.class,
                        n -> new com.briveren.bblib.ui.widget.TextArea())
                .displayName("Text area").category("Input")
                .prop(PropertySpec.of("maxLength", PropertySpec.Kind.INT, 1024,
                        (w, v) -> w.maxLength(PropertySpec.asInt(v))))
                .prop(PropertySpec.of("value", PropertySpec.Kind.STRING, "",
                        (w, v) -> w.setValue(PropertySpec.asString(v))))
                .prop(PropertySpec.of("placeholder", PropertySpec.Kind.TEXT, "", (w, v) -> {
                    // The empty default leaves no placeholder.
                    if (!PropertySpec.asString(v).isEmpty()) w.placeholder(PropertySpec.asText(v));
                }))
                .defaultSize(120, 40).build());

        // registry-validated fields
        register(WidgetType.builder("idfield", com.briveren.bblib.ui.widget.IdField.class,
                        n -> {
                            // The registry is chosen at construction, so it has an empty setter
                            // below. An absent key means "items".
                            String reg = PropertySpec.asString(n.props().getOrDefault("registry", "items"));
                            // Any value other than the five named registries, including "items"
                            // itself, yields an item id field.
                            return switch (reg) {
                                case "blocks" -> com.briveren.bblib.ui.widget.IdField.blocks();
                                case "entities" -> com.briveren.bblib.ui.widget.IdField.entities();
                                case "effects" -> com.briveren.bblib.ui.widget.IdField.effects();
                                case "sounds" -> com.briveren.bblib.ui.widget.IdField.sounds();
                                case "enchantments" -> com.briveren.bblib.ui.widget.IdField.enchantments();
                                default -> com.briveren.bblib.ui.widget.IdField.items();
                            };
                        })
                .displayName("Registry id field").category("Input")
                .prop(new PropertySpec<>("registry", PropertySpec.Kind.CHOICE, "items",
                        REGISTRIES, (w, v) -> {
                        }))
                .prop(PropertySpec.of("value", PropertySpec.Kind.STRING, "",
                        (w, v) -> w.setValue(PropertySpec.asString(v))))
                .prop(PropertySpec.of("required", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.required(PropertySpec.asBool(v))))
                .defaultSize(120, 14).build());

        // display / misc
        register(WidgetType.builder("separator", com.briveren.bblib.ui.widget.Separator.class,
                        n -> new com.briveren.bblib.ui.widget.Separator(
                                PropertySpec.asString(n.prop("axis")).equals("vertical")
                                        ? com.briveren.bblib.ui.geom.Axis.VERTICAL
                                        : com.briveren.bblib.ui.geom.Axis.HORIZONTAL))
                .displayName("Separator").category("Display")
                .prop(new PropertySpec<>("axis", PropertySpec.Kind.CHOICE, "horizontal",
                        List.of("horizontal", "vertical"), (w, v) -> {
                        }))
                .defaultSize(100, 3).build());

        // Reads the common w and h properties directly. Each falls back to 8 when absent, matching
        // defaultSize(8, 8).
        register(WidgetType.builder("spacer", com.briveren.bblib.ui.widget.Spacer.class,
                        n -> new com.briveren.bblib.ui.widget.Spacer(
                                n.props().containsKey("w") ? PropertySpec.asInt(n.prop("w")) : 8,
                                n.props().containsKey("h") ? PropertySpec.asInt(n.prop("h")) : 8))
                .displayName("Spacer").category("Display")
                .defaultSize(8, 8).build());

        // The sprite is fixed at construction; only the tint is applied afterwards.
        register(WidgetType.builder("image", com.briveren.bblib.ui.widget.Image.class,
                        n -> {
                            // An empty or unparsable sprite id gives null here and is replaced by
                            // missingno in the default namespace, so the image always has a
                            // sprite.
                            net.minecraft.resources.Identifier sprite = PropertySpec.asId(n.prop("sprite"));
                            return com.briveren.bblib.ui.widget.Image.sprite(
                                    sprite != null ? sprite
                                            : net.minecraft.resources.Identifier.withDefaultNamespace("missingno"));
                        })
                .displayName("Image").category("Display")
                .prop(PropertySpec.info("sprite", PropertySpec.Kind.ID, ""))
                .prop(PropertySpec.of("tint", PropertySpec.Kind.COLOR, "", (w, v) -> {
                    // An empty tint, the default, leaves the image untinted.
                    if (!PropertySpec.asString(v).isEmpty()) w.tint(PropertySpec.asColor(v));
                }))
                .defaultSize(16, 16).build());

        // item() turns a bad or unknown id into an empty stack, so the view is always given a
        // non-null stack.
        register(WidgetType.builder("item", com.briveren.bblib.ui.widget.ItemView.class,
                        n -> new com.briveren.bblib.ui.widget.ItemView(item(n.prop("item"))))
                .displayName("Item").category("Display")
                .prop(PropertySpec.info("item", PropertySpec.Kind.ID, "minecraft:diamond"))
                .prop(PropertySpec.of("slotBackground", PropertySpec.Kind.BOOL, false,
                        (w, v) -> w.slotBackground(PropertySpec.asBool(v))))
                .defaultSize(18, 18).build());

        // the bar shows the fixed fill fraction given by the value property
        register(WidgetType.builder("progress", com.briveren.bblib.ui.widget.ProgressBar.class,
                        n -> {
                            // Read once, when the widget is built. A missing value means 0.5, and
                            // the double is narrowed to float.
                            float start = (float) PropertySpec.asDouble(n.props().getOrDefault("value", 0.5));
                            // The supplier returns the captured constant, so the bar keeps this
                            // fill fraction and does not follow later changes to the node.
                            com.briveren.bblib.ui.widget.ProgressBar bar = new com.briveren.bblib.ui.widget.ProgressBar(() -> start);
                            // vertical() is chosen at construction only when the vertical property
                            // is true; otherwise the horizontal bar is returned as is.
                            return PropertySpec.asBool(n.prop("vertical")) ? bar.vertical() : bar;
                        })
                .displayName("Progress bar").category("Display")
                .prop(PropertySpec.info("value", PropertySpec.Kind.DECIMAL, 0.5))
                .prop(PropertySpec.info("vertical", PropertySpec.Kind.BOOL, false))
                .defaultSize(60, 8).build());
    }

    /** The cycle button class with a wildcard value type, for the generic builder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<CycleButton<?>> castCycle() {
        // A Class literal cannot name a parameterised type, so the token is cast through the raw
        // Class to give the builder Class<CycleButton<?>>.
        return (Class<CycleButton<?>>) (Class) CycleButton.class;
    }

    /** The dropdown class with a wildcard value type, for the generic builder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<Dropdown<?>> castDropdown() {
        // Same raw-class cast as castCycle, for Dropdown.
        return (Class<Dropdown<?>>) (Class) Dropdown.class;
    }

    /**
     * The raw cast lets a String reach setValue on a CycleButton<?> whose value type is unknown at
     * compile time. The built-in factory creates the button over String options, so the value type
     * matches.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setCycle(CycleButton<?> button, String value) {
        ((CycleButton) button).setValue(value);
    }

    /**
     * Same raw cast as setCycle. The built-in dropdown is created over String options, so a String
     * value fits its type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setDropdown(Dropdown<?> dropdown, String value) {
        ((Dropdown) dropdown).setValue(value);
    }
}
