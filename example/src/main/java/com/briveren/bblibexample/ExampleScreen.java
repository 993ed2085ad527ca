/*
 * Builds a settings screen whose widgets edit working values, which a Binder loads from the shared
 * Settings and writes back only on apply. build creates the fields, binds each one to getters and
 * setters on both sides, and loads them. It then lays out a menu bar above two columns: the
 * labelled form with apply and reset, and the tag list, item picker and send button. Escape asks
 * before closing while the binder reports unapplied edits.
 */
package com.briveren.bblibexample;

import com.briveren.bblib.net.BBNetworking;
import com.briveren.bblib.platform.Services;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.form.Binder;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.screen.BBScreen;
import com.briveren.bblib.ui.widget.Button;
import com.briveren.bblib.ui.widget.Checkbox;
import com.briveren.bblib.ui.widget.Confirm;
import com.briveren.bblib.ui.widget.Dropdown;
import com.briveren.bblib.ui.widget.FormRows;
import com.briveren.bblib.ui.widget.IntField;
import com.briveren.bblib.ui.widget.ItemView;
import com.briveren.bblib.ui.widget.Label;
import com.briveren.bblib.ui.widget.ListEditor;
import com.briveren.bblib.ui.widget.MenuBar;
import com.briveren.bblib.ui.widget.MenuItem;
import com.briveren.bblib.ui.widget.Prompt;
import com.briveren.bblib.ui.widget.RegistryPicker;
import com.briveren.bblib.ui.widget.Slider;
import com.briveren.bblib.ui.widget.SwitchPanel;
import com.briveren.bblib.ui.widget.TextField;
import com.briveren.bblib.ui.widget.Toasts;
import com.briveren.bblibexample.BBLibExample.Mode;
import com.briveren.bblibexample.BBLibExample.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** The settings screen: a form bound to {@link BBLibExample#SETTINGS}, and a button that talks to {@link ExampleMenu}. */
final class ExampleScreen extends BBScreen {
    private static final Validator<String> NOT_BLANK = Validator.of(s -> !s.isBlank(), tr("required"));
    private final Settings settings = BBLibExample.SETTINGS;
    /**
     * Holds an empty Binder until build replaces it. onEscape and the menu items read this field,
     * so they use the binder that build made.
     */
    private Binder binder = new Binder();

    ExampleScreen() {
        super(tr("title"), null);
    }

    private static Component tr(String key) {
        return Component.translatable("screen.bblibexample." + key);
    }

    @Override
    protected void build(UiRoot root) {
        TextField greeting = new TextField().validation(NOT_BLANK);
        // Counts outside 1 to 10 are refused by the field.
        IntField count = new IntField().range(1, 10);
        Checkbox showOnHud = new Checkbox(tr("show_on_hud"));
        Dropdown<Mode> mode = new Dropdown<>(List.of(Mode.values()), Mode::label);
        Slider volume = new Slider(0, 100).step(5);
        // The list editor and the item view edit copies, which the binder applies like any field.
        List<String> tags = new ArrayList<>();
        ListEditor<String> tagEditor = new ListEditor<>(tags, Component::literal);
        // A one-element array so the picker callback and the binder can reassign the item that the
        // lambdas read.
        Identifier[] item = {settings.item};
        // The panel reads item[0] through the supplier and builds its content with itemRow.
        SwitchPanel<Identifier> itemView = new SwitchPanel<>(() -> item[0], ExampleScreen::itemRow);
        // Each bind takes the widget, a getter and a setter for the working copy, then a getter
        // and a setter for the setting.
        binder = new Binder()
                .text(greeting, () -> settings.greeting, v -> settings.greeting = v)
                .integer(count, () -> settings.count, v -> settings.count = v)
                .checkbox(showOnHud, () -> settings.showOnHud, v -> settings.showOnHud = v)
                .dropdown(mode, () -> settings.mode, v -> settings.mode = v)
                .slider(volume, () -> settings.volume, v -> settings.volume = v)
                .bind(tagEditor, () -> List.copyOf(tags), v -> {
                    // The list is changed in place because the editor was built around this same
                    // instance. Putting in a new list would leave the editor showing the old one,
                    // and refresh redraws it.
                    tags.clear();
                    tags.addAll(v);
                    tagEditor.refresh();
                }, () -> settings.tags, v -> settings.tags = v)
                .bind(itemView, () -> item[0], v -> item[0] = v, () -> settings.item, v -> settings.item = v)
                .load();
        // Editing replaces the first entry equal to the edited tag. With duplicate tags, the first
        // one changes.
        tagEditor.addPrompt(done -> ask(root, "tag", "", done)).onEdit(tag -> ask(root, "tag", tag, v -> {
            tags.set(tags.indexOf(tag), v);
            tagEditor.refresh();
        }));

        // The items come from a supplier, so rename reads the greeting field's value at the moment
        // the menu is used.
        MenuBar menuBar = new MenuBar().menu(tr("menu"), () -> List.of(
                MenuItem.of(tr("rename"), () -> ask(root, "rename", greeting.value(), greeting::setValue)),
                MenuItem.of(tr("apply"), () -> {
                    // The menu item cannot grey out like the Apply button, so a refusal shows as a toast.
                    if (!binder.apply()) {
                        // validationError gives the reason for the refusal, shown as the toast's
                        // second line.
                        Toasts.error(tr("apply_failed"), binder.validationError());
                    }
                }),
                MenuItem.of(tr("close"), this::onEscape)));

        FormRows form = new FormRows()
                .row(tr("greeting"), greeting)
                .row(tr("count"), count)
                .row(tr("mode"), mode)
                .row(tr("volume"), volume)
                .full(showOnHud)
                .buttons(binder.applyButton(), binder.resetButton())
                .full(new Label(tr("modified")).dim().visibleWhen(binder::isDirty));
        Panel picked = new Panel().layout(LinearLayout.horizontal(4).crossAlign(Align.CENTER));
        // The weight gives the item row all width left beside the button, at a fixed 18-pixel
        // height.
        picked.add(itemView, LayoutData.weighted(1f).height(18));
        // The picker writes only item[0]. The setting itself changes when the binder applies.
        picked.add(new Button(tr("pick"), () -> RegistryPicker.open(root, tr("pick"), RegistryPicker.items(), item[0], id -> item[0] = id)));
        Panel right = new Panel().layout(LinearLayout.vertical(4).fillCross(true));
        right.add(new Label(tr("tags")));
        right.add(tagEditor, LayoutData.weighted(1f));
        right.add(picked);
        // Sends the applied settings to the menu the server has open for this player.
        right.add(new Button(tr("send"), () -> Services.NETWORK.sendToServer(
                new BBNetworking.UiAction(ExampleMenu.GREET, settings.count, settings.greeting))));

        Panel columns = new Panel().layout(LinearLayout.horizontal(8).fillCross(true)).padding(6);
        columns.add(form, LayoutData.weighted(1f));
        columns.add(right, LayoutData.weighted(1f));
        // The page fills the root. The menu bar keeps its own height and the columns take the
        // rest.
        Panel page = root.add(new Panel().layout(LinearLayout.vertical(0).fillCross(true)), LayoutData.filled());
        page.add(menuBar);
        page.add(columns, LayoutData.weighted(1f));
    }

    private static void ask(UiRoot root, String key, String initial, Consumer<String> onAccept) {
        // Every prompt uses the same not-blank validator as the greeting field.
        Prompt.text(root, tr(key), tr(key + ".label"), initial, NOT_BLANK, onAccept);
    }

    private static Widget itemRow(Identifier id) {
        // An id not in the registry falls back to the empty stack, so the row still builds.
        ItemStack stack = BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
        Panel row = new Panel().layout(LinearLayout.horizontal(4).crossAlign(Align.CENTER));
        row.add(new ItemView(stack));
        row.add(new Label(stack.getHoverName()));
        return row;
    }

    /** Unapplied changes are confirmed before they are dropped. */
    @Override
    protected void onEscape() {
        // onClose runs only after the discard is confirmed, and at once when nothing is unapplied.
        if (binder.isDirty()) {
            Confirm.ask(root(), tr("discard"), tr("discard.question"), this::onClose);
        } else {
            onClose();
        }
    }
}
