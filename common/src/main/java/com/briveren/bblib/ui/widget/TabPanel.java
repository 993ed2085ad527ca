/*
 * Keeps a tab list parallel to the children. addTab records the title, adds the content to fill
 * the panel, and makes that content visible only while its tab is selected. chromeInsets reserves
 * the strip above the content. tabRect lays titles out left to right from the base insets, and
 * both the click handler and paintBackground use it, so the hit areas match what is drawn. remove
 * and clear keep the tab list and the selection in step with the children.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Tabs: a strip of titles on top and, below it, the content of the selected tab. The children
 * are the tabs' contents, in tab order; the others are hidden, so they take no input.
 */
public class TabPanel extends Panel {
    public static final int TAB_HEIGHT = 14;

    public record Tab(Component title, Widget content) {
    }

    private final List<Tab> tabs = new ArrayList<>();
    private int selected;

    /** Adds a tab; its content fills the area under the strip, whatever layout data it had. */
    public TabPanel addTab(Component title, Widget content) {
        tabs.add(new Tab(title, content));
        // The supplier reads tabs and selected each time, so showing another tab needs no change
        // to the children. The size test makes an empty list hide everything instead of throwing.
        content.visibleWhen(() -> selected < tabs.size() && tabs.get(selected).content() == content);
        // Any layout data the content had is replaced by filled.
        add(content, LayoutData.filled());
        return this;
    }

    public List<Tab> tabs() {
        return Collections.unmodifiableList(tabs);
    }

    public int selectedIndex() {
        return selected;
    }

    /** Shows the tab at {@code index}; an index out of range does nothing. */
    public void select(int index) {
        if (index >= 0 && index < tabs.size()) {
            selected = index;
            // The visible child changes, so the layout is marked stale.
            invalidateLayout();
        }
    }

    @Override
    public void remove(Widget child) {
        // Tabs are matched by identity. A child that is no tab's content is only removed from the
        // children.
        tabs.removeIf(tab -> tab.content() == child);
        // Keeps selected a valid index. Example: with three tabs and the third selected (2),
        // removing one clamps it to 1. With no tabs left, -1 is raised to 0.
        selected = Math.max(0, Math.min(selected, tabs.size() - 1));
        super.remove(child);
    }

    @Override
    public void clear() {
        tabs.clear();
        selected = 0;
        super.clear();
    }

    @Override
    protected Insets chromeInsets() {
        // Reserves TAB_HEIGHT for the strip above the content, on top of the inherited insets.
        return super.chromeInsets().plus(new Insets(0, TAB_HEIGHT, 0, 0));
    }

    /** A tab title's rectangle in local pixels. */
    private Rect tabRect(int index) {
        // Uses the base insets, not this class's, so the strip starts where the content would
        // start without it.
        Insets insets = super.chromeInsets();
        int x = insets.left();
        for (int i = 0; i < index; i++) {
            x += tabWidth(i);
        }
        return new Rect(x, insets.top(), tabWidth(index), TAB_HEIGHT);
    }

    private int tabWidth(int index) {
        // Five pixels of padding on each side of the title, matching the text drawn at r.x() + 5.
        return TextUtil.font().width(tabs.get(index).title()) + 10;
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        // Rectangles are recomputed on every click. A click that hits no title returns false.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabRect(i).contains(lx, ly)) {
                select(i);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void paintBackground(UiGraphics g) {
        super.paintBackground(g);
        Insets insets = super.chromeInsets();
        // The strip's last row, just above the content.
        int line = insets.top() + TAB_HEIGHT - 1;
        g.hLine(insets.left(), width() - insets.right() - 1, line, g.color(ColorToken.BORDER_SOFT));
        for (int i = 0; i < tabs.size(); i++) {
            Rect r = tabRect(i);
            boolean current = i == selected;
            if (current) {
                g.fill(r, g.color(ColorToken.PANEL_BG));
                g.outline(r, g.color(ColorToken.BORDER_SOFT));
                // Repaints the divider in the panel color under the selected tab, leaving its
                // outline columns, so that tab opens into the content.
                g.hLine(r.x() + 1, r.right() - 2, line, g.color(ColorToken.PANEL_BG));
            } else if (isHovered() && r.contains(g.localMouseX(), g.localMouseY())) {
                Painter.hoverTint(g, r);
            }
            // Titles are drawn 5 pixels in, matching tabWidth's padding, and 3 pixels down in the
            // 14-pixel strip.
            g.text(tabs.get(i).title(), r.x() + 5, r.y() + 3,
                    g.color(current ? ColorToken.TEXT : ColorToken.TEXT_DIM));
        }
    }
}
