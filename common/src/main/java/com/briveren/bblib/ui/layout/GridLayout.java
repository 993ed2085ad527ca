/*
 * Lays children out in a grid of equal columns and equal rows, with the grid itself taking the
 * placements from CellLayout.placeChildren. In fixed mode each track has the cell size; in split
 * mode the content width and height, minus the gaps, are shared across the tracks. Both apply and
 * measure recompute the placements, and the track count is never below the configured columns and
 * rows. In its cell, a child fills the cell, or it is capped to the cell and placed at its anchor.
 */
package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

import java.util.Arrays;
import java.util.List;

/**
 * Equal cells: either of a fixed size, with as many rows as the children need, or the content area
 * split into {@code columns} x {@code rows} (more rows when the children need them). Children are
 * placed as in {@link CellLayout}; in its cell a child fills it or sits at its anchor.
 */
public final class GridLayout implements CellLayout {
    private final int columns;
    private final int rows;
    /** 0 when the content area is split. */
    private final int cellWidth;
    private final int cellHeight;
    private final int gapX;
    private final int gapY;

    private GridLayout(int columns, int rows, int cellWidth, int cellHeight, int gapX, int gapY) {
        // Clamped to at least 1, so share never divides by zero.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.gapX = gapX;
        this.gapY = gapY;
    }

    public static GridLayout fixed(int columns, int cellWidth, int cellHeight, int gapX, int gapY) {
        // Fixed grids start with one row, and rows are added as the placements need them. A zero
        // or negative cell size becomes 0, and then isFixed is false, so the grid shares the
        // content area like a split one.
        return new GridLayout(columns, 1, Math.max(0, cellWidth), Math.max(0, cellHeight), gapX, gapY);
    }

    public static GridLayout split(int columns, int rows, int gapX, int gapY) {
        return new GridLayout(columns, rows, 0, 0, gapX, gapY);
    }

    private boolean isFixed() {
        return cellWidth > 0 && cellHeight > 0;
    }

    @Override
    public List<Placement> placements(Panel panel) {
        return CellLayout.placeChildren(panel, columns);
    }

    @Override
    public Tracks tracks(Panel panel, Rect content) {
        // The private overload lets apply reuse the placements it already computed.
        return tracks(placements(panel), content);
    }

    private Tracks tracks(List<Placement> placements, Rect content) {
        // At least the configured counts, or more when the placements reach further.
        int columnCount = Math.max(columns, CellLayout.usedColumns(placements));
        int rowCount = Math.max(rows, CellLayout.usedRows(placements));
        return isFixed()
                ? Tracks.of(repeat(columnCount, cellWidth), repeat(rowCount, cellHeight), content, gapX, gapY)
                : Tracks.of(share(content.w(), columnCount, gapX), share(content.h(), rowCount, gapY), content, gapX, gapY);
    }

    private static int[] repeat(int count, int size) {
        int[] sizes = new int[count];
        Arrays.fill(sizes, size);
        return sizes;
    }

    /** The space after the gaps in equal tracks; rounding the running end keeps the total exact. */
    private static int[] share(int space, int count, int gap) {
        // Gaps larger than the space leave 0 to share, so every track gets size 0.
        int spare = Math.max(0, space - gap * (count - 1));
        int[] sizes = new int[count];
        int assigned = 0;
        for (int i = 0; i < count; i++) {
            // For example, space 100, 3 tracks and gap 4 leave 92; the running ends round to 31,
            // 61 and 92, which gives sizes 31, 30 and 31.
            int end = Math.round(spare * (i + 1) / (float) count);
            sizes[i] = end - assigned;
            assigned = end;
        }
        return sizes;
    }

    @Override
    public void apply(Panel panel, Rect content) {
        List<Placement> placements = placements(panel);
        Tracks tracks = tracks(placements, content);
        for (Placement placement : placements) {
            Widget child = placement.widget();
            LayoutData data = child.layoutData();
            // The cell spans the placement's columns and rows, including the gaps between them,
            // before the margin is taken off.
            Rect cell = tracks.cell(placement.column(), placement.row(), placement.columns(), placement.rows())
                    .inset(data.margin());
            Size size = Layout.childSize(child);
            // A child whose size is non-positive in both directions fills the cell rather than
            // collapsing to nothing.
            if (data.fill() || (size.w() <= 0 && size.h() <= 0)) {
                child.setBounds(cell);
            } else {
                // A fixed width is kept even when it exceeds the cell; otherwise the width is
                // capped to the cell.
                int w = data.fixedW() >= 0 ? data.fixedW() : Math.min(size.w(), cell.w());
                // The height is asked for at the chosen width, so content that wraps can grow
                // taller, but it is still capped by the cell.
                int h = data.fixedH() >= 0 ? data.fixedH() : Math.min(Layout.childMain(child, Axis.VERTICAL, w), cell.h());
                child.setBounds(data.anchor().place(cell, w, h, data.offsetX(), data.offsetY()));
            }
        }
    }

    /** Fixed cells as they are; split cells as large as the largest single-cell child. */
    @Override
    public Size measure(Panel panel) {
        List<Placement> placements = placements(panel);
        int columnCount = Math.max(columns, CellLayout.usedColumns(placements));
        int rowCount = Math.max(rows, CellLayout.usedRows(placements));
        int cellW = cellWidth;
        int cellH = cellHeight;
        if (!isFixed()) {
            for (Placement placement : placements) {
                Size size = Layout.childSize(placement.widget());
                LayoutData data = placement.widget().layoutData();
                // Only children in a single column or row size the cells, so a spanning child does
                // not inflate every track.
                if (placement.columns() == 1) cellW = Math.max(cellW, size.w() + data.margin().horizontal());
                if (placement.rows() == 1) cellH = Math.max(cellH, size.h() + data.margin().vertical());
            }
        }
        // For example, 3 columns of 40 with gap 4 give 3 × 40 + 2 × 4 = 128.
        return new Size(columnCount * cellW + gapX * (columnCount - 1), rowCount * cellH + gapY * (rowCount - 1));
    }
}
