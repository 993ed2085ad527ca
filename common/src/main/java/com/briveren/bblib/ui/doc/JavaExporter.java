package com.briveren.bblib.ui.doc;

import static com.briveren.bblib.ui.doc.PropertySpec.asBool;
import static com.briveren.bblib.ui.doc.PropertySpec.asDouble;
import static com.briveren.bblib.ui.doc.PropertySpec.asInt;
import static com.briveren.bblib.ui.doc.PropertySpec.asString;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.layout.AbsoluteLayout;
import com.briveren.bblib.ui.layout.AnchorLayout;
import com.briveren.bblib.ui.layout.FlowLayout;
import com.briveren.bblib.ui.layout.GridLayout;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.layout.TableLayout;
import com.briveren.bblib.ui.widget.Label;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a document as Java source that builds the same widget tree by hand: for each node its
 * constructor, the calls the {@link WidgetTypes} appliers make for the properties that differ from
 * their defaults, then what {@link UiBuilder} adds (common properties, layout data, children).
 */
public final class JavaExporter {
    /**
     * The property appliers of the built-in types as method names: "prop" calls the method of that
     * name, "type.prop" holds for that type only. Properties not here are read by the constructors
     * and after-hooks below.
     */
    private static final Map<String, String> CALLS = new HashMap<>();
    private static final Pattern UNDERSCORE = Pattern.compile("(?<=[A-Za-z0-9])_+([a-z])");

    static {
        for (String entry : ("padding chrome header closable collapsible draggable resizable form.gap rowHeight labelWidth"
                + " color align shadow icon flat textAlign step places maxLength hint editable placeholder required tint"
                + " slotBackground button.item=itemIcon checked=setChecked slider.label slider.value=setValue"
                + " cycle.value=setValue dropdown.value=setValue textfield.value=setValue textarea.value=setValue"
                + " idfield.value=setValue").split(" ")) {
            int eq = entry.indexOf('=');
            String key = eq < 0 ? entry : entry.substring(0, eq);
            CALLS.put(key, eq < 0 ? key.substring(key.indexOf('.') + 1) : entry.substring(eq + 1));
        }
    }

    private final Set<String> imports = new TreeSet<>();
    private final Map<String, Integer> names = new HashMap<>();
    private final StringBuilder body = new StringBuilder();
    /** The class of the first node written, the root. */
    @Nullable
    private String rootType;

    private JavaExporter() {
    }

    public static String export(UiDocument document) {
        JavaExporter out = new JavaExporter();
        String var = out.node(document.root());
        String name = identifier(document.name());
        StringBuilder src = new StringBuilder();
        out.imports.forEach(i -> src.append("import ").append(i).append(";\n"));
        return src.append("\n/** Builds the widget tree of a layout from the layout editor (")
                .append(document.width()).append(" x ").append(document.height()).append(" there). */\n")
                // not public: the file is named after the layout id, and a public class must match its file
                .append("final class ").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1))
                .append(" {\n    public static ").append(out.rootType).append(" build() {\n").append(out.body)
                .append("        return ").append(var).append(";\n    }\n}\n").toString();
    }

    /** A name as a Java identifier: letters, digits and underscores, not starting with a digit. */
    public static String identifier(String name) {
        // Accents go first, so "Menü" gives "Menu" rather than "Men".
        String id = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        if (id.isEmpty()) return "Untitled";
        return Character.isDigit(id.charAt(0)) ? "_" + id : id;
    }

    /** Writes the statements that build {@code node} and returns the variable holding it. */
    private String node(UiNode node) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        // as UiBuilder: an unknown type shows as a label saying so
        String ctor = type != null ? constructor(type, node) : "new " + use(Label.class) + "(" + use(Component.class)
                + ".literal(" + quote("Unknown widget type: " + node.type()) + ")).colorToken("
                + use(ColorToken.class) + ".NEGATIVE)";
        Class<?> widgetClass = type == null ? Label.class : ctor == null ? Widget.class : type.widgetClass();
        if (rootType == null) rootType = use(widgetClass) + (widgetClass.getTypeParameters().length > 0 ? "<String>" : "");
        String var = name(node.id(), widgetClass.getSimpleName());
        if (ctor == null) {
            // A type another mod registered: its widget comes from the registry, built from its node.
            JsonObject doc = new JsonObject();
            doc.add("root", node.toJson());
            line("var %s = new %s(%s.fromJsonString(%s)).build().root();", var, use(UiBuilder.class),
                    use(UiDocument.class), quote(doc.toString()));
            return var;
        }
        line("var %s = %s;", var, ctor);
        if (type != null) {
            for (PropertySpec<?> spec : type.properties()) {
                String call = call(type.name(), spec, node.prop(spec.name()));
                // A slider starts at its minimum, not at the value's default of 0.
                if (call != null && (!call.equals(call(type.name(), spec, spec.defaultValue()))
                        || type.name().equals("slider") && spec.name().equals("value"))) {
                    line("%s.%s;", var, call);
                }
            }
            after(type, node, var);
        }
        common(node, var);
        if (type != null && Panel.class.isAssignableFrom(type.widgetClass())) {
            for (UiNode child : node.children()) add(type.name(), var, child);
        }
        return var;
    }

    /** The constructor WidgetTypes' factory calls, or null for a type it did not register. */
    @Nullable
    private String constructor(WidgetType<?> type, UiNode n) {
        String ctor = "new " + use(type.widgetClass());
        return switch (type.name()) {
            case "panel", "scroll", "tabs", "form", "textfield", "intfield", "decimalfield", "textarea" -> ctor + "()";
            case "window" -> ctor + "(" + label(n, type, "title") + ")";
            case "label", "text" -> ctor + "(" + label(n, type, "text") + ")";
            case "section" -> ctor + "(" + label(n, type, "text") + ").header(true)";
            case "button", "checkbox" -> ctor + "(" + label(n, type, "label") + ")";
            case "slider" -> ctor + "(" + orDefault(n, "min", 0.0) + ", " + orDefault(n, "max", 1.0) + ")";
            case "cycle", "dropdown" -> {
                List<String> options = PropertySpec.asList(n.prop("options"));
                List<String> quoted = new ArrayList<>();
                for (String option : options.isEmpty() ? List.of("Option") : options) quoted.add(quote(option));
                yield ctor + "<>(" + use(List.class) + ".of(" + String.join(", ", quoted) + "), "
                        + use(Component.class) + "::literal)";
            }
            case "idfield" -> use(type.widgetClass()) + "." + switch (asString(n.prop("registry"))) {
                case "blocks", "entities", "effects", "sounds", "enchantments" -> asString(n.prop("registry"));
                default -> "items";
            } + "()";
            case "separator" -> ctor + "(" + use(Axis.class)
                    + (asString(n.prop("axis")).equals("vertical") ? ".VERTICAL)" : ".HORIZONTAL)");
            case "spacer" -> ctor + "(" + (n.props().containsKey("w") ? asInt(n.prop("w")) : 8)
                    + ", " + (n.props().containsKey("h") ? asInt(n.prop("h")) : 8) + ")";
            case "image" -> {
                Identifier sprite = PropertySpec.asId(n.prop("sprite"));
                yield use(type.widgetClass()) + ".sprite("
                        + id(sprite != null ? sprite : Identifier.withDefaultNamespace("missingno")) + ")";
            }
            case "item" -> ctor + "(" + stack(n.prop("item")) + ")";
            case "progress" -> ctor + "(() -> " + (float) asDouble(n.props().getOrDefault("value", 0.5)) + "f)"
                    + (asBool(n.prop("vertical")) ? ".vertical()" : "");
            default -> null;
        };
    }

    /** The call an applier makes for {@code value}, or null when it makes none. */
    @Nullable
    private String call(String type, PropertySpec<?> spec, @Nullable Object value) {
        String method = CALLS.getOrDefault(type + "." + spec.name(), CALLS.get(spec.name()));
        if (value != null && type.equals("label") && spec.name().equals("style")) {
            return switch (asString(value)) {
                case "dim" -> "dim()";
                case "title" -> "title()";
                case "header" -> "header(true)";
                default -> null;
            };
        }
        if (method == null || value == null) return null;
        // Empty text, colour and id values set nothing, as in the appliers.
        String arg = switch (spec.kind()) {
            case INT -> String.valueOf(asInt(value));
            case DECIMAL -> String.valueOf(asDouble(value));
            case BOOL -> String.valueOf(asBool(value));
            case STRING -> quote(asString(value));
            case TEXT -> asString(value).isEmpty() ? null : text(value);
            case COLOR -> asString(value).isEmpty() ? null : String.format("0x%08X", PropertySpec.asColor(value));
            case ID -> PropertySpec.asId(value) == null ? null : !spec.name().equals("item") ? id(PropertySpec.asId(value))
                    : stack(value).equals(use(ItemStack.class) + ".EMPTY") ? null : stack(value);
            case CHOICE -> spec.name().equals("chrome")
                    ? use(Panel.class) + ".Chrome." + Panel.Chrome.valueOf(asString(value).toUpperCase(Locale.ROOT))
                    : use(Align.class) + "." + WidgetTypes.align(value);
            case LIST -> null;
        };
        return arg == null ? null : method + "(" + arg + ")";
    }

    /** WidgetTypes' after-hooks: the panel layouts and the number fields' range and value. */
    private void after(WidgetType<?> type, UiNode n, String var) {
        if (type.name().equals("intfield") || type.name().equals("decimalfield")) {
            boolean ints = type.name().equals("intfield");
            Object low = ints ? (Object) Integer.MIN_VALUE : (Object) (-Double.MAX_VALUE);
            Object high = ints ? (Object) Integer.MAX_VALUE : (Object) Double.MAX_VALUE;
            Object min = orDefault(n, "min", low), max = orDefault(n, "max", high);
            // The full range is where a new field starts.
            if (!min.equals(low) || !max.equals(high)) line("%s.range(%s, %s);", var, min, max);
            if (n.props().containsKey("value")) {
                line("%s.setValue(%s);", var, orDefault(n, "value", ints ? (Object) 0 : (Object) 0.0));
            }
        }
        PropertySpec<?> spec = type.property("layout");
        if (spec == null) return;
        String fallback = asString(spec.defaultValue());
        String layout = n.props().containsKey("layout") ? asString(n.prop("layout")) : fallback;
        int gap = asInt(n.prop("gap"));
        int columns = n.props().containsKey("columns") ? asInt(n.prop("columns")) : 2;
        int rows = asInt(n.props().getOrDefault("rows", 1));
        String expr = switch (layout) {
            case "vertical", "horizontal" -> use(LinearLayout.class) + "." + layout + "(" + gap + ")"
                    + align("mainAlign", n.prop("mainAlign")) + align("crossAlign", n.prop("crossAlign"))
                    + (asBool(n.prop("fillCross")) ? ".fillCross(true)" : "");
            case "grid" -> {
                int cellW = asInt(n.prop("cellWidth"));
                int cellH = asInt(n.prop("cellHeight"));
                yield use(GridLayout.class) + (cellW > 0 && cellH > 0
                        ? ".fixed(" + Math.max(1, columns) + ", " + cellW + ", " + cellH
                        : ".split(" + Math.max(1, columns) + ", " + Math.max(1, rows)) + ", " + gap + ", " + gap + ")";
            }
            case "anchor" -> use(AnchorLayout.class) + ".INSTANCE";
            case "flow" -> use(FlowLayout.class) + ".create(" + gap + ", " + gap + ")";
            case "table" -> use(TableLayout.class) + ".create(" + columns + ", " + rows + ")"
                    + (gap != 0 ? ".gap(" + gap + ", " + gap + ")" : "")
                    + tracks("columnSizes", n.prop("columnSizes")) + tracks("rowSizes", n.prop("rowSizes"));
            // a plain panel starts with the absolute layout
            default -> fallback.equals("absolute") ? null : use(AbsoluteLayout.class) + ".INSTANCE";
        };
        if (expr != null) line("%s.layout(%s);", var, expr);
    }

    /** UiBuilder.applyCommon: id, position, size, visibility, enabled state and tooltip. */
    private void common(UiNode n, String var) {
        Map<String, Object> p = n.props();
        if (n.id() != null) line("%s.id(%s);", var, quote(n.id()));
        // A new widget sits at 0, 0 with no size.
        if ((p.containsKey("x") || p.containsKey("y")) && (asInt(p.get("x")) != 0 || asInt(p.get("y")) != 0)) {
            line("%s.setPos(%d, %d);", var, asInt(p.get("x")), asInt(p.get("y")));
        }
        if ((p.containsKey("w") || p.containsKey("h")) && (asInt(p.get("w")) != 0 || asInt(p.get("h")) != 0)) {
            line("%s.setSize(%d, %d);", var, asInt(p.get("w")), asInt(p.get("h")));
        }
        if (p.containsKey("visible") && !asBool(p.get("visible"))) line("%s.setVisible(false);", var);
        if (p.containsKey("enabled") && !asBool(p.get("enabled"))) line("%s.setEnabled(false);", var);
        if (!asString(p.get("tooltip")).isEmpty()) line("%s.tooltip(%s);", var, text(p.get("tooltip")));
    }

    /** Builds {@code child} and adds it to {@code parent} as the parent type's child adder does. */
    private void add(String parentType, String parent, UiNode child) {
        Map<String, Object> l = child.layout();
        if (parentType.equals("form") && child.type().equals("section")) {
            // a form turns a section child into its own header; the child's widget is not used
            line("%s.section(%s);", parent, label(child, WidgetTypes.get("section"), "text"));
            return;
        }
        String var = node(child);
        if (parentType.equals("tabs")) {
            line("%s.addTab(%s, %s);", parent, l.containsKey("tab") ? text(l.get("tab"))
                    : use(Component.class) + ".literal(" + quote(child.id() != null ? child.id() : "Tab") + ")", var);
        } else if (parentType.equals("form")) {
            int height = Math.max(0, asInt(l.get("height")));
            if (l.containsKey("label")) line("%s.row(%s, %s, %d);", parent, text(l.get("label")), var, height);
            else line("%s.full(%s, %d);", parent, var, height);
        } else {
            String data = layoutData(l);
            line(data.isEmpty() ? "%s.add(%s);" : "%s.add(%s, %s);", parent, var, data);
        }
    }

    /** UiBuilder.layoutData as an expression, or "" when it is the default. */
    private String layoutData(Map<String, Object> l) {
        StringBuilder b = new StringBuilder();
        Anchor anchor = UiBuilder.anchor(l.get("anchor"));
        if (anchor != Anchor.TOP_LEFT) b.append(".anchored(" + use(Anchor.class) + "." + anchor + ")");
        if (asInt(l.get("offsetX")) != 0 || asInt(l.get("offsetY")) != 0) {
            b.append(".offset(").append(asInt(l.get("offsetX"))).append(", ").append(asInt(l.get("offsetY"))).append(')');
        }
        if (asDouble(l.get("weight")) > 0) b.append(".weight(").append((float) asDouble(l.get("weight"))).append("f)");
        if (asBool(l.get("fill"))) b.append(".fill(true)");
        for (String size : List.of("width", "height")) {
            if (l.containsKey(size) && asInt(l.get(size)) >= 0) b.append("." + size + "(" + asInt(l.get(size)) + ")");
        }
        Insets m = asString(l.get("margin")).isBlank() ? Insets.NONE : UiBuilder.insets(l.get("margin"));
        if (!m.equals(Insets.NONE)) {
            String insets = use(Insets.class);
            b.append(".margin(").append(m.equals(Insets.all(m.left())) ? insets + ".all(" + m.left()
                    : "new " + insets + "(" + m.left() + ", " + m.top() + ", " + m.right() + ", " + m.bottom()).append("))");
        }
        b.append(align("crossAlign", l.get("crossAlign")));
        int column = asInt(l.getOrDefault("column", 0)), row = asInt(l.getOrDefault("row", 0));
        if ((l.containsKey("column") || l.containsKey("row")) && (column != -1 || row != -1)) {
            b.append(".at(").append(column).append(", ").append(row).append(')');
        }
        int columns = Math.max(1, asInt(l.getOrDefault("columnSpan", 1)));
        int rows = Math.max(1, asInt(l.getOrDefault("rowSpan", 1)));
        if (columns != 1 || rows != 1) b.append(".span(").append(columns).append(", ").append(rows).append(')');
        if (asBool(l.get("lineBreak"))) b.append(".lineBreak(true)");
        if (b.isEmpty()) return "";
        // LayoutData.anchored is a factory, so it takes the place of create()
        return use(LayoutData.class) + (b.toString().startsWith(".anchored(") ? "" : ".create()") + b;
    }

    // ---- values as Java ----

    /** WidgetTypes' label(): the node's text, else the property's default as a literal. */
    private String label(UiNode n, WidgetType<?> type, String key) {
        return n.props().containsKey(key) ? text(n.prop(key))
                : use(Component.class) + ".literal(" + quote(asString(type.property(key).defaultValue())) + ")";
    }

    /** PropertySpec.asText as an expression: "$key" is translatable. */
    private String text(@Nullable Object value) {
        String text = asString(value);
        return use(Component.class)
                + (text.startsWith("$") ? ".translatable(" + quote(text.substring(1)) : ".literal(" + quote(text)) + ")";
    }

    private String id(Identifier id) {
        return use(Identifier.class) + ".parse(" + quote(id.toString()) + ")";
    }

    /** The stack WidgetTypes makes of an item id: empty when the id names no item. */
    private String stack(@Nullable Object value) {
        Identifier id = PropertySpec.asId(value);
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY).isEmpty()) {
            return use(ItemStack.class) + ".EMPTY";
        }
        return "new " + use(ItemStack.class) + "(" + use(BuiltInRegistries.class) + ".ITEM.getOptional(" + id(id)
                + ").orElseThrow())";
    }

    /** A call that sets an alignment, or "" for START, where the layouts start. */
    private String align(String method, @Nullable Object value) {
        Align align = WidgetTypes.align(value);
        return align == Align.START ? "" : "." + method + "(" + use(Align.class) + "." + align + ")";
    }

    private static String tracks(String method, @Nullable Object value) {
        return asString(value).isBlank() ? "" : "." + method + "(" + quote(asString(value)) + ")";
    }

    private static Object orDefault(UiNode n, String key, Object fallback) {
        if (!n.props().containsKey(key)) return fallback;
        return fallback instanceof Integer ? (Object) asInt(n.prop(key)) : (Object) asDouble(n.prop(key));
    }

    private static String quote(String text) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"', '\\' -> b.append('\\').append(c);
                case '\n' -> b.append("\\n");
                // octal, because a \\u escape would be decoded before the string is read
                default -> b.append(c < ' ' || c == 0x7f ? String.format("\\%03o", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }

    // ---- output ----

    private String use(Class<?> type) {
        imports.add(type.getName());
        return type.getSimpleName();
    }

    /** A fresh variable name: the id in camel case with the class name after it, else the class name. */
    private String name(@Nullable String id, String simpleName) {
        String base = Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
        if (id != null) {
            Matcher m = UNDERSCORE.matcher(identifier(id));
            String camel = m.replaceAll(r -> r.group(1).toUpperCase(Locale.ROOT));
            camel = Character.toLowerCase(camel.charAt(0)) + camel.substring(1);
            // Ending in the class name keeps it clear of keywords and of the types used.
            base = camel.toLowerCase(Locale.ROOT).endsWith(base.toLowerCase(Locale.ROOT)) ? camel : camel + simpleName;
        }
        int count = names.merge(base, 1, Integer::sum);
        return count == 1 ? base : base + count;
    }

    private void line(String format, Object... args) {
        body.append("        ").append(String.format(Locale.ROOT, format, args)).append('\n');
    }
}
