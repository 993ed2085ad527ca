package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Axis;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Every child is a {@code columnSpan} x {@code rowSpan} block of table cells. By default a child
 * lands in the next free cell in order; a {@code column}/{@code row} at or past 0 pins it to a
 * specific cell. Columns and rows each honour an optional sizing scheme:
 * <ul>
 *   <li>fixed ({@code "96"}) — exact pixels;</li>
 *   <li>{@linkplain TrackSize#star proportional} ({@code "1*"}, {@code "2*"}) — shares of the
 *       available space;</li>
 *   <li>{@linkplain TrackSize#AUTO content-sized} (empty entry, {@code "auto"}, or no entry) —
 *       fits its widest single-span child.</li>
 * </ul>
 * The table's measured size along an axis is the sum of its track sizes plus the gaps.
 */
public final class TableLayout implements CellLayout {
    /**
     * A real available size of -1 would also be treated as measuring.
     */
    private static final int MEASURING = -1;

    private final int columns;
    private final int rows;
    private List<TrackSize> columnSizes = List.of();
    private List<TrackSize> rowSizes = List.of();
    private int gapX;
    private int gapY;
    private int emptyTrackSize;

    private TableLayout(int columns, int rows) {
        // A table always has at least one column and one row.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }

    public static TableLayout create(int columns, int rows) {
        return new TableLayout(columns, rows);
    }

    public TableLayout gap(int gapX, int gapY) {
        this.gapX = gapX;
        this.gapY = gapY;
        return this;
    }

    /** Size given to an empty content-sized track; 0 leaves it collapsed. */
    public TableLayout emptyTrackSize(int size) {
        this.emptyTrackSize = Math.max(0, size);
        return this;
    }

    public TableLayout columnSizes(String schemes) {
        this.columnSizes = TrackSize.parseList(schemes);
        return this;
    }

    public TableLayout rowSizes(String schemes) {
        this.rowSizes = TrackSize.parseList(schemes);
        return this;
    }

    @Override
    public void apply(Panel panel, Rect content) {
        List<Placement> placements = placements(panel);
        Tracks tracks = solve(placements, content, content.w(), content.h());
        for (Placement placement : placements) {
            Widget child = placement.widget();
            LayoutData data = child.layoutData();
            Rect cell = tracks.cell(placement.column(), placement.row(), placement.columns(),
                    placement.rows()).inset(data.margin());
            Size size = Layout.childSize(child);
            // Filling children, and children with no preferred size, take the whole cell after
            // margins.
            if (data.fill() || (size.w() <= 0 && size.h() <= 0)) {
                child.setBounds(cell);
            } else {
                // A fixed size is used as given, but a preferred size is clamped to the cell.
                int w = data.fixedW() >= 0 ? data.fixedW() : Math.min(size.w(), cell.w());
                int h = data.fixedH() >= 0 ? data.fixedH() : Math.min(
                        Layout.childMain(child, Axis.VERTICAL, w), cell.h());
                child.setBounds(data.anchor().place(cell, w, h, data.offsetX(), data.offsetY()));
            }
        }
    }

    @Override
    public Size measure(Panel panel) {
        // Only track sizes are used when measuring, so the content origin does not matter.
        Tracks tracks = solve(placements(panel), Rect.EMPTY, MEASURING, MEASURING);
        return new Size(total(tracks.columnSizes(), gapX), total(tracks.rowSizes(), gapY));
    }

    /** Where each cell-positioned child will sit in this panel's grid. */
    @Override
    public List<Placement> placements(Panel panel) {
        return CellLayout.placeChildren(panel, columns);
    }

    // -------------------------------------------------------------------------
    // Track sizing
    // -------------------------------------------------------------------------

    /** One cell-spanning child's demand along an axis. */
    private record Extent(int start, int span, int size) {}

    /** Solves both axes against a concrete content rect and returns the resulting tracks. */
    @Override
    public Tracks tracks(Panel panel, Rect content) {
        return solve(placements(panel), content, content.w(), content.h());
    }

    /**
     * @param availableW available content width, or {@link #MEASURING} to size content-first
     */
    private Tracks solve(List<Placement> placements, Rect content, int availableW, int availableH) {
        List<Extent> widths = new ArrayList<>();
        for (Placement placement : placements) {
            Widget child = placement.widget();
            widths.add(new Extent(placement.column(), placement.columns(),
                    Layout.childSize(child).w() + child.layoutData().margin().horizontal()));
        }
        // Explicit cells past the configured columns add tracks instead of being dropped.
        int columnCount = Math.max(columns, CellLayout.usedColumns(placements));
        int[] columnTracks = solveAxis(columnSizes, columnCount, availableW, gapX,
                emptyTrackSize, widths);

        // Heights depend on solved column widths, so columns must be solved first.
        List<Extent> heights = new ArrayList<>();
        for (Placement placement : placements) {
            Widget child = placement.widget();
            // Starting at -gapX gives n tracks n-1 gaps: columns 30 and 40 with gap 4 span 74.
            int spanned = -gapX;
            for (int i = placement.column(); i < placement.column() + placement.columns(); i++) {
                spanned += columnTracks[i] + gapX;
            }
            int inner = Math.max(0, spanned - child.layoutData().margin().horizontal());
            int width = child.layoutData().fixedW() >= 0 ? child.layoutData().fixedW() : inner;
            heights.add(new Extent(placement.row(), placement.rows(),
                    Layout.childMain(child, Axis.VERTICAL, width) + child.layoutData().margin().vertical()));
        }
        int rowCount = Math.max(rows, CellLayout.usedRows(placements));
        int[] rowTracks = solveAxis(rowSizes, rowCount, availableH, gapY, emptyTrackSize,
                heights);
        return Tracks.of(columnTracks, rowTracks, content, gapX, gapY);
    }

    /**
     * Resolves one axis.
     *
     * @param definitions configured track schemes; unset tracks are {@link TrackSize#AUTO}
     * @param available   space to share, or {@link #MEASURING}
     */
    private static int[] solveAxis(List<TrackSize> definitions, int count, int available, int gap,
                                     int emptyTrackSize, List<Extent> extents) {
        boolean measuring = available == MEASURING;
        TrackSize[] kinds = new TrackSize[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            // Definitions beyond count are ignored; missing ones become AUTO.
            kinds[i] = i < definitions.size() ? definitions.get(i) : TrackSize.AUTO;
            if (kinds[i].kind() == TrackSize.Kind.FIXED) {
                sizes[i] = (int) kinds[i].value();
            }
        }

        // Single-span children grow the content-sized tracks they cover: fixed columns hold their
        // sizes, star columns defer to the weighted fill when there is space to share.
        for (Extent extent : extents) {
            // Single spans go first, so span growth only adds what the sized tracks still lack.
            if (extent.span() == 1 && followsContent(kinds[extent.start()], measuring)) {
                sizes[extent.start()] = Math.max(sizes[extent.start()], extent.size());
            }
        }
        // Spans widen their content-following tracks only when the known supply cannot host them;
        // star tracks are exempt while space is still to be shared, flexing instead.
        for (Extent extent : extents) {
            if (extent.span() > 1) {
                growForSpan(extent, kinds, sizes, gap, measuring);
            }
        }
        // Empty content-sized tracks take the configured empty size.
        for (int i = 0; i < count; i++) {
            // Fixed tracks of 0 stay 0 because they do not follow content.
            if (sizes[i] == 0 && followsContent(kinds[i], measuring)) {
                sizes[i] = emptyTrackSize;
            }
        }
        // When measuring, star tracks were sized like AUTO and no fill happens.
        if (!measuring) {
            shareSpace(kinds, sizes, available, gap);
        }
        return sizes;
    }

    private static boolean followsContent(TrackSize kind, boolean measuring) {
        return kind.kind() == TrackSize.Kind.AUTO
                || (measuring && kind.kind() == TrackSize.Kind.STAR);
    }

    /**
     * Widens the last content-following track of a span only when the tracks it covers cannot host
     * the child.
     */
    private static void growForSpan(Extent extent, TrackSize[] kinds, int[] tracks, int gap,
                                     boolean measuring) {
        // Used includes the inner gaps. Tracks 10 and 10 with gap 4 give 24, so a 30-wide child
        // grows the last content track by 6.
        int used = gap * (extent.span() - 1);
        int target = -1;
        for (int i = extent.start(); i < extent.start() + extent.span(); i++) {
            used += tracks[i];
            if (kinds[i].kind() == TrackSize.Kind.STAR && !measuring) {
                // One star track anywhere in the span stops growth for the whole span, including
                // its AUTO tracks.
                return; // star tracks flex during the fill
            }
            if (followsContent(kinds[i], measuring)) {
                target = i;
            }
        }
        if (target >= 0 && extent.size() > used) {
            tracks[target] += extent.size() - used;
        }
    }

    /** Shares remaining space between star tracks by weight, rounding each boundary cumulatively. */
    private static void shareSpace(TrackSize[] kinds, int[] sizes, int available, int gap) {
        float weight = 0f;
        int spare = available - gap * (sizes.length - 1);
        for (int i = 0; i < sizes.length; i++) {
            if (kinds[i].kind() == TrackSize.Kind.STAR) {
                weight += kinds[i].value();
            } else {
                spare -= sizes[i];
            }
        }
        // Without star weight or spare space, star tracks keep their size of 0.
        if (weight <= 0f || spare <= 0) {
            return;
        }
        float passed = 0f;
        int assigned = 0;
        for (int i = 0; i < sizes.length; i++) {
            if (kinds[i].kind() == TrackSize.Kind.STAR) {
                passed += kinds[i].value();
                // Rounding cumulative ends makes the star sizes add up to exactly spare. Spare 10
                // over three equal stars gives ends 3, 7, 10 and sizes 3, 4, 3.
                int end = Math.round(spare * passed / weight);
                sizes[i] = end - assigned;
                assigned = end;
            }
        }
    }

    private static int total(int[] sizes, int gap) {
        // An axis with no tracks totals 0.
        int total = gap * Math.max(0, sizes.length - 1);
        for (int size : sizes) {
            total += size;
        }
        return total;
    }
}
