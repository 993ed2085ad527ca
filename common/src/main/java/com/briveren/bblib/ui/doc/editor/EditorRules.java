package com.briveren.bblib.ui.doc.editor;

import com.briveren.bblib.ui.doc.PropertySpec;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.WidgetType;
import com.briveren.bblib.ui.doc.WidgetTypes;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.layout.CellLayout;
import com.briveren.bblib.ui.layout.TrackSize;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * Which layout rules apply where in the tree, and how a moved or pasted node
 * is adapted to land in a new parent.
 */
public final class EditorRules {

    /** Sentinel returned by {@link #parentLayout} for the root itself. */
    public static final String ROOT = "root";
    /** Sentinel for a parent that offers no layout vocabulary. */
    public static final String OTHER = "other";
    /** Widget categories that get a label when placed in a form. */
    static final Set<String> NAMED_CATEGORIES = Set.of("Containers", "Controls", "Input");

    private static final Set<String> LINEAR = Set.of("vertical", "horizontal");
    /** Smallest size, in pixels, a resized track may get. */
    private static final int MIN_TRACK = 4;

    private EditorRules() {
    }

    /** Which way to line drag targets up with the widget being moved. */
    public enum Align { LEFT, CENTER, RIGHT, TOP, MIDDLE, BOTTOM }

    /** The layout kind that governs a container's children. */
    public static String layoutOf(UiNode container) {
        WidgetType<?> type = WidgetTypes.get(container.type());
        if (type == null) {
            return OTHER;
        }
        PropertySpec<?> layout = type.property("layout");
        // A type with a layout property takes the stored value, or that property's default when
        // the node stores none.
        if (layout != null) {
            Object value = container.props().get("layout");
            return PropertySpec.asString(value != null ? value : layout.defaultValue());
        }
        // Types without a layout property still count as tabs or forms by their type name. Every
        // other type counts as OTHER.
        return switch (container.type()) {
            case "tabs", "form" -> container.type();
            default -> OTHER;
        };
    }

    /** The layout of {@code node}'s parent, or {@code ROOT}/{@code OTHER}. */
    public static String parentLayout(UiDocument doc, UiNode node) {
        if (node == doc.root()) {
            return ROOT;
        }
        UiNode parent = doc.root().parentOf(node);
        // A node that cannot be found under the root also counts as OTHER.
        return parent == null ? OTHER : layoutOf(parent);
    }

    public static boolean isContainer(UiNode node) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        return type != null && type.isContainer();
    }

    public static boolean isCellContainer(UiNode node) {
        String layout = layoutOf(node);
        return layout.equals("grid") || layout.equals("table");
    }

    /** Set {@code node} up as a table of the given size. */
    public static void configureTable(UiNode node, int columns, int rows) {
        node.prop("layout", "table").prop("columns", columns).prop("rows", rows).prop("gap", 4);
        // Two columns get "auto, *", a label column beside a field column. Any other count gets
        // equal star tracks, so 3 columns give "*, *, *".
        node.prop("columnSizes", columns == 2 ? "auto, *" : String.join(", ", Collections.nCopies(columns, "*")));
    }

    private static int declaredColumns(UiNode table) {
        // A table with no columns property counts as 2 columns, and the count is never below 1.
        // That keeps the divisions in cell placement away from zero.
        return Math.max(1, table.props().containsKey("columns")
                ? PropertySpec.asInt(table.prop("columns")) : 2);
    }

    /** 0 for a grid with a fixed cell size, whose row count grows to hold the children. */
    private static int declaredRows(UiNode table) {
        // A return of 0 means no fixed row count. placeInCells then never writes a rows property
        // for such a grid.
        if (layoutOf(table).equals("grid") && PropertySpec.asInt(table.prop("cellWidth")) > 0
                && PropertySpec.asInt(table.prop("cellHeight")) > 0) {
            return 0;
        }
        return Math.max(1, PropertySpec.asInt(table.props().getOrDefault("rows", 1)));
    }

    /** Where every child of a cell container actually sits, auto-cells filled in. */
    public static Map<UiNode, CellLayout.Cell> cells(UiNode table) {
        return cellsExcept(table, List.of());
    }

    private static Map<UiNode, CellLayout.Cell> cellsExcept(UiNode table, Collection<UiNode> skipped) {
        List<UiNode> placed = new ArrayList<>();
        List<CellLayout.Cell> requested = new ArrayList<>();
        // Children are placed in child order. The LinkedHashMap keeps that order, so the
        // auto-placement stays the same from one call to the next.
        for (UiNode child : table.children()) {
            // Only an explicit visible=false hides a child. A hidden child takes no cell, and
            // cells it would have covered count as free.
            if (skipped.contains(child)
                    || child.props().containsKey("visible")
                            && !PropertySpec.asBool(child.prop("visible"))) {
                continue;
            }
            placed.add(child);
            requested.add(requestedCell(child));
        }
        // Each assigned cell lines up with its child by index in placed.
        List<CellLayout.Cell> assigned = CellLayout.assignCells(requested, declaredColumns(table));
        Map<UiNode, CellLayout.Cell> out = new LinkedHashMap<>();
        for (int i = 0; i < placed.size(); i++) {
            out.put(placed.get(i), assigned.get(i));
        }
        return out;
    }

    /** What the document asks for, before any auto-placement. Spans clamp to 1. */
    private static CellLayout.Cell requestedCell(UiNode child) {
        Map<String, Object> l = child.layout();
        // A child with no column and no row is auto-placed (-1). If only one of the two is given,
        // the other counts as 0.
        boolean explicit = l.containsKey("column") || l.containsKey("row");
        return new CellLayout.Cell(
                explicit ? PropertySpec.asInt(l.getOrDefault("column", 0)) : -1,
                explicit ? PropertySpec.asInt(l.getOrDefault("row", 0)) : -1,
                Math.max(1, PropertySpec.asInt(l.getOrDefault("columnSpan", 1))),
                Math.max(1, PropertySpec.asInt(l.getOrDefault("rowSpan", 1))));
    }

    /** The column count as it actually is: the declared count, widened by any child. */
    public static int columnCount(UiNode table) {
        int count = declaredColumns(table);
        for (CellLayout.Cell cell : cells(table).values()) {
            // A child at column 2 with a span of 2 widens a declared 3 columns to 4.
            count = Math.max(count, cell.column() + cell.columns());
        }
        return count;
    }

    /** The row count as it actually is: the declared count, widened by any child. */
    public static int rowCount(UiNode table) {
        int count = declaredRows(table);
        for (CellLayout.Cell cell : cells(table).values()) {
            count = Math.max(count, cell.row() + cell.rows());
        }
        return count;
    }

    /** The child occupying a cell, or {@code null}. */
    @Nullable
    public static UiNode occupant(UiNode table, int column, int row) {
        for (Map.Entry<UiNode, CellLayout.Cell> entry : cells(table).entrySet()) {
            if (entry.getValue().covers(column, row)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Clear a node's cell so the container places it automatically again. */
    public static void clearCell(UiNode node) {
        node.layout("column", null);
        node.layout("row", null);
    }

    /** Write a resolved cell into a node's layout. Default spans are dropped. */
    private static void writeCell(UiNode node, CellLayout.Cell cell) {
        node.layout("column", cell.column());
        node.layout("row", cell.row());
        node.layout("columnSpan", cell.columns() > 1 ? cell.columns() : null);
        node.layout("rowSpan", cell.rows() > 1 ? cell.rows() : null);
    }

    /**
     * Pin every given child to the cell it was displayed at, so that
     * later changes to the table do not shift anything.
     */
    private static void pin(Map<UiNode, CellLayout.Cell> cells) {
        cells.forEach(EditorRules::writeCell);
    }

    /** Does a cell fit inside the grid and out of every other child? */
    private static boolean fits(UiNode table, Map<UiNode, CellLayout.Cell> cells,
                                UiNode node, CellLayout.Cell wanted) {
        if (wanted.column() < 0 || wanted.row() < 0) {
            return false;
        }
        // The size is measured as it is now, so a move can never grow the table.
        if (wanted.column() + wanted.columns() > columnCount(table)
                || wanted.row() + wanted.rows() > rowCount(table)) {
            return false;
        }
        for (Map.Entry<UiNode, CellLayout.Cell> entry : cells.entrySet()) {
            // The moving node is left out of the overlap test, so moving partly onto its own old
            // area is allowed.
            if (entry.getKey() != node && entry.getValue().overlaps(wanted)) {
                return false;
            }
        }
        return true;
    }

    /** What a move of a child to a cell does, before it is done. */
    public enum CellMove { NONE, MOVED, SWAPPED, BLOCKED }

    /** What dropping {@code node} on cell ({@code column},{@code row}) would do. */
    public static CellMove cellMove(UiNode table, UiNode node, int column, int row) {
        Map<UiNode, CellLayout.Cell> cells = cells(table);
        CellLayout.Cell from = cells.get(node);
        if (from == null) {
            return CellMove.BLOCKED;
        }
        // Only the start cell is compared. Dropping onto another cell that the node itself covers
        // is handled below.
        if (from.column() == column && from.row() == row) {
            return CellMove.NONE;
        }
        if (fits(table, cells, node, new CellLayout.Cell(column, row, from.columns(), from.rows()))) {
            return CellMove.MOVED;
        }
        UiNode other = occupant(table, column, row);
        // other == node happens when the target is one of the node's own spanned cells that still
        // did not fit.
        if (other == null || other == node) {
            return CellMove.BLOCKED;
        }
        CellLayout.Cell theirs = cells.get(other);
        // A swap only happens between two single cells, because a span would not fit in the other
        // child's slot.
        return from.columns() == 1 && from.rows() == 1
                && theirs.columns() == 1 && theirs.rows() == 1
                ? CellMove.SWAPPED : CellMove.BLOCKED;
    }

    /**
     * Move a child to a cell, swapping with whoever is there when both are
     * single-cell. Every other child is pinned to where it was displayed first.
     *
     * @return what was done, so the caller can explain a refusal
     */
    public static CellMove moveToCell(UiNode table, UiNode node, int column, int row) {
        CellMove move = cellMove(table, node, column, row);
        if (move == CellMove.NONE || move == CellMove.BLOCKED) {
            return move;
        }
        // cells and occupant are read before pin() writes anything, so they reflect the
        // auto-placement the user saw. Pinning first keeps auto-placed siblings from reflowing
        // once the moved node gets an explicit cell.
        Map<UiNode, CellLayout.Cell> cells = cells(table);
        CellLayout.Cell from = cells.get(node);
        UiNode other = occupant(table, column, row);
        pin(cells);
        if (move == CellMove.SWAPPED) {
            // The swapped child takes the mover's old cell, with the mover's spans. Both are 1x1
            // here.
            writeCell(other, from);
        }
        writeCell(node, new CellLayout.Cell(column, row, from.columns(), from.rows()));
        return move;
    }

    /**
     * The largest span, up to the one asked for, a child can take from its cell
     * without leaving the table or covering another child. {@code {1, 1}} when the
     * node has no cell.
     */
    public static int[] clampSpan(UiNode table, UiNode node, int columns, int rows) {
        Map<UiNode, CellLayout.Cell> cells = cells(table);
        CellLayout.Cell from = cells.get(node);
        if (from == null) {
            return new int[] {1, 1};
        }
        int width = 1;
        // The width is grown first, at one row. The height then grows at that final width, so
        // width takes priority when both cannot be had.
        while (width < columns && fits(table, cells, node,
                new CellLayout.Cell(from.column(), from.row(), width + 1, 1))) {
            width++;
        }
        int height = 1;
        while (height < rows && fits(table, cells, node,
                new CellLayout.Cell(from.column(), from.row(), width, height + 1))) {
            height++;
        }
        return new int[] {width, height};
    }

    /** Span a child over the free cells around it, as far as {@link #clampSpan} allows. */
    public static void setSpan(UiNode table, UiNode node, int columns, int rows) {
        int[] span = clampSpan(table, node, columns, rows);
        Map<UiNode, CellLayout.Cell> cells = cells(table);
        CellLayout.Cell from = cells.get(node);
        if (from == null) {
            return;
        }
        // Siblings are pinned so that the widened node cannot push auto-placed children to new
        // cells.
        pin(cells);
        writeCell(node, new CellLayout.Cell(from.column(), from.row(), span[0], span[1]));
        // A fill value the user set is never overwritten.
        if ((span[0] > 1 || span[1] > 1) && !node.layout().containsKey("fill")) {
            node.layout("fill", true);
        }
    }

    /** The column count: the declared count, widened by the given children. */
    private static int columnsAround(UiNode table, Map<UiNode, CellLayout.Cell> others) {
        int columns = declaredColumns(table);
        for (CellLayout.Cell cell : others.values()) {
            columns = Math.max(columns, cell.column() + cell.columns());
        }
        return columns;
    }

    /** The first free span at or after {@code start} in reading order. */
    private static CellLayout.Cell firstFree(int start, int columns,
                                             CellLayout.Cell wanted, List<CellLayout.Cell> taken) {
        // The span is capped at the column count, so column 0 of some row always takes it. That is
        // what ends the loop below.
        int span = Math.min(columns, wanted.columns());
        // The index runs in reading order: with 3 columns, index 4 is column 1, row 1.
        for (int index = start; ; index++) {
            CellLayout.Cell cell = new CellLayout.Cell(index % columns, index / columns,
                    span, wanted.rows());
            if (cell.column() + span <= columns
                    && taken.stream().noneMatch(cell::overlaps)) {
                return cell;
            }
        }
    }

    /**
     * Place nodes from a drop point, each at the first free space after the last.
     * The dropped cell is a place to start looking, not a slot: dropping two
     * children on the same one must not stack them. A declared row count grows
     * to hold what does not fit.
     */
    public static void placeInCells(UiNode table, List<UiNode> nodes, int column, int row) {
        // The nodes being placed are left out, so their old cells do not block their own landing.
        Map<UiNode, CellLayout.Cell> others = cellsExcept(table, nodes);
        // The others are pinned before any writes, so nothing reflows around the new explicit
        // cells.
        pin(others);
        List<CellLayout.Cell> taken = new ArrayList<>(others.values());
        int columns = columnsAround(table, others);
        int rows = declaredRows(table);
        // Dropping on column 1, row 2 of a 4-column table starts the search at index 9.
        int index = row * columns + column;
        for (UiNode node : nodes) {
            CellLayout.Cell cell = firstFree(index, columns, requestedCell(node), taken);
            // The next node's search starts just after this one's start cell. Two nodes dropped
            // together therefore never share a cell.
            index = cell.row() * columns + cell.column() + 1;
            writeCell(node, cell);
            taken.add(cell);
            rows = Math.max(rows, cell.row() + cell.rows());
        }
        // Grids with fixed cells (declaredRows 0) get no rows property. Otherwise the count only
        // ever grows.
        if (declaredRows(table) > 0 && rows > declaredRows(table)) {
            table.prop("rows", rows);
        }
    }

    /** Insert an empty column or row before {@code index}, shifting what follows. */
    public static void insertTrack(UiNode table, boolean column, int index) {
        int count = column ? columnCount(table) : rowCount(table);
        // Sizes are padded to cover index, so the add below never goes out of range for an index
        // at or past the end.
        List<String> sizes = trackSizes(table, column, Math.max(count, index));
        // Auto-placed children are pinned so they have an explicit start that can be shifted.
        pin(cells(table));
        String startKey = column ? "column" : "row";
        String spanKey = column ? "columnSpan" : "rowSpan";
        for (UiNode child : table.children()) {
            if (!child.layout().containsKey(startKey)) {
                continue;
            }
            int start = PropertySpec.asInt(child.layout().get(startKey));
            int span = Math.max(1, PropertySpec.asInt(child.layout().getOrDefault(spanKey, 1)));
            // A child that starts at the new track moves after it, rather than having its span
            // widened.
            if (start >= index) {
                child.layout(startKey, start + 1);
            } else if (start + span > index) {
                // Inserted inside a span: the track widens it.
                child.layout(spanKey, span + 1);
            }
        }
        table.prop(column ? "columns" : "rows", count + 1);
        sizes.add(index, "auto");
        storeTrackSizes(table, column, sizes);
    }

    /**
     * Delete a column or row. Items in it go too, unless their span reaches past
     * the track, in which case they give one of their cells up.
     *
     * @return how many items were deleted outright, or {@literal -1} if there is
     *         only one track in that direction or the index is out of range
     */
    public static int deleteTrack(UiNode table, boolean column, int index) {
        int count = column ? columnCount(table) : rowCount(table);
        if (count <= 1 || index < 0 || index >= count) {
            return -1;
        }
        List<String> sizes = trackSizes(table, column, count);
        pin(cells(table));
        String startKey = column ? "column" : "row";
        String spanKey = column ? "columnSpan" : "rowSpan";
        int removed = 0;
        // This loop works on a copy, because children are removed while it runs.
        for (UiNode child : new ArrayList<>(table.children())) {
            if (!child.layout().containsKey(startKey)) {
                continue;
            }
            int start = PropertySpec.asInt(child.layout().get(startKey));
            int span = Math.max(1, PropertySpec.asInt(child.layout().getOrDefault(spanKey, 1)));
            // A child that starts before the index and ends before it is left alone, since the
            // last branch needs start + span > index.
            if (start > index) {
                child.layout(startKey, start - 1);
            } else if (start + span > index) {
                // A single-cell child in the deleted track is removed outright.
                if (span == 1) {
                    table.children().remove(child);
                    removed++;
                } else {
                    // A spanning child keeps its start and loses one cell. A span of 2 becomes the
                    // default 1, stored as no key.
                    child.layout(spanKey, span > 2 ? span - 1 : null);
                }
            }
        }
        table.prop(column ? "columns" : "rows", count - 1);
        sizes.remove(index);
        storeTrackSizes(table, column, sizes);
        return removed;
    }

    /** The size spec of one track, as the table's size property writes it. */
    public static String trackSize(UiNode table, boolean column, int index) {
        // Padding to index + 1 means any track index from 0 up reads "auto" when nothing is
        // stored.
        return trackSizes(table, column, index + 1).get(index);
    }

    /** Set the size spec of one track. */
    public static void setTrackSize(UiNode table, boolean column, int index, String size) {
        List<String> sizes = trackSizes(table, column, index + 1);
        sizes.set(index, size);
        storeTrackSizes(table, column, sizes);
    }

    /** Does a child span across the line between track {@code line} and the next at {@code across}? */
    public static boolean lineCrossesWidget(UiNode table, boolean column, int line, int across) {
        for (CellLayout.Cell cell : cells(table).values()) {
            boolean crosses = column
                    ? cell.covers(line, across) && cell.covers(line + 1, across)
                    : cell.covers(across, line) && cell.covers(across, line + 1);
            if (crosses) {
                return true;
            }
        }
        return false;
    }

    private static int roundTo(int value, int grid) {
        // Rounds to the nearest multiple: 13 on a grid of 4 gives 12, and 14 gives 16.
        return grid <= 1 ? value : Math.round(value / (float) grid) * grid;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Move the border between tracks {@code line} and {@code line + 1} by
     * {@code delta} pixels, writing the sizes of all {@code measured.length} tracks
     * out. Adjacent star tracks trade weight; otherwise a fixed size, rounded to
     * {@code grid}, is written for the track that gives way.
     */
    public static void resizeTrackLine(UiNode table, boolean column, int line,
                                       List<String> original, int[] measured,
                                       int delta, int grid) {
        List<String> sizes = new ArrayList<>(original);
        while (sizes.size() < measured.length) {
            sizes.add("auto");
        }
        int next = line + 1;
        boolean hasNext = next < measured.length;
        TrackSize.Kind kind = TrackSize.parse(sizes.get(line)).kind();
        TrackSize.Kind nextKind = hasNext ? TrackSize.parse(sizes.get(next)).kind() : TrackSize.Kind.AUTO;

        if (kind == TrackSize.Kind.STAR && nextKind == TrackSize.Kind.STAR) {
            // Two star tracks share their combined pixels. The sum of their weights stays the same
            // and only the split moves.
            int total = measured[line] + measured[next];
            // A pair smaller than two minimum tracks cannot be split, so it is left as it was.
            if (total < MIN_TRACK * 2) {
                return;
            }
            int size = clamp(measured[line] + delta, MIN_TRACK, total - MIN_TRACK);
            float weight = TrackSize.parse(sizes.get(line)).value()
                    + TrackSize.parse(sizes.get(next)).value();
            // Weights 1 and 1 over 100 + 100 pixels, dragged +50, give size 150 and first = 2 ×
            // 150 / 200 = 1.5. The result is "1.5*" and "0.5*". The clamp keeps both weights at
            // 0.01 or more.
            float first = Math.max(0.01F, Math.min(weight - 0.01F,
                    Math.round(weight * size / total * 100.0F) / 100.0F));
            sizes.set(line, starText(first));
            sizes.set(next, starText(weight - first));
        } else if (kind == TrackSize.Kind.STAR && hasNext) {
            // A star track followed by another kind: the following track gets the fixed size.
            int max = Math.max(MIN_TRACK, measured[line] + measured[next] - MIN_TRACK);
            sizes.set(next, String.valueOf(clamp(roundTo(measured[next] - delta, grid), MIN_TRACK, max)));
        } else {
            // Leave every other star track at least the minimum size.
            int spare = 0;
            int stars = 0;
            for (int i = 0; i < measured.length; i++) {
                if (i != line && TrackSize.parse(sizes.get(i)).kind() == TrackSize.Kind.STAR) {
                    spare += measured[i];
                    stars++;
                }
            }
            // The track may only grow into what the other star tracks have beyond MIN_TRACK each.
            // With no star tracks there is no upper limit.
            int max = stars > 0 ? Math.max(MIN_TRACK, measured[line] + spare - stars * MIN_TRACK)
                    : Integer.MAX_VALUE;
            sizes.set(line, String.valueOf(clamp(roundTo(measured[line] + delta, grid), MIN_TRACK, max)));
        }
        storeTrackSizes(table, column, sizes);
    }

    /** A weight as a star size spec, with trailing zeros dropped and a weight of 1 written as {@code *}. */
    private static String starText(float weight) {
        // 1.50 gives "1.5*", 2.00 gives "2*", and 1.00 gives "*".
        String text = String.format(Locale.ROOT, "%.2f", weight)
                .replaceAll("\\.?0+$", "");
        return text.equals("1") ? "*" : text + "*";
    }

    /** Are all these nodes the children of one parent? */
    public static boolean sameParent(UiNode root, Collection<UiNode> nodes) {
        if (nodes.isEmpty()) {
            return false;
        }
        UiNode parent = root.parentOf(nodes.iterator().next());
        for (UiNode node : nodes) {
            if (root.parentOf(node) != parent) {
                return false;
            }
        }
        return parent != null;
    }

    /** Can these nodes be arranged together: one parent, and every one movable? */
    public static boolean canArrange(UiDocument doc, Collection<UiNode> nodes) {
        if (!sameParent(doc.root(), nodes)) {
            return false;
        }
        for (UiNode node : nodes) {
            if (!canMove(doc, node)) {
                return false;
            }
        }
        return true;
    }

    public static Rect union(List<Rect> rects) {
        // These sentinels are never returned, because an empty list gives Rect.EMPTY.
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (Rect rect : rects) {
            x = Math.min(x, rect.x());
            y = Math.min(y, rect.y());
            right = Math.max(right, rect.right());
            bottom = Math.max(bottom, rect.bottom());
        }
        return rects.isEmpty() ? Rect.EMPTY : new Rect(x, y, right - x, bottom - y);
    }

    /**
     * Where each rectangle should move to line up with the others. With one
     * rectangle the target is the parent's area, so alignment can centre.
     */
    public static List<int[]> alignOffsets(List<Rect> rects, Align how, Rect parentArea) {
        // With two or more rectangles they align to their shared bounds, so at least one of them
        // never moves.
        Rect area = rects.size() == 1 ? parentArea : union(rects);
        List<int[]> offsets = new ArrayList<>();
        for (Rect rect : rects) {
            offsets.add(switch (how) {
                case LEFT -> new int[] {area.x() - rect.x(), 0};
                // Integer division sends any odd pixel left of centre.
                case CENTER -> new int[] {area.x() + (area.w() - rect.w()) / 2 - rect.x(), 0};
                case RIGHT -> new int[] {area.right() - rect.right(), 0};
                case TOP -> new int[] {0, area.y() - rect.y()};
                case MIDDLE -> new int[] {0, area.y() + (area.h() - rect.h()) / 2 - rect.y()};
                case BOTTOM -> new int[] {0, area.bottom() - rect.bottom()};
            });
        }
        return offsets;
    }

    /**
     * Offsets that spread the rectangles evenly between the outermost two, in
     * reading order along the given axis. Needs three or more to do anything.
     */
    public static List<int[]> distributeOffsets(List<Rect> rects, boolean horizontal) {
        List<int[]> offsets = new ArrayList<>();
        for (int i = 0; i < rects.size(); i++) {
            offsets.add(new int[] {0, 0});
        }
        if (rects.size() < 3) {
            return offsets;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rects.size(); i++) {
            order.add(i);
        }
        // Order is by start edge only. The first and last rectangles are the fixed ends and keep
        // {0, 0}.
        order.sort((a, b) -> Integer.compare(startOf(rects.get(a), horizontal), startOf(rects.get(b), horizontal)));

        Rect first = rects.get(order.get(0));
        Rect last = rects.get(order.get(order.size() - 1));
        int firstEnd = startOf(first, horizontal) + sizeOf(first, horizontal);
        int middle = 0;
        for (int i = 1; i < order.size() - 1; i++) {
            middle += sizeOf(rects.get(order.get(i)), horizontal);
        }
        // With x=0 w=10, x=15 w=10, x=50 w=10: firstEnd 10, middle 10, gap (50 - 10 - 10) / 2 =
        // 15. The middle rectangle then goes to 25, an offset of 10.
        float gap = (startOf(last, horizontal) - firstEnd - middle) / (float) (order.size() - 1);
        int used = 0;
        for (int i = 1; i < order.size() - 1; i++) {
            Rect rect = rects.get(order.get(i));
            // Each target adds the widths already placed and i gaps, so rounding never builds up
            // from one rectangle to the next.
            int target = firstEnd + used + Math.round(gap * i);
            offsets.get(order.get(i))[horizontal ? 0 : 1] = target - startOf(rect, horizontal);
            used += sizeOf(rect, horizontal);
        }
        return offsets;
    }

    private static int startOf(Rect rect, boolean horizontal) {
        return horizontal ? rect.x() : rect.y();
    }

    private static int sizeOf(Rect rect, boolean horizontal) {
        return horizontal ? rect.w() : rect.h();
    }

    /**
     * The positions other rectangles can snap to: the parent's edges and centre,
     * and each sibling's edges and centre. Sorted and deduplicated.
     */
    public static Set<Integer> guideTargets(List<Rect> others, Rect parentArea, boolean horizontal) {
        Set<Integer> targets = new TreeSet<>();
        addTargets(targets, parentArea, horizontal);
        for (Rect other : others) {
            addTargets(targets, other, horizontal);
        }
        return targets;
    }

    private static void addTargets(Set<Integer> targets, Rect rect, boolean horizontal) {
        int start = startOf(rect, horizontal);
        int size = sizeOf(rect, horizontal);
        targets.add(start);
        targets.add(start + size / 2);
        targets.add(start + size);
    }

    /** A snapped delta and the target positions to show it against. */
    public record Snap(int offset, List<Integer> lines) {
    }

    /**
     * Pull a rectangle's start, centre or end edge onto the nearest target within
     * tolerance, whichever is closest overall. {@code null} when none is close.
     */
    @Nullable
    public static Snap snapAxis(int start, int size, Collection<Integer> targets, int tolerance) {
        int[] edges = {start, start + size / 2, start + size};
        Integer best = null;
        for (int edge : edges) {
            for (int target : targets) {
                int delta = target - edge;
                // Strict < keeps the first delta found on a tie. Edges are checked start, centre,
                // end, in the order the targets iterate.
                if (Math.abs(delta) <= tolerance
                        && (best == null || Math.abs(delta) < Math.abs(best))) {
                    best = delta;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // Every edge that lands on a target after the shift gets a guide, not just the edge that
        // chose it.
        Set<Integer> lines = new TreeSet<>();
        for (int edge : edges) {
            if (targets.contains(edge + best)) {
                lines.add(edge + best);
            }
        }
        return new Snap(best, List.copyOf(lines));
    }

    /** Column or row sizes as a list, padded out to {@code atLeast} entries. */
    static List<String> trackSizes(UiNode table, boolean column, int atLeast) {
        List<String> sizes = new ArrayList<>();
        String stored = PropertySpec.asString(
                table.props().getOrDefault(column ? "columnSizes" : "rowSizes", ""));
        // A blank or missing value gives an empty list, which is then padded with "auto".
        if (!stored.isBlank()) {
            for (String part : stored.split(",")) {
                sizes.add(part.strip());
            }
        }
        while (sizes.size() < atLeast) {
            sizes.add("auto");
        }
        return sizes;
    }

    /** Persist track sizes of a table, dropping trailing {@code auto} entries. */
    private static void storeTrackSizes(UiNode table, boolean column, List<String> sizes) {
        // Only tables store track sizes. For other layouts this does nothing.
        if (!layoutOf(table).equals("table")) {
            return;
        }
        List<String> kept = new ArrayList<>(sizes);
        // Trailing "auto" entries are implied by padding on read. An all-auto list removes the
        // property.
        while (!kept.isEmpty() && kept.get(kept.size() - 1).equals("auto")) {
            kept.remove(kept.size() - 1);
        }
        table.prop(column ? "columnSizes" : "rowSizes", kept.isEmpty() ? null : String.join(", ", kept));
    }

    /** Could {@code moving} become children of {@code parent}? Never one of their descendants. */
    public static boolean canDrop(UiNode parent, Collection<UiNode> moving) {
        if (!isContainer(parent)) {
            return false;
        }
        for (UiNode node : moving) {
            // This also refuses a drop onto a moving node itself, since contains counts a node as
            // containing itself.
            if (contains(node, parent)) {
                return false;
            }
        }
        return true;
    }

    /** {@code parent}'s children without the ones being moved. */
    public static List<UiNode> remaining(UiNode parent, Collection<UiNode> moving) {
        List<UiNode> out = new ArrayList<>(parent.children());
        out.removeAll(moving);
        return out;
    }

    /**
     * The index in {@code parent}'s children (with {@code moving} already removed)
     * at which to insert, given a drop at ({@code x}, {@code y}) tested against
     * each child's screen rectangle in the parent's reading order.
     */
    public static int insertionIndex(String layout, List<@Nullable Rect> rects, double x, double y) {
        for (int i = 0; i < rects.size(); i++) {
            Rect rect = rects.get(i);
            if (rect == null) {
                continue;
            }
            boolean before = switch (layout) {
                case "horizontal" -> x < rect.centerX();
                case "vertical", "form" -> y < rect.centerY();
                // In a flow, a drop comes before a child when it is above the child's row, or in
                // that row and left of its centre.
                case "flow" -> y < rect.y() || (y < rect.bottom() && x < rect.centerX());
                // Other layouts never say "before", so the drop goes at the end.
                default -> false;
            };
            if (before) {
                return i;
            }
        }
        // rects.size() means append. The caller indexes with the moving nodes already removed.
        return rects.size();
    }

    /** Where dropped nodes land: an index among the parent's children, optionally a cell or a position. */
    public record Drop(UiNode parent, int index, int column, int row,
                       int x, int y, boolean positioned) {
        public static Drop into(UiNode parent, int index) {
            return new Drop(parent, index, -1, -1, 0, 0, false);
        }

        public static Drop cell(UiNode parent, int index, int column, int row) {
            return new Drop(parent, index, column, row, 0, 0, false);
        }

        public static Drop at(UiNode parent, int index, int x, int y) {
            return new Drop(parent, index, -1, -1, x, y, true);
        }

        /** Did the drop name a cell rather than a place among the children? */
        public boolean hasCell() {
            return column >= 0 && row >= 0;
        }
    }

    /**
     * Where a node dropped onto the tree row {@code row} would land, or
     * {@code null} if that is nothing that could hold it. A row in the middle of
     * a container drops the node into it; a row in the outer quarter lands it
     * beside that row, in its parent.
     */
    @Nullable
    public static Drop treeDrop(UiNode root, UiNode row, double fraction, Collection<UiNode> moving) {
        for (UiNode node : moving) {
            if (contains(node, row)) {
                return null;
            }
        }
        // The outer quarters at the top and bottom of a row mean "beside", and the middle half
        // means "into".
        boolean middle = fraction >= 0.25 && fraction <= 0.75;
        // The root has no parent, so a drop anywhere on it goes inside.
        if (isContainer(row) && (row == root || middle)) {
            return canDrop(row, moving) ? Drop.into(row, remaining(row, moving).size()) : null;
        }
        UiNode parent = root.parentOf(row);
        if (parent != null && canDrop(parent, moving)) {
            // row cannot be among the moving nodes, since that returned null above. It is
            // therefore still present in remaining.
            int index = remaining(parent, moving).indexOf(row);
            return Drop.into(parent, fraction < 0.5 ? index : index + 1);
        }
        return null;
    }

    private static boolean movesOneInside(UiNode root, List<UiNode> nodes, Drop drop) {
        return drop.hasCell() && nodes.size() == 1 && root.parentOf(nodes.get(0)) == drop.parent();
    }

    /** Would a cell drop do nothing but refuse to? */
    public static boolean dropBlocked(UiNode root, List<UiNode> nodes, Drop drop) {
        return movesOneInside(root, nodes, drop)
                && cellMove(drop.parent(), nodes.get(0), drop.column(), drop.row()) == CellMove.BLOCKED;
    }

    /**
     * The cell a drop would actually fill, after the same placement {@link #moveNodes}
     * applies: the target itself if free, otherwise the next free span after it.
     */
    public static CellLayout.Cell dropCell(UiNode root, List<UiNode> nodes, Drop drop) {
        UiNode table = drop.parent();
        if (movesOneInside(root, nodes, drop)) {
            // A single node rearranged in its own table lands on the exact target with its own
            // spans, as moveToCell would place it, even where that is blocked.
            CellLayout.Cell from = cells(table).get(nodes.get(0));
            if (from != null) {
                return new CellLayout.Cell(drop.column(), drop.row(), from.columns(), from.rows());
            }
        }
        Map<UiNode, CellLayout.Cell> others = cellsExcept(table, nodes);
        int columns = columnsAround(table, others);
        CellLayout.Cell wanted = nodes.isEmpty() ? new CellLayout.Cell(-1, -1, 1, 1)
                : requestedCell(nodes.get(0));
        // Drops that name no cell carry -1. Clamping starts the search at cell 0.
        int start = Math.max(0, drop.row()) * columns + Math.max(0, drop.column());
        return firstFree(start, columns, wanted, new ArrayList<>(others.values()));
    }

    /**
     * Insert nodes into {@code parent} at {@code drop}, reparenting and adapting
     * them to the target layout. Handles positioning within the parent itself.
     *
     * @return whether the tree changed
     */
    public static boolean moveNodes(UiDocument doc, List<UiNode> nodes, Drop drop) {
        UiNode parent = drop.parent();
        if (nodes.isEmpty() || !canDrop(parent, nodes)) {
            return false;
        }
        UiNode root = doc.root();
        if (movesOneInside(root, nodes, drop)) {
            CellMove move = moveToCell(parent, nodes.get(0), drop.column(), drop.row());
            return move == CellMove.MOVED || move == CellMove.SWAPPED;
        }

        // This snapshot lets a pure reorder within the same parent still report a change.
        List<UiNode> before = new ArrayList<>(parent.children());
        List<UiNode> arriving = new ArrayList<>();
        for (UiNode node : nodes) {
            UiNode owner = root.parentOf(node);
            if (owner != null) {
                // Every node is taken out of its old parent first, so the index below counts the
                // parent's children without them.
                owner.children().remove(node);
            }
            if (owner != parent) {
                arriving.add(node);
            }
        }
        // Nodes that were already children of this parent keep their layout values untouched.
        for (UiNode node : arriving) {
            adaptToParent(node, parent);
        }

        // Clamped, because the drop index may be stale once the nodes are removed.
        int index = Math.max(0, Math.min(drop.index(), parent.children().size()));
        parent.children().addAll(index, nodes);

        if (drop.positioned()) {
            for (int i = 0; i < nodes.size(); i++) {
                // Each further node is offset 8 pixels down and right, so that a group does not
                // stack exactly.
                setPosition(doc, nodes.get(i), drop.x() + i * 8, drop.y() + i * 8);
            }
        }
        // Reordering within the same cell container without naming a cell leaves the cells as they
        // were.
        boolean placed = isCellContainer(parent) && (drop.hasCell() || !arriving.isEmpty());
        if (placed) {
            placeInCells(parent, nodes, Math.max(0, drop.column()), Math.max(0, drop.row()));
        }
        return placed || drop.positioned() || !arriving.isEmpty()
                || !before.equals(parent.children());
    }

    /**
     * Drop a moved node's values the new parent cannot use, keep the ones it can,
     * and seed any it lacks, as {@link #prepare} does for a fresh widget.
     */
    private static void adaptToParent(UiNode node, UiNode parent) {
        String layout = layoutOf(parent);
        // An absolute parent keeps node.props x/y, and also copies layout width/height into w/h.
        if (layout.equals("absolute")) {
            carrySize(node, "width", "w");
            carrySize(node, "height", "h");
        } else {
            // Absolute positions do not survive arriving anywhere else.
            node.props().remove("x");
            node.props().remove("y");
        }
        Set<String> keep = new HashSet<>(layoutKeys(layout));
        WidgetType<?> parentType = WidgetTypes.get(parent.type());
        if (parentType != null) {
            for (PropertySpec<?> spec : parentType.childLayout()) {
                keep.add(spec.name());
            }
        }
        // These four keys are always dropped. prepare and placeInCells then set fill, anchor and
        // the cell again for the new parent, while spans may survive.
        keep.removeAll(List.of("fill", "anchor", "column", "row"));
        node.layout().keySet().retainAll(keep);

        // prepare runs before the nodes are added, so child counts it reads do not include them.
        prepare(node, parent);
    }

    /** Carry a moved node's layout size into its own size property, where it is not negative. */
    private static void carrySize(UiNode node, String layoutKey, String propKey) {
        Object size = node.layout().get(layoutKey);
        if (size != null && PropertySpec.asInt(size) >= 0) {
            node.prop(propKey, size);
        }
    }

    /** Seed a node's layout value and properties from its parent's vocabulary. */
    public static void prepare(UiNode node, UiNode parent) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        // A type that is not registered falls back to 60 by 14.
        int defaultW = type != null ? type.defaultWidth() : 60;
        int defaultH = type != null ? type.defaultHeight() : 14;
        String layout = layoutOf(parent);
        switch (layout) {
            case "absolute" -> {
                if (!node.props().containsKey("x") && !node.props().containsKey("y")) {
                    // Stagger, or every dropped widget lands in the same place.
                    int n = parent.children().size() % 8;
                    node.prop("x", 4 + n * 8).prop("y", 4 + n * 8);
                }
                if (!node.props().containsKey("w")) {
                    node.prop("w", defaultW);
                }
                if (!node.props().containsKey("h")) {
                    node.prop("h", defaultH);
                }
            }
            case "tabs" -> {
                if (!node.layout().containsKey("tab")) {
                    // The tab name counts from 1: a parent with 2 children gives "Tab 3".
                    node.layout("tab", "Tab " + (parent.children().size() + 1));
                }
            }
            case "form" -> {
                if (type != null && !node.type().equals("section") && !node.layout().containsKey("label")
                        && NAMED_CATEGORIES.contains(type.category()) && !type.isContainer()) {
                    // Non-container widgets of the named categories are labelled with their type's name.
                    node.layout("label", type.displayName());
                }
            }
            default -> {
                if ((layout.equals("vertical") || layout.equals("horizontal")) && type != null && type.isContainer()) {
                    // A container in a stack gets a fixed size along the stack and fills across it.
                    boolean vertical = layout.equals("vertical");
                    String key = vertical ? "height" : "width";
                    String prop = vertical ? "h" : "w";
                    // A table grows with its rows, so it gets no fixed height.
                    boolean growsWithRows = vertical && layoutOf(node).equals("table");
                    // A w/h the node already has becomes its size along the stack.
                    int size = node.props().containsKey(prop) ? PropertySpec.asInt(node.prop(prop))
                            : vertical ? defaultH : defaultW;
                    if (!growsWithRows && !node.layout().containsKey(key)) {
                        node.layout(key, size);
                    }
                    if (!node.layout().containsKey("fill")) {
                        node.layout("fill", true);
                    }
                } else if (!node.props().containsKey("w") && !node.props().containsKey("h")) {
                    node.prop("w", defaultW).prop("h", defaultH);
                }
                if (layout.equals("anchor") && !node.layout().containsKey("anchor")) {
                    node.layout("anchor", "top_left");
                }
                // Every child of a vertical stack gets fill, not only containers.
                if (layout.equals("vertical") && !node.layout().containsKey("fill")) {
                    // Default to filling the panel width rather than hugging the slot.
                    node.layout("fill", true);
                }
                if (isCellContainer(parent) && type != null) {
                    // Containers and inputs fill their cell; anything else sits
                    // at the cell's left, centred vertically.
                    boolean fills = type.isContainer() || type.category().equals("Input");
                    if (fills && !node.layout().containsKey("fill")) {
                        node.layout("fill", true);
                    }
                    if (!fills && !node.layout().containsKey("anchor")) {
                        node.layout("anchor", "center_left");
                    }
                }
            }
        }
    }

    /** Whether a standard property does anything inside this container. */
    public static boolean panelUses(String layout, String property) {
        boolean cells = layout.equals("grid") || layout.equals("table");
        return switch (property) {
            case "gap" -> cells || LINEAR.contains(layout) || layout.equals("flow");
            case "columns", "rows" -> cells;
            case "columnSizes", "rowSizes" -> layout.equals("table");
            case "cellWidth", "cellHeight" -> layout.equals("grid");
            case "mainAlign", "crossAlign", "fillCross" -> LINEAR.contains(layout);
            default -> true;
        };
    }

    /** Whether a standard property is shown for a child inside its parent. */
    public static boolean showsCommon(UiDocument doc, UiNode node, String property) {
        boolean position = property.equals("x") || property.equals("y");
        return !position || parentLayout(doc, node).equals("absolute");
    }

    /** Whether a node may be dragged to a new position. */
    public static boolean canMove(UiDocument doc, UiNode node) {
        String layout = parentLayout(doc, node);
        return layout.equals(ROOT) || layout.equals("absolute") || layout.equals("anchor");
    }

    /** Whether a node's width may be dragged. Not inside tabs, forms or unknown layouts. */
    public static boolean canResizeWidth(UiDocument doc, UiNode node) {
        String layout = parentLayout(doc, node);
        return !layout.equals("tabs") && !layout.equals("form") && !layout.equals(OTHER);
    }

    /** Whether a node's height may be dragged. Not inside tabs or unknown layouts. */
    public static boolean canResizeHeight(UiDocument doc, UiNode node) {
        String layout = parentLayout(doc, node);
        return !layout.equals("tabs") && !layout.equals(OTHER);
    }

    /** Whether a node may be resized from any edge, not just the far ones. */
    public static boolean resizesFromAnyEdge(UiDocument doc, UiNode node) {
        return parentLayout(doc, node).equals("absolute");
    }

    /** Whether a node's size lives in its own {@code w}/{@code h} properties rather than its layout. */
    public static boolean sizesByProps(UiDocument doc, UiNode node) {
        String layout = parentLayout(doc, node);
        // && binds before ||, so absolute always qualifies. A root child qualifies only when it
        // already has w or h.
        return layout.equals("absolute") || layout.equals(ROOT) && (
                node.props().containsKey("w") || node.props().containsKey("h"));
    }

    /**
     * Carry a finished resize back to the document.
     *
     * @param width  whether the width was dragged; an untouched edge stays put
     * @param height likewise for the height
     */
    public static void setSize(UiDocument doc, UiNode node, int w, int h,
                               boolean width, boolean height) {
        String layout = parentLayout(doc, node);
        // Only the root node falls in this case, so resizing it resizes the document, keeping
        // whichever side was not dragged.
        if (layout.equals(ROOT) && !sizesByProps(doc, node)) {
            doc.size(width ? w : doc.width(), height ? h : doc.height());
        } else if (sizesByProps(doc, node)) {
            if (width) {
                node.prop("w", w);
            }
            if (height) {
                node.prop("h", h);
            }
        } else {
            if (width) {
                node.layout("width", w);
            }
            if (height) {
                node.layout("height", h);
            }
        }
    }

    /** Which layout keys a child of the given parent should show in the form. */
    public static List<String> layoutKeys(String parentLayout) {
        if (LINEAR.contains(parentLayout)) {
            return List.of("weight", "fill", "width", "height", "margin", "crossAlign");
        }
        return switch (parentLayout) {
            case "grid", "table" ->
                    List.of("column", "row", "columnSpan", "rowSpan", "anchor", "fill", "width", "height", "margin");
            case "flow" -> List.of("lineBreak", "width", "height", "margin");
            case "anchor" -> List.of("anchor", "offsetX", "offsetY", "width", "height", "fill");
            case "form" -> List.of("height");
            default -> List.of();
        };
    }

    // --- Offset positioning within the parent ----------------------------

    /** The in-parent position of a child, whichever it uses. */
    public static int[] position(UiDocument doc, UiNode node) {
        if (parentLayout(doc, node).equals("anchor")) {
            return new int[] {PropertySpec.asInt(node.layout().get("offsetX")),
                    PropertySpec.asInt(node.layout().get("offsetY"))};
        }
        return new int[] {PropertySpec.asInt(node.prop("x")), PropertySpec.asInt(node.prop("y"))};
    }

    /** Write a child's in-parent position. */
    public static void setPosition(UiDocument doc, UiNode node, int x, int y) {
        if (parentLayout(doc, node).equals("anchor")) {
            if (!node.layout().containsKey("anchor")) {
                node.layout("anchor", "top_left");
            }
            // Zero offsets are left out.
            node.layout("offsetX", x == 0 ? null : x);
            node.layout("offsetY", y == 0 ? null : y);
        } else {
            node.prop("x", x);
            node.prop("y", y);
        }
    }

    // --- Path addressing --------------------------------------------------

    /** The child-index path from {@code root} down to {@code node}. */
    public static List<Integer> pathOf(UiNode root, UiNode node) {
        List<Integer> path = new ArrayList<>();
        UiNode current = node;
        while (current != root) {
            UiNode parent = root.parentOf(current);
            if (parent == null) {
                return List.of(); // No longer in this tree.
            }
            // The index is prepended because the walk runs from the node up to the root. The root
            // itself gives an empty path.
            path.add(0, parent.children().indexOf(current));
            current = parent;
        }
        return path;
    }

    /** The node at a path, clamping each index to the children there and stopping early at a leaf. */
    @Nullable
    public static UiNode atPath(UiNode root, List<Integer> path) {
        UiNode current = root;
        for (int index : path) {
            // A path deeper than the tree stops at the last node that has no children.
            if (current.children().isEmpty()) {
                return current;
            }
            // Out-of-range indices are clamped, so a path from an edited tree still lands on a
            // nearby node.
            current = current.children().get(Math.min(Math.max(0, index), current.children().size() - 1));
        }
        return current;
    }

    // --- Tree helpers -----------------------------------------------------

    /** A fresh id, derived from a base name, distinct from any currently in use under root or others. */
    public static String uniqueId(UiNode root, String base, UiNode... others) {
        // "my-button" gives "my_button1". A number is always added, starting from 1.
        String clean = base.replaceAll("[^A-Za-z0-9_]", "_");
        int i = 1;
        while (root.findById(clean + i) != null || inUse(others, clean + i)) {
            i++;
        }
        return clean + i;
    }

    private static boolean inUse(UiNode[] roots, String id) {
        for (UiNode root : roots) {
            if (root.findById(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code ancestor} is, or contains, {@code node}. */
    public static boolean contains(UiNode ancestor, UiNode node) {
        if (ancestor == node) {
            return true;
        }
        for (UiNode child : ancestor.children()) {
            if (contains(child, node)) {
                return true;
            }
        }
        return false;
    }

    /** The outermost of the given nodes: those whose parent is not also among them. */
    public static List<UiNode> topLevel(UiNode root, Collection<UiNode> nodes) {
        List<UiNode> out = new ArrayList<>();
        collectTopLevel(root, nodes, out);
        return out;
    }

    private static void collectTopLevel(UiNode node, Collection<UiNode> nodes, List<UiNode> out) {
        for (UiNode child : node.children()) {
            // The walk does not go into a matched node, so selected descendants of a selected node
            // are left out. The root itself is never returned.
            if (nodes.contains(child)) {
                out.add(child);
            } else {
                collectTopLevel(child, nodes, out);
            }
        }
    }

    /** The list a node lives in — its parent's children, or the root's own for the root. */
    public static List<UiNode> siblingsOf(UiNode root, @Nullable UiNode node) {
        // A null node or the root gives the root's own children. The result is a copy, so editing
        // it does not change the tree.
        UiNode parent = node != null && node != root ? root.parentOf(node) : root;
        return parent == null ? List.of() : List.copyOf(parent.children());
    }

    /**
     * Move a set of nodes through their parent's order. Unselected nodes in the
     * way are stepped past, so a multi-selection never collapses into one span.
     *
     * @param delta -1 for earlier, +1 for later
     * @return whether anything moved
     */
    public static boolean shiftAmongSiblings(UiNode root, List<UiNode> group, int delta) {
        // Used as an ordered set, so each parent is visited once, in order of first appearance.
        Map<UiNode, Boolean> parents = new LinkedHashMap<>();
        for (UiNode node : group) {
            UiNode parent = root.parentOf(node);
            if (parent != null) {
                parents.put(parent, true);
            }
        }
        boolean changed = false;
        for (UiNode parent : parents.keySet()) {
            List<UiNode> children = parent.children();
            if (delta < 0) {
                // For [A, B*, C*] the front-to-back pass gives [B, A, C] and then [B, C, A]. The
                // block moves up as one, and a selected node already first stays put.
                for (int i = 1; i < children.size(); i++) {
                    if (group.contains(children.get(i)) && !group.contains(children.get(i - 1))) {
                        Collections.swap(children, i, i - 1);
                        changed = true;
                    }
                }
            } else {
                // Moving later goes back to front for the same reason.
                for (int i = children.size() - 2; i >= 0; i--) {
                    if (group.contains(children.get(i)) && !group.contains(children.get(i + 1))) {
                        Collections.swap(children, i, i + 1);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    // --- Clipboard --------------------------------------------------------

    /** One node, or a set, as clipboard / transfer JSON. */
    public static JsonElement nodesToJson(List<UiNode> nodes) {
        // One node travels as a bare object, while any other count becomes an array. Zero nodes
        // give an empty array.
        if (nodes.size() == 1) {
            return nodes.get(0).toJson();
        }
        JsonArray array = new JsonArray();
        for (UiNode node : nodes) {
            array.add(node.toJson());
        }
        return array;
    }

    /** Parse one node, a wrapped root document, or an array of nodes. Empty if unrecognised. */
    public static List<UiNode> nodesFromJson(JsonElement json) {
        List<UiNode> out = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                UiNode node = nodeFromJson(element);
                if (node == null) {
                    return List.of(); // All or nothing.
                }
                out.add(node);
            }
            return out;
        }
        UiNode node = nodeFromJson(json);
        if (node != null) {
            out.add(node);
        }
        return out;
    }

    /** A node might travel bare or wrapped in a full document. */
    @Nullable
    private static UiNode nodeFromJson(JsonElement json) {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        // A whole document is accepted by taking its root node.
        if (object.has("root") && object.get("root").isJsonObject()) {
            object = object.getAsJsonObject("root");
        }
        // An object with no "type" is not taken as a node.
        return object.has("type") ? UiNode.fromJson(object) : null;
    }
}
