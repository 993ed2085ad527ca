package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.layout.LinearLayout;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link ListView} over a backing list plus a row of add/remove/reorder
 * buttons, for the recurring "edit this collection" pattern.
 *
 * <p>The editor does not own the list it wraps — the caller does. Add and
 * remove go through the editor so the view stays consistent; anything else
 * touching the list afterwards calls {@link #refresh()}.</p>
 *
 * <pre>{@code
 * ListEditor<String> editor = new ListEditor<String>(predicates, Component::literal)
 *     .adder(() -> "minecraft:stone")
 *     .confirmRemove(id -> Component.literal("Remove " + id + "?"))
 *     .onChange(this::writePredicates);
 * }</pre>
 *
 * @param <T> item type
 */
public class ListEditor<T> extends Panel {

    public static final int BUTTON_HEIGHT = 14;
    public static final int ARROW_WIDTH = 16;

    private final List<T> items;
    private final ListView<T> list;
    private final Panel buttonBar;

    private final Button addButton;
    private final Button removeButton;
    private final Button upButton;
    private final Button downButton;

    @Nullable
    private Consumer<Consumer<T>> adder;
    @Nullable
    private Function<T, Component> removeQuestion;
    @Nullable
    private Runnable onChange;
    @Nullable
    private Consumer<T> onSelect;
    @Nullable
    private Consumer<T> onEdit;
    private boolean reorderable = true;

    public ListEditor(List<T> items, Function<T, Component> labeler) {
        // The view reads this same list object through the supplier, so changes to it show once
        // the filter is invalidated.
        this(items, ListView.simple(() -> items, labeler));
    }

    public ListEditor(List<T> items, ListView.RowRenderer<T> renderer) {
        this(items, new ListView<>(() -> items, renderer));
    }

    private ListEditor(List<T> items, ListView<T> list) {
        this.items = items;
        this.list = list;
        layout(LinearLayout.vertical(2).fillCross(true));

        // The listener reads the field when the event fires, so onSelect set after construction
        // still takes effect.
        this.list.onSelect(item -> {
            if (onSelect != null) {
                onSelect.accept(item);
            }
        });
        this.list.onDoubleClick((item, button) -> {
            // Only the left button (0) triggers onEdit; other buttons' double-clicks are ignored.
            if (onEdit != null && button == 0) {
                onEdit.accept(item);
            }
        });

        addButton = new Button(Component.translatable("gui.bblib.list.add"), this::requestAdd)
                .enabledWhen(() -> adder != null);
        removeButton = new Button(Component.translatable("gui.bblib.list.remove"), this::requestRemove)
                .enabledWhen(() -> selected() != null);
        upButton = new Button(Component.literal("▲"), () -> moveSelected(-1))
                .enabledWhen(() -> selectedIndex() > 0)
                .tooltip(Component.translatable("gui.bblib.list.move_up"));
        downButton = new Button(Component.literal("▼"), () -> moveSelected(1))
                .enabledWhen(() -> selectedIndex() >= 0 && selectedIndex() < items.size() - 1)
                .tooltip(Component.translatable("gui.bblib.list.move_down"));
        // Visibility reads the flag rather than a copy, so reorderable(false) after construction
        // still hides both arrows.
        upButton.visibleWhen(() -> reorderable);
        downButton.visibleWhen(() -> reorderable);

        buttonBar = new Panel().layout(LinearLayout.horizontal(2));
        // Add and remove share the bar's spare width equally; the arrows keep a fixed 16 x 14.
        buttonBar.add(addButton, LayoutData.weighted(1f).height(BUTTON_HEIGHT));
        buttonBar.add(removeButton, LayoutData.weighted(1f).height(BUTTON_HEIGHT));
        buttonBar.add(upButton, LayoutData.create().size(ARROW_WIDTH, BUTTON_HEIGHT));
        buttonBar.add(downButton, LayoutData.create().size(ARROW_WIDTH, BUTTON_HEIGHT));

        // The list takes all height left over after the fixed-height button bar.
        add(this.list, LayoutData.weighted(1f));
        add(buttonBar, LayoutData.create().height(BUTTON_HEIGHT));
    }

    /**
     * Supplies new items directly, for lists that do not need a picker.
     */
    public ListEditor<T> adder(Supplier<T> factory) {
        // A plain factory is wrapped in the callback form, so requestAdd has one path; the factory
        // runs once per add.
        this.adder = done -> done.accept(factory.get());
        return this;
    }

    /**
     * Supplies new items from a prompt — open a {@code Prompt.choose} or a
     * {@code RegistryPicker} and call back on accept.
     */
    public ListEditor<T> addPrompt(@Nullable Consumer<Consumer<T>> prompt) {
        // Passing null clears the adder, which disables the add button.
        this.adder = prompt;
        return this;
    }

    /**
     * When set, removal goes through a yes/no {@link Confirm} asking this
     * question. Unset, removal is immediate.
     */
    public ListEditor<T> confirmRemove(@Nullable Function<T, Component> question) {
        this.removeQuestion = question;
        return this;
    }

    /**
     * Shows or hides the up/down buttons. On for collections where order
     * matters, off for sets.
     */
    public ListEditor<T> reorderable(boolean reorderable) {
        this.reorderable = reorderable;
        buttonBar.requestLayout();
        return this;
    }

    /**
     * Called after anything changed — add, remove, or reorder.
     */
    public ListEditor<T> onChange(@Nullable Runnable action) {
        this.onChange = action;
        return this;
    }

    public ListEditor<T> onSelect(@Nullable Consumer<T> action) {
        this.onSelect = action;
        return this;
    }

    /**
     * Called on a left-button double-click. A common binding is to open the
     * item's own prompt to edit it in place.
     */
    public ListEditor<T> onEdit(@Nullable Consumer<T> action) {
        this.onEdit = action;
        return this;
    }

    public ListEditor<T> emptyText(Component text) {
        list.emptyText(text);
        return this;
    }

    public ListView<T> listView() {
        return list;
    }

    public Button addButton() {
        return addButton;
    }

    public Button removeButton() {
        return removeButton;
    }

    public Button upButton() {
        return upButton;
    }

    public Button downButton() {
        return downButton;
    }

    /**
     * The backing list — read-only through this handle, so edits cannot bypass
     * the editor. Reorder or mutate the real list, then call {@link #refresh()}.
     */
    public List<T> items() {
        // A live view: later changes to the backing list show through it, and mutating it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    @Nullable
    public T selected() {
        return list.selectedItem();
    }

    /**
     * Selected index in the backing list, or {@code -1}.
     */
    public int selectedIndex() {
        T item = selected();
        // indexOf matches by equals and returns the first hit, so with equal duplicates this is
        // the first copy's index.
        return item == null ? -1 : items.indexOf(item);
    }

    public void requestAdd() {
        if (adder != null) {
            // The adder may call back at once or later, for example after a prompt is accepted, or
            // never if it is cancelled.
            adder.accept(this::addItem);
        }
    }

    public void addItem(T item) {
        // New items are appended; the filter is refreshed before selecting so the view has a row
        // for the item.
        items.add(item);
        list.invalidateFilter();
        list.selectItem(item, true);
        changed();
    }

    public void requestRemove() {
        // The item is captured now, so a confirmed removal removes this item even if the selection
        // changes while the dialog is up.
        T item = selected();
        if (item == null) {
            return;
        }
        UiRoot root = root();
        // With no question set, or no root to host the dialog, removal is immediate.
        if (removeQuestion != null && root != null) {
            Confirm.ask(root, Component.translatable("gui.bblib.list.remove_title"),
                    removeQuestion.apply(item), () -> removeItem(item));
            return;
        }
        removeItem(item);
    }

    public void removeItem(T item) {
        // Removes the first equal element; an item already gone is a no-op and fires no onChange.
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        items.remove(index);
        list.invalidateFilter();
        if (items.isEmpty()) {
            list.clearSelection();
        } else {
            // Selects the item that moved into the freed slot, or the new last item: removing
            // index 4 of 5 leaves size 4 and selects min(4, 3) = 3.
            list.selectItem(items.get(Math.min(index, items.size() - 1)), true);
        }
        changed();
    }

    /**
     * @param delta {@code -1} to move up, {@code +1} to move down
     */
    public void moveSelected(int delta) {
        int index = selectedIndex();
        int target = index + delta;
        // Any delta is accepted if the target is in range; a swap exchanges two positions, so a
        // delta of 2 does not shift the items in between.
        if (index < 0 || target < 0 || target >= items.size()) {
            return;
        }
        // The item is taken before the swap so that it, not whatever lands at its old index, stays
        // selected.
        T item = items.get(index);
        Collections.swap(items, index, target);
        list.invalidateFilter();
        list.selectItem(item);
        changed();
    }

    /**
     * For when the caller itself edited the list.
     */
    public void refresh() {
        // Only re-reads the list; it does not fire onChange.
        list.invalidateFilter();
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
