package com.briveren.bblib.ui.widget;

import com.briveren.bblib.util.BooleanConsumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A button that stays down while on; a press flips it. */
public class ToggleButton extends Button {
    private boolean on;
    @Nullable private BooleanConsumer onChange;

    public ToggleButton(Component label) {
        super(label);
    }

    public boolean isOn() {
        return on;
    }

    /** Sets the state without running the change callback. */
    public void setOn(boolean on) {
        this.on = on;
    }

    /** Runs with the new state after each press. */
    public ToggleButton onChange(@Nullable BooleanConsumer onChange) {
        this.onChange = onChange;
        return this;
    }

    @Override
    protected void onPress() {
        on = !on;
        if (onChange != null) {
            onChange.accept(on);
        }
    }

    @Override
    protected boolean isDown() {
        return on;
    }
}
