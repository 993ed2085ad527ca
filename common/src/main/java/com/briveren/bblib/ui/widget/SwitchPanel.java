package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A panel that swaps its child when an observed value changes — the screen
 * shape where one record arrives and gets displayed, and the record changes
 * from time to time rather than every frame.
 *
 * <p>The content is built from the value it is given and left alone as long as
 * the subject stays the same one.</p>
 *
 * <pre>{@code
 * new SwitchPanel<>(
 *     () -> feed.get(index),
 *     record -> new Panel()
 *         .add(new ListView<>(record::rules, rowRenderer), LayoutData.weighted(1f)));
 * }</pre>
 *
 * <p>The default subject comparison is identity; override {@link #sameWhen}
 * when "the same" should mean something else.</p>
 *
 * @param <T> the observed value type
 */
public class SwitchPanel<T> extends Panel {

    private final Supplier<T> source;
    private final Function<T, ? extends Widget> builder;
    /**
     * Identity by default: an equal but newly created value rebuilds the content.
     */
    private BiPredicate<T, T> same = (a, b) -> a == b;

    @Nullable
    private Component emptyText;

    private boolean built;
    @Nullable
    private T shown;
    @Nullable
    private Widget content;

    public SwitchPanel(Supplier<T> source, Function<T, ? extends Widget> builder) {
        this.source = source;
        this.builder = builder;
    }

    /**
     * What to show when the source has no value. Without it the panel is
     * simply empty.
     */
    public SwitchPanel<T> emptyText(@Nullable Component text) {
        this.emptyText = text;
        // Rebuilds only when nothing or the empty label is showing, so built content is not
        // replaced; before the first build, the first sync picks the text up.
        if (built && (content == null || content instanceof EmptyLabel)) {
            refresh();
        }
        return this;
    }

    /**
     * When two values with different identity still describe the same subject —
     * a record re-created with every field it had, say — the content is kept.
     */
    public SwitchPanel<T> sameWhen(BiPredicate<T, T> same) {
        this.same = same;
        return this;
    }

    /**
     * The subject the current content was built for.
     */
    @Nullable
    public T shown() {
        return shown;
    }

    /**
     * The currently-shown widget, or null when showing the empty text.
     */
    @Nullable
    public Widget content() {
        // The empty label is reported as null so callers see only builder content.
        return content instanceof EmptyLabel ? null : content;
    }

    /**
     * Rebuilds when the source has a different subject, keeps the content
     * otherwise. Returns true when it swapped.
     */
    public boolean sync() {
        T current = source.get();
        // Content is kept only after a build, and only when both values are null or both are
        // non-null and same; same is never called with null.
        boolean keep = built && (current == null
                ? shown == null
                : shown != null && same.test(shown, current));
        if (keep) {
            return false;
        }
        rebuild(current);
        return true;
    }

    /**
     * Rebuilds unconditionally — for when the subject is the same but what it
     * refers to has changed.
     */
    public void refresh() {
        // Rebuilds even when the subject is unchanged.
        rebuild(source.get());
    }

    private void rebuild(@Nullable T value) {
        // Old children are removed before the new content is added.
        clear();
        built = true;
        shown = value;
        // The builder is never called with null, and a null result is treated like an absent
        // value.
        Widget next = value == null ? null : builder.apply(value);
        if (next == null && emptyText != null) {
            next = new EmptyLabel(emptyText);
        }
        content = next;
        if (next != null) {
            add(next, LayoutData.filled());
        }
    }

    @Override
    protected void beforeRender(UiGraphics g) {
        // Checks the source every frame so a changed subject swaps in.
        sync();
        super.beforeRender(g);
    }

    /**
     * A private type so content() and emptyText can tell the empty label from builder content via
     * instanceof.
     */
    private static final class EmptyLabel extends Label {
        private EmptyLabel(Component text) {
            super(text);
            dim();
        }
    }
}
