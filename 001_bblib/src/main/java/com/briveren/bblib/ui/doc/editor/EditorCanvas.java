package com.briveren.bblib.ui.doc.editor;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.doc.BuiltUi;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiLayouts;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.Modifiers;
import com.briveren.bblib.ui.widget.Label;
import com.briveren.bblib.ui.widget.ScrollPanel;
import com.briveren.bblib.ui.widget.TabPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The layout preview: the document built live. Click selects (walking up from inner widgets to their layout
 * node), right-click opens a context menu, drag moves, handle-drag resizes, middle-drag or scroll pans, ctrl +
 * scroll zooms. Preview mode hands control to the built UI.
 */
public class EditorCanvas extends Panel {

	private static final int HANDLE = 4;
	private static final int GRID = 4;
	private static final float MIN_ZOOM = 0.5f;
	private static final float MAX_ZOOM = 4f;

	private final UiEditorScreen editor;

	private @Nullable BuiltUi ui;
	private @Nullable Widget preview;
	private @Nullable UiNode hoverNode;
	private @Nullable Drag drag;

	private boolean previewing;
	private boolean grid = true;

	/** Pan of the layout preview, in layout coordinates. */
	private int panX = 12;
	private int panY = 12;
	/**
	 * -1 means no pointer position has been seen yet.
	 */
	private double mouseX = -1, mouseY = -1;
	private boolean fitPending = true;

	EditorCanvas(UiEditorScreen editor) {
		this.editor = editor;
		chrome(Panel.Chrome.INSET);
		clip(true);
		focusable(true);
	}

	public boolean isPreviewing() {
		return previewing;
	}

	/** Entering preview also clears edit-mode drags and hover, which would otherwise linger. */
	public void setPreviewing(boolean previewing) {
		this.previewing = previewing;
		drag = null;
		clearHover();
	}

	public boolean showsGrid() {
		return grid;
	}

	public void setGrid(boolean grid) {
		this.grid = grid;
	}

	public float zoom() {
		return scale();
	}

	public void setZoom(float zoom) {
		scale(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
	}

	/** Reset pan and fit the whole layout in view again. */
	public void resetView() {
		fitPending = true;
	}

	@Override
	protected void beforeRender(UiGraphics g) {
		super.beforeRender(g);
		if (fitPending)
			fitView();
	}

	private void fitView() {
		Rect content = contentRect();
		// The 24 matches a 12-unit margin on each side. fitPending stays set, so the next frame
		// retries.
		if (content.w() <= 24 || content.h() <= 24 || preview == null)
			return; // not laid out yet, try next frame
		fitPending = false;
		// Clamped to 1 so an empty root cannot divide by zero.
		int cw = Math.max(1, preview.width()), ch = Math.max(1, preview.height());
		// Shrink to fit (never zoom in past 100%), snapped to the /4 zoom steps so fractions stay exact.
		float zoom = Math.min(1f, Math.min((content.w() - 24f) / cw, (content.h() - 24f) / ch));
		// Rounds the fit down to a quarter step, so 0.83 becomes floor(3.32) / 4 = 0.75. A fit
		// below MIN_ZOOM is clamped up to 0.5 by setZoom, so a very large layout can still
		// overflow the view.
		setZoom((float) Math.floor(zoom * 4) / 4f);
		// Pan is kept in layout coordinates: centre horizontally, pinned near the top.
		panX = Math.max(12, Math.round((content.w() / scale() - cw) / 2f));
		panY = 12;
		preview.setPos(panX, panY);
	}

	public @Nullable BuiltUi built() {
		return ui;
	}

	/** Rebuild the preview widget tree from the document. */
	public void rebuild() {
		// Remember interior state (tabs, scroll) by child-index path, so a rebuild doesn't snap it back.
		Map<List<Integer>, Integer> tabs = new HashMap<>();
		Map<List<Integer>, Integer> scrolls = new HashMap<>();
		if (ui != null) {
			// walk reuses one mutable path list, so each key must be copied before it is stored.
			walk(ui.document().root(), new ArrayList<>(), (path, node) -> {
				Widget w = ui.widgetOf(node);
				if (w instanceof TabPanel tp)
					tabs.put(List.copyOf(path), tp.selectedIndex());
				if (w instanceof ScrollPanel sc)
					scrolls.put(List.copyOf(path), sc.offset());
			});
		}

		clear();
		var doc = editor.document();
		try {
			ui = UiLayouts.build(doc);
			preview = ui.root();
		} catch (RuntimeException e) { // a malformed edit must not take the editor down
			BBLib.LOGGER.error("Could not build UI layout {}", doc.name(), e);
			ui = null;
			preview = new Label(Component.literal("Build failed: " + e.getMessage()))
					.colorToken(ColorToken.NEGATIVE);
		}
		// Fixed document dimensions apply only when the root isn't sized by its own props. A
		// failed build keeps the label's own size.
		if (ui != null && !EditorRules.sizesByProps(doc, doc.root()))
			preview.setSize(doc.width(), doc.height());
		preview.setPos(panX, panY);
		add(preview);
		// Lays out before restoring tab and scroll state, so they apply to sized widgets.
		layoutNow();

		if (ui != null) {
			var model = ui;
			walk(doc.root(), new ArrayList<>(), (path, node) -> {
				Widget w = model.widgetOf(node);
				// The live path works as a lookup key because List equality and hash are by
				// content.
				Integer tabIndex = tabs.get(path);
				// The restored tab index is checked against the new tab count, since an edit may
				// have removed tabs.
				if (tabIndex != null && w instanceof TabPanel tp && tabIndex < tp.tabs().size())
					tp.select(tabIndex);
				Integer scroll = scrolls.get(path);
				if (scroll != null && w instanceof ScrollPanel sc)
					sc.setOffset(scroll);
			});
		}

		// The hovered node may have been removed by an undo/redo.
		if (hoverNode != null && !EditorRules.contains(doc.root(), hoverNode))
			hoverNode = null;
	}

	/** Visit the layout tree depth-first, with each node's child-index path from the root. */
	private static void walk(UiNode node, List<Integer> path, BiConsumer<List<Integer>, UiNode> visit) {
		visit.accept(path, node);
		for (int i = 0; i < node.children().size(); i++) {
			path.add(i);
			walk(node.children().get(i), path, visit);
			// Pops the index again so sibling visits see the parent's path.
			path.remove(path.size() - 1);
		}
	}

	/** Switch every ancestor TabPanel tab to show the subtree containing the given node. */
	public void reveal(UiNode node) {
		if (ui == null)
			return;
		var doc = editor.document();
		UiNode current = node;
		UiNode parent = doc.root().parentOf(current);
		while (parent != null) {
			if (ui.widgetOf(parent) instanceof TabPanel tp) {
				// Assumes a TabPanel's children map to its tabs in order. Out-of-range indices are
				// skipped.
				int index = parent.children().indexOf(current);
				if (index >= 0 && index < tp.tabs().size() && tp.selectedIndex() != index)
					tp.select(index);
			}
			current = parent;
			parent = doc.root().parentOf(current);
		}
		// Lays out again so rectOf sees the newly selected tabs at once.
		layoutNow();
	}

	/** Canvas-local bounds of a node's live widget, or null if not laid out / not built. */
	public @Nullable Rect rectOf(UiNode node) {
		if (ui == null)
			return null;
		Widget w = ui.widgetOf(node);
		if (w == null)
			return null;
		// Hidden by a TabPanel somewhere up the chain: not on screen.
		for (Widget p = w; p != null && p != this; p = p.parent())
			if (!p.isVisible())
				return null;
		Rect s = w.screenRect();
		// Converts from screen to canvas-local coordinates.
		return new Rect(s.x() - screenX(), s.y() - screenY(), s.w(), s.h());
	}

	/** Node of the deepest widget under the point, walking up to the nearest widget that has a layout node. */
	public @Nullable UiNode nodeAt(double lx, double ly) {
		if (ui == null || !contentRect().contains(lx, ly))
			return null;
		Widget hit = deepestHit(lx, ly);
		for (Widget p = hit; p != null && p != this; p = p.parent()) {
			UiNode node = ui.nodeOf(p);
			if (node != null)
				return node;
		}
		return null;
	}

	private double scaleFor(UiNode node) {
		if (ui == null)
			return scale();
		Widget w = ui.widgetOf(node);
		if (w == null)
			return scale();
		// This ratio converts pointer movement on the canvas into the node's own units. The floor
		// avoids division by zero.
		return w.screenScale() / Math.max(1.0e-4, screenScale());
	}

	/** Handle anchors in offsets from the rect: each is [-1,0,1] per axis (never the centre). */
	private List<int[]> handles(UiNode node) {
		var doc = editor.document();
		boolean w = EditorRules.canResizeWidth(doc, node), h = EditorRules.canResizeHeight(doc, node);
		List<int[]> list = new ArrayList<>();
		if (EditorRules.resizesFromAnyEdge(doc, node)) {
			for (int hy = -1; hy <= 1; hy++)
				for (int hx = -1; hx <= 1; hx++)
					if ((hx != 0 || hy != 0) && (hx == 0 || w) && (hy == 0 || h))
						list.add(new int[] {hx, hy});
		} else {
			// Without any-edge resizing, only the right edge, bottom edge and bottom-right corner
			// are offered.
			if (w)
				list.add(new int[] {1, 0});
			if (h)
				list.add(new int[] {0, 1});
			if (w && h)
				list.add(new int[] {1, 1});
		}
		return list;
	}

	private static Rect handleRect(Rect r, int hx, int hy) {
		int x = hx < 0 ? r.x() - HANDLE / 2 : hx > 0 ? r.right() - HANDLE / 2 : r.centerX() - HANDLE / 2;
		int y = hy < 0 ? r.y() - HANDLE / 2 : hy > 0 ? r.bottom() - HANDLE / 2 : r.centerY() - HANDLE / 2;
		return new Rect(x, y, HANDLE, HANDLE);
	}

	private @Nullable int[] handleAt(UiNode node, double lx, double ly) {
		Rect r = rectOf(node);
		if (r == null)
			return null;
		for (int[] handle : handles(node))
			if (handleRect(r, handle[0], handle[1]).grow(1).contains(lx, ly))
				return handle;
		return null;
	}

	@Override
	protected void paintBackground(UiGraphics g) {
		super.paintBackground(g);
		if (!grid)
			return;
		Rect content = contentRect();
		// One grid line per 8 layout units, but never closer than 2 screen pixels.
		int step = Math.max(2, Math.round(8 * scale()));
		// Keeps the token's RGB and replaces its alpha with 0x30.
		int color = g.color(ColorToken.BORDER_SOFT) & 0xFFFFFF | 0x30000000;
		// floorMod keeps the grid locked to the pan, including for negative pan values.
		int startX = content.x() + Math.floorMod(Math.round(panX * scale()), step);
		int startY = content.y() + Math.floorMod(Math.round(panY * scale()), step);
		for (int x = startX; x < content.right(); x += step)
			g.vLine(x, content.y(), content.bottom(), color);
		for (int y = startY; y < content.bottom(); y += step)
			g.hLine(content.x(), content.right(), y, color);
	}

	@Override
	protected void paintForeground(UiGraphics g) {
		super.paintForeground(g);
		Rect content = contentRect();
		g.pushScissor(content);
		if (previewing) {
			Component badge = Component.literal("Preview");
			int w = g.textWidth(badge) + 6;
			g.fill(new Rect(content.right() - w - 2, content.y() + 2, w, 11),
					g.color(ColorToken.ACCENT_DIM));
			g.text(badge, content.right() - w + 1, content.y() + 4, g.color(ColorToken.TEXT), false);
			// The scissor must be popped before the early return, or the scissor stack is left
			// unbalanced.
			g.popScissor();
			return;
		}

		UiNode selected = editor.selected();
		// Hover outline for the node under the pointer, unless it is the selection.
		if (hoverNode != null && hoverNode != selected) {
			Rect r = rectOf(hoverNode);
			if (r != null)
				g.outline(r, g.color(ColorToken.FOCUS) & 0xFFFFFF | 0x90000000);
		}
		if (selected != null) {
			Rect r = rectOf(selected);
			if (r != null) {
				UiNode parent = editor.document().root().parentOf(selected);
				Rect parentRect = parent == null ? null : rectOf(parent);
				if (parentRect != null)
					g.outline(parentRect, g.color(ColorToken.ACCENT_DIM));
				int accent = g.color(ColorToken.ACCENT);
				g.outline(r.grow(1), accent);
				for (int[] handle : handles(selected)) {
					Rect hr = handleRect(r.grow(1), handle[0], handle[1]);
					g.fill(hr, accent);
					g.outline(hr, 0xFF000000);
				}
				Component tag = Component.literal(UiEditorScreen.describe(selected));
				int tw = g.textWidth(tag) + 4;
				// The tag goes above the selection when it fits inside the content, otherwise
				// below it.
				int ty = r.y() - 11 >= content.y() ? r.y() - 11 : r.bottom() + 2;
				g.fill(new Rect(r.x(), ty, tw, 10), accent);
				g.text(tag, r.x() + 2, ty + 1, 0xFF000000, false);
			}
		}
		g.popScissor();
	}

	@Override
	public void updateHover(double lx, double ly) {
		mouseX = lx;
		mouseY = ly;
		if (previewing) {
			super.updateHover(lx, ly);
			return;
		}
		// Calls super directly because the override would also null hoverNode.
		super.clearHover(); // the preview tree must never show the built widgets' hover states
		hoverNode = contains(lx, ly) ? nodeAt(lx, ly) : null;
	}

	@Override
	public void clearHover() {
		super.clearHover();
		hoverNode = null;
	}

	@Override
	public void collectFocusable(List<Widget> out) {
		// The preview tree holds Tab focus; edit-mode canvas only speaks keys via onKeyPressed on itself.
		if (previewing)
			super.collectFocusable(out);
		else if (isInteractive() && isFocusable())
			out.add(this);
	}

	@Override
	protected @Nullable CursorType ownCursor() {
		if (previewing)
			return null;
		if (drag != null)
			return switch (drag.mode) {
				case MOVE, PAN -> CursorType.HAND;
				case RESIZE -> resizeCursor(drag.hx, drag.hy);
			};
		UiNode selected = editor.selected();
		if (selected != null) {
			int[] handle = handleAt(selected, mouseX, mouseY);
			if (handle != null)
				return resizeCursor(handle[0], handle[1]);
		}
		return null;
	}

	private static CursorType resizeCursor(int hx, int hy) {
		if (hx != 0 && hy != 0)
			return CursorType.CROSSHAIR;
		return hx != 0 ? CursorType.HRESIZE : CursorType.VRESIZE;
	}

	// Preview mode delegates all pointer input to the built tree (wheel lists, tabs, buttons...).
	@Override
	protected boolean dispatchMouseClicked(double lx, double ly, int button) {
		return previewing && super.dispatchMouseClicked(lx, ly, button);
	}

	@Override
	protected boolean dispatchMouseReleased(double lx, double ly, int button) {
		// Once a pan is in progress, the built tree never sees its drag or release.
		return previewing && drag == null && super.dispatchMouseReleased(lx, ly, button);
	}

	@Override
	protected boolean dispatchMouseDragged(double lx, double ly, int button, double dx, double dy) {
		return previewing && drag == null && super.dispatchMouseDragged(lx, ly, button, dx, dy);
	}

	@Override
	protected boolean dispatchMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
		// Preview scroll belongs to the built tree except ctrl+wheel, which stays the global canvas zoom.
		return previewing && !Modifiers.ctrl() && super.dispatchMouseScrolled(lx, ly, scrollX, scrollY);
	}

	@Override
	protected boolean dispatchMouseDoubleClicked(double lx, double ly, int button) {
		return previewing && super.dispatchMouseDoubleClicked(lx, ly, button);
	}

	@Override
	protected boolean onMouseClicked(double lx, double ly, int button) {
		requestFocus();
		// Middle-drag pans in both modes, so this is checked before the preview early return.
		if (button == 2) { // middle-drag pans
			// For PAN, x and y hold the starting pan. Scale is unused because panning divides by
			// scale().
			drag = new Drag(Mode.PAN, null, 0, 0, lx, ly, panX, panY, 0, 0, 1);
			return true;
		}
		if (previewing)
			return true;

		var doc = editor.document();
		UiNode selected = editor.selected();
		if (button == 0 && selected != null) {
			int[] handle = handleAt(selected, lx, ly);
			Rect r = handle == null ? null : rectOf(selected);
			if (handle != null && r != null) {
				int[] pos = EditorRules.position(doc, selected);
				double s = scaleFor(selected);
				drag = new Drag(Mode.RESIZE, selected, handle[0], handle[1], lx, ly,
						pos[0], pos[1], (int) Math.round(r.w() / s), (int) Math.round(r.h() / s), s);
				return true;
			}
		}
		UiNode node = nodeAt(lx, ly);
		if (button == 1) { // right-click: select what's under the pointer, offer its menu
			if (node != null)
				editor.select(node);
			// With nothing under the pointer, the menu opens for the existing selection.
			editor.openNodeMenu(editor.selected(), this, (int) lx, (int) ly);
			return true;
		}
		// Clicking empty space clears the selection.
		editor.select(node);
		if (node == null)
			return true;
		if (button == 0) {
			if (node == doc.root()) // dragging the root pans the view; the root has no parent to move within
				drag = new Drag(Mode.PAN, null, 0, 0, lx, ly, panX, panY, 0, 0, 1);
			else if (EditorRules.canMove(doc, node)) {
				int[] pos = EditorRules.position(doc, node);
				drag = new Drag(Mode.MOVE, node, 0, 0, lx, ly, pos[0], pos[1], 0, 0, scaleFor(node));
			}
		}
		return true;
	}

	@Override
	protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
		if (drag == null)
			return previewing;
		if (drag.mode == Mode.PAN) {
			// Pan is in layout units, so 30 px of pointer movement at zoom 2 moves the pan by 15.
			panX = drag.x + (int) Math.round((lx - drag.startX) / scale());
			panY = drag.y + (int) Math.round((ly - drag.startY) / scale());
			if (preview != null)
				preview.setPos(panX, panY);
			return true;
		}
		// Undo is recorded only once the drag actually starts, so a plain click leaves no history
		// entry.
		if (!drag.started) { // small slop so clicks don't become micro-drags
			if (Math.abs(lx - drag.startX) < 2 && Math.abs(ly - drag.startY) < 2)
				return true;
			drag.started = true;
			editor.recordUndo(null);
		}
		var doc = editor.document();
		UiNode node = drag.node;
		if (node == null)
			return true;
		// Deltas are taken from the drag start rather than accumulated per event, so rounding
		// errors cannot drift.
		int ddx = (int) Math.round((lx - drag.startX) / drag.scale);
		int ddy = (int) Math.round((ly - drag.startY) / drag.scale);
		if (drag.mode == Mode.MOVE) {
			EditorRules.setPosition(doc, node, snap(drag.x + ddx), snap(drag.y + ddy));
		} else {
			int x = drag.x, y = drag.y, w = drag.w, h = drag.h;
			if (drag.hx > 0)
				w = Math.max(HANDLE, snap(drag.w + ddx));
			if (drag.hy > 0)
				h = Math.max(HANDLE, snap(drag.h + ddy));
			if (drag.hx < 0) {
				int right = drag.x + drag.w;
				// The right edge stays fixed. With x = 10 and w = 20, dragging to x = 40 gives x =
				// min(26, 40) = 26 and w = 4.
				x = Math.min(right - HANDLE, snap(drag.x + ddx));
				w = right - x;
			}
			if (drag.hy < 0) {
				int bottom = drag.y + drag.h;
				y = Math.min(bottom - HANDLE, snap(drag.y + ddy));
				h = bottom - y;
			}
			if (drag.hx < 0 || drag.hy < 0)
				EditorRules.setPosition(doc, node, x, y);
			// The flags tell setSize which axes this handle changes.
			EditorRules.setSize(doc, node, w, h, drag.hx != 0, drag.hy != 0);
		}
		editor.documentChanged(false);
		return true;
	}

	@Override
	protected boolean onMouseReleased(double lx, double ly, int button) {
		Drag finished = drag;
		drag = null;
		// History breaks and property refreshes happen only for drags that passed the slop.
		if (finished != null && finished.started) {
			editor.historyBreak();
			editor.refreshProperties();
		}
		// In edit mode the canvas always claims the release.
		return finished != null || !previewing;
	}

	@Override
	protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
		if (Modifiers.ctrl()) {
			// Steps are quarters, clamped by setZoom, so a fitted zoom stays on the /4 steps.
			setZoom(scale() + (scrollY > 0 ? 0.25f : -0.25f));
			return true;
		}
		// A fixed 12 screen pixels per notch, in layout units. At zoom 4 that is a step of 3.
		int step = Math.round(12 / scale());
		if (Modifiers.shift()) // shift swaps axes
			panX += (int) Math.signum(scrollY) * step;
		else {
			panY += (int) Math.signum(scrollY) * step;
			panX += (int) Math.signum(scrollX) * step;
		}
		if (preview != null)
			preview.setPos(panX, panY);
		return true;
	}

	@Override
	protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
		if (previewing)
			return false;
		UiNode selected = editor.selected();
		if (selected == null)
			return false;
		int dx = 0, dy = 0;
		// GLFW arrow key codes: right, left, down, up
		switch (key) {
			case 262 -> dx = 1;
			case 263 -> dx = -1;
			case 264 -> dy = 1;
			case 265 -> dy = -1;
			default -> {
				return false;
			}
		}
		// Alt+arrow is left to other handlers.
		if (Modifiers.alt())
			return false;
		var doc = editor.document();
		// The root cannot be nudged because it has no parent to move within.
		if (!EditorRules.canMove(doc, selected) || selected == doc.root())
			return false;
		// Nudges ignore snapping. Shift moves one grid step of 4.
		int step = Modifiers.shift() ? 4 : 1;
		int[] pos = EditorRules.position(doc, selected);
		editor.recordUndo("nudge");
		EditorRules.setPosition(doc, selected, pos[0] + dx * step, pos[1] + dy * step);
		editor.documentChanged(false);
		editor.refreshProperties();
		return true;
	}

	private static int snap(int value) {
		// Shift disables snapping. Otherwise values round to the nearest multiple of GRID: 13
		// becomes 12 and 14 becomes 16.
		return Modifiers.shift() ? value : Math.round(value / (float) GRID) * GRID;
	}

	private enum Mode {
		MOVE, RESIZE, PAN
	}

	/**
	 * x and y hold the start position (or the start pan), w and h the start size, and hx and hy
	 * the handle anchor. scale converts pointer deltas into node units.
	 */
	private static final class Drag {
		final Mode mode;
		final @Nullable UiNode node;
		final int hx, hy;
		final double startX, startY;
		final int x, y, w, h;
		final double scale;
		boolean started;

		Drag(Mode mode, @Nullable UiNode node, int hx, int hy, double startX, double startY,
				int x, int y, int w, int h, double scale) {
			this.mode = mode;
			this.node = node;
			this.hx = hx;
			this.hy = hy;
			this.startX = startX;
			this.startY = startY;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.scale = scale;
		}
	}
}
