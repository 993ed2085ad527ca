/*
 * A TextField with a search hint that passes its current value to an optional callback after each
 * change reported through onChanged.
 */
package com.briveren.bblib.ui.widget;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A text field for live filtering: the search runs on every edit. */
public class SearchBox extends TextField {
    @Nullable private Consumer<String> onSearch;

    public SearchBox() {
        hint(Component.translatable("gui.bblib.search"));
    }

    public SearchBox onSearch(@Nullable Consumer<String> onSearch) {
        this.onSearch = onSearch;
        return this;
    }

    @Override
    protected void onChanged() {
        // With no callback set, edits still change the text but notify nobody.
        if (onSearch != null) {
            onSearch.accept(value());
        }
    }
}
