package com.briveren.bblib.ui.screen;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.doc.BuiltUi;
import com.briveren.bblib.ui.doc.UiBuilder;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiLayouts;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.widget.Label;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link BBScreen} that renders a {@link UiDocument} as its sole content.
 *
 * <p>Without an explicit size the layout is sized from the document width/height, capped to the
 * screen, and without an explicit position it is centered on the screen. Layouts are looked up on
 * {@link UiLayouts} by id, or passed inline.</p>
 */
public class LayoutScreen extends BBScreen {
    private final Identifier layoutId;
    @Nullable private UiDocument document;
    @Nullable private BuiltUi ui;

    /** Builds the layout registered under {@code layoutId}. */
    public LayoutScreen(Identifier layoutId, Component title, @Nullable Screen parent) {
        super(title, parent);
        this.layoutId = layoutId;
        closeWhenEmpty(true);
    }

    /** Builds an inline layout that is not looked up on {@link UiLayouts}. */
    public LayoutScreen(UiDocument document, Component title, @Nullable Screen parent) {
        super(title, parent);
        this.layoutId = Identifier.withDefaultNamespace("inline");
        this.document = document;
        closeWhenEmpty(true);
    }

    public Identifier layoutId() {
        return layoutId;
    }

    @Nullable
    public BuiltUi ui() {
        return ui;
    }

    /** Attaches action bindings before building. The built layout is available as {@code ui}. */
    protected UiBuilder configure(UiBuilder builder) {
        return builder;
    }

    /** Called once the layout is built, e.g. to seed fields. */
    protected void onBuilt(BuiltUi ui) {
    }

    @Override
    protected void build(UiRoot root) {
        // Inline documents are built from a copy on every build, so the stored document is never
        // passed to the builder itself. A registered layout comes from UiLayouts and may be null.
        UiDocument doc = document != null ? document.copy() : UiLayouts.get(layoutId);
        // An unknown layout id shows an error label in place of the layout. onBuilt is then never
        // called and ui stays null on a first build.
        if (doc == null) {
            root.add(new Label(Component.literal("Missing UI layout " + layoutId))
                    .colorToken(ColorToken.NEGATIVE)).setPos(10, 10);
            return;
        }
        ui = configure(UiLayouts.builder(doc)).build();
        Widget built = ui.root();
        // The size is derived only when the root sets neither w nor h. The cap leaves 5 pixels per
        // side, so a 400-wide document on a 300-wide screen gets 290.
        if (!doc.root().props().containsKey("w") && !doc.root().props().containsKey("h")) {
            built.setSize(Math.min(doc.width(), width - 10), Math.min(doc.height(), height - 10));
        }
        root.add(built);
        // Centering uses the size after any cap. For example, 290x200 on a 300x250 screen lands at
        // (5, 25).
        if (!doc.root().props().containsKey("x") && !doc.root().props().containsKey("y")) {
            built.setBounds(new Rect(
                    (width - built.width()) / 2,
                    (height - built.height()) / 2,
                    built.width(), built.height()));
        }
        onBuilt(ui);
    }
}
