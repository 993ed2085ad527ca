package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

import org.jetbrains.annotations.Nullable;

/**
 * Children stay where {@code setPos} put them (or at their relative position). A filling child
 * covers the content area; the others keep their size, and a child never sized gets its preferred
 * size. The default layout of a panel.
 */
public final class AbsoluteLayout implements Layout {
    public static final AbsoluteLayout INSTANCE = new AbsoluteLayout();

    private AbsoluteLayout() {
    }

    @Override
    public void apply(Panel panel, Rect content) {
        for (Widget child : panel.children()) {
            if (!child.isVisible()) continue;
            LayoutData data = child.layoutData();
            if (data.fill()) {
                child.setBounds(content.inset(data.margin()));
                continue;
            }
            Size size = ownSize(child, content);
            int x = data.hasRelativePos() ? content.x() + Math.round(data.relativeX() * content.w()) : child.bounds().x();
            int y = data.hasRelativePos() ? content.y() + Math.round(data.relativeY() * content.h()) : child.bounds().y();
            child.setBounds(new Rect(x, y, size.w(), size.h()));
        }
    }

    /** The extent of the children from the child-space origin. */
    @Override
    public Size measure(Panel panel) {
        int w = 0;
        int h = 0;
        for (Widget child : panel.children()) {
            if (!child.isVisible()) continue;
            LayoutData data = child.layoutData();
            // A filling child's size comes from the panel, so only its preferred size counts.
            Size size = data.fill() ? child.preferredSize() : ownSize(child, null);
            int x = data.fill() || data.hasRelativePos() ? 0 : child.bounds().x();
            int y = data.fill() || data.hasRelativePos() ? 0 : child.bounds().y();
            w = Math.max(w, x + size.w() + data.margin().horizontal());
            h = Math.max(h, y + size.h() + data.margin().vertical());
        }
        return new Size(w, h);
    }

    /**
     * The fixed size, else the relative size (while {@code content} is known), else the size the
     * child was given, else its preferred size.
     */
    static Size ownSize(Widget child, @Nullable Rect content) {
        LayoutData data = child.layoutData();
        Size preferred = child.width() > 0 && child.height() > 0 ? null : child.preferredSize();
        int w = data.fixedW() >= 0 ? data.fixedW()
                : content != null && data.hasRelativeW() ? Math.round(data.relativeW() * content.w())
                : child.width() > 0 ? child.width() : preferred.w();
        int h = data.fixedH() >= 0 ? data.fixedH()
                : content != null && data.hasRelativeH() ? Math.round(data.relativeH() * content.h())
                : child.height() > 0 ? child.height() : preferred.h();
        return new Size(w, h);
    }
}
