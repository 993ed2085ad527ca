package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A scrolling list of rows of equal height, drawn by a {@link RowRenderer}. The items come from a
 * supplier: without a filter they are read live; with one, the rows passing it are kept until
 * {@link #invalidateFilter()}. A left press selects a row; rows can be dragged out of the list
 * through a {@link RowDrag}.
 */
public class ListView<T> extends Widget {
    /** How far a press moves before it turns into a row drag. */
    public static final int DRAG_THRESHOLD = 3;
    /** During a drag, the band along the top and bottom edges that scrolls the list. */
    public static final int EDGE = 8;

    /** Draws one row; {@code row} is in the list's local pixels. */
    @FunctionalInterface
    public interface RowRenderer<T> {
        void render(UiGraphics g, T item, int index, Rect row, boolean hovered, boolean selected);
    }

    /**
     * Rows dragged out of the list. A press that moves {@link #DRAG_THRESHOLD} pixels begins a
     * drag; a release without one is a click. Positions are in screen space.
     */
    public interface RowDrag<T> {
        /** The press on {@code row} turned into a drag; false refuses it. */
        boolean begin(T row);

        void moved(double screenX, double screenY);

        void dropped(double screenX, double screenY);

        /** Pressed and released on {@code row} without dragging. */
        void clicked(T row);
    }

    private final Supplier<List<T>> items;
    private final RowRenderer<T> renderer;
    private int rowHeight = 12;
    @Nullable private Predicate<T> filter;
    @Nullable private List<T> filtered;
    @Nullable private Component emptyText;
    @Nullable private Function<T, List<Component>> rowTooltip;
    private boolean selectable = true;
    private boolean background = true;
    @Nullable private Consumer<T> onSelect;
    @Nullable private BiConsumer<T, Integer> onClick;
    @Nullable private BiConsumer<T, Integer> onDoubleClick;
    @Nullable private RowDrag<T> rowDrag;

    @Nullable private T selected;
    private int scroll;
    private boolean revealPending;
    private int hoverIndex = -1;
    // The row a left press is on, until its release; then whether it became a drag.
    @Nullable private T pressed;
    private double pressX;
    private double pressY;
    private boolean dragging;
    private boolean dragRefused;

    public ListView(Supplier<List<T>> items, RowRenderer<T> renderer) {
        this.items = items;
        this.renderer = renderer;
    }

    /** Rows of text, tinted when hovered or selected. */
    public static <T> ListView<T> simple(Supplier<List<T>> items, Function<T, Component> labeler) {
        return new ListView<>(items, (g, item, index, row, hovered, selected) -> {
            if (selected) {
                Painter.selectionTint(g, row);
            } else if (hovered) {
                Painter.hoverTint(g, row);
            }
            g.text(labeler.apply(item), row.x() + 3, row.y() + (row.h() - 8) / 2, g.color(ColorToken.TEXT));
        });
    }

    public ListView<T> rowHeight(int rowHeight) {
        this.rowHeight = Math.max(1, rowHeight);
        return this;
    }

    public ListView<T> filter(@Nullable Predicate<T> filter) {
        this.filter = filter;
        invalidateFilter();
        return this;
    }

    /** Shown when there are no rows. */
    public ListView<T> emptyText(@Nullable Component text) {
        this.emptyText = text;
        return this;
    }

    public ListView<T> rowTooltip(@Nullable Function<T, List<Component>> rowTooltip) {
        this.rowTooltip = rowTooltip;
        return this;
    }

    /** Off: presses select nothing (the listeners still run). */
    public ListView<T> selectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    /** The inset backdrop and its 1-pixel frame; off for a list on a panel that has one. */
    public ListView<T> background(boolean background) {
        this.background = background;
        return this;
    }

    /** Runs when a left press selects a row. */
    public ListView<T> onSelect(@Nullable Consumer<T> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    /** Runs on a press on a row, with the mouse button. */
    public ListView<T> onClick(@Nullable BiConsumer<T, Integer> onClick) {
        this.onClick = onClick;
        return this;
    }

    public ListView<T> onDoubleClick(@Nullable BiConsumer<T, Integer> onDoubleClick) {
        this.onDoubleClick = onDoubleClick;
        return this;
    }

    public ListView<T> rowDrag(@Nullable RowDrag<T> rowDrag) {
        this.rowDrag = rowDrag;
        return this;
    }

    // --- rows and selection ---

    private List<T> rows() {
        if (filter == null) return items.get();
        if (filtered == null) {
            filtered = items.get().stream().filter(filter).toList();
        }
        return filtered;
    }

    /** Reads the items again and filters them; a selected item that is no longer shown is dropped. */
    public void invalidateFilter() {
        filtered = null;
        if (selected != null && !rows().contains(selected)) {
            selected = null;
        }
        scroll = Math.min(scroll, maxScroll());
    }

    @Nullable
    public T selectedItem() {
        return selected;
    }

    /** Selects an item without running onSelect, and scrolls it into view. */
    public void selectItem(@Nullable T item) {
        selectItem(item, false);
    }

    /** Selects an item and scrolls it into view; with {@code notify}, onSelect runs as after a click. */
    public void selectItem(@Nullable T item, boolean notify) {
        selected = item;
        revealSelection();
        if (notify && item != null && onSelect != null) {
            onSelect.accept(item);
        }
    }

    public void clearSelection() {
        selected = null;
    }

    /** Scrolls the selected row into view; before the list has a size, once it has one. */
    public void revealSelection() {
        int index = selected == null ? -1 : rows().indexOf(selected);
        if (index < 0) return;
        if (height() == 0) {
            revealPending = true;
            return;
        }
        revealPending = false;
        int top = index * rowHeight;
        int view = inner().h();
        if (top < scroll) {
            scroll = top;
        } else if (top + rowHeight > scroll + view) {
            scroll = Math.min(top + rowHeight - view, maxScroll());
        }
    }

    // --- geometry ---

    private Rect inner() {
        return background ? localRect().inset(Insets.all(1)) : localRect();
    }

    private int maxScroll() {
        return Math.max(0, rows().size() * rowHeight - inner().h());
    }

    /** The row at a local point, or -1. */
    public int indexAt(double lx, double ly) {
        Rect in = inner();
        if (!in.contains(lx, ly)) return -1;
        int index = (int) Math.floor((ly - in.y() + scroll) / rowHeight);
        return index < rows().size() ? index : -1;
    }

    /** A row's rectangle in local pixels, as scrolled. */
    public Rect rowRect(int index) {
        Rect in = inner();
        return new Rect(in.x(), in.y() + index * rowHeight - scroll, in.w(), rowHeight);
    }

    /**
     * During a drag, called each tick with the pointer: scrolls a little when it is near the top
     * or bottom edge. True when it scrolled.
     */
    public boolean scrollNearEdge(double lx, double ly) {
        Rect in = inner();
        if (lx < 0 || lx >= width()) return false;
        int before = scroll;
        if (ly >= in.y() - EDGE && ly < in.y() + EDGE) {
            scroll = Math.max(0, scroll - EDGE / 2);
        } else if (ly >= in.bottom() - EDGE && ly < in.bottom() + EDGE) {
            scroll = Math.min(maxScroll(), scroll + EDGE / 2);
        }
        return scroll != before;
    }

    // --- input ---

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        int index = indexAt(lx, ly);
        if (index < 0) return false;
        T item = rows().get(index);
        if (button == 0) {
            pressed = item;
            pressX = lx;
            pressY = ly;
            dragging = false;
            dragRefused = false;
            if (selectable) {
                selected = item;
                if (onSelect != null) {
                    onSelect.accept(item);
                }
            }
        }
        if (onClick != null) {
            onClick.accept(item, button);
        }
        return true;
    }

    @Override
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        if (pressed == null || rowDrag == null) return false;
        if (!dragging) {
            if (dragRefused || Math.abs(lx - pressX) < DRAG_THRESHOLD && Math.abs(ly - pressY) < DRAG_THRESHOLD) {
                return true;
            }
            if (!rowDrag.begin(pressed)) {
                dragRefused = true;
                return true;
            }
            dragging = true;
        }
        rowDrag.moved(toScreenX(lx), toScreenY(ly));
        return true;
    }

    @Override
    protected boolean onMouseReleased(double lx, double ly, int button) {
        T item = pressed;
        boolean dropped = dragging;
        pressed = null;
        dragging = false;
        if (item == null || rowDrag == null) return false;
        if (dropped) {
            rowDrag.dropped(toScreenX(lx), toScreenY(ly));
        } else {
            // A click is a release back on the pressed row.
            int index = indexAt(lx, ly);
            if (index >= 0 && Objects.equals(rows().get(index), item)) {
                rowDrag.clicked(item);
            }
        }
        return true;
    }

    /** Forgets the press, so its release neither drops nor clicks. */
    public void cancelRowDrag() {
        pressed = null;
        dragging = false;
    }

    @Override
    protected boolean onMouseDoubleClicked(double lx, double ly, int button) {
        int index = indexAt(lx, ly);
        if (index < 0) return false;
        if (onDoubleClick != null) {
            onDoubleClick.accept(rows().get(index), button);
        }
        return true;
    }

    @Override
    protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        int max = maxScroll();
        if (max == 0) return false;
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.round(scrollY * rowHeight * 2)));
        return true;
    }

    @Override
    public void updateHover(double lx, double ly) {
        super.updateHover(lx, ly);
        hoverIndex = isHovered() ? indexAt(lx, ly) : -1;
    }

    @Override
    public void clearHover() {
        super.clearHover();
        hoverIndex = -1;
    }

    @Override
    public List<Component> tooltipLines() {
        List<T> rows = rows();
        if (rowTooltip != null && hoverIndex >= 0 && hoverIndex < rows.size()) {
            List<Component> lines = rowTooltip.apply(rows.get(hoverIndex));
            if (lines != null && !lines.isEmpty()) return lines;
        }
        return super.tooltipLines();
    }

    // --- painting ---

    @Override
    protected void paint(UiGraphics g) {
        if (revealPending) {
            revealSelection();
        }
        List<T> rows = rows();
        scroll = Math.min(scroll, maxScroll());
        Rect in = inner();
        if (background) {
            g.fill(localRect(), g.color(ColorToken.INSET_BG));
            g.outline(localRect(), g.color(ColorToken.BORDER));
        }
        if (rows.isEmpty() && emptyText != null) {
            g.text(emptyText, in.x() + 3, in.y() + 2, g.color(ColorToken.TEXT_DIM));
            return;
        }
        g.pushScissor(in);
        try {
            int last = Math.min(rows.size() - 1, (scroll + in.h() - 1) / rowHeight);
            for (int i = scroll / rowHeight; i <= last; i++) {
                T item = rows.get(i);
                renderer.render(g, item, i, rowRect(i), i == hoverIndex, selectable && Objects.equals(item, selected));
            }
        } finally {
            g.popScissor();
        }
        int max = maxScroll();
        if (max > 0) {
            int thumb = Math.max(8, in.h() * in.h() / (in.h() + max));
            int y = in.y() + (in.h() - thumb) * scroll / max;
            g.fill(new Rect(in.right() - 2, y, 2, thumb), g.color(ColorToken.ACCENT_DIM));
        }
    }
}
