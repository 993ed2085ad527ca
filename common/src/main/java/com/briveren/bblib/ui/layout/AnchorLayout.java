package com.briveren.bblib.ui.layout;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

/**
 * Each child sits at its anchor of the content area (inside its margin), moved by its offset; a
 * filling child covers the area. Sizes as in {@link AbsoluteLayout}.
 */
public final class AnchorLayout implements Layout {
    public static final AnchorLayout INSTANCE = new AnchorLayout();

    private AnchorLayout() {
    }

    @Override
    public void apply(Panel panel, Rect content) {
        for (Widget child : panel.children()) {
            if (!child.isVisible()) continue;
            LayoutData data = child.layoutData();
            Rect area = content.inset(data.margin());
            if (data.fill()) {
                child.setBounds(area);
            } else {
                Size size = AbsoluteLayout.ownSize(child, content);
                child.setBounds(data.anchor().place(area, size.w(), size.h(), data.offsetX(), data.offsetY()));
            }
        }
    }

    /** Room for each child with its margin and offset. */
    @Override
    public Size measure(Panel panel) {
        int w = 0;
        int h = 0;
        for (Widget child : panel.children()) {
            if (!child.isVisible()) continue;
            LayoutData data = child.layoutData();
            Size size = data.fill() ? child.preferredSize() : AbsoluteLayout.ownSize(child, null);
            w = Math.max(w, size.w() + data.margin().horizontal() + Math.abs(data.offsetX()));
            h = Math.max(h, size.h() + data.margin().vertical() + Math.abs(data.offsetY()));
        }
        return new Size(w, h);
    }
}
