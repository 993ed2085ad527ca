package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.geom.Insets;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Small, self-contained prompts: ask the user for one value or one choice and
 * get a callback.
 *
 * <p>Every prompt is a {@link DialogWindow}. The caller decides {@code title}
 * and the label.</p>
 *
 * <pre>{@code
 * Prompt.text(root, Component.literal("New rule"),
 *     Component.literal("Prefix"), "", prefix -> addRule(prefix));
 *
 * Prompt.choose(root, Component.literal("Add item"), items,
 *     item -> item.getHoverName(), item -> addPredicate(item));
 * }</pre>
 */
public final class Prompt {

    /** Option counts above this get a search box. */
    public static final int SEARCH_THRESHOLD = 8;

    /** The most rows a choice list shows before it scrolls. */
    public static final int MAX_VISIBLE_ROWS = 8;

    /** Height of one choice row. */
    public static final int ROW_HEIGHT = 12;

    private Prompt() {
    }

    /**
     * Asks for a single line of text. Committing the field accepts the dialog.
     */
    public static DialogWindow text(UiRoot root, Component title, Component label,
                                    String initial, Consumer<String> onAccept) {
        return text(root, title, label, initial, null, onAccept);
    }

    /**
     * {@link #text(UiRoot, Component, Component, String, Consumer)} with a
     * validator attached to the field.
     */
    public static DialogWindow text(UiRoot root, Component title, Component label,
                                    String initial, @Nullable Validator<String> validator,
                                    Consumer<String> onAccept) {
        DialogWindow dialog = new DialogWindow(title);

        // Focus loss must not commit, since a commit accepts the dialog and clicking Cancel would
        // otherwise accept it.
        TextField field = new TextField()
                .maxLength(256)
                .commitOnFocusLoss(false)
                .validation(validator);
        // A null initial value becomes an empty field.
        field.setValue(initial == null ? "" : initial);
        // Committing the field accepts the dialog.
        field.onCommit(value -> dialog.accept());

        dialog.main().add(new FormRows().row(label, field), LayoutData.filled());
        // The field is read at accept time, not when the dialog is built.
        dialog.onAccept(() -> onAccept.accept(field.value()));

        dialog.open(root);
        field.requestFocus();
        // The initial text is selected so typing replaces it.
        field.selectAll();
        return dialog;
    }

    /**
     * Asks for one of a set of items. A filter box appears when the set is
     * large enough to need one.
     *
     * @param labeler the item's display text, for both the row and the filter
     * @param onAccept called with the chosen item, once, on accept
     */
    public static <T> DialogWindow choose(UiRoot root, Component title, List<T> options,
                                          Function<T, Component> labeler, Consumer<T> onAccept) {
        return choose(root, title, options, labeler, null, onAccept);
    }

    /**
     * {@link #choose(UiRoot, Component, List, Function, Consumer)} with a
     * preselected option.
     */
    public static <T> DialogWindow choose(UiRoot root, Component title, List<T> options,
                                          Function<T, Component> labeler, @Nullable T initial,
                                          Consumer<T> onAccept) {
        DialogWindow dialog = new DialogWindow(title);

        // A one-element array so the filter lambda and the search box share the query.
        String[] query = new String[]{""};
        // Row labels are lowercased with Locale.ROOT to match the lowercased query; the empty
        // starting query matches every row.
        ListView<T> list = ListView.simple(() -> options, labeler)
                .rowHeight(ROW_HEIGHT)
                .filter(item -> labeler.apply(item).getString().toLowerCase(Locale.ROOT)
                        .contains(query[0]));
        // Double-click accepts.
        list.onDoubleClick((item, button) -> {
            // Selects before accepting so validWhen and onAccept see the double-clicked item; any
            // mouse button does this.
            list.selectItem(item);
            dialog.accept();
        });

        // With 8 or fewer options no search box exists and the query stays empty, so every option
        // shows.
        if (options.size() > SEARCH_THRESHOLD) {
            SearchBox search = new SearchBox().onSearch(text -> {
                // Lowercased to match the lowercased row text.
                query[0] = text.toLowerCase(Locale.ROOT);
                list.invalidateFilter();
            });
            dialog.main().add(search, LayoutData.filled().height(TextField.HEIGHT).margin(new Insets(0, 0, 0, 4)));
        }
        // Visible rows are clamped to 1..8: 0 options still get 1 row, 20 options get 8, giving 8
        // * 12 + 2 = 98 pixels.
        int rows = Math.max(1, Math.min(MAX_VISIBLE_ROWS, options.size()));
        dialog.main().add(list, LayoutData.filled().height(rows * ROW_HEIGHT + 2));

        if (initial != null) {
            list.selectItem(initial);
        }
        // OK stays disabled until something is selected; onAccept still checks for null.
        dialog.validWhen(() -> list.selectedItem() != null);
        dialog.onAccept(() -> {
            T selected = list.selectedItem();
            if (selected != null) {
                onAccept.accept(selected);
            }
        });
        return dialog.open(root);
    }
}
