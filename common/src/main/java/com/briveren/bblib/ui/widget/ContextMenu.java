package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.EditSession;
import com.briveren.bblib.ui.core.LayerOptions;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A popup list of {@link MenuItem}s on a layer of its own. Clicking an enabled item closes the
 * whole menu, submenus included, and then runs the item. A submenu opens beside its row when the
 * row is hovered or clicked; it is a popup layer too, one that lets clicks outside it through, so
 * the menu below still takes them. Usually opened through {@link UiRoot#openContextMenu}.
 */
public class ContextMenu extends Widget {
    public static final int ROW_HEIGHT = 12;
    public static final int SEPARATOR_HEIGHT = 5;
    public static final int MIN_WIDTH = 60;

    private final List<MenuItem> items;
    @Nullable private final ContextMenu parentMenu;
    @Nullable private ContextMenu child;
    private int childRow = -1;
    private int hoverRow = -1;

    public ContextMenu(List<MenuItem> items) {
        this(items, null);
    }

    private ContextMenu(List<MenuItem> items, @Nullable ContextMenu parentMenu) {
        this.items = List.copyOf(items);
        this.parentMenu = parentMenu;
    }

    /** Pushes the menu as a popup with its top-left corner at a screen point, moved to stay on screen. */
    public ContextMenu open(UiRoot root, double x, double y) {
        Size size = preferredSize();
        setBounds(new Rect(clamp((int) Math.round(x), size.w(), root.screenWidth()),
                clamp((int) Math.round(y), size.h(), root.screenHeight()), size.w(), size.h()));
        // Only the outermost menu closes on a click outside; a submenu lets it through to the menu
        // below. Whatever removes a menu's layer closes its submenu too.
        root.pushLayer(this, LayerOptions.popup().closeOnOutsideClick(parentMenu == null)
                .session(EditSession.of(accepted -> closeChild())));
        return this;
    }

    private static int clamp(int pos, int size, int screen) {
        return Math.max(0, Math.min(pos, screen - size));
    }

    public boolean isOpen() {
        return root() != null;
    }

    /** Closes the whole menu this one belongs to. */
    public void close() {
        ContextMenu top = this;
        while (top.parentMenu != null) {
            top = top.parentMenu;
        }
        UiRoot root = top.root();
        if (root != null) {
            root.removeLayer(top);
        }
    }

    private void closeChild() {
        ContextMenu open = child;
        child = null;
        childRow = -1;
        UiRoot root = open == null ? null : open.root();
        if (root != null) {
            root.removeLayer(open);
        }
    }

    private void openChild(int row) {
        UiRoot root = root();
        MenuItem item = items.get(row);
        if (root == null || child != null && child.isOpen() && childRow == row) return;
        closeChild();
        if (item.items.isEmpty()) return;
        ContextMenu sub = new ContextMenu(item.items, this);
        int w = sub.preferredSize().w();
        // Beside the right edge, or the left one when the screen ends first.
        int x = screenX() + width() - 1;
        if (x + w > root.screenWidth()) {
            x = screenX() - w + 1;
        }
        child = sub;
        childRow = row;
        sub.open(root, x, screenY() + rowTop(row) - 1);
    }

    private static int heightOf(MenuItem item) {
        return item.kind == MenuItem.Kind.SEPARATOR ? SEPARATOR_HEIGHT : ROW_HEIGHT;
    }

    private int rowTop(int row) {
        int y = 1;
        for (int i = 0; i < row; i++) {
            y += heightOf(items.get(i));
        }
        return y;
    }

    /** The row at a local y, or -1. */
    private int rowAt(double ly) {
        int y = 1;
        for (int i = 0; i < items.size(); i++) {
            int h = heightOf(items.get(i));
            if (ly >= y && ly < y + h) return i;
            y += h;
        }
        return -1;
    }

    @Override
    protected Size measure() {
        int w = MIN_WIDTH;
        int h = 2;
        for (MenuItem item : items) {
            // Room for the text, 4 pixels each side, and the submenu arrow.
            int arrow = item.kind == MenuItem.Kind.SUBMENU ? 10 : 0;
            w = Math.max(w, TextUtil.font().width(item.label) + 8 + arrow + 2);
            h += heightOf(item);
        }
        return new Size(w, h);
    }

    @Override
    public void updateHover(double lx, double ly) {
        super.updateHover(lx, ly);
        int row = isHovered() ? rowAt(ly) : -1;
        if (row == hoverRow || row < 0) {
            hoverRow = row;
            return;
        }
        hoverRow = row;
        // Resting on a submenu row opens it; on another clickable row, closes the open one.
        MenuItem item = items.get(row);
        if (item.kind == MenuItem.Kind.SUBMENU && item.enabled) {
            openChild(row);
        } else if (item.clickable()) {
            closeChild();
        }
    }

    @Override
    public void clearHover() {
        super.clearHover();
        hoverRow = -1;
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        int row = rowAt(ly);
        if (row < 0 || !items.get(row).clickable()) return true;
        MenuItem item = items.get(row);
        if (item.kind == MenuItem.Kind.SUBMENU) {
            openChild(row);
        } else {
            // Closed first, so the action may open a dialog or another menu.
            close();
            item.action.run();
        }
        return true;
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        g.fill(r, g.color(ColorToken.PANEL_BG));
        g.outline(r, g.color(ColorToken.BORDER));
        int y = 1;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            int h = heightOf(item);
            switch (item.kind) {
                case SEPARATOR -> g.hLine(3, r.w() - 4, y + h / 2, g.color(ColorToken.BORDER_SOFT));
                case TITLE -> g.text(item.label, 4, y + 2, g.color(ColorToken.TEXT_TITLE));
                default -> {
                    if (item.enabled && (i == hoverRow || i == childRow && child != null && child.isOpen())) {
                        Painter.hoverTint(g, new Rect(1, y, r.w() - 2, h));
                    }
                    int color = g.color(item.enabled ? ColorToken.TEXT : ColorToken.TEXT_DISABLED);
                    g.text(item.label, 4, y + 2, color);
                    if (item.kind == MenuItem.Kind.SUBMENU) {
                        g.text(Component.literal(">"), r.w() - 9, y + 2, color);
                    }
                }
            }
            y += h;
        }
    }
}
