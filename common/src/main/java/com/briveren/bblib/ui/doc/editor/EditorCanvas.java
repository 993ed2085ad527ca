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
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.CellLayout;
import com.briveren.bblib.ui.layout.TableLayout;
import com.briveren.bblib.ui.layout.TrackSize;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.Modifiers;
import com.briveren.bblib.ui.widget.Label;
import com.briveren.bblib.ui.widget.ScrollPanel;
import com.briveren.bblib.ui.widget.TabPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The canvas: renders the document by building the real engine widgets into a live preview, so
 * what you manipulate here is exactly what {@link com.briveren.bblib.ui.doc.UiLayouts}
 * produces at runtime. Each element is drawn at its document position and clicking one selects it.
 *
 * <p>This is a stage for work, not a true-size production render: it pans (middle drag, or dragging
 * the root) and zooms (Ctrl+scroll). The preview is placed at the pan offset in <em>document</em>
 * pixels while the panel scales, so geometry scales uniformly. Document nodes are mapped to their
 * engine widget ({@link BuiltUi#widgetOf}) to read each layout-computed rectangle for hit-testing
 * and overlays.</p>
 */
public class EditorCanvas extends Panel {

    private static final int HANDLE = 4;

    /** Snap grid for document-space edits. */
    private static final int GRID = 4;

    /** Zoom bounds. */
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 4f;

    /** Visible size of an empty table track while editing, before anything is placed in it. */
    private static final int EMPTY_TRACK = 16;

    /** Snap distance for dragged edges, in screen pixels; shrinks as you zoom in, grows as you zoom out. */
    private static final int GUIDE_TOLERANCE = 3;

    /**
     * MOVE edits positions live, DROP hands the nodes to the editor's drag and drop, SPAN changes
     * a table child's cell span, and TRACK resizes a table divider.
     */
    private enum Mode { MOVE, RESIZE, PAN, MARQUEE, DROP, SPAN, TRACK }

    /** A group member's live-drag origin: its node and document position when the drag began. */
    private record Member(UiNode node, int x, int y) {}

    /** One grab zone along a track divider, in the table's indexed track space. */
    private record TrackLine(UiNode table, boolean column, int index) {}

    private static final class Drag {
        final Mode mode;
        @Nullable final UiNode node;
        /**
         * Each of hx and hy is -1, 0 or 1, for the left or top edge, neither, or the right or
         * bottom edge.
         */
        final int hx, hy;          // resize handle direction
        final double startX, startY; // canvas points where the gesture began
        final int x, y, w, h;      // element position / size at drag start
        final double scale;        // preview-to-document scale, captured from the node's own widget at drag start
        List<Member> members = List.of(); // members moved live, with their start positions
        List<UiNode> moving = List.of(); // the dragged nodes, for detach/reattach drops
        double grabX, grabY;       // grab offset within the widget, so it tracks the cursor
        @Nullable EditorHistory.State before; // pre-gesture state, for resizes and track drags
        boolean wasDirty;
        @Nullable UiNode collapseTo; // a plain click on a group member reduces the whole group to it
        double currentX, currentY; // current pointer position, for the marquee outline and span preview
        boolean started;           // false until the pointer has moved past the threshold

        // Track-divider resize state.
        @Nullable TrackLine line;
        List<String> trackSizes = List.of(); // the axis's track cells, as captured at gesture start
        int[] measured = new int[0];         // the same tracks' widths as measured at gesture start
        /** The container whose snap points these are, for drawing the guide as well as reading it. */
        @Nullable UiNode guideParent;
        /** The dragged members' union, in the container's child space. */
        Rect box = Rect.EMPTY;
        /** Snap targets along X. */
        Set<Integer> targetsX = Set.of();
        /** Snap targets along Y. */
        Set<Integer> targetsY = Set.of();
        /** Alignment guide lines to draw this frame, in the container's child space. */
        List<Integer> guidesX = List.of();
        List<Integer> guidesY = List.of();

        Drag(Mode mode, @Nullable UiNode node, int hx, int hy, double startX, double startY, int x, int y, int w, int h, double scale) {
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

    private final UiEditorScreen editor;

    private @Nullable BuiltUi ui;
    private @Nullable Widget preview;
    private boolean grid = true;
    /**
     * The pan is in document pixels and is the preview's position inside the canvas.
     */
    private int panX = 12;
    private int panY = 12;

    /** Last pointer position in local space, for hover-driven overlays and the cursor. */
    private double mouseX = -1, mouseY = -1;
    /** The canvas's pan/zoom should be fitted to the document on the next frame it has a real size. */
    private boolean fitPending = true;
    private @Nullable UiNode hoverNode;
    private @Nullable Drag drag;
    private boolean previewing;

    EditorCanvas(UiEditorScreen editor) {
        this.editor = editor;
        chrome(Chrome.INSET);
        clip(true);
        focusable(true);
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /** Toggle runtime Preview mode. */
    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
        // Any gesture in progress is dropped as it stands; unlike cancelDrag, nothing is restored.
        this.drag = null;
        clearHover();
    }

    public boolean showsGrid() {
        return grid;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    /** Current zoom. */
    public float zoom() {
        return scale();
    }

    /** Zoom to {@code zoom}, clamped to the supported range. */
    public void setZoom(float zoom) {
        scale(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    /** Fit the whole document to the canvas at a pixel-snapped zoom on the next frame it has a real size. */
    public void resetView() {
        fitPending = true;
    }

    @Override
    protected void beforeRender(UiGraphics g) {
        super.beforeRender(g);
        if (fitPending) {
            fitView();
        }
    }

    /** Fit the document to the canvas: zoom out only (never enlarge a small page), a pixel-snapped scale, top-centred. */
    private void fitView() {
        Rect c = contentRect();
        // The 24-pixel floor is twice the pad, which leaves room for both margins. fitPending
        // stays set until a real size shows up.
        if (c.w() <= 24 || c.h() <= 24 || preview == null) {
            return; // no real size yet; try again next frame
        }
        fitPending = false;
        int natW = Math.max(1, preview.width());
        int natH = Math.max(1, preview.height());
        float pad = 12f;
        float fit = Math.min(1f, Math.min((c.w() - 2 * pad) / natW, (c.h() - 2 * pad) / natH));
        // The zoom is floored to quarter steps, then setZoom raises anything under MIN_ZOOM to
        // 0.5. For example, a fit of 0.87 becomes floor(3.48) / 4 = 0.75, and a fit of 0.3 still
        // ends up at 0.5.
        setZoom((float) Math.floor(fit * MAX_ZOOM) / MAX_ZOOM); // floor to quarter steps
        // The pan is in document pixels, so the canvas width is divided by the zoom first. A
        // 400-wide content area at 0.75 holds 533 document pixels, so a 300-wide page gets (533 -
        // 300) / 2 = 117. The result is never less than the 12-pixel pad.
        panX = Math.max((int) pad, Math.round((c.w() / scale() - natW) / 2f));
        panY = (int) pad;
        preview.setPos(panX, panY);
    }

    /** The preview's built result, or {@code null} if building failed. */
    public @Nullable BuiltUi built() {
        return this.ui;
    }

    /**
     * Rebuild the live preview from the document, preserving panel state (tab selection, scroll
     * position) across the rebuild, matched by tree path.
     */
    public void rebuild() {
        Map<List<Integer>, Integer> tabs = new HashMap<>();
        Map<List<Integer>, Integer> scrolls = new HashMap<>();
        if (this.ui != null) {
            // The path list is one mutable list shared by the whole walk, so each key is copied
            // before it is stored.
            walk(this.ui.document().root(), new ArrayList<>(), (path, node) -> {
                Widget w = this.ui.widgetOf(node);
                if (w instanceof TabPanel tp) tabs.put(List.copyOf(path), tp.selectedIndex());
                if (w instanceof ScrollPanel sc) scrolls.put(List.copyOf(path), sc.offset());
            });
        }
        clear();
        UiDocument doc = editor.document();
        try {
            this.ui = UiLayouts.build(doc);
            this.preview = this.ui.root();
            this.preview.forEachDescendant(w -> {
                if (w instanceof Panel p && p.layoutStrategy() instanceof TableLayout t) {
                    // Empty tracks keep a visible size while editing so they can be targeted;
                    // Preview mode collapses them as at runtime.
                    t.emptyTrackSize(previewing ? 0 : EMPTY_TRACK);
                }
            });
        } catch (RuntimeException e) {
            BBLib.LOGGER.error("Could not build UI layout {}", doc.name(), e);
            this.ui = null;
            this.preview = new Label(Component.literal("Build failed: " + e.getMessage())).colorToken(ColorToken.NEGATIVE);
        }
        // A root that isn't sized by its own properties takes the document size.
        if (this.ui != null && !EditorRules.sizesByProps(doc, doc.root())) {
            this.preview.setSize(doc.width(), doc.height());
        }
        this.preview.setPos(panX, panY);
        add(this.preview);
        layoutNow();
        if (this.ui != null) {
            BuiltUi built = this.ui;
            walk(doc.root(), new ArrayList<>(), (path, node) -> {
                Widget w = built.widgetOf(node);
                // The live path works as a lookup key because List equality compares elements, and
                // the lookup happens before walk mutates the path again.
                Integer tab = tabs.get(path);
                // The tab index is checked against the rebuilt panel, since the document may now
                // have fewer tabs at this path.
                if (tab != null && w instanceof TabPanel tp && tab < tp.tabs().size()) tp.select(tab);
                Integer scroll = scrolls.get(path);
                if (scroll != null && w instanceof ScrollPanel sc) sc.setOffset(scroll);
            });
        }
        // The cached hover node may no longer be in the document; drop it so the next hover
        // re-hit-tests against the live tree.
        if (hoverNode != null && !EditorRules.contains(doc.root(), hoverNode)) {
            hoverNode = null;
        }
    }

    /**
     * The visitor gets the same list object on every call, changed in place as the walk moves down
     * and back up. A visitor that keeps a path must copy it.
     */
    private static void walk(UiNode node, List<Integer> path, BiConsumer<List<Integer>, UiNode> visit) {
        visit.accept(path, node);
        for (int i = 0; i < node.children().size(); i++) {
            path.add(i);
            walk(node.children().get(i), path, visit);
            path.remove(path.size() - 1);
        }
    }

    /**
     * Bring a node into view (activate the {@link TabPanel} tabs that host it) and lay out, so its
     * rectangle exists to reveal. A no-op when the preview failed to build.
     */
    public void reveal(UiNode node) {
        if (this.ui == null) return;
        UiNode root = editor.document().root();
        UiNode current = node;
        UiNode parent = root.parentOf(current);
        while (parent != null) {
            // Each child of a TabPanel node is taken as the tab at the same index; the index is
            // bounds-checked against the panel's tabs.
            if (this.ui.widgetOf(parent) instanceof TabPanel tp) {
                int index = parent.children().indexOf(current);
                if (index >= 0 && index < tp.tabs().size() && tp.selectedIndex() != index) {
                    tp.select(index);
                }
            }
            current = parent;
            parent = root.parentOf(current);
        }
        layoutNow();
    }

    // --- mapping between document nodes and preview geometry ---

    /**
     * Rectangle of the widget built for {@code node}, in this canvas's local-point space, or
     * {@code null} if it has no widget or is hidden.
     */
    public @Nullable Rect rectOf(UiNode node) {
        if (this.ui == null) return null;
        Widget w = this.ui.widgetOf(node);
        if (w == null) return null;
        // Any hidden ancestor up to this canvas hides the node, even if its own widget is visible.
        for (Widget a = w; a != null && a != this; a = a.parent()) {
            if (!a.isVisible()) return null;
        }
        Rect s = w.screenRect();
        return new Rect(s.x() - screenX(), s.y() - screenY(), s.w(), s.h());
    }

    /** Deepest document node under local point {@code (lx, ly)}, or {@code null} for empty page. */
    public @Nullable UiNode nodeAt(double lx, double ly) {
        if (this.ui == null) return null;
        if (!contentRect().contains(lx, ly)) return null;
        Widget leaf = deepestHit(lx, ly);
        for (Widget w = leaf; w != null && w != this; w = w.parent()) {
            UiNode n = this.ui.nodeOf(w);
            if (n != null) return n;
        }
        return null;
    }

    /** The scale a node's widget draws at, relative to this canvas. */
    private double scaleFor(UiNode node) {
        if (this.ui == null) return scale();
        Widget w = this.ui.widgetOf(node);
        // The node's scale is its widget's screen scale divided by the canvas's own, with a tiny
        // floor so a zero canvas scale can't divide by zero.
        return w == null ? scale() : w.screenScale() / Math.max(1e-4, screenScale());
    }

    /** Resize handles a node offers, honouring its size origin — empty when neither axis can be resized. */
    private List<int[]> handles(UiNode node) {
        UiDocument doc = editor.document();
        boolean cw = EditorRules.canResizeWidth(doc, node);
        boolean ch = EditorRules.canResizeHeight(doc, node);
        List<int[]> out = new ArrayList<>();
        if (EditorRules.resizesFromAnyEdge(doc, node)) {
            // Free box: every edge and corner drags; the left and top ones also move the node.
            for (int hy = -1; hy <= 1; hy++) {
                for (int hx = -1; hx <= 1; hx++) {
                    // The centre (0, 0) is never a handle. An axis that can't resize takes away
                    // every handle moving along it, so a width-only free box keeps only (-1, 0)
                    // and (1, 0).
                    if ((hx != 0 || hy != 0) && (hx == 0 || cw) && (hy == 0 || ch)) out.add(new int[]{hx, hy});
                }
            }
            return out;
        }
        // Boxes that don't resize from any edge only grow from the right, the bottom and their
        // shared corner; their top-left stays put.
        if (cw) out.add(new int[]{1, 0});
        if (ch) out.add(new int[]{0, 1});
        if (cw && ch) out.add(new int[]{1, 1});
        return out;
    }

    private static Rect handleRect(Rect r, int hx, int hy) {
        // Handles are centred on the edge or corner, so half of each 4-point square lies outside
        // the rectangle.
        int cx = hx < 0 ? r.x() - HANDLE / 2 : hx > 0 ? r.right() - HANDLE / 2 : r.centerX() - HANDLE / 2;
        int cy = hy < 0 ? r.y() - HANDLE / 2 : hy > 0 ? r.bottom() - HANDLE / 2 : r.centerY() - HANDLE / 2;
        return new Rect(cx, cy, HANDLE, HANDLE);
    }

    /** Handle offset under {@code (lx, ly)} for the selected node, or {@code null}. */
    private int @Nullable [] handleAt(UiNode node, double lx, double ly) {
        Rect r = rectOf(node);
        if (r == null) return null;
        for (int[] h : handles(node)) {
            // The hit area is one point larger all round than the drawn handle.
            if (handleRect(r, h[0], h[1]).grow(1).contains(lx, ly)) return h;
        }
        return null;
    }

    /** The placed layout panel for {@code table} when it is actually laying out cells. */
    private @Nullable Panel cellPanel(UiNode table) {
        if (this.ui == null) return null;
        return this.ui.widgetOf(table) instanceof Panel p && p.layoutStrategy() instanceof CellLayout ? p : null;
    }

    /** A container's rendered tracks, in its own child space (its origin is the panel's content origin). */
    private static CellLayout.Tracks tracksOf(Panel p) {
        Size content = p.contentSize();
        return ((CellLayout) p.layoutStrategy()).tracks(p, new Rect(0, 0, content.w(), content.h()));
    }

    /**
     * Screen rectangle of table cell {@code (column, row)} spanning {@code columns × rows}, resolved
     * through the laid-out track widths and gaps so it matches the widget at any zoom and pan.
     */
    private @Nullable Rect cellRect(UiNode table, int column, int row, int columns, int rows) {
        Panel p = cellPanel(table);
        if (p == null || rectOf(table) == null) return null;
        CellLayout.Tracks tracks = tracksOf(p);
        if (column < 0 || row < 0 || column >= tracks.columnCount() || row >= tracks.rowCount()) return null;
        // Spans running past the grid's last track are trimmed to fit, not rejected.
        int spanX = Math.min(columns, tracks.columnCount() - column);
        int spanY = Math.min(rows, tracks.rowCount() - row);
        Rect cell = tracks.cell(column, row, spanX, spanY);
        // Cell coordinates are in the panel's child space; map both corners to canvas-local points.
        int x0 = (int) Math.round(p.toScreenX(p.childToLocalX(cell.x()))) - screenX();
        int y0 = (int) Math.round(p.toScreenY(p.childToLocalY(cell.y()))) - screenY();
        int x1 = (int) Math.round(p.toScreenX(p.childToLocalX(cell.right()))) - screenX();
        int y1 = (int) Math.round(p.toScreenY(p.childToLocalY(cell.bottom()))) - screenY();
        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

    /** {@code lx}/{@code ly} resolved to indexed track cells, independent of any occupancy. */
    private int[] tracksAt(UiNode table, double lx, double ly) {
        Panel p = cellPanel(table);
        if (p == null || rectOf(table) == null) return new int[]{-1, -1};
        CellLayout.Tracks tracks = tracksOf(p);
        double childX = p.toChildX(p.fromScreenX(lx + screenX()));
        double childY = p.toChildY(p.fromScreenY(ly + screenY()));
        return new int[]{tracks.columnAt(childX), tracks.rowAt(childY)};
    }

    /** The table cell at {@code (lx, ly)}, or {@code null} when outside the grid's tracks. */
    private int @Nullable [] cellAt(UiNode table, double lx, double ly) {
        int[] hit = tracksAt(table, lx, ly);
        return hit[0] < 0 || hit[1] < 0 ? null : hit;
    }

    /** The free cell under the pointer when it is pressed, or {@code null}. */
    private UiEditorScreen.@Nullable CellTarget emptyCellAt(@Nullable UiNode node, double lx, double ly) {
        if (node == null || !EditorRules.isCellContainer(node)) return null;
        int[] c = cellAt(node, lx, ly);
        return c == null || EditorRules.occupant(node, c[0], c[1]) != null
            ? null : new UiEditorScreen.CellTarget(node, c[0], c[1]);
    }

    /** The table a node lands in, when it is one or one of its children. */
    private @Nullable UiNode cellContainerOf(@Nullable UiNode node) {
        if (node == null) return null;
        if (EditorRules.isCellContainer(node)) return node;
        return cellParentOf(node);
    }

    /** The table a node is a direct child of, or {@code null}. */
    private @Nullable UiNode cellParentOf(UiNode node) {
        UiNode parent = editor.document().root().parentOf(node);
        return parent != null && EditorRules.isCellContainer(parent) ? parent : null;
    }

    /** The span a live resize would commit: the held edges from the canvas, the rest unchanged. */
    private int[] spanTarget(Drag drag, UiNode table, UiNode node, CellLayout.Cell anchor, double lx, double ly) {
        int[] hit = tracksAt(table, lx, ly);
        // An axis whose handle isn't held, or a pointer off the grid on that axis, keeps the
        // anchor's span. Otherwise the span reaches the track under the pointer. For example,
        // anchor column 1 and pointer column 3 give 3 columns, and anything left of the anchor
        // gives 1.
        int columns = drag.hx == 0 || hit[0] < 0 ? anchor.columns() : Math.max(1, hit[0] - anchor.column() + 1);
        int rows = drag.hy == 0 || hit[1] < 0 ? anchor.rows() : Math.max(1, hit[1] - anchor.row() + 1);
        return EditorRules.clampSpan(table, node, columns, rows);
    }

    /** The track divider under {@code (lx, ly)} on a visible grid container, or {@code null}. */
    private @Nullable TrackLine trackLineAt(double lx, double ly) {
        if (!contentRect().contains(lx, ly)) return null;
        // The table under the pointer (or holding the node under it) comes first, so a nested
        // grid's lines are reachable without selecting it; the selected table's are the fallback.
        TrackLine hit = trackLineIn(cellContainerOf(nodeAt(lx, ly)), lx, ly);
        return hit != null ? hit : trackLineIn(cellContainerOf(editor.selected()), lx, ly);
    }

    private @Nullable TrackLine trackLineIn(@Nullable UiNode table, double lx, double ly) {
        if (table == null || !EditorRules.layoutOf(table).equals("table")) return null;
        Panel p = cellPanel(table);
        if (p == null || rectOf(table) == null) return null;
        CellLayout.Tracks tracks = tracksOf(p);
        double x = p.toChildX(p.fromScreenX(lx + screenX()));
        double y = p.toChildY(p.fromScreenY(ly + screenY()));
        // The grab slack is screen pixels over document pixels, so further out the same margin
        // spans more of the grid.
        double slack = Math.max(1.0, 2.0 / scaleFor(table));
        // A column divider is only offered while the pointer lies within a row's extent, and only
        // where that row has no widget spanning across it. The row-divider check below mirrors
        // this.
        int row = tracks.rowAt(y); // in range means the pointer is on a column, not beside the grid
        if (row >= 0) {
            int column = lineAt(table, true, tracks.columnStarts(), tracks.columnSizes(), x, slack);
            if (column >= 0 && !EditorRules.lineCrossesWidget(table, true, column, row)) {
                return new TrackLine(table, true, column);
            }
        }
        int column = tracks.columnAt(x);
        if (column >= 0) {
            int rowLine = lineAt(table, false, tracks.rowStarts(), tracks.rowSizes(), y, slack);
            if (rowLine >= 0 && !EditorRules.lineCrossesWidget(table, false, rowLine, column)) {
                return new TrackLine(table, false, rowLine);
            }
        }
        return null;
    }

    /** The divider after the track at {@code position} within {@code slack}; the last one only when its track isn't star-sized. */
    private static int lineAt(UiNode table, boolean isColumn, int[] starts, int[] sizes, double position, double slack) {
        for (int i = 0; i < starts.length; i++) {
            int end = starts[i] + sizes[i];
            boolean lastTrack = i == starts.length - 1;
            // The gap after a track belongs to it for grabbing, so a press is never dead in the gutter.
            int nextStart = lastTrack ? end : starts[i + 1];
            // The window runs from slack before the track's end to slack past the next track's
            // start, so the whole gap between them is grabbable.
            if (position < end - slack || position > nextStart + slack) continue;
            // A star track at the end fills the remaining space, so its outer edge isn't draggable.
            boolean filled = TrackSize.parse(EditorRules.trackSize(table, isColumn, i)).kind() == TrackSize.Kind.STAR;
            // A star-sized last track returns -1 right away, ending the search without offering a
            // divider.
            return lastTrack && filled ? -1 : i;
        }
        return -1;
    }

    private void startTrackDrag(TrackLine line, double lx, double ly) {
        Panel p = cellPanel(line.table());
        if (p == null) return;
        CellLayout.Tracks tracks = tracksOf(p);
        // The handle direction is set as (1, 0) for columns and (0, 1) for rows, so resizeCursor
        // gives the matching resize cursor.
        drag = new Drag(Mode.TRACK, line.table(), line.column() ? 1 : 0, line.column() ? 0 : 1, lx, ly, 0, 0, 0, 0, scaleFor(line.table()));
        drag.line = line;
        // Pinned to what the tracks measure as, so a star track filling the remaining width doesn't
        // jump to pixels at the moment of the grab.
        drag.measured = (line.column() ? tracks.columnSizes() : tracks.rowSizes()).clone();
        drag.trackSizes = EditorRules.trackSizes(line.table(), line.column(), drag.measured.length);
        // If the pointer never moves past the threshold, the release selects the table.
        drag.collapseTo = line.table();
    }

    /** Draws a track divider across the whole grid. */
    private void paintTrackLine(UiGraphics g, TrackLine line) {
        Panel p = cellPanel(line.table());
        if (p == null) return;
        CellLayout.Tracks tracks = tracksOf(p);
        int count = line.column() ? tracks.columnCount() : tracks.rowCount();
        if (line.index() >= count || tracks.columnCount() == 0 || tracks.rowCount() == 0) return;
        Rect whole = cellRect(line.table(), 0, 0, tracks.columnCount(), tracks.rowCount());
        Rect track = line.column()
            ? cellRect(line.table(), line.index(), 0, 1, 1) : cellRect(line.table(), 0, line.index(), 1, 1);
        Rect next = line.index() + 1 < count
            ? (line.column() ? cellRect(line.table(), line.index() + 1, 0, 1, 1) : cellRect(line.table(), 0, line.index() + 1, 1, 1)) : null;
        if (whole == null || track == null) return;
        int c = g.color(ColorToken.ACCENT);
        if (line.column()) {
            // The line is drawn in the middle of the gap to the next track, or on the outer edge
            // of the last track.
            int x = next == null ? track.right() : (track.right() + next.x()) / 2;
            g.fill(new Rect(x - 1, whole.y(), 2, whole.h()), c);
        } else {
            int y = next == null ? track.bottom() : (track.bottom() + next.y()) / 2;
            g.fill(new Rect(whole.x(), y - 1, whole.w(), 2), c);
        }
    }

    /** All the nodes' widget bounds, or {@code null} when any has no widget. */
    @Nullable
    List<Rect> boundsOf(List<UiNode> nodes) {
        if (this.ui == null) return null;
        List<Rect> out = new ArrayList<>();
        for (UiNode n : nodes) {
            Widget w = this.ui.widgetOf(n);
            if (w == null) return null;
            out.add(w.bounds());
        }
        return out;
    }

    /** {@code parent}'s content area in its own child space, or {@code null} when it isn't a panel. */
    @Nullable
    Rect contentAreaOf(UiNode parent) {
        if (this.ui == null || !(this.ui.widgetOf(parent) instanceof Panel panel)) return null;
        Size content = panel.contentSize();
        return new Rect(0, 0, content.w(), content.h());
    }

    /**
     * The alignment guides a drag snaps to, from the container's content area and the visible
     * siblings that aren't being dragged, all in its child space.
     */
    private void prepareGuides(Drag drag, List<UiNode> members) {
        UiDocument doc = editor.document();
        UiNode parent = members.isEmpty() ? null : doc.root().parentOf(members.get(0));
        Rect area = parent == null ? null : contentAreaOf(parent);
        List<Rect> bounds = boundsOf(members);
        // If there is no panel parent or a member has no widget, the guide fields keep their empty
        // defaults and nothing is drawn.
        if (this.ui == null || area == null || bounds == null) return;
        List<Rect> siblings = new ArrayList<>();
        for (UiNode child : parent.children()) {
            Widget w = this.ui.widgetOf(child);
            // Hidden siblings and the dragged members themselves give no snap targets.
            if (!members.contains(child) && w != null && w.isVisible()) siblings.add(w.bounds());
        }
        drag.guideParent = parent;
        drag.box = EditorRules.union(bounds);
        drag.targetsX = EditorRules.guideTargets(siblings, area, true);
        drag.targetsY = EditorRules.guideTargets(siblings, area, false);
    }

    /** The snap an axis of {@code drag} would apply, or {@code null} — unsnapped on shift. */
    private @Nullable EditorRules.Snap guideSnap(Drag drag, boolean horizontal, int a0, int size) {
        if (Modifiers.shift()) return null;
        // Tolerance is in screen terms, so it stays a few pixels in whatever the preview is zoomed to.
        int tolerance = Math.max(1, (int) Math.round(GUIDE_TOLERANCE / drag.scale));
        return EditorRules.snapAxis(a0, size, horizontal ? drag.targetsX : drag.targetsY, tolerance);
    }

    /** Records what {@code snap} snapped to, as the lines to draw this frame along its axis. */
    private void showGuides(Drag drag, boolean horizontal, @Nullable EditorRules.Snap snap) {
        List<Integer> lines = snap == null ? List.of() : snap.lines();
        if (horizontal) drag.guidesX = lines;
        else drag.guidesY = lines;
    }

    /** The delta to apply for a move: snapped to a guide when one is in reach, to the grid otherwise. */
    private int movedBy(Drag drag, boolean horizontal, int a0, int size, int leaderStart, int lineDelta) {
        EditorRules.Snap snap = guideSnap(drag, horizontal, a0 + lineDelta, size);
        showGuides(drag, horizontal, snap);
        // With a guide in reach, the raw delta is corrected by the snap offset. Otherwise the
        // leading edge is put on the grid, not the delta. For example, leaderStart 10 and
        // lineDelta 7 give snap(17) = 16, so the method returns 6 and the edge lands on 16.
        return snap != null ? lineDelta + snap.offset() : snap(leaderStart + lineDelta) - leaderStart;
    }

    /** The committed edge for a resize: the dragged edge snaps to the guides, the grid otherwise. */
    private int resizedTo(Drag drag, boolean horizontal, int edge0, int start, int lineDelta) {
        // A size of 0 tests only the dragged edge against the targets, not a box around it.
        return start + movedBy(drag, horizontal, edge0, 0, start, lineDelta);
    }

    /** Draws the alignment lines a drag is snapped to, since the snap is invisible otherwise. */
    private void paintGuides(UiGraphics g) {
        if (drag == null || !drag.started || drag.guideParent == null || this.ui == null) return;
        Rect parent = rectOf(drag.guideParent);
        if (parent == null || !(this.ui.widgetOf(drag.guideParent) instanceof Panel panel)) return;
        int color = g.color(ColorToken.POSITIVE);
        for (int x : drag.guidesX) {
            int sx = (int) Math.round(panel.toScreenX(panel.childToLocalX(x))) - screenX();
            g.vLine(sx, parent.y(), parent.bottom(), color);
        }
        for (int y : drag.guidesY) {
            int sy = (int) Math.round(panel.toScreenY(panel.childToLocalY(y))) - screenY();
            g.hLine(parent.x(), parent.right(), sy, color);
        }
    }

    /** Outlines every track cell of the shown grids, the targeted cell, and a live span. */
    private void paintCells(UiGraphics g) {
        // A linked set draws each grid only once when the selection, hover, target and drop name
        // the same table.
        Set<UiNode> tables = new LinkedHashSet<>();
        UiNode selected = editor.selected();
        UiEditorScreen.CellTarget target = editor.targetCell();
        if (cellContainerOf(selected) != null) tables.add(cellContainerOf(selected));
        if (cellContainerOf(hoverNode) != null) tables.add(cellContainerOf(hoverNode));
        if (target != null) tables.add(target.table());
        // A track drag keeps its grid shown wherever the pointer goes, as does a pending drop.
        if (drag != null && drag.line != null) tables.add(drag.line.table());
        EditorRules.Drop drop = editor.activeDrop();
        if (drop != null && EditorRules.isCellContainer(drop.parent())) tables.add(drop.parent());
        int line = (g.color(ColorToken.ACCENT_DIM) & 0x00FFFFFF) | 0x90000000;
        for (UiNode table : tables) {
            Panel p = cellPanel(table);
            if (p == null) continue;
            CellLayout.Tracks tracks = tracksOf(p);
            // Every cell is drawn, occupied or empty, so drop targets are easy to see.
            for (int row = 0; row < tracks.rowCount(); row++) {
                for (int column = 0; column < tracks.columnCount(); column++) {
                    Rect cell = cellRect(table, column, row, 1, 1);
                    if (cell != null && !cell.isEmpty()) g.outline(cell, line);
                }
            }
        }
        if (target != null) {
            highlight(g, cellRect(target.table(), target.column(), target.row(), 1, 1), ColorToken.ACCENT);
        }
        // During any gesture the drag's own line is used, so non-track drags show no hovered
        // divider.
        TrackLine active = drag != null ? drag.line : trackLineAt(mouseX, mouseY);
        if (active != null) paintTrackLine(g, active);

        if (drag == null || !drag.started || drag.mode != Mode.SPAN || drag.node == null) return;
        UiNode holder = cellParentOf(drag.node);
        CellLayout.Cell anchor = holder == null ? null : EditorRules.cells(holder).get(drag.node);
        if (holder == null || anchor == null) return;
        int[] span = spanTarget(drag, holder, drag.node, anchor, drag.currentX, drag.currentY);
        highlight(g, cellRect(holder, anchor.column(), anchor.row(), span[0], span[1]), ColorToken.ACCENT);
    }

    /** Deepest container whose rectangle contains the point, skipping anything being dragged. */
    private @Nullable UiNode containerAt(UiNode node, double lx, double ly, List<UiNode> moving) {
        // A node being dragged, and everything inside it, can never be its own drop target.
        if (moving.contains(node)) return null;
        Rect r = rectOf(node);
        if (r == null || !r.contains(lx, ly)) return null;
        List<UiNode> kids = node.children();
        // Children are tried last first, so the one drawn on top wins where siblings overlap.
        for (int i = kids.size() - 1; i >= 0; i--) {
            UiNode deeper = containerAt(kids.get(i), lx, ly, moving);
            if (deeper != null) return deeper;
        }
        return EditorRules.isContainer(node) ? node : null;
    }

    /**
     * Where {@code moving} should land if dropped with the pointer at local point {@code (lx, ly)},
     * or {@code null} when no container is under it. Re-parents to the container under the point at
     * its child index, snapping free-position containers to the document grid.
     */
    @Nullable
    EditorRules.Drop dropAt(double lx, double ly, List<UiNode> moving, double grabX, double grabY) {
        if (previewing || this.ui == null || !contentRect().contains(lx, ly)) return null;
        UiNode parent = containerAt(editor.document().root(), lx, ly, moving);
        if (parent == null) return null;
        List<UiNode> siblings = EditorRules.remaining(parent, moving);
        String layout = EditorRules.layoutOf(parent);
        if (EditorRules.isCellContainer(parent)) {
            int[] cell = cellAt(parent, lx, ly);
            // Cell and positioned drops append after the remaining siblings; the cell or position,
            // not the index, decides where the node shows.
            if (cell != null) return EditorRules.Drop.cell(parent, siblings.size(), cell[0], cell[1]);
            // Outside any cell: no drop for members already in this grid, otherwise append.
            return parent.children().containsAll(moving) && !moving.isEmpty()
                ? null : EditorRules.Drop.into(parent, siblings.size());
        }
        if ((layout.equals("absolute") || layout.equals("anchor")) && this.ui.widgetOf(parent) instanceof Panel panel) {
            // Canvas point → the container's child space → snap.
            int px = (int) Math.round(panel.toChildX(panel.fromScreenX(lx - grabX + screenX())));
            int py = (int) Math.round(panel.toChildY(panel.fromScreenY(ly - grabY + screenY())));
            return EditorRules.Drop.at(parent, siblings.size(), snap(px), snap(py));
        }
        List<Rect> bounds = new ArrayList<>();
        for (UiNode s : siblings) bounds.add(rectOf(s));
        return EditorRules.Drop.into(parent, EditorRules.insertionIndex(layout, bounds, lx, ly));
    }

    /** Draws the pending drop: a highlight on the container, and the insertion marker inside it. */
    private void paintDrop(UiGraphics g) {
        EditorRules.Drop drop = editor.activeDrop();
        Rect parent = drop == null ? null : rectOf(drop.parent());
        if (parent == null) return;
        int accent = g.color(ColorToken.ACCENT);
        g.outline(parent, accent);
        List<UiNode> moving = editor.draggedNodes();
        UiNode root = editor.document().root();
        if (EditorRules.isCellContainer(drop.parent())) {
            CellLayout.Cell target = EditorRules.dropCell(root, moving, drop);
            // A blocked drop shows in the negative colour.
            ColorToken colour = EditorRules.dropBlocked(root, moving, drop) ? ColorToken.NEGATIVE : ColorToken.ACCENT;
            highlight(g, cellRect(drop.parent(), target.column(), target.row(), target.columns(), target.rows()), colour);
            return;
        }
        // Positioned drops (absolute or anchor) show no insertion line; the container outline is
        // their only marker.
        Rect line = drop.positioned() ? null : insertLine(drop, parent, moving);
        if (line != null) g.fill(line, accent);
    }

    /**
     * The insertion marker for a drop among the remaining siblings, in canvas-local points, placed
     * against the siblings' own rectangles.
     */
    private @Nullable Rect insertLine(EditorRules.Drop drop, Rect parent, List<UiNode> moving) {
        String layout = EditorRules.layoutOf(drop.parent());
        boolean stacked = layout.equals("vertical") || layout.equals("form");
        if (!stacked && !layout.equals("horizontal") && !layout.equals("flow")) return null;
        List<UiNode> siblings = EditorRules.remaining(drop.parent(), moving);
        // The index counts only the siblings that remain, so the marker sits before the sibling at
        // that index, or after the one before it.
        Rect after = drop.index() < siblings.size() ? rectOf(siblings.get(drop.index())) : null;
        Rect before = drop.index() > 0 && drop.index() <= siblings.size() ? rectOf(siblings.get(drop.index() - 1)) : null;
        if (stacked) {
            int y = after != null ? after.y() - 1
                : before != null ? before.bottom() : parent.y() + 1;
            return new Rect(parent.x() + 1, y, Math.max(1, parent.w() - 2), 2);
        }
        // A flow can wrap, so a rect straddling two lines would be wrong; stand on the nearest one.
        Rect beside = after != null ? after : before;
        int x = after != null ? after.x() - 1 : before != null ? before.right() : parent.x() + 1;
        return beside != null ? new Rect(x, beside.y(), 2, beside.h())
            : new Rect(x, parent.y() + 1, 2, Math.max(1, parent.h() - 2));
    }

    /** Fills and outlines a span, as a body wash under its border. */
    private static void highlight(UiGraphics g, @Nullable Rect rect, ColorToken token) {
        if (rect == null || rect.isEmpty()) return;
        g.fill(rect, (g.color(token) & 0x00FFFFFF) | 0x40000000);
        g.outline(rect, g.color(token));
    }

    @Override
    protected void paintBackground(UiGraphics g) {
        super.paintBackground(g);
        if (!this.grid) return;
        Rect c = contentRect();
        // The grid scales and offsets with pan/zoom, so lines stay content-anchored. Kept faint so
        // it doesn't compete with the selection overlays.
        int spacing = Math.max(2, Math.round(8 * scale()));
        int color = (g.color(ColorToken.BORDER_SOFT) & 0x00FFFFFF) | 0x30000000;
        // floorMod keeps the first line inside the content area when the pan is negative. For
        // example, panX 12 at zoom 1.5 with spacing 12 gives 18 mod 12 = 6.
        int x0 = c.x() + Math.floorMod(Math.round(panX * scale()), spacing);
        int y0 = c.y() + Math.floorMod(Math.round(panY * scale()), spacing);
        for (int x = x0; x < c.right(); x += spacing) g.vLine(x, c.y(), c.bottom(), color);
        for (int y = y0; y < c.bottom(); y += spacing) g.hLine(c.x(), c.right(), y, color);
    }

    @Override
    protected void paintForeground(UiGraphics g) {
        super.paintForeground(g);
        // The preview can overflow the viewport, so clip the overlays to this panel; click/hover
        // dispatch is held back in the hierarchy overrides.
        Rect c = contentRect();
        g.pushScissor(c);

        if (previewing) {
            Component badge = Component.literal("Preview");
            int bw = g.textWidth(badge) + 6;
            g.fill(new Rect(c.right() - bw - 2, c.y() + 2, bw, 11), g.color(ColorToken.ACCENT_DIM));
            g.text(badge, c.right() - bw + 1, c.y() + 4, g.color(ColorToken.TEXT), false);
            // The scissor must be popped before this early return, or it would clip what draws
            // after the canvas.
            g.popScissor();
            return;
        }

        paintCells(g);

        UiNode selected = editor.selected();
        if (hoverNode != null && !editor.isSelected(hoverNode)) {
            Rect h = rectOf(hoverNode);
            if (h != null) g.outline(h, (g.color(ColorToken.FOCUS) & 0x00FFFFFF) | 0x90000000);
        }
        if (editor.isGroup()) {
            paintGroup(g, c);
        } else if (selected != null) {
            Rect r = rectOf(selected);
            if (r != null) {
                UiNode parent = editor.document().root().parentOf(selected);
                Rect pr = parent == null ? null : rectOf(parent);
                if (pr != null) g.outline(pr, g.color(ColorToken.ACCENT_DIM));
                int accent = g.color(ColorToken.ACCENT);
                g.outline(r.grow(1), accent);
                for (int[] h : handles(selected)) {
                    Rect hr = handleRect(r.grow(1), h[0], h[1]);
                    g.fill(hr, accent);
                    g.outline(hr, 0xFF000000);
                }
                Component tag = Component.literal(UiEditorScreen.describe(selected));
                int tw = g.textWidth(tag) + 4;
                // The tag sits above the node unless it would start above the content area; then
                // it goes below.
                int ty = r.y() - 11 >= c.y() ? r.y() - 11 : r.bottom() + 2;
                g.fill(new Rect(r.x(), ty, tw, 10), accent);
                g.text(tag, r.x() + 2, ty + 1, 0xFF000000, false);
            }
        }

        paintDrop(g);
        paintGuides(g);

        if (drag != null && drag.mode == Mode.MARQUEE && drag.started) {
            Rect sel = marqueeRect(drag);
            g.fill(sel, (g.color(ColorToken.ACCENT) & 0x00FFFFFF) | 0x30000000);
            g.outline(sel, g.color(ColorToken.ACCENT));
        }
        g.popScissor();
    }

    private void paintGroup(UiGraphics g, Rect content) {
        int accent = g.color(ColorToken.ACCENT);
        Rect first = null;
        for (UiNode node : editor.group()) {
            Rect r = rectOf(node);
            if (r == null) continue;
            g.outline(r.grow(1), accent);
            if (first == null) first = r;
        }
        if (first == null) return;
        Component tag = Component.literal(editor.selectionCount() + " widgets");
        int tw = g.textWidth(tag) + 4;
        int ty = first.y() - 11 >= content.y() ? first.y() - 11 : first.bottom() + 2;
        g.fill(new Rect(first.x(), ty, tw, 10), accent);
        g.text(tag, first.x() + 2, ty + 1, 0xFF000000, false);
    }

    /** Rect spanned by an active marquee gesture, in local points. */
    private static Rect marqueeRect(Drag d) {
        return Rect.fromCorners((int) d.startX, (int) d.startY, (int) d.currentX, (int) d.currentY);
    }

    @Override
    public void updateHover(double lx, double ly) {
        mouseX = lx;
        mouseY = ly;
        // In Preview mode the built widgets report their own hover.
        if (previewing) {
            super.updateHover(lx, ly);
            return;
        }
        // Built widgets' own hover states are cleared while editing, so only the canvas's outline
        // shows.
        super.clearHover();
        hoverNode = contains(lx, ly) ? nodeAt(lx, ly) : null;
    }

    @Override
    public void clearHover() {
        super.clearHover();
        hoverNode = null;
        mouseX = -1;
        mouseY = -1;
    }

    @Override
    public void collectFocusable(List<Widget> out) {
        if (previewing) {
            super.collectFocusable(out);
        } else if (isInteractive() && isFocusable()) {
            // While editing, the canvas is the only focus stop, so focus traversal never enters
            // the preview's widgets.
            out.add(this);
        }
    }

    @Override
    protected @Nullable CursorType ownCursor() {
        // Preview drives the real built engine widgets, so they own the cursor.
        if (previewing) return null;
        // An active gesture owns the cursor for its whole duration, whatever happens to be beneath it.
        if (drag != null) {
            return switch (drag.mode) {
                case MOVE, PAN, DROP -> CursorType.HAND;
                case RESIZE, SPAN, TRACK -> resizeCursor(drag.hx, drag.hy);
                case MARQUEE -> CursorType.CROSSHAIR;
            };
        }
        UiNode selected = editor.selected();
        if (selected != null && !editor.isGroup()) {
            int[] handle = handleAt(selected, mouseX, mouseY);
            if (handle != null) return resizeCursor(handle[0], handle[1]);
        }
        TrackLine line = trackLineAt(mouseX, mouseY);
        if (line != null) return line.column() ? CursorType.HRESIZE : CursorType.VRESIZE;
        return null;
    }

    private static CursorType resizeCursor(int hx, int hy) {
        // Corner handles use the crosshair, since no diagonal resize cursor is used here.
        if (hx != 0 && hy != 0) return CursorType.CROSSHAIR;
        return hx != 0 ? CursorType.HRESIZE : CursorType.VRESIZE;
    }

    // Children only receive input in Preview mode, and releases/drags never while a gesture runs.
    @Override
    protected boolean dispatchMouseClicked(double lx, double ly, int button) {
        return previewing && super.dispatchMouseClicked(lx, ly, button);
    }

    @Override
    protected boolean dispatchMouseReleased(double lx, double ly, int button) {
        return previewing && drag == null && super.dispatchMouseReleased(lx, ly, button);
    }

    @Override
    protected boolean dispatchMouseDragged(double lx, double ly, int button, double dragX, double dragY) {
        return previewing && drag == null && super.dispatchMouseDragged(lx, ly, button, dragX, dragY);
    }

    @Override
    protected boolean dispatchMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        // Ctrl+scroll is held back even in Preview, so it always reaches the canvas's zoom.
        return previewing && !Modifiers.ctrl() && super.dispatchMouseScrolled(lx, ly, scrollX, scrollY);
    }

    @Override
    protected boolean dispatchMouseDoubleClicked(double lx, double ly, int button) {
        return previewing && super.dispatchMouseDoubleClicked(lx, ly, button);
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        requestFocus();
        // The middle button is checked before the Preview test, so panning works in both modes.
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            // Middle drag pans the view.
            drag = new Drag(Mode.PAN, null, 0, 0, lx, ly, panX, panY, 0, 0, 1.0);
            return true;
        }
        // In Preview mode the built widgets handle clicks; the canvas only takes focus.
        if (previewing) {
            return true;
        }
        UiDocument doc = editor.document();

        // Grabbing an edge or corner of the single selection resizes it rather than picking.
        UiNode selected = editor.selected();
        boolean single = selected != null && !editor.isGroup();
        boolean plain = !Modifiers.ctrl() && !Modifiers.shift();
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && single && plain) {
            int[] h = handleAt(selected, lx, ly);
            Rect r = h == null ? null : rectOf(selected);
            // A handle on a table's direct child changes its cell span instead of its pixel size.
            if (h != null && r != null && cellParentOf(selected) != null) {
                drag = new Drag(Mode.SPAN, selected, h[0], h[1], lx, ly, 0, 0, 0, 0, 1.0);
                drag.currentX = lx;
                drag.currentY = ly;
                return true;
            }
            if (h != null && r != null) {
                int[] pos = EditorRules.position(doc, selected); // captured now, before any edge moves it
                double scale = scaleFor(selected);
                drag = new Drag(Mode.RESIZE, selected, h[0], h[1], lx, ly, pos[0], pos[1],
                    (int) Math.round(r.w() / scale), (int) Math.round(r.h() / scale), scale);
                // Only a box resizable from any edge gets alignment guides.
                if (EditorRules.resizesFromAnyEdge(doc, selected)) prepareGuides(drag, List.of(selected));
                return true;
            }
        }

        // A divider drag wins over selecting and cell targeting. Plain gestures only, so a
        // Ctrl-click into a grid still selects.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && plain) {
            TrackLine line = trackLineAt(lx, ly);
            if (line != null) {
                startTrackDrag(line, lx, ly);
                return true;
            }
        }

        UiNode node = nodeAt(lx, ly);
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Right-click targets what you right-click: select it, then offer its actions.
            if (node != null) editor.selectForMenu(node);
            // A press on a grid's free cell targets that cell; the menu still opens on any empty
            // ground, where it simply offers no cell-specific entry.
            UiNode table = editor.isGroup() ? null : cellContainerOf(node);
            editor.setTargetCell(editor.isGroup() ? null : emptyCellAt(node, lx, ly));
            editor.openNodeMenu(editor.selected(), this, (int) lx, (int) ly, table, table == null ? null : cellAt(table, lx, ly));
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && node != null && Modifiers.ctrl()) {
            editor.toggleSelect(node); // build a group by Ctrl-clicking
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && node != null && Modifiers.shift()) {
            if (EditorRules.isContainer(node)) {
                // Shift-drag on a container draws a marquee (select a region).
                drag = new Drag(Mode.MARQUEE, node, 0, 0, lx, ly, 0, 0, 0, 0, 1.0);
                drag.currentX = lx;
                drag.currentY = ly;
            } else {
                editor.addSelect(node); // Shift-click a leaf adds it to the selection
            }
            return true;
        }
        // Pressing inside an active group drags the whole group, so don't collapse it on press.
        boolean groupDrag = button == GLFW.GLFW_MOUSE_BUTTON_LEFT && node != null && editor.isGroup() && editor.isSelected(node);
        // A press inside an active group keeps the group; a release with no movement later narrows
        // it through collapseTo.
        if (!groupDrag) editor.select(node);

        // A plain left press on a free cell of a grid targets that cell.
        editor.setTargetCell(button == GLFW.GLFW_MOUSE_BUTTON_LEFT && !groupDrag
            ? emptyCellAt(node, lx, ly) : null);

        if (node != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Dragging the root pans the canvas (it has no settable position).
            if (node == doc.root()) {
                drag = new Drag(Mode.PAN, null, 0, 0, lx, ly, panX, panY, 0, 0, 1.0);
            } else {
                startNodeDrag(node, groupDrag, lx, ly);
            }
        }
        return true; // canvas consumes the click (it is focusable)
    }

    /**
     * Prepares the drag of {@code node} — or, with {@code groupDrag}, of the whole selection — as a
     * live move when possible, otherwise as a drag and drop.
     */
    private void startNodeDrag(UiNode node, boolean groupDrag, double lx, double ly) {
        UiDocument doc = editor.document();
        List<UiNode> moving = groupDrag ? editor.group() : List.of(node);
        List<Member> members = moveMembers(moving);
        // Move live only when every dragged member can be positioned and all share one parent.
        boolean live = members.size() == moving.size() && EditorRules.sameParent(doc.root(), moving);
        int[] pos = EditorRules.position(doc, node);
        drag = new Drag(live ? Mode.MOVE : Mode.DROP, node, 0, 0, lx, ly, pos[0], pos[1], 0, 0, scaleFor(node));
        drag.members = members;
        drag.moving = moving;
        Rect r = rectOf(node);
        if (r != null) {
            drag.grabX = lx - r.x();
            drag.grabY = ly - r.y();
        }
        // A plain click on one member of a group reduces the whole selection to it.
        if (groupDrag) drag.collapseTo = node;
        // Snap targets are captured now, against the position the drag started from.
        if (live) prepareGuides(drag, moving);
    }

    boolean isDragging() {
        return drag != null;
    }

    /**
     * Abort an in-progress gesture and revert it: a pan is moved back, and a started resize or
     * track drag is undone by restoring the pre-gesture state. Returns whether a gesture was
     * actually cancelled.
     */
    boolean cancelDrag() {
        Drag d = this.drag;
        if (d == null) return false;
        this.drag = null;
        if (d.mode == Mode.PAN) {
            panX = d.x;
            panY = d.y;
            // Putting back the saved pan offset is the whole revert for a pan.
            if (preview != null) preview.setPos(panX, panY);
        } else if (d.before != null) {
            editor.restoreState(d.before, d.wasDirty);
        }
        // A MARQUEE drag edits nothing until release, so clearing it is the whole revert.
        return true;
    }

    /** Movable members of {@code nodes} with their current positions; the root and fixed nodes are skipped. */
    private List<Member> moveMembers(List<UiNode> nodes) {
        UiDocument doc = editor.document();
        List<Member> members = new ArrayList<>();
        for (UiNode n : nodes) {
            if (n == doc.root() || !EditorRules.canMove(doc, n)) continue;
            int[] pos = EditorRules.position(doc, n);
            members.add(new Member(n, pos[0], pos[1]));
        }
        return members;
    }

    @Override
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        // In Preview, drags with no gesture of the canvas's own are still consumed.
        if (drag == null) return previewing;
        if (drag.mode == Mode.PAN) {
            // The view pans by the pointer's delta, in document pixels.
            panX = drag.x + (int) Math.round((lx - drag.startX) / scale());
            panY = drag.y + (int) Math.round((ly - drag.startY) / scale());
            if (preview != null) preview.setPos(panX, panY);
            return true;
        }

        // A marquee or span gesture only tracks the pointer until release.
        if (drag.mode == Mode.MARQUEE || drag.mode == Mode.SPAN) {
            drag.currentX = lx;
            drag.currentY = ly;
            // A marquee or span counts as started after 2 points of movement; before that, release
            // treats it as a click.
            if (Math.abs(lx - drag.startX) >= 2 || Math.abs(ly - drag.startY) >= 2) drag.started = true;
            return true;
        }

        // Wait for a real movement so a plain click doesn't promote (and nudge) anything.
        if (!drag.started) {
            if (Math.abs(lx - drag.startX) < 2 && Math.abs(ly - drag.startY) < 2) return true;
            drag.started = true;
            if (drag.mode == Mode.RESIZE || drag.mode == Mode.TRACK) {
                // A resize edits the live document, so snapshot first and commit one undo on release.
                drag.before = editor.state();
                drag.wasDirty = editor.isDirty();
            } else {
                editor.beginDrag(drag.moving, drag.grabX, drag.grabY, drag.mode == Mode.MOVE);
            }
        }

        if (drag.mode == Mode.DROP) {
            // Move the dragged nodes with the cursor; the editor tracks the drop target.
            editor.dragMoved(lx + screenX(), ly + screenY());
            return true;
        }

        if (drag.mode == Mode.TRACK && drag.line != null) {
            boolean isColumn = drag.line.column();
            // Screen deltas over the gesture-start scale: the grid is fixed while its tracks move.
            int delta = (int) Math.round((isColumn ? lx - drag.startX : ly - drag.startY) / drag.scale);
            EditorRules.resizeTrackLine(drag.line.table(), isColumn, drag.line.index(),
                drag.trackSizes, drag.measured, delta, Modifiers.shift() ? 1 : GRID);
            // This runs on every drag event, so the preview is rebuilt live during the gesture.
            editor.documentChanged(false); // rebuild only — the undo entry is committed on release
            return true;
        }

        UiDocument doc = editor.document();
        UiNode node = drag.node;
        if (node == null) return true;
        // Both deltas are measured from where the gesture began, not from the previous event, so
        // rounding never builds up over a long drag. A 15-point move at scale 2 gives round(7.5) =
        // 8 document pixels.
        int ddx = (int) Math.round((lx - drag.startX) / drag.scale);
        int ddy = (int) Math.round((ly - drag.startY) / drag.scale);
        if (drag.mode == Mode.MOVE) {
            // Every member shifts by the same snapped delta, so their relative layout is preserved.
            int dxApply = movedBy(drag, true, drag.box.x(), drag.box.w(), drag.x, ddx);
            int dyApply = movedBy(drag, false, drag.box.y(), drag.box.h(), drag.y, ddy);
            for (Member m : drag.members) {
                EditorRules.setPosition(doc, m.node(), m.x() + dxApply, m.y() + dyApply);
            }
        } else {
            int nx = drag.x, ny = drag.y, nw = drag.w, nh = drag.h;
            if (drag.hx > 0) {
                // Widths and heights never drop below 4 document pixels.
                nw = Math.max(4, resizedTo(drag, true, drag.box.right(), drag.w, ddx));
            }
            if (drag.hy > 0) {
                nh = Math.max(4, resizedTo(drag, false, drag.box.bottom(), drag.h, ddy));
            }
            if (drag.hx < 0) {
                int right = drag.x + drag.w;
                // A left or top edge moves the position while the opposite edge stays fixed, and
                // it stops 4 pixels short of that edge.
                nx = Math.min(right - 4, resizedTo(drag, true, drag.box.x(), drag.x, ddx));
                nw = right - nx;
            }
            if (drag.hy < 0) {
                int bottom = drag.y + drag.h;
                ny = Math.min(bottom - 4, resizedTo(drag, false, drag.box.y(), drag.y, ddy));
                nh = bottom - ny;
            }
            // The position is only written when a left or top edge moved.
            if (drag.hx < 0 || drag.hy < 0) EditorRules.setPosition(doc, node, nx, ny);
            EditorRules.setSize(doc, node, nw, nh, drag.hx != 0, drag.hy != 0);
        }

        // A live move also reports the pointer, so the drop target follows it.
        editor.documentChanged(false);
        if (drag.mode == Mode.MOVE) editor.dragMoved(lx + screenX(), ly + screenY());
        return true;
    }

    @Override
    protected boolean onMouseReleased(double lx, double ly, int button) {
        Drag d = drag;
        // The gesture is cleared before it is handled, so the dispatch overrides that check drag
        // already see none.
        drag = null;
        if (d != null && d.mode == Mode.MARQUEE) {
            finishMarquee(d);
            return true;
        }
        if (d != null && d.mode == Mode.SPAN) {
            if (d.started) finishSpan(d, lx, ly);
            return true;
        }
        if (d != null && d.started && (d.mode == Mode.RESIZE || d.mode == Mode.TRACK)) {
            // The live document holds the new geometry; commit the before/after as a single undo step.
            if (d.before != null) editor.commitEdit(d.before);
            editor.refreshProperties(); // re-anchor the X/Y fields to the result
        } else if (d != null && d.started) {
            // Resolve the drop target and commit the move.
            editor.finishDrag(lx + screenX(), ly + screenY());
        } else if (d != null && d.collapseTo != null) {
            // A plain click (no drag) on one member of a group reduces the selection to it.
            editor.select(d.collapseTo);
        }
        // In Preview, a release with no gesture falls through unclaimed.
        return d != null || !previewing;
    }

    private void finishSpan(Drag d, double lx, double ly) {
        UiNode holder = d.node == null ? null : cellParentOf(d.node);
        CellLayout.Cell anchor = holder == null ? null : EditorRules.cells(holder).get(d.node);
        if (holder == null || anchor == null) return;
        int[] span = spanTarget(d, holder, d.node, anchor, lx, ly);
        // An unchanged span makes no edit and no undo entry.
        if (span[0] == anchor.columns() && span[1] == anchor.rows()) return;
        editor.setSpan(holder, d.node, span[0], span[1]);
    }

    /** Selects the direct children of the marquee's container that intersect the rectangle. */
    private void finishMarquee(Drag d) {
        UiNode container = d.node;
        if (container == null) return;
        if (!d.started) {
            editor.addSelect(container); // a click (no drag) adds the container itself
            return;
        }
        Rect sel = marqueeRect(d);
        List<UiNode> hits = new ArrayList<>();
        // Only direct children of the container are tested, not deeper descendants.
        for (UiNode child : container.children()) {
            Rect cr = rectOf(child);
            if (cr != null && cr.intersects(sel)) hits.add(child);
        }
        editor.selectGroup(hits, null);
    }

    @Override
    protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        // Ctrl+scroll zooms in quarter steps; other scroll pans.
        if (Modifiers.ctrl()) {
            // Each notch moves a fixed quarter step whatever the scroll amount; setZoom keeps the
            // result within 0.5 to 4.
            setZoom(scale() + (scrollY > 0 ? 0.25f : -0.25f));
            return true;
        }
        // The step is 12 screen pixels in document pixels: 24 at zoom 0.5 and 3 at zoom 4.
        int step = Math.round(12f / scale()); // 12 screen pixels per notch, whatever the zoom
        if (Modifiers.shift()) {
            // With shift, vertical scroll pans sideways.
            panX += (int) Math.signum(scrollY) * step;
        } else {
            panY += (int) Math.signum(scrollY) * step;
            panX += (int) Math.signum(scrollX) * step;
        }
        if (preview != null) preview.setPos(panX, panY);
        return true;
    }

    @Override
    protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
        if (previewing) return false; // keys drive the built widgets in Preview mode
        // Nudge the selected element (or every member of an active group) with the arrow keys:
        // 1 document pixel per press, 4 with shift.
        UiNode selected = editor.selected();
        if (selected == null) return false;
        int dx = 0, dy = 0;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT -> dx = -1;
            case GLFW.GLFW_KEY_RIGHT -> dx = 1;
            case GLFW.GLFW_KEY_UP -> dy = -1;
            case GLFW.GLFW_KEY_DOWN -> dy = 1;
            default -> { return false; }
        }
        // This is tested after the switch, so keys that aren't arrows have already returned.
        if (Modifiers.alt()) return false; // Alt+arrows are left to other handlers
        UiDocument doc = editor.document();
        List<Member> members = moveMembers(editor.isGroup() ? editor.group() : List.of(selected));
        if (members.isEmpty()) return false;
        // Shift moves by GRID pixels from the current position without aligning to the grid,
        // unlike snap, where shift turns snapping off.
        int step = Modifiers.shift() ? GRID : 1;
        // The undo entry is recorded before any position changes.
        editor.recordUndo("nudge");
        for (Member m : members) EditorRules.setPosition(doc, m.node(), m.x() + dx * step, m.y() + dy * step);
        editor.documentChanged(false);
        editor.refreshProperties();
        return true;
    }

    /** Snap to the document grid unless shift bypasses it for a finer single-pixel move. */
    private static int snap(int v) {
        if (Modifiers.shift()) return v;
        // Math.round rounds halves upwards, so with a GRID of 4 a value of 6 snaps to 8 but -6
        // snaps to -4, not -8. Holding shift returns the value unchanged.
        return Math.round(v / (float) GRID) * GRID;
    }
}
