/*
 * Keeps an ordered list of entries alongside the panel's children, so every widget a form method
 * adds is both a child and an entry. The add methods and setters call requestLayout. RowsLayout
 * then walks the entries in order and skips any whose widget is hidden. It stacks the rest
 * vertically: rows put their label in a shared left column with the control beside it, while
 * sections, full-width controls and button bars span the whole content width. measure sums heights
 * the same way apply places them, so the measured height matches the laid-out height.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A two-column form layout: dim label column left, controls right, optional section headers. */
public class FormRows extends Panel {
    /** Height of a row label, centered against its control. */
    public static final int LABEL_HEIGHT = 9;
    /** Height of a section header row. */
    public static final int SECTION_HEIGHT = 12;

    /**
     * Only ROW entries use the label column; the other kinds are laid out across the full content
     * width.
     */
    public enum Kind { ROW, SECTION, FULL, BUTTONS }

    /**
     * A height of zero or less means heightOf derives it; only ROW entries carry a non-null label.
     */
    public record Entry(Kind kind, @Nullable Label label, Widget widget, int height) {
        @Nullable
        public Label label() {
            return label;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    private int gap = 4;
    private int labelGap = 6;
    private int sectionGap = 4;
    private int rowHeight = 14;
    /**
     * Any negative value means the column width is computed from labels; any value from zero up,
     * including zero, fixes it.
     */
    private int labelWidth = -1;

    public FormRows() {
        layout(new RowsLayout());
    }

    public FormRows gap(int gap) {
        this.gap = Math.max(0, gap);
        requestLayout();
        return this;
    }

    public FormRows labelGap(int gap) {
        this.labelGap = Math.max(0, gap);
        requestLayout();
        return this;
    }

    public FormRows sectionGap(int gap) {
        this.sectionGap = Math.max(0, gap);
        requestLayout();
        return this;
    }

    public FormRows rowHeight(int height) {
        this.rowHeight = Math.max(1, height);
        requestLayout();
        return this;
    }

    /** Fixes the label-column width; by default it is the widest label's preferred width. */
    public FormRows labelWidth(int width) {
        this.labelWidth = width;
        requestLayout();
        return this;
    }

    public FormRows row(String label, Widget control) {
        return row(Component.literal(label), control, 0);
    }

    public FormRows row(Component label, Widget control) {
        return row(label, control, 0);
    }

    public FormRows row(Component label, Widget control, int height) {
        Label l = new Label(label).dim();
        // Hiding the control also hides its label, and layout skips the entry because it checks
        // the control's visibility.
        l.visibleWhen(control::isVisible);
        add(l);
        add(control);
        entries.add(new Entry(Kind.ROW, l, control, height));
        requestLayout();
        return this;
    }

    /** A full-width section header. */
    public FormRows section(String title) {
        return section(Component.literal(title));
    }

    public FormRows section(Component title) {
        Label header = new Label(title).header(true);
        add(header);
        entries.add(new Entry(Kind.SECTION, null, header, SECTION_HEIGHT));
        requestLayout();
        return this;
    }

    /** A full-width control without a label column. */
    public FormRows full(Widget control) {
        return full(control, 0);
    }

    public FormRows full(Widget control, int height) {
        add(control);
        entries.add(new Entry(Kind.FULL, null, control, height));
        requestLayout();
        return this;
    }

    /** A full-width button bar, aligned to the content end. */
    public FormRows buttons(Widget... buttons) {
        Panel bar = new Panel().layout(LinearLayout.horizontal(4)
                .mainAlign(Align.END).crossAlign(Align.CENTER));
        for (Widget button : buttons) {
            // Each button and the bar entry take the rowHeight current at this call, so a later
            // rowHeight change does not resize existing bars.
            bar.add(button, LayoutData.create().height(rowHeight));
        }
        add(bar);
        entries.add(new Entry(Kind.BUTTONS, null, bar, rowHeight));
        requestLayout();
        return this;
    }

    @Override
    public void remove(Widget child) {
        // The match is found before the child is detached, and a row's label is removed together
        // with its control so no orphan label remains.
        Entry match = null;
        for (Entry entry : entries) {
            if (entry.widget() == child) {
                match = entry;
                break;
            }
        }
        super.remove(child);
        if (match != null) {
            entries.remove(match);
            if (match.label() != null) {
                super.remove(match.label());
            }
        }
    }

    @Override
    public void clear() {
        // Entries are cleared together with the children, so layout never positions widgets that
        // are no longer attached.
        super.clear();
        entries.clear();
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /** The row label of {@code control}, or null if it has none (sections, fulls, button bars). */
    @Nullable
    public Label labelOf(Widget control) {
        for (Entry entry : entries) {
            if (entry.widget() == control) {
                return entry.label();
            }
        }
        return null;
    }

    /** The label column width in effect: the fixed override, or the widest visible label. */
    public int resolvedLabelWidth() {
        if (labelWidth >= 0) {
            return labelWidth;
        }
        int widest = 0;
        for (Entry entry : entries) {
            if (entry.kind() == Kind.ROW && entry.label() != null && entry.widget().isVisible()) {
                // Only rows with a visible control count, so hiding the row with the widest label
                // narrows the column.
                widest = Math.max(widest, entry.label().preferredSize().w());
            }
        }
        return widest;
    }

    /**
     * Precedence is explicit entry height, then a fixed layout height, then the preferred height;
     * with rowHeight 14, a row control preferring 9 gets 14, while a full-width control preferring
     * 30 gets 30, or 14 if it prefers 0.
     */
    private int heightOf(Entry entry) {
        if (entry.height() > 0) {
            return entry.height();
        }
        LayoutData data = entry.widget().layoutData();
        if (data.fixedH() >= 0) {
            return data.fixedH();
        }
        int preferred = entry.widget().preferredSize().h();
        // Full-width controls take their preferred height; others get at least the row height.
        if (entry.kind() == Kind.FULL && preferred > 0) {
            return preferred;
        }
        return Math.max(rowHeight, preferred);
    }

    private final class RowsLayout implements Layout {
        @Override
        public void apply(Panel panel, Rect content) {
            int labelW = resolvedLabelWidth();
            // With content.x 10, labelW 40 and labelGap 6, controls start at 56; with no label
            // column the gap is dropped and controls start at content.x.
            int controlX = content.x() + labelW + (labelW > 0 ? labelGap : 0);
            int y = content.y();
            boolean first = true;
            for (Entry entry : entries) {
                Widget widget = entry.widget();
                if (!widget.isVisible()) {
                    continue;
                }
                if (!first) {
                    // Gaps go only between visible entries, so the first one sits at the top; with
                    // defaults a section gets 4 + 4 = 8 above it.
                    y += gap + (entry.kind() == Kind.SECTION ? sectionGap : 0);
                }
                first = false;
                int h = heightOf(entry);
                if (entry.kind() == Kind.ROW) {
                    int available = Math.max(0, content.right() - controlX);
                    int fixedW = widget.layoutData().fixedW();
                    // A fixed control width is capped to the space right of the label column,
                    // never widened past it.
                    int w = fixedW >= 0 ? Math.min(fixedW, available) : available;
                    if (entry.label() != null) {
                        // Integer division centers the label: with h 14 it sits (14 - 9) / 2 = 2
                        // below the row top.
                        entry.label().setBounds(new Rect(content.x(), y + (h - LABEL_HEIGHT) / 2, labelW, LABEL_HEIGHT));
                    }
                    widget.setBounds(new Rect(controlX, y, w, h));
                } else {
                    widget.setBounds(new Rect(content.x(), y, content.w(), h));
                }
                y += h;
            }
        }

        @Override
        public Size measure(Panel panel) {
            int labelW = resolvedLabelWidth();
            int width = 0;
            int height = 0;
            boolean first = true;
            for (Entry entry : entries) {
                Widget widget = entry.widget();
                if (!widget.isVisible()) {
                    continue;
                }
                if (!first) {
                    height += gap + (entry.kind() == Kind.SECTION ? sectionGap : 0);
                }
                first = false;
                height += heightOf(entry);
                int w = widget.preferredSize().w();
                if (entry.kind() == Kind.ROW) {
                    w += labelW + (labelW > 0 ? labelGap : 0);
                }
                width = Math.max(width, w);
            }
            return new Size(width, height);
        }
    }
}
