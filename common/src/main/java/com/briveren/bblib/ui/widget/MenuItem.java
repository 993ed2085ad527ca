package com.briveren.bblib.ui.widget;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** One row of a {@link ContextMenu}: an action, a submenu, a separator line or a title. */
public final class MenuItem {
    enum Kind { ACTION, SUBMENU, SEPARATOR, TITLE }

    final Kind kind;
    final Component label;
    @Nullable final Runnable action;
    final List<MenuItem> items;
    boolean enabled = true;

    private MenuItem(Kind kind, Component label, @Nullable Runnable action, List<MenuItem> items) {
        this.kind = kind;
        this.label = label;
        this.action = action;
        this.items = items;
    }

    public static MenuItem of(Component label, Runnable action) {
        return new MenuItem(Kind.ACTION, label, action, List.of());
    }

    /** Opens its items beside the menu when hovered or clicked. */
    public static MenuItem subMenu(Component label, List<MenuItem> items) {
        return new MenuItem(Kind.SUBMENU, label, null, List.copyOf(items));
    }

    public static MenuItem separator() {
        return new MenuItem(Kind.SEPARATOR, Component.empty(), null, List.of());
    }

    /** A heading row that does nothing when clicked. */
    public static MenuItem title(Component label) {
        return new MenuItem(Kind.TITLE, label, null, List.of());
    }

    /** A disabled item is drawn dim and ignores the pointer. */
    public MenuItem enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Whether a click on this row does something. */
    boolean clickable() {
        return enabled && (kind == Kind.ACTION || kind == Kind.SUBMENU);
    }
}
