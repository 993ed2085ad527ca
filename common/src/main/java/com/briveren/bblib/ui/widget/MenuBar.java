package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A strip of top-level menus — "File", "Edit", "View" — that open a
 * {@link ContextMenu} on click and keep following the pointer: while a menu is
 * open, hovering a sibling title switches to it.
 *
 * <p>The contents are a supplier, read each time the menu opens, so items that
 * carry live state (checkmarks, enabled) stay current.</p>
 */
public class MenuBar extends Widget {

    public static final int DEFAULT_HEIGHT = 12;

    /**
     * The title is a supplier so fixed and changing titles share one path.
     */
    private record Menu(Supplier<Component> title, Supplier<List<MenuItem>> items) {}

    private final List<Menu> menus = new ArrayList<>();
    private int titlePadding = 6;
    private boolean background = true;

    /** Index of the open menu, or -1. */
    private int openIndex = -1;
    @Nullable
    private ContextMenu open;

    /**
     * Adds a menu. The title never changes, so it is a plain string or a fixed
     * component; the items are a supplier, read each time the menu opens.
     */
    public MenuBar menu(String title, Supplier<List<MenuItem>> items) {
        return menu(Component.literal(title), items);
    }

    public MenuBar menu(Component title, Supplier<List<MenuItem>> items) {
        // Titles set the bar's width, so adding one invalidates the layout.
        menus.add(new Menu(() -> title, items));
        invalidateLayout();
        return this;
    }

    /**
     * Adds a menu whose title also changes — "Play" / "Pause".
     */
    public MenuBar menu(Supplier<Component> title, Supplier<List<MenuItem>> items) {
        menus.add(new Menu(title, items));
        invalidateLayout();
        return this;
    }

    /** Horizontal padding around each title. */
    public MenuBar titlePadding(int padding) {
        // Negative padding is clamped to 0.
        titlePadding = Math.max(0, padding);
        // Padding sets the bar's width, as titles do.
        invalidateLayout();
        return this;
    }

    /** The bar's own backdrop. Off when the bar sits on a surface that already has one. */
    public MenuBar background(boolean background) {
        this.background = background;
        return this;
    }

    public int menuCount() {
        return menus.size();
    }

    public Component titleOf(int index) {
        return menus.get(index).title().get();
    }

    public boolean isMenuOpen() {
        // The context menu can close without going through this bar, so its own state is checked,
        // not just the reference.
        return open != null && open.isOpen();
    }

    /** Index of the open menu, or -1. */
    public int openIndex() {
        // Returns -1 once the menu has closed, even though the field still holds the last index.
        return isMenuOpen() ? openIndex : -1;
    }

    private int titleWidth(int index) {
        // Width follows the current title text, so a changing title shifts every title to its
        // right; text 24 wide with padding 6 gives 36.
        return TextUtil.font().width(titleOf(index)) + titlePadding * 2;
    }

    /** The clickable rect of one title, in bar-local pixels. */
    public Rect titleRect(int index) {
        // Offsets are summed from the left on every call because title widths can change between
        // calls.
        int x = 0;
        for (int i = 0; i < index; i++) {
            x += titleWidth(i);
        }
        return new Rect(x, 0, titleWidth(index), height());
    }

    /**
     * The title under a local point, or -1.
     */
    public int titleAt(double lx, double ly) {
        if (ly < 0 || ly >= height() || lx < 0) {
            return -1;
        }
        int x = 0;
        for (int i = 0; i < menus.size(); i++) {
            int w = titleWidth(i);
            // A point right of the last title falls through the loop and returns -1.
            if (lx < x + w) {
                return i;
            }
            x += w;
        }
        return -1;
    }

    /**
     * Opens the menu at an index directly. Does nothing for an out-of-range
     * index; an empty menu closes the open one.
     */
    public void openMenu(int index) {
        UiRoot root = root();
        if (root == null || index < 0 || index >= menus.size()) {
            return;
        }
        // The items supplier is read on every open, so checkmarks and enabled states are current.
        List<MenuItem> items = menus.get(index).items().get();
        if (items == null || items.isEmpty()) {
            // A null or empty list closes the open menu rather than leaving the previous one
            // showing under a different title.
            closeMenu();
            return;
        }
        Rect title = titleRect(index);
        // The menu drops from the title's left edge, just below the bar.
        open = root.openContextMenu(items, this, title.x(), height());
        openIndex = index;
    }

    public void closeMenu() {
        UiRoot root = root();
        // The root is asked to close only while this bar's menu is still open; the local state is
        // reset in every case.
        if (isMenuOpen() && root != null) {
            root.closeContextMenu();
        }
        open = null;
        openIndex = -1;
    }

    @Override
    protected Size measure() {
        int w = 0;
        for (int i = 0; i < menus.size(); i++) {
            w += titleWidth(i);
        }
        // An assigned size wins; otherwise the natural width of all titles and DEFAULT_HEIGHT.
        return new Size(width() > 0 ? width() : w, height() > 0 ? height() : DEFAULT_HEIGHT);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        if (background) {
            g.fill(r, g.color(ColorToken.HEADER_BG));
            g.hLine(0, r.w() - 1, r.h() - 1, g.color(ColorToken.BORDER_SOFT));
        }

        // Hover switching runs during paint, so it is checked once per frame.
        int active = openIndex();
        // While a menu is open, hovering another title switches to it.
        if (active >= 0) {
            int under = titleAt(g.localMouseX(), g.localMouseY());
            if (under >= 0 && under != active) {
                openMenu(under);
                // Re-read because openMenu on an empty menu closes everything, leaving -1.
                active = openIndex();
            }
        }

        int hoveredTitle = isHovered() ? titleAt(g.localMouseX(), g.localMouseY()) : -1;

        for (int i = 0; i < menus.size(); i++) {
            Rect title = titleRect(i);
            boolean selected = i == active;
            boolean hovered = i == hoveredTitle;
            if (selected) {
                Painter.selectionTint(g, title);
            } else if (hovered) {
                Painter.hoverTint(g, title);
            }
            // Centers an 8-pixel-tall text line: in a bar of height 12 the text starts at y = 2.
            g.text(titleOf(i), title.x() + titlePadding, (r.h() - 8) / 2,
                    g.color(selected ? ColorToken.ACCENT : ColorToken.TEXT));
        }
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        // Only the left button opens menus; other buttons pass through.
        if (button != 0) {
            return false;
        }
        int index = titleAt(lx, ly);
        if (index < 0) {
            return false;
        }
        // Clicking the open title toggles it closed.
        if (index == openIndex()) {
            closeMenu();
        } else {
            openMenu(index);
        }
        return true;
    }
}
