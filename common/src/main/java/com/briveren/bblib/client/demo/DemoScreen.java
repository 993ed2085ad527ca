package com.briveren.bblib.client.demo;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.doc.PropertySpec;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiLayouts;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.WidgetType;
import com.briveren.bblib.ui.doc.WidgetTypes;
import com.briveren.bblib.ui.screen.BBScreen;

import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /bblib demo}: one widget of every registered {@link WidgetType}, at its default size,
 * built from a layout document like any data-driven screen.
 */
public class DemoScreen extends BBScreen {
    private static final Set<String> SEEDED = Set.of("text", "label", "title", "options", "item");

    public DemoScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.bblib.demo"), parent);
    }

    /** One node per registered type; the scroll panel is the root that holds the others. */
    private static UiDocument document() {
        UiNode root = new UiNode("scroll").id("scroll").prop("layout", "flow").prop("gap", 4).prop("padding", 4);
        for (WidgetType<?> type : WidgetTypes.all()) {
            if (!type.name().equals("scroll")) {
                UiNode node = new UiNode(type.name()).id(type.name())
                        .layout("width", type.defaultWidth()).layout("height", type.defaultHeight());
                // Seeded as the layout editor seeds a new widget, so items and option lists show.
                for (PropertySpec<?> spec : type.properties()) {
                    if (SEEDED.contains(spec.name()) && spec.defaultValue() != null) {
                        node.prop(spec.name(), spec.defaultValue());
                    }
                }
                root.child(node);
            }
        }
        return new UiDocument("Demo", 0, 0, root);
    }

    @Override
    protected void build(UiRoot root) {
        // Types registered after the screen opened show on its next init.
        root.add(UiLayouts.build(document()).root(), LayoutData.filled());
    }
}
