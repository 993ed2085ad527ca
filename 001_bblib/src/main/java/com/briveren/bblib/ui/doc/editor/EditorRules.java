package com.briveren.bblib.ui.doc.editor;

import com.briveren.bblib.ui.doc.PropertySpec;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.WidgetType;
import com.briveren.bblib.ui.doc.WidgetTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Pure editor rules: which parent layout a node lives under, which properties that parent consumes,
 * and therefore which geometry operations the canvas permits. Everything here is a document in,
 * capability out - no widgets, no input - so the rules are checked without a window.
 */
public final class EditorRules {
	/** Layout name for the root in {@link #parentLayout}. */
	public static final String ROOT = "root";
	/** Layout name for parents that consume no child geometry, and for detached nodes. */
	public static final String OTHER = "other";

	private static final Set<String> LINEAR = Set.of("vertical", "horizontal");

	private EditorRules() {}

	/**
	 * The layout discriminator a container uses to lay its children out: its catalog {@code layout}
	 * property. Containers without one fall back to their type name ({@code tabs},
	 * {@code form}); anything else is {@link #OTHER}.
	 */
	public static String layoutOf(UiNode container) {
		WidgetType<?> type = WidgetTypes.get(container.type());
		if (type == null) return OTHER;
		PropertySpec<?> layout = type.property("layout");
		if (layout != null) {
			Object value = container.props().get("layout");
			// An explicit layout prop wins; otherwise the catalog default applies, so an unset
			// layout still yields a real layout name.
			return PropertySpec.asString(value != null ? value : layout.defaultValue());
		}
		return switch (container.type()) {
			case "tabs", "form" -> container.type();
			default -> OTHER;
		};
	}

	/** The layout of {@code node}'s parent; {@link #ROOT} for the root, {@link #OTHER} when detached. */
	public static String parentLayout(UiDocument doc, UiNode node) {
		// The root is checked by identity first because it has no parent, and parentOf would
		// otherwise make it look detached (OTHER).
		if (node == doc.root()) return ROOT;
		UiNode parent = doc.root().parentOf(node);
		return parent == null ? OTHER : layoutOf(parent);
	}

	/** Containers can take children by drop or paste; leaves cannot. */
	public static boolean isContainer(UiNode node) {
		WidgetType<?> type = WidgetTypes.get(node.type());
		return type != null && type.isContainer();
	}

	/** Whether the node can be moved: by anchor offsets ({@code anchor}) or by x/y ({@code absolute}, root). */
	public static boolean canMove(UiDocument doc, UiNode node) {
		String layout = parentLayout(doc, node);
		return layout.equals(ROOT) || layout.equals("absolute") || layout.equals("anchor");
	}

	/** Whether resize handles show a width edge. Tab panes and form rows take width from their parent. */
	public static boolean canResizeWidth(UiDocument doc, UiNode node) {
		String layout = parentLayout(doc, node);
		// Form rows take width from the form but keep their own height, which is why form is
		// excluded here and not in canResizeHeight.
		return !layout.equals("tabs") && !layout.equals("form") && !layout.equals(OTHER);
	}

	/** Whether resize handles show a height edge. Tab panes take height from their parent. */
	public static boolean canResizeHeight(UiDocument doc, UiNode node) {
		String layout = parentLayout(doc, node);
		return !layout.equals("tabs") && !layout.equals(OTHER);
	}

	/**
	 * Resize handles on all four edges. Only {@code absolute} parents position children purely by
	 * x/y, so only there does moving each edge solve for a new x/y.
	 */
	public static boolean resizesFromAnyEdge(UiDocument doc, UiNode node) {
		return parentLayout(doc, node).equals("absolute");
	}

	/** The {@code layoutProps} keys meaningful for children of {@code parentLayout}, for property filtering. */
	public static List<String> layoutKeys(String parentLayout) {
		if (LINEAR.contains(parentLayout))
			return List.of("weight", "fill", "width", "height", "margin", "crossAlign");
		return switch (parentLayout) {
			case "grid" -> List.of("column", "row", "columnSpan", "rowSpan", "fill", "width", "height", "margin");
			case "flow" -> List.of("lineBreak", "width", "height", "margin");
			case "anchor" -> List.of("anchor", "offsetX", "offsetY", "width", "height", "fill");
			case "form" -> List.of("height");
			default -> List.of();
		};
	}

	/** Current position in the properties that under {@code doc}'s rules define it: offsets under {@code anchor}, x/y otherwise. */
	public static int[] position(UiDocument doc, UiNode node) {
		if (parentLayout(doc, node).equals("anchor"))
			return new int[] {PropertySpec.asInt(node.layout().get("offsetX")), PropertySpec.asInt(node.layout().get("offsetY"))};
		return new int[] {PropertySpec.asInt(node.prop("x")), PropertySpec.asInt(node.prop("y"))};
	}

	/** Writes a position into the properties {@link #position} reads, clearing the offset when zero. */
	public static void setPosition(UiDocument doc, UiNode node, int x, int y) {
		if (parentLayout(doc, node).equals("anchor")) {
			// An existing anchor is kept; top_left is written only when the node has none, so the
			// offsets below always have an anchor to measure from.
			if (!node.layout().containsKey("anchor")) node.layout("anchor", "top_left");
			// A zero offset is stored as null, clearing the key, so a node moved back to its
			// anchor carries no offset entry.
			node.layout("offsetX", x == 0 ? null : x);
			node.layout("offsetY", y == 0 ? null : y);
		} else {
			node.prop("x", x);
			node.prop("y", y);
		}
	}

	/** Whether the node's size is its {@code w}/{@code h} props rather than {@code layoutProps} width/height. */
	public static boolean sizesByProps(UiDocument doc, UiNode node) {
		String layout = parentLayout(doc, node);
		// The root sizes by props only once it already has w or h; without them, resizing the root
		// resizes the document panel instead.
		return layout.equals("absolute")
				|| (layout.equals(ROOT) && (node.props().containsKey("w") || node.props().containsKey("h")));
	}

	/** Writes the axes being resized: the props a prop-sized node reads, else {@code layoutProps} width/height. The panel edge fits the root. */
	public static void setSize(UiDocument doc, UiNode node, int w, int h, boolean width, boolean height) {
		String layout = parentLayout(doc, node);
		// Only the axes being dragged change; the other keeps the document's current width or
		// height.
		if (layout.equals(ROOT) && !sizesByProps(doc, node))
			doc.size(width ? w : doc.width(), height ? h : doc.height());
		else if (sizesByProps(doc, node)) {
			if (width) node.prop("w", w);
			if (height) node.prop("h", h);
		} else {
			if (width) node.layout("width", w);
			if (height) node.layout("height", h);
		}
	}

	/** Child-index path from {@code root}; empty when {@code node} is detached. */
	public static List<Integer> pathOf(UiNode root, UiNode node) {
		List<Integer> path = new ArrayList<>();
		UiNode current = node;
		while (current != root) {
			UiNode parent = root.parentOf(current);
			// A detached node gives an empty path, the same as the root's, so atPath resolves it
			// to the root.
			if (parent == null) return List.of();
			// Prepending keeps the path root-first: the second child of the root's first child
			// gives [0, 1].
			path.add(0, parent.children().indexOf(current));
			current = parent;
		}
		return path;
	}

	/** Resolves a {@link #pathOf} path against a rebuilt tree, clamped - a path may point where its node no longer exists. */
	@Nullable
	public static UiNode atPath(UiNode root, List<Integer> path) {
		UiNode current = root;
		for (int index : path) {
			// A path deeper than the rebuilt tree stops at the last node it reached.
			if (current.children().isEmpty()) return current;
			// Out-of-range indices clamp: index 5 among 3 children picks child 2, and -1 picks
			// child 0.
			current = current.children().get(Math.min(Math.max(0, index), current.children().size() - 1));
		}
		return current;
	}

	/** A document-unique id derived from a type name: the lowest free {@code base1}, {@code base2}, ... */
	public static String uniqueId(UiNode root, String base) {
		// Every character outside letters, digits and underscore becomes an underscore, and
		// numbering starts at 1 even when the bare base is free: "text box" gives "text_box1".
		String clean = base.replaceAll("[^A-Za-z0-9_]", "_");
		int i = 1;
		while (root.findById(clean + i) != null) i++;
		return clean + i;
	}

	/** Whether {@code node} is {@code ancestor} or beneath it. */
	public static boolean contains(UiNode ancestor, UiNode node) {
		if (ancestor == node) return true;
		// Walks the whole subtree, so the cost grows with the size of the subtree under ancestor.
		for (UiNode child : ancestor.children()) if (contains(child, node)) return true;
		return false;
	}
}
