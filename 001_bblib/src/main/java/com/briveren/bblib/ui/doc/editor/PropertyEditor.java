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
 * The schema-driven property pane: fields built per {@link PropertySpec}, reading current values from
 * the node. Edit routing and committing belong to {@link UiEditorScreen}; this only constructs.
 */
final class PropertyEditor {
	/** Minimum values for int fields by property name; unlisted names have no lower bound. */
	private static final Map<String, Integer> MINIMUMS = Map.ofEntries(
			Map.entry("gap", 0), Map.entry("padding", 0), Map.entry("columns", 1), Map.entry("rows", 1),
			Map.entry("cellWidth", 0), Map.entry("cellHeight", 0), Map.entry("columnSpan", 1),
			Map.entry("rowSpan", 1), Map.entry("column", -1), Map.entry("row", -1), Map.entry("maxLength", 1),
			Map.entry("rowHeight", 1), Map.entry("w", 0), Map.entry("h", 0), Map.entry("width", -1),
			Map.entry("height", -1), Map.entry("labelWidth", -1), Map.entry("places", -1), Map.entry("step", 1));

	private PropertyEditor() {}

	/**
	 * An int field that never steals wheel ticks from its scroll container: only a focused field
	 * reacts to the wheel.
	 */
	static IntField intField(int min, int max) {
		IntField field = new IntField() {
			@Override
			public boolean acceptsScrollWhileFocused() {
				return false;
			}

			@Override
			protected boolean onMouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
				// Only a focused field nudges its value; otherwise the tick reaches the scroll container.
				return isFocused() && super.onMouseScrolled(mouseX, mouseY, deltaX, deltaY);
			}
		};
		field.range(min, max);
		return field;
	}

	/** A decimal field with the same wheel discipline as {@link #intField}. */
	static DecimalField decimalField() {
		return new DecimalField() {
			@Override
			public boolean acceptsScrollWhileFocused() {
				return false;
			}

			@Override
			protected boolean onMouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
				return isFocused() && super.onMouseScrolled(mouseX, mouseY, deltaX, deltaY);
			}
		};
	}

	/**
	 * Builds a fresh pane for one selection; with nothing selected the pane holds only a hint.
	 */
	static FormRows build(UiEditorScreen editor, @Nullable UiNode node) {
		UiDocument doc = editor.document();
		FormRows form = new FormRows().labelWidth(56).gap(3);
		if (node == null) {
			form.full(new TextBlock(Component.literal("Select a widget on the canvas or in the structure list.")), 30);
			return form;
		}
		WidgetType<?> type = WidgetTypes.get(node.type());

		// Document properties ride along with the root so there is only one properties panel either way.
		if (node == doc.root()) {
			form.section("Document");
			TextField nameField = new TextField().maxLength(64);
			nameField.setValue(doc.name());
			nameField.responder(v -> editor.editDocument("name", () -> doc.name(v)));
			// The document size is bounded to 16..4096 by the field itself.
			IntField widthField = intField(16, 4096);
			widthField.setValue(doc.width());
			widthField.onValue(v -> editor.editDocument("width", () -> doc.size(v, doc.height())));
			IntField heightField = intField(16, 4096);
			heightField.setValue(doc.height());
			heightField.onValue(v -> editor.editDocument("height", () -> doc.size(doc.width(), v)));
			form.row("Name", nameField).row("Width", widthField).row("Height", heightField);
		}

		form.section(type != null ? type.displayName() : node.type());
		TextField idField = new TextField().maxLength(64).hint(Component.literal("none"));
		idField.setValue(node.id() == null ? "" : node.id());
		// A blank id is stored as null rather than as an empty string; otherwise surrounding
		// whitespace is stripped.
		idField.responder(v -> editor.editNode(node, "id", () -> node.id(v.isBlank() ? null : v.strip()), true));
		form.row("Id", idField);

		if (type != null)
			for (PropertySpec<?> spec : type.properties())
				form.row(label(spec.name()), field(spec, node.props().get(spec.name()), v -> editor.setValue(node, spec, v, false)));

		form.section("Common");
		for (PropertySpec<?> spec : WidgetTypes.COMMON)
			form.row(label(spec.name()), field(spec, node.props().get(spec.name()), v -> editor.setValue(node, spec, v, false)));

		// The root and detached nodes have no parent here and get no layout section.
		UiNode parent = doc.root().parentOf(node);
		if (parent != null) {
			List<PropertySpec<?>> layoutSpecs = new ArrayList<>();
			WidgetType<?> parentType = WidgetTypes.get(parent.type());
			// The parent type's own child-layout specs come first, followed by the generic layout
			// specs in layoutKeys order.
			if (parentType != null) layoutSpecs.addAll(parentType.childLayout());
			String layout = EditorRules.layoutOf(parent);
			for (String key : EditorRules.layoutKeys(layout))
				for (PropertySpec<Widget> layoutProp : WidgetTypes.LAYOUT)
					if (layoutProp.name().equals(key)) layoutSpecs.add(layoutProp);
			// Parents whose layout consumes no child keys, such as tabs or OTHER, produce no empty
			// layout heading.
			if (!layoutSpecs.isEmpty()) {
				form.section("Layout (" + layout + ")");
				for (PropertySpec<?> spec : layoutSpecs)
					form.row(label(spec.name()), field(spec, node.layout().get(spec.name()), v -> editor.setValue(node, spec, v, true)));
			}
		}
		return form;
	}

	/** Whether a stored value counts as the property's default: null, empty, or equal to the default. */
	static boolean isDefault(PropertySpec<?> spec, @Nullable Object value) {
		if (value == null) return true;
		// An empty string or list counts as default even when the spec's default is non-empty.
		if (value instanceof String s && s.isEmpty()) return true;
		if (value instanceof List<?> list && list.isEmpty()) return true;
		Object def = spec.defaultValue();
		// Numbers compare by double value so an Integer 3 and a Double 3.0 both match a default of
		// 3.
		if (value instanceof Number n && def instanceof Number d) return n.doubleValue() == d.doubleValue();
		return Objects.equals(value, def);
	}

	static Widget field(PropertySpec<?> spec, @Nullable Object current, Consumer<Object> set) {
		Object value = current != null ? current : spec.defaultValue();
		return switch (spec.kind()) {
			case BOOL -> {
				var box = new Checkbox(Component.empty());
				box.setChecked(PropertySpec.asBool(value));
				box.onChange(set::accept);
				yield box;
			}
			case INT -> {
				// The lower bound comes from MINIMUMS, else Integer.MIN_VALUE. There is no upper
				// bound.
				var field = intField(MINIMUMS.getOrDefault(spec.name(), Integer.MIN_VALUE), Integer.MAX_VALUE);
				field.setValue(PropertySpec.asInt(value));
				field.onValue(set::accept);
				yield field;
			}
			case DECIMAL -> {
				var field = decimalField();
				field.setValue(PropertySpec.asDouble(value));
				field.onValue(set::accept);
				yield field;
			}
			case CHOICE -> {
				var dropdown = new Dropdown<String>(spec.options(), Component::literal);
				dropdown.setValue(PropertySpec.asString(value));
				dropdown.onSelect(set::accept);
				yield dropdown;
			}
			case LIST -> {
				var field = new TextField().maxLength(2048).hint(Component.literal("one, two"));
				// Lists are shown comma-separated and parsed back through asList on every
				// keystroke.
				field.setValue(String.join(", ", PropertySpec.asList(value)));
				field.responder(v -> set.accept(PropertySpec.asList(v)));
				yield field;
			}
			default -> {
				var field = new TextField().maxLength(1024);
				switch (spec.kind()) {
					case TEXT -> field.hint(Component.literal("$key translates"));
					case COLOR -> field.hint(Component.literal("#RRGGBB"));
					case ID -> field.hint(Component.literal("namespace:path"));
					default -> {
					}
				}
				// Text-like fields show only a stored value, never the default, so an unset
				// property shows an empty field with its hint.
				field.setValue(PropertySpec.asString(current != null ? current : ""));
				field.responder(set::accept);
				yield field;
			}
		};
	}

	/** Label from a camelCase name: {@code backgroundColor} -> {@code Background color}. */
	static String label(String name) {
		var out = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i == 0) out.append(Character.toUpperCase(c));
			else if (Character.isUpperCase(c)) out.append(' ').append(i == name.length() - 1 ? c : Character.toLowerCase(c));
			else out.append(c);
		}
		return out.toString();
	}
}
