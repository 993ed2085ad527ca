package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button showing one of its options; a press moves on to the next, after the last the first. */
public class CycleButton<T> extends Button {
    private final List<T> options;
    private final Function<T, Component> labeler;
    private int index;

    /** {@code options} must not be empty; the first is selected. */
    public CycleButton(List<T> options, Function<T, Component> labeler) {
        super(Component.empty());
        this.options = List.copyOf(options);
        this.labeler = labeler;
    }

    public T value() {
        return options.get(index);
    }

    /** A value that is not among the options is ignored. */
    public void setValue(T value) {
        int at = options.indexOf(value);
        if (at >= 0) {
            index = at;
        }
    }

    @Override
    protected Component label() {
        return labeler.apply(value());
    }

    @Override
    protected void onPress() {
        index = (index + 1) % options.size();
    }

    /** As wide as the widest option, so the button keeps its size while cycling. */
    @Override
    protected Size measure() {
        int widest = 0;
        for (T option : options) {
            widest = Math.max(widest, TextUtil.font().width(labeler.apply(option)));
        }
        return new Size(widest + 2 * PADDING, HEIGHT);
    }
}
