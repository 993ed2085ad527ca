package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cell placement for panels that arrange children on a grid: explicit cells first, auto-placement
 * in order otherwise, and an auto-placed child never spills past the right edge.
 */
public interface CellLayout extends Layout {
    /** A child resolved to a concrete cell span. */
    record Placement(Widget widget, int column, int row, int columns, int rows) {}

    /** A child's requested cell; a negative column or row means unpositioned. */
    record Cell(int column, int row, int columns, int rows) {
        /**
         * Both coordinates must be non-negative; a cell with only a column set is still
         * auto-placed.
         */
        public boolean isExplicit() {
            return column >= 0 && row >= 0;
        }
        public boolean covers(int c, int r) {
            // Spans are half-open: column 2 with 3 columns covers 2, 3 and 4.
            return c >= column && c < column + columns && r >= row && r < row + rows;
        }
        public boolean overlaps(Cell other) {
            return column < other.column + other.columns && other.column < column + columns
                    && row < other.row + other.rows && other.row < row + rows;
        }
    }

    /**
     * How the content area was actually carved: each column's x and width, each row's y and height,
     * gaps excluded.
     */
    record Tracks(int[] columnStarts, int[] columnSizes, int[] rowStarts, int[] rowSizes) {
        public static Tracks of(int[] columnSizes, int[] rowSizes, Rect content, int gapX, int gapY) {
            return new Tracks(starts(columnSizes, content.x(), gapX), columnSizes,
                    starts(rowSizes, content.y(), gapY), rowSizes);
        }

        private static int[] starts(int[] sizes, int origin, int gap) {
            // Example: sizes [10, 20], origin 5, gap 2 give starts [5, 17].
            int[] starts = new int[sizes.length];
            int position = origin;
            for (int i = 0; i < sizes.length; i++) {
                starts[i] = position;
                position += sizes[i] + gap;
            }
            return starts;
        }

        public int columnCount() {
            return columnSizes.length;
        }

        public int rowCount() {
            return rowSizes.length;
        }

        /** The column containing {@code x}, or {@code -1} when the point is on no track. */
        public int columnAt(double x) {
            return trackAt(columnStarts, columnSizes, x);
        }

        /** The row containing {@code y}, or {@code -1} when the point is on no track. */
        public int rowAt(double y) {
            return trackAt(rowStarts, rowSizes, y);
        }

        /**
         * Scans from the last track, so a point in a gap counts as the track to its left. Only a
         * point before the first track or past the end of the last track gives -1. Starts [0, 12],
         * sizes [10, 10]: x=11 -> 0, x=22 -> -1.
         */
        private static int trackAt(int[] starts, int[] sizes, double position) {
            for (int i = starts.length - 1; i >= 0; i--) {
                if (position < starts[i]) {
                    continue;
                }
                return i == starts.length - 1 && position >= starts[i] + sizes[i] ? -1 : i;
            }
            return -1;
        }

        /** The bounds of a cell span, inner gaps included. */
        public Rect cell(int column, int row, int columns, int rows) {
            // Spans are not range-checked; a span past the track count throws. Columns at starts
            // [0, 12], sizes [10, 10], spanning 2 gives width 22, which includes the gap.
            int lastColumn = column + columns - 1;
            int lastRow = row + rows - 1;
            return new Rect(columnStarts[column], rowStarts[row],
                    columnStarts[lastColumn] + columnSizes[lastColumn] - columnStarts[column],
                    rowStarts[lastRow] + rowSizes[lastRow] - rowStarts[row]);
        }
    }

    /** Where each cell-positioned child will sit when this panel is laid out. */
    List<Placement> placements(Panel panel);

    /** The track rectangles a laid-out panel would use. */
    Tracks tracks(Panel panel, Rect content);

    /** Assigns every visible child a cell, auto-placing unpositioned ones. */
    static List<Placement> placeChildren(Panel panel, int columns) {
        List<Widget> visible = new ArrayList<>();
        List<Cell> requested = new ArrayList<>();
        for (Widget child : panel.children()) {
            if (!child.isVisible()) {
                continue;
            }
            LayoutData data = child.layoutData();
            visible.add(child);
            requested.add(new Cell(data.column(), data.row(), data.columnSpan(), data.rowSpan()));
        }
        // Cells stay index-aligned with visible, so result i belongs to visible child i.
        List<Cell> cells = assignCells(requested, columns);
        List<Placement> result = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            result.add(new Placement(visible.get(i), cell.column(), cell.row(), cell.columns(),
                    cell.rows()));
        }
        return result;
    }

    /**
     * The placement algorithm on spans alone: explicit cells are honoured first, auto children fill
     * the first free cells in order, with their column span clamped to {@code columns}.
     */
    static List<Cell> assignCells(List<Cell> requested, int columns) {
        // Explicit cells are claimed before any auto placement, so auto children flow around them
        // whatever the list order. Overlapping explicit cells are kept as given.
        Set<Long> occupied = new HashSet<>();
        for (Cell cell : requested) {
            if (cell.isExplicit()) {
                occupy(occupied, cell);
            }
        }
        List<Cell> result = new ArrayList<>();
        for (Cell cell : requested) {
            Cell placed = cell;
            if (!cell.isExplicit()) {
                // Clamping the span to columns means some row always has room, so the unbounded
                // scan ends. columns must be at least 1, or the modulo divides by zero.
                int span = Math.min(columns, cell.columns());
                for (int index = 0; ; index++) {
                    int col = index % columns;
                    int row = index / columns;
                    // Auto children never cross the right edge; rows grow downward without limit.
                    if (col + span <= columns && available(occupied, col, row, span, cell.rows())) {
                        placed = new Cell(col, row, span, cell.rows());
                        break;
                    }
                }
            }
            // Each placed cell is claimed at once, so later auto children skip it.
            occupy(occupied, placed);
            result.add(placed);
        }
        return result;
    }

    static int usedColumns(List<Placement> placements) {
        // An exclusive end, so explicit cells past the configured count widen the grid. It is 0
        // when there are no placements.
        return placements.stream().mapToInt(p -> p.column() + p.columns()).max().orElse(0);
    }

    static int usedRows(List<Placement> placements) {
        return placements.stream().mapToInt(p -> p.row() + p.rows()).max().orElse(0);
    }

    private static long cell(int col, int row) {
        // The row goes in the high 32 bits and the masked column in the low 32. The mask keeps a
        // negative column from sign-extending over the row.
        return ((long) row << 32) | (col & 0xFFFFFFFFL);
    }

    private static boolean available(Set<Long> occupied, int col, int row, int width, int height) {
        for (int y = row; y < row + height; y++) {
            for (int x = col; x < col + width; x++) {
                if (occupied.contains(cell(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void occupy(Set<Long> occupied, Cell placed) {
        for (int y = placed.row(); y < placed.row() + placed.rows(); y++) {
            for (int x = placed.column(); x < placed.column() + placed.columns(); x++) {
                occupied.add(cell(x, y));
            }
        }
    }
}
