package com.briveren.bblib.ui.doc.figma;

import com.briveren.bblib.ui.doc.PropertySpec;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.WidgetType;
import com.briveren.bblib.ui.doc.WidgetTypes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Converts a Figma JSON node tree into a {@link UiDocument}. It does two
 * jobs at once:
 *
 * <ul>
 *   <li><b>{@code bblib.node} present</b> - deserialize that node as stored,
 *       keeping its ids, widgets, and container layout modes.</li>
 *   <li><b>foreign file</b> - vocabulary matching plus Figma geometry: auto
 *       layout maps to container modes and padding, fill/growth sizing to
 *       {@code fill}/{@code weight}, absolute frames to {@code anchor} +
 *       {@code offsetX/Y}, vectors to spacers and thin rectangles to
 *       separators, and TEXT leaves to {@code text}/{@code label} with
 *       {@code #id} names becoming node ids. Unrecognized elements are
 *       skipped.</li>
 * </ul>
 *
 * Coordinates are divided by {@code scale}, so frames drawn at N-times size
 * shrink back to window-pixel units.
 */
public final class FigmaImporter {
    public static final String PLUGIN_NAMESPACE = "bblib";
    public static final String PLUGIN_KEY = "node";

    private final int scale;

    private FigmaImporter(int scale) {
        // A scale of 0 or below acts as 1, so px() never divides by zero or flips signs.
        this.scale = Math.max(1, scale);
    }

    public static UiDocument convert(JsonObject frame, int scale) {
        return new FigmaImporter(scale).document(frame);
    }

    private UiDocument document(JsonObject frame) {
        Box fb = box(frame);
        UiNode root = node(frame, null, null, true);
        // A hidden root still yields a document, with an empty panel.
        if (root == null) root = new UiNode("panel");
        // The root's geometry is the document size, so its own placement is
        // dropped.
        root.props().remove("x");
        root.props().remove("y");
        root.props().remove("w");
        root.props().remove("h");
        // The root has no parent, so any parent-relative layout entries are dropped.
        root.layout().clear();
        String name = string(frame, "name", "Figma import");
        String docData = shared(frame, "document");
        if (docData != null) {
            try {
                JsonObject o = JsonParser.parseString(docData).getAsJsonObject();
                // A stored name overrides the frame name. Malformed or non-object data keeps the
                // frame name.
                if (o.has("name")) name = o.get("name").getAsString();
            } catch (RuntimeException ignored) {
            }
        }
        // The document is at least 16 px on each side. For example, a 20-unit frame at scale 2
        // gives 10, which is raised to 16.
        return new UiDocument(name, Math.max(16, px(fb.w)), Math.max(16, px(fb.h)), root);
    }

    private record Box(double x, double y, double w, double h) {
    }

    private static Box box(JsonObject o) {
        JsonObject b = o.has("absoluteBoundingBox") && o.get("absoluteBoundingBox").isJsonObject()
                ? o.getAsJsonObject("absoluteBoundingBox") : new JsonObject();
        return new Box(number(b, "x", 0.0), number(b, "y", 0.0),
                number(b, "width", 0.0), number(b, "height", 0.0));
    }

    private int px(double figmaUnits) {
        // Rounds half up. For example, 25 units at scale 2 gives 12.5, which becomes 13, while
        // -12.5 becomes -12.
        return (int) Math.round(figmaUnits / scale);
    }

    /**
     * @return the imported node, or null when the element is unmappable /
     *         hidden.
     */
    @Nullable
    private UiNode node(JsonObject n, @Nullable JsonObject parentJson, @Nullable UiNode parentNode, boolean isRoot) {
        String figmaType = string(n, "type", "");
        String name = string(n, "name", "");
        UiNode embedded = pluginNode(n);
        // Embedded nodes are imported even when hidden; only foreign hidden elements are skipped.
        if (embedded == null && n.has("visible") && !n.get("visible").getAsBoolean()) return null;

        String explicit = explicitType(name, figmaType);
        String id = idFrom(name);
        UiNode node;
        if (embedded != null) {
            node = embedded;
            // Children are rebuilt from the Figma tree below. Without clearing, the stored
            // children would be duplicated.
            node.children().clear();
            // A #id in the layer name overrides the stored id.
            if (id != null) node.id(id);
        } else {
            String type = explicit != null ? explicit : inferType(n, figmaType, isRoot);
            if (type == null) return null;
            node = new UiNode(type);
            if (id != null) node.id(id);
        }

        WidgetType<?> type = WidgetTypes.get(node.type());
        // Unregistered types are never containers, so their Figma children are not imported.
        boolean container = type != null && type.isContainer();
        if (embedded != null) {
            applyNamedTexts(node, n, figmaType);
        } else {
            applyText(node, n, figmaType);
        }

        if (container) {
            applyContainer(node, n, isRoot, embedded != null);
            List<JsonObject> children = children(n);
            if (node.type().equals("window")) {
                for (JsonObject child : children) {
                    // A TEXT child named exactly "title" becomes the title
                    // prop and is dropped from the children; other TEXT
                    // children stay.
                    if (string(child, "type", "").equals("TEXT")
                            && string(child, "name", "").equalsIgnoreCase("title")) {
                        node.prop("title", string(child, "characters", ""));
                    }
                }
                children.removeIf(c -> string(c, "type", "").equals("TEXT")
                        && string(c, "name", "").equalsIgnoreCase("title"));
            }
            // Helper groups are read through so the children inside them
            // are imported directly.
            for (JsonObject child : flatten(children)) {
                // The Figma node n is passed as the parent even for children lifted out of helper
                // groups, so their offsets are measured from the real container and not from the
                // helper.
                UiNode converted = node(child, n, node, false);
                if (converted != null) node.child(converted);
            }
        }
        if (parentJson != null && parentNode != null) {
            placeInParent(node, n, parentJson, parentNode, embedded != null);
        }
        return node;
    }

    // ---- Shared plugin data stored under the bblib namespace (helper
    // markers, originX/originY offsets, dumped nodes and modes). ----

    @Nullable
    private static String shared(JsonObject n, String key) {
        if (!n.has("sharedPluginData") || !n.get("sharedPluginData").isJsonObject()) return null;
        JsonObject sp = n.getAsJsonObject("sharedPluginData");
        if (!sp.has(PLUGIN_NAMESPACE) || !sp.get(PLUGIN_NAMESPACE).isJsonObject()) return null;
        JsonElement e = sp.getAsJsonObject(PLUGIN_NAMESPACE).get(key);
        // Only primitive values are returned, so numbers come back as their string form.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean isHelper(JsonObject n) {
        // A node is a helper only when its marker is exactly "1".
        return "1".equals(shared(n, "helper"));
    }

    /** Expands helper groups into the real children they wrap, recursively. */
    private static List<JsonObject> flatten(List<JsonObject> nodes) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject child : nodes) {
            if (!isHelper(child)) {
                out.add(child);
                continue;
            }
            // TEXT helpers are dropped, not imported as content.
            if (string(child, "type", "").equals("TEXT")) continue;
            out.addAll(flatten(children(child)));
        }
        return out;
    }

    private static int sharedInt(JsonObject n, String key) {
        String value = shared(n, key);
        if (value == null) return 0;
        try {
            // For example, "2.5" gives 3. Missing or non-numeric values give 0.
            return (int) Math.round(Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    @Nullable
    private static UiNode pluginNode(JsonObject n) {
        String data = shared(n, PLUGIN_KEY);
        if (data == null) return null;
        try {
            JsonElement element = JsonParser.parseString(data);
            if (element.isJsonObject() && element.getAsJsonObject().has("type")) {
                // Stored data without a "type" key is not treated as a node.
                return UiNode.fromJson(element.getAsJsonObject());
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Reads an explicit widget type from the head of a layer name, before a
     * '#' id or a '/', ',', '=' or '(' separator, matching a widget's name,
     * display name, or a small alias list.
     */
    @Nullable
    public static String explicitType(String name, String figmaType) {
        int hash = name.indexOf('#');
        // TEXT layers without '#' are content and are never typed by their name.
        if (figmaType.equals("TEXT") && hash < 0) return null; // plain text content
        String head = hash >= 0 ? name.substring(0, hash) : name;
        // After the cuts, head is the prefix before the earliest separator. For example,
        // "Button/Primary (big)" becomes "Button".
        for (char separator : new char[]{'/', ',', '=', '('}) {
            int cut = head.indexOf(separator);
            if (cut >= 0) head = head.substring(0, cut);
        }
        // Case and non-alphanumerics are ignored, so "Text Field" matches "textfield".
        String key = normalize(head);
        if (key.isEmpty()) return null;
        for (WidgetType<?> type : WidgetTypes.all()) {
            // Registered names win over aliases, and the first match in WidgetTypes.all() order is
            // returned.
            if (normalize(type.name()).equals(key) || normalize(type.displayName()).equals(key)) {
                return type.name();
            }
        }
        String alias = ALIASES.get(key);
        // An alias counts only if its target widget is registered.
        return alias != null && WidgetTypes.get(alias) != null ? alias : null;
    }

    /** "tab_a" out of "#tab_a" or "Button #tab_a". */
    @Nullable
    public static String idFrom(String name) {
        int hash = name.indexOf('#');
        if (hash < 0) return null;
        // Everything after the first '#' forms the id, with other characters replaced. For
        // example, "Button #tab a" gives "tab_a" and "#a#b" gives "a_b".
        String id = name.substring(hash + 1).strip().replaceAll("[^A-Za-z0-9_.-]", "_");
        return id.isEmpty() ? null : id;
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("input", "textfield"), Map.entry("textinput", "textfield"),
            Map.entry("checkbox", "checkbox"), Map.entry("toggle", "checkbox"),
            Map.entry("select", "dropdown"), Map.entry("combobox", "dropdown"),
            Map.entry("divider", "separator"), Map.entry("progressbar", "progress"),
            Map.entry("tabs", "tabs"), Map.entry("scrollview", "scroll"),
            Map.entry("icon", "image"));

    /**
     * Type inference for nodes with neither an embedded node nor an explicit
     * type in their name.
     */
    @Nullable
    private static String inferType(JsonObject n, String figmaType, boolean root) {
        Box box = box(n);
        return switch (figmaType) {
            case "TEXT" -> {
                String chars = string(n, "characters", "");
                String resize = n.has("style") && n.get("style").isJsonObject()
                        ? string(n.getAsJsonObject("style"), "textAutoResize", "") : "";
                // Single-line text without fixed-height auto-resize becomes a label; anything else
                // becomes text.
                yield !chars.contains("\n") && !resize.equals("HEIGHT") ? "label" : "text";
            }
            case "LINE" -> "separator";
            // The thinness test uses raw Figma units, before scaling.
            case "RECTANGLE" -> box.w <= 3 || box.h <= 3 ? "separator" : "panel";
            case "VECTOR", "ELLIPSE", "STAR", "POLYGON", "BOOLEAN_OPERATION", "REGULAR_POLYGON" -> "spacer";
            case "FRAME", "GROUP", "COMPONENT", "COMPONENT_SET", "INSTANCE", "SECTION" -> "panel";
            // The root always gets a type, so only hidden roots come back null.
            default -> root ? "panel" : null; // unmappable nodes are skipped
        };
    }

    // ---- text ----

    private static final Map<String, String> TEXT_PROPS = Map.ofEntries(
            Map.entry("label", "text"), Map.entry("text", "text"), Map.entry("section", "text"),
            Map.entry("button", "label"), Map.entry("checkbox", "label"), Map.entry("slider", "label"),
            Map.entry("textfield", "hint"), Map.entry("textarea", "placeholder"),
            Map.entry("intfield", "value"), Map.entry("decimalfield", "value"));

    /**
     * Reads the text nodes inside a widget by layer name into the widget
     * properties of that name, coerced by the property's kind.
     */
    private void applyNamedTexts(UiNode node, JsonObject n, String figmaType) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        if (type == null) return;
        if (figmaType.equals("TEXT")) {
            if (type.property("text") != null) node.prop("text", string(n, "characters", ""));
            return;
        }
        // Containers are skipped so that texts of nested widgets are not read as this widget's
        // props.
        if (type.isContainer()) return;
        List<JsonObject> texts = new ArrayList<>();
        collectTextNodes(n, texts);
        for (JsonObject t : texts) {
            // The layer name must equal the property name exactly.
            PropertySpec<?> prop = type.property(string(t, "name", ""));
            if (prop == null) continue;
            String raw = string(t, "characters", "").strip();
            switch (prop.kind()) {
                case INT -> {
                    // Only plain integers are applied. "1.5" or "+3" leave the stored value.
                    if (raw.matches("-?\\d+")) node.prop(prop.name(), Integer.parseInt(raw));
                }
                case DECIMAL -> {
                    if (raw.matches("-?\\d+(\\.\\d+)?")) node.prop(prop.name(), Double.parseDouble(raw));
                }
                case LIST -> node.prop(prop.name(), PropertySpec.asList(raw));
                // Boolean and choice props are never read from text.
                case BOOL, CHOICE -> {
                }
                // Empty text clears the prop.
                default -> node.prop(prop.name(), raw.isEmpty() ? null : raw);
            }
        }
    }

    private static void collectTextNodes(JsonObject n, List<JsonObject> out) {
        for (JsonObject child : children(n)) {
            // Recursion does not enter TEXT nodes, and hidden texts are included.
            if (string(child, "type", "").equals("TEXT")) out.add(child);
            else collectTextNodes(child, out);
        }
    }

    private void applyText(UiNode node, JsonObject n, String figmaType) {
        String prop = TEXT_PROPS.get(node.type());
        // Options come from the design's text leaves; the first one becomes
        // the value.
        if (node.type().equals("cycle") || node.type().equals("dropdown")) {
            List<String> options = new ArrayList<>();
            // Hidden texts count here, blank ones are skipped, and the order is depth-first.
            collectTexts(n, options);
            if (!options.isEmpty()) {
                node.prop("options", options);
                node.prop("value", options.get(0));
            }
            return;
        }
        if (prop == null) return;
        // For a non-TEXT node, the first visible text in its subtree is used.
        String text = figmaType.equals("TEXT") ? string(n, "characters", "") : firstText(n);
        if (text == null) return;
        if (prop.equals("value")) {
            // Non-numeric text leaves the value unset. For an intfield, "2.5" is rounded to 3.
            if (text.strip().matches("-?\\d+(\\.\\d+)?")) {
                node.prop("value", node.type().equals("intfield")
                        ? (Object) (int) Math.round(Double.parseDouble(text.strip()))
                        : Double.parseDouble(text.strip()));
            }
            return;
        }
        node.prop(prop, text);
        // A label or text leaf painted in a saturated color imports that
        // fill as its color.
        if (figmaType.equals("TEXT") && (node.type().equals("label") || node.type().equals("text"))) {
            String accent = accentColor(n);
            if (accent != null) node.prop("color", accent);
        }
    }

    /** First TEXT content anywhere within the subtree (depth-first). */
    @Nullable
    private static String firstText(JsonObject n) {
        for (JsonObject child : children(n)) {
            if (child.has("visible") && !child.get("visible").getAsBoolean()) continue;
            if (string(child, "type", "").equals("TEXT")) return string(child, "characters", "");
            String nested = firstText(child);
            if (nested != null) return nested;
        }
        return null;
    }

    private static void collectTexts(JsonObject n, List<String> out) {
        if (string(n, "type", "").equals("TEXT")) {
            String text = string(n, "characters", "").strip();
            if (!text.isEmpty()) out.add(text);
            return;
        }
        for (JsonObject child : children(n)) collectTexts(child, out);
    }

    @Nullable
    private static String accentColor(JsonObject n) {
        JsonObject fill = solidFill(n);
        if (fill == null) return null;
        double r = number(fill, "r", 0.0), g = number(fill, "g", 0.0), b = number(fill, "b", 0.0);
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // Channels are in 0..1. For example, r 0.8, g 0.75 and b 0.7 spread 0.1 and are treated as
        // gray, while pure red gives "#FF0000".
        if (max - min < 0.15) return null; // grays keep the default text color
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                (int) Math.round(r * 255), (int) Math.round(g * 255), (int) Math.round(b * 255));
    }

    // ---- fills ----

    @Nullable
    private static JsonObject solidFill(JsonObject n) {
        if (!n.has("fills") || !n.get("fills").isJsonArray()) return null;
        for (JsonElement element : n.getAsJsonArray("fills")) {
            if (!element.isJsonObject()) continue;
            JsonObject fill = element.getAsJsonObject();
            // The first visible SOLID fill with a color object wins; gradients and images are
            // skipped.
            if (fill.has("visible") && !fill.get("visible").getAsBoolean()) continue;
            if (!string(fill, "type", "").equals("SOLID")) continue;
            if (fill.has("color") && fill.get("color").isJsonObject()) return fill.getAsJsonObject("color");
        }
        return null;
    }

    /** Figma's layout mode, suffixed with "_WRAP" when wrapping; compared
     *  against the mode stored with a dumped node. */
    private static String figmaMode(JsonObject n) {
        String mode = string(n, "layoutMode", "NONE");
        // For example, a wrapping horizontal frame gives "HORIZONTAL_WRAP".
        return string(n, "layoutWrap", "NO_WRAP").equals("WRAP") ? mode + "_WRAP" : mode;
    }

    // ---- containers ----

    private void applyContainer(UiNode node, JsonObject n, boolean isRoot, boolean stored) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        // Containers without a layout property get no layout, padding or chrome.
        if (type == null || type.property("layout") == null) return;
        String mode = string(n, "layoutMode", "NONE");
        boolean wrap = string(n, "layoutWrap", "NO_WRAP").equals("WRAP");
        int gap = px(number(n, "itemSpacing", 0.0));
        // A missing stored mode makes shared() return null, so the layout is derived again from
        // Figma as for a foreign node.
        if (stored && figmaMode(n).equals(shared(n, "mode"))) {
            // The mode still matches what was dumped, so the stored layout
            // is kept and only the gap of a vertical or horizontal layout is
            // taken from Figma.
            String mapped = PropertySpec.asString(node.props().getOrDefault("layout", ""));
            if (mapped.equals("vertical") || mapped.equals("horizontal")) {
                // A zero gap is written as null rather than 0.
                node.prop("gap", gap == 0 ? null : gap);
            }
            return;
        }
        switch (mode) {
            case "VERTICAL", "HORIZONTAL" -> {
                // Any wrapping layout becomes flow, whatever its direction.
                node.prop("layout", wrap ? "flow" : mode.toLowerCase(Locale.ROOT));
                node.prop("gap", gap == 0 ? null : gap);
                node.prop("mainAlign", align(string(n, "primaryAxisAlignItems", "MIN")));
                node.prop("crossAlign", align(string(n, "counterAxisAlignItems", "MIN")));
            }
            case "GRID" -> {
                node.prop("layout", "grid");
                // Counts default to 2 columns and 1 row, are truncated when fractional, and never
                // go below 1.
                node.prop("columns", Math.max(1, (int) number(n, "gridColumnCount", 2.0)));
                node.prop("rows", Math.max(1, (int) number(n, "gridRowCount", 1.0)));
                // The row gap falls back to itemSpacing in raw Figma units and is scaled once
                // here. The column gap is not read.
                int rowGap = px(number(n, "gridRowGap", number(n, "itemSpacing", 0.0)));
                node.prop("gap", rowGap == 0 ? null : rowGap);
            }
            default -> node.prop("layout", "absolute");
        }
        // Padding is the average of the four sides, then scaled. For example, 8, 8, 4 and 4 give 6
        // at scale 1 and 3 at scale 2.
        int padding = px((number(n, "paddingLeft", 0.0) + number(n, "paddingRight", 0.0)
                + number(n, "paddingTop", 0.0) + number(n, "paddingBottom", 0.0)) / 4.0);
        node.prop("padding", padding == 0 ? null : padding);

        // Stored nodes keep their own chrome.
        if (stored) return;
        // Chrome styles. The root panel becomes the window chrome; nested
        // filled frames become framing panels.
        if (node.type().equals("panel")) {
            // Only the root panel gets window chrome; nested panels need a solid fill to get panel
            // chrome.
            if (isRoot) node.prop("chrome", "window");
            else if (solidFill(n) != null) node.prop("chrome", "panel");
        }
    }

    @Nullable
    private static String align(String figma) {
        return switch (figma) {
            case "CENTER" -> "center";
            case "MAX" -> "end";
            // MIN and unknown values both map to null.
            default -> null; // MIN == start == default
        };
    }

    // ---- placement ----

    private void placeInParent(UiNode node, JsonObject n, JsonObject parentJson, UiNode parentNode, boolean stored) {
        String parentLayout = PropertySpec.asString(parentNode.props().getOrDefault("layout", ""));
        Box fb = box(n);
        Box parentFb = box(parentJson);
        String parentFigmaMode = string(parentJson, "layoutMode", "NONE");
        boolean parentAuto = parentFigmaMode.equals("VERTICAL") || parentFigmaMode.equals("HORIZONTAL");

        // Tab children get no geometry, only a title.
        if (parentNode.type().equals("tabs")) {
            // The tab title is the child frame name without its #id; an
            // existing tab entry is kept.
            if (!node.layout().containsKey("tab")) {
                // Everything from the first '#' is removed. For example, "Settings #tab_a" becomes
                // "Settings", and a missing name gives "Tab".
                node.layout("tab", string(n, "name", "Tab").replaceAll("#.*$", "").strip());
            }
            return;
        }
        if (parentNode.type().equals("form")) {
            // Form rows only take a height; stored nodes and sections are
            // left untouched.
            if (!stored && !node.type().equals("section")) {
                // Form rows get a height of at least 1 px.
                node.layout("height", Math.max(1, px(fb.h)));
            }
            return;
        }

        // Children of a Figma auto-layout map their sizing to weight/fill
        // and fixed sizes; no x/y is read.
        if (parentAuto && !string(n, "layoutPositioning", "AUTO").equals("ABSOLUTE")) {
            boolean vertical = parentFigmaMode.equals("VERTICAL");
            String main = string(n, vertical ? "layoutSizingVertical" : "layoutSizingHorizontal", "");
            String cross = string(n, vertical ? "layoutSizingHorizontal" : "layoutSizingVertical", "");
            if (stored) {
                // Only fixed sizes already present in the stored layout are
                // updated.
                if (main.equals("FIXED") && node.layout().containsKey(vertical ? "height" : "width")) {
                    node.layout(vertical ? "height" : "width", Math.max(1, px(vertical ? fb.h : fb.w)));
                }
                if (cross.equals("FIXED") && node.layout().containsKey(vertical ? "width" : "height")) {
                    node.layout(vertical ? "width" : "height", Math.max(1, px(vertical ? fb.w : fb.h)));
                }
                return;
            }
            // Growth comes from either layoutGrow above 0 or FILL on the main axis.
            boolean grow = number(n, "layoutGrow", 0.0) > 0 || main.equals("FILL");
            boolean stretch = string(n, "layoutAlign", "").equals("STRETCH") || cross.equals("FILL");
            if (grow) node.layout("weight", 1.0);
            if (stretch) node.layout("fill", true);
            int w = Math.max(1, px(fb.w)), h = Math.max(1, px(fb.h));
            // A main-axis size is written only for non-growing, non-hugging children, which
            // includes those with missing sizing.
            if (!grow && !main.equals("HUG")) {
                node.layout(vertical ? "height" : "width", vertical ? h : w);
            }
            if (!stretch && !cross.equals("HUG")) {
                node.layout(vertical ? "width" : "height", vertical ? w : h);
            }
            return;
        }

        // Absolute frames and anchor parents use parent-local offsets.
        if (parentLayout.equals("absolute") || parentLayout.isEmpty() || parentLayout.equals("anchor")
                || !parentAuto) {
            // The offset is relative to the parent's box, less the parent's stored origin. For
            // example, child x 120, parent x 100, scale 2 and originX 4 give 10 - 4 = 6.
            int x = px(fb.x - parentFb.x) - sharedInt(parentJson, "originX");
            int y = px(fb.y - parentFb.y) - sharedInt(parentJson, "originY");
            int w = Math.max(1, px(fb.w)), h = Math.max(1, px(fb.h));
            if (parentLayout.equals("anchor")) {
                // The anchor area removes the parent's stored origin, originX from both sides and
                // originY from the top plus originX from the bottom. For example, a 200x150 px
                // parent with originX 4 and originY 20 leaves 192 x 126.
                placeAnchored(node, x, y, w, h,
                        px(parentFb.w) - sharedInt(parentJson, "originX") * 2,
                        px(parentFb.h) - sharedInt(parentJson, "originY") - sharedInt(parentJson, "originX"),
                        stored);
            } else {
                node.prop("x", x);
                node.prop("y", y);
                node.prop("w", w);
                node.prop("h", h);
            }
        }
        // Other collection modes manage their own rectangles.
    }

    private static void placeAnchored(UiNode node, int left, int top, int w, int h,
                                      int parentW, int parentH, boolean stored) {
        String anchor = PropertySpec.asString(node.layout().getOrDefault("anchor", "top_left"));
        // Offsets are measured from the anchor point rather than from the top-left corner. For
        // example, with parentW 192, w 40 and a right anchor, the range is 152, so left 150 gives
        // offsetX -2. A center anchor gives (192-40)/2 = 76.
        int rangeX = anchor.endsWith("right") ? parentW - w
                : anchor.endsWith("center") ? (parentW - w) / 2 : 0;
        int rangeY = anchor.startsWith("bottom") ? parentH - h
                : anchor.startsWith("center") ? (parentH - h) / 2 : 0;
        // Zero offsets are written as null below.
        if (!node.layout().containsKey("anchor")) node.layout("anchor", "top_left");
        node.layout("offsetX", left - rangeX == 0 ? null : left - rangeX);
        node.layout("offsetY", top - rangeY == 0 ? null : top - rangeY);
        // Anchor offsets replace x/y.
        node.props().remove("x");
        node.props().remove("y");
        // A stored node whose size equals the widget default and had no
        // explicit w/h keeps using the default.
        WidgetType<?> type = WidgetTypes.get(node.type());
        // Non-stored nodes always get w/h. A stored node gets them only if it already had them,
        // its type is unregistered, or the size differs from the widget default.
        boolean keepW = !stored || node.props().containsKey("w") || type == null || type.defaultWidth() != w;
        boolean keepH = !stored || node.props().containsKey("h") || type == null || type.defaultHeight() != h;
        if (keepW) node.prop("w", w);
        if (keepH) node.prop("h", h);
    }

    // ---- json access ----

    private static List<JsonObject> children(JsonObject n) {
        List<JsonObject> out = new ArrayList<>();
        if (n.has("children") && n.get("children").isJsonArray()) {
            for (JsonElement e : n.getAsJsonArray("children")) {
                if (e.isJsonObject()) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static String string(JsonObject n, String key, String def) {
        JsonElement e = n.get(key);
        // Any primitive is returned as text, while JSON null and objects give the default.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    private static double number(JsonObject n, String key, double def) {
        JsonElement e = n.get(key);
        // Numeric strings are not numbers here and give the default.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : def;
    }
}
