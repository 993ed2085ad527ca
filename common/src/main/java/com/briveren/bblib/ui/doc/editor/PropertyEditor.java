/*
 * Builds the property form for the editor's current selection and feeds each edit back to the
 * editor. build shows only a message for a group selection or for no selection. Otherwise it
 * stacks these sections: document settings for the root, the node's id, its type's own properties,
 * the common properties, and the layout parameters its parent reads. field turns one spec into a
 * widget by kind, pre-filled from the stored value, and label names its row. Each widget reports
 * new values through the consumer it was given, which build binds to editor.setValue.
 */
package com.briveren.bblib.ui.doc.editor;

import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.doc.PropertySpec;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.WidgetType;
import com.briveren.bblib.ui.doc.WidgetTypes;
import com.briveren.bblib.ui.widget.Checkbox;
import com.briveren.bblib.ui.widget.DecimalField;
import com.briveren.bblib.ui.widget.Dropdown;
import com.briveren.bblib.ui.widget.FormRows;
import com.briveren.bblib.ui.widget.IntField;
import com.briveren.bblib.ui.widget.TextBlock;
import com.briveren.bblib.ui.widget.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the property form for a selection: one generic field per {@link PropertySpec}, dispatched
 * by its kind.
 */
final class PropertyEditor {
    /**
     * Static helpers only; never instantiated.
     */
    private PropertyEditor() {
    }

    /**
     * An int field that only takes wheel input while it is focused, so scrolling the form over it
     * does not change its value.
     */
    static IntField intField(int min, int max) {
        IntField field = new IntField() {
            @Override
            public boolean acceptsScrollWhileFocused() {
                return false;
            }

            @Override
            protected boolean onMouseScrolled(double lx, double ly, double sx, double sy) {
                // An unfocused field returns false without reaching the superclass, so wheel
                // movement over it leaves the value unchanged.
                return isFocused() && super.onMouseScrolled(lx, ly, sx, sy);
            }
        };
        // The range is set after construction; the anonymous subclass takes no arguments.
        field.range(min, max);
        return field;
    }

    /** A decimal field that, like {@link #intField}, only takes wheel input while focused. */
    static DecimalField decimalField() {
        return new DecimalField() {
            @Override
            public boolean acceptsScrollWhileFocused() {
                return false;
            }

            @Override
            protected boolean onMouseScrolled(double lx, double ly, double sx, double sy) {
                return isFocused() && super.onMouseScrolled(lx, ly, sx, sy);
            }
        };
    }

    static FormRows build(UiEditorScreen editor, @Nullable UiNode node) {
        UiDocument doc = editor.document();
        FormRows form = new FormRows().labelWidth(56).gap(3);
        // A multi-selection wins over the node argument: even with a non-null node, only the count
        // is shown.
        if (editor.isGroup()) {
            form.full(new TextBlock(Component.literal(editor.selectionCount() + " widgets selected")),
                    12);
            return form;
        }
        if (node == null) {
            form.full(new TextBlock(Component.literal(
                    "Select a widget on the canvas or in the structure list.")), 30);
            return form;
        }
        WidgetType<?> type = WidgetTypes.get(node.type());

        // Only the root node gets the Document section. Each edit goes through editDocument with a
        // key and a runnable that does the change.
        if (node == doc.root()) {
            form.section("Document");
            TextField name = new TextField().maxLength(64);
            name.setValue(doc.name());
            name.responder(v -> editor.editDocument("name", () -> doc.name(v)));
            IntField width = intField(16, 4096);
            width.setValue(doc.width());
            // Width and height each pass the other dimension as read at edit time, so changing one
            // keeps the current value of the other.
            width.onValue(v -> editor.editDocument("width", () -> doc.size(v, doc.height())));
            IntField height = intField(16, 4096);
            height.setValue(doc.height());
            height.onValue(v -> editor.editDocument("height", () -> doc.size(doc.width(), v)));
            form.row("Name", name).row("Width", width).row("Height", height);
        }

        // An unregistered type still gets a section titled with its raw type string, but its
        // type-specific rows are skipped below.
        form.section(type != null ? type.displayName() : node.type());
        TextField id = new TextField().maxLength(64).hint(Component.literal("none"));
        id.setValue(node.id() == null ? "" : node.id());
        // A blank id is stored as null and any other value is stripped, so "  a " is saved as "a".
        id.responder(v -> editor.editNode(node, "id", () -> node.id(v.isBlank() ? null : v.strip()), true));
        form.row("Id", id);

        if (type != null) {
            // Widgets with a layout property only show the properties their current layout uses.
            String panelLayout = type.property("layout") != null ? EditorRules.layoutOf(node) : null;
            for (PropertySpec<?> spec : type.properties()) {
                if (panelLayout != null && !EditorRules.panelUses(panelLayout, spec.name())) {
                    continue;
                }
                // Values come from node.props() and are written with false as the last argument.
                // Layout rows below read node.layout() and pass true.
                form.row(label(spec.name()), field(spec,
                        node.props().get(spec.name()), v -> editor.setValue(node, spec, v, false)));
            }
        }

        form.section("Common");
        for (PropertySpec<?> spec : WidgetTypes.COMMON) {
            // Present a common property only when it applies to this node.
            if (!EditorRules.showsCommon(doc, node, spec.name())) {
                continue;
            }
            form.row(label(spec.name()), field(spec, node.props().get(spec.name()),
                    v -> editor.setValue(node, spec, v, false)));
        }

        // Only a node that has a parent gets a Layout section.
        UiNode parent = doc.root().parentOf(node);
        if (parent != null) {
            // The parent type's child-layout specs come first, then the generic LAYOUT specs in
            // the order layoutKeys returns their names.
            List<PropertySpec<?>> specs = new ArrayList<>();
            WidgetType<?> parentType = WidgetTypes.get(parent.type());
            if (parentType != null) {
                specs.addAll(parentType.childLayout());
            }
            // Only the layout parameters the parent's placement mode reads.
            String layout = EditorRules.layoutOf(parent);
            for (String key : EditorRules.layoutKeys(layout)) {
                for (PropertySpec<Widget> spec : WidgetTypes.LAYOUT) {
                    if (spec.name().equals(key)) {
                        specs.add(spec);
                    }
                }
            }
            // The section and its title are left out when neither source yields a spec.
            if (!specs.isEmpty()) {
                form.section("Layout (" + layout + ")");
                for (PropertySpec<?> spec : specs) {
                    form.row(label(spec.name()), field(spec, node.layout().get(spec.name()),
                            v -> editor.setValue(node, spec, v, true)));
                }
            }
        }
        return form;
    }

    /** True when {@code value} is absent, empty or equals the spec's default. */
    static boolean isDefault(PropertySpec<?> spec, @Nullable Object value) {
        // Null, an empty string and an empty list count as default whatever the spec's default is.
        if (value == null) {
            return true;
        }
        if (value instanceof String s && s.isEmpty()) {
            return true;
        }
        if (value instanceof List<?> list && list.isEmpty()) {
            return true;
        }
        Object def = spec.defaultValue();
        // Numbers compare by double value, so Integer 3 matches a default of Double 3.0, where
        // Objects.equals would not.
        if (value instanceof Number a && def instanceof Number b) {
            return a.doubleValue() == b.doubleValue();
        }
        return Objects.equals(value, def);
    }

    /** Lower bounds for int properties by name; other int properties are unbounded. */
    private static final Map<String, Integer> MINIMUMS = Map.ofEntries(
            Map.entry("gap", 0),
            Map.entry("padding", 0),
            Map.entry("columns", 1),
            Map.entry("rows", 1),
            Map.entry("cellWidth", 0),
            Map.entry("cellHeight", 0),
            Map.entry("columnSpan", 1),
            Map.entry("rowSpan", 1),
            Map.entry("column", -1),
            Map.entry("row", -1),
            Map.entry("maxLength", 1),
            Map.entry("rowHeight", 1),
            Map.entry("w", 0),
            Map.entry("h", 0),
            Map.entry("width", -1),
            Map.entry("height", -1),
            Map.entry("labelWidth", -1),
            Map.entry("places", -1),
            Map.entry("step", 1));

    /** The editor field for one property, pre-filled from {@code current} (else its default). */
    static Widget field(PropertySpec<?> spec, @Nullable Object current, Consumer<Object> set) {
        // A missing value falls back to the spec default for every kind except the plain text
        // branch, which uses current directly.
        Object value = current != null ? current : spec.defaultValue();
        return switch (spec.kind()) {
            case BOOL -> {
                Checkbox box = new Checkbox(Component.empty());
                box.setChecked(PropertySpec.asBool(value));
                box.onChange(set::accept);
                yield box;
            }
            case INT -> {
                // The lower bound comes from MINIMUMS by property name, for example 1 for
                // "columns", and is Integer.MIN_VALUE otherwise. The upper bound is always
                // Integer.MAX_VALUE.
                IntField field = intField(MINIMUMS.getOrDefault(spec.name(), Integer.MIN_VALUE), Integer.MAX_VALUE);
                field.setValue(PropertySpec.asInt(value));
                field.onValue(set::accept);
                yield field;
            }
            case DECIMAL -> {
                DecimalField field = decimalField();
                field.setValue(PropertySpec.asDouble(value));
                field.onValue(set::accept);
                yield field;
            }
            case CHOICE -> {
                Dropdown<String> dropdown = new Dropdown<>(spec.options(), Component::literal);
                dropdown.setValue(PropertySpec.asString(value));
                dropdown.onSelect(set::accept);
                yield dropdown;
            }
            case LIST -> {
                TextField field = new TextField().maxLength(2048).hint(Component.literal("one, two"));
                // The list is shown joined with ", ", and each text change is parsed back into a
                // list with asList before being passed on.
                field.setValue(String.join(", ", PropertySpec.asList(value)));
                field.responder(v -> set.accept(PropertySpec.asList(v)));
                yield field;
            }
            // All remaining kinds are plain text entry; TEXT, COLOR and ID only differ in their hint.
            default -> {
                TextField field = new TextField().maxLength(1024);
                // This inner switch only picks a hint. Every other kind gets a bare text field.
                switch (spec.kind()) {
                    case TEXT -> field.hint(Component.literal("$key translates"));
                    case COLOR -> field.hint(Component.literal("#RRGGBB"));
                    case ID -> field.hint(Component.literal("namespace:path"));
                    default -> {
                    }
                }
                // Here an absent value shows as an empty box with the hint, not the spec default.
                field.setValue(PropertySpec.asString(current != null ? current : ""));
                field.responder(set::accept);
                yield field;
            }
        };
    }

    /** "backgroundTexture" -> "Background texture". */
    static String label(String name) {
        // Walks the name once: the first character is uppercased, and each later capital starts a
        // new lowercased word, so "rowSpan" becomes "Row span".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0) {
                out.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c)) {
                boolean last = i == name.length() - 1;
                // A trailing capital stays uppercase: "offsetX" -> "Offset X".
                out.append(' ').append(last ? c : Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
