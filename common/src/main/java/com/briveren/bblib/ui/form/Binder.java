package com.briveren.bblib.ui.form;

import com.briveren.bblib.ui.core.Validatable;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.widget.Button;
import com.briveren.bblib.ui.widget.Checkbox;
import com.briveren.bblib.ui.widget.CycleButton;
import com.briveren.bblib.ui.widget.DecimalField;
import com.briveren.bblib.ui.widget.Dropdown;
import com.briveren.bblib.ui.widget.IntField;
import com.briveren.bblib.ui.widget.Slider;
import com.briveren.bblib.ui.widget.TextArea;
import com.briveren.bblib.ui.widget.TextField;
import com.briveren.bblib.ui.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// Binds form widgets to model accessors and owns the dirty/apply/reset cycle.
///
/// [#load()] snapshots the model into the widgets, later changes can be queried with [#isDirty()], and
/// [#apply()] validates and writes the current widget values back into the model.
///
/// A binder is not a [Widget] and draws nothing.
public final class Binder {
    /**
     * Registration order is the order for load, apply, validation and widgets(). A widget bound
     * twice is matched by isDirty(Widget) through its first binding only.
     */
    private final List<Binding<?>> bindings = new ArrayList<>();
    private @Nullable Validator<Binder> check;
    private @Nullable Runnable onApply;
    private @Nullable Runnable onReset;

    /// Bind a widget to its model accessors. Values are read into the widget by [#load()].
    public <T> Binder bind(Widget widget, Supplier<T> read, Consumer<T> write, Supplier<T> getter, Consumer<T> setter) {
        bindings.add(new Binding<>(widget, read, write, getter, setter));
        return this;
    }

    public Binder text(TextField field, Supplier<String> getter, Consumer<String> setter) {
        // A null model string shows as an empty field. Since the baseline is read back from the
        // field, a null value loads clean, and apply then writes "" rather than null.
        return bind(field, field::value, value -> field.setValue(value == null ? "" : value), getter, setter);
    }

    public Binder text(TextArea area, Supplier<String> getter, Consumer<String> setter) {
        return bind(area, area::value, value -> area.setValue(value == null ? "" : value), getter, setter);
    }

    public Binder integer(IntField field, IntSupplier getter, IntConsumer setter) {
        // Values are boxed, so dirty checks compare them by value through Objects.equals.
        return bind(field, field::intValue, field::setValue, getter::getAsInt, setter::accept);
    }

    public Binder decimal(DecimalField field, DoubleSupplier getter, DoubleConsumer setter) {
        return bind(field, field::doubleValue, field::setValue, getter::getAsDouble, setter::accept);
    }

    /// A checkbox. Read back through [Checkbox#isChecked()].
    public Binder checkbox(Checkbox box, BooleanSupplier getter, Consumer<Boolean> setter) {
        return bind(box, box::isChecked, box::setChecked, getter::getAsBoolean, setter);
    }

    public Binder toggle(ToggleButton button, BooleanSupplier getter, Consumer<Boolean> setter) {
        return bind(button, button::isOn, button::setOn, getter::getAsBoolean, setter);
    }

    /// A dropdown, bound by selected value rather than entry index.
    public <T> Binder dropdown(Dropdown<T> dropdown, Supplier<T> getter, Consumer<T> setter) {
        return bind(dropdown, dropdown::value, dropdown::setValue, getter, setter);
    }

    public <T> Binder cycle(CycleButton<T> button, Supplier<T> getter, Consumer<T> setter) {
        return bind(button, button::value, button::setValue, getter, setter);
    }

    public Binder slider(Slider slider, DoubleSupplier getter, DoubleConsumer setter) {
        return bind(slider, slider::value, slider::setValue, getter::getAsDouble, setter::accept);
    }

    /// Gate [#apply()] on `condition`; show `message` inline while it fails. Null lifts the gate.
    public Binder validWhen(@Nullable BooleanSupplier condition, Component message) {
        // validWhen and validation share one slot, so the last call replaces any earlier rule.
        this.check = condition == null ? null : binder -> condition.getAsBoolean() ? null : message;
        return this;
    }

    /// Gate [#apply()] on a cross-field rule (start before end); the supplier returns the error, or null when valid.
    /// Null lifts the gate.
    public Binder validation(@Nullable Supplier<Component> check) {
        // Replaces a rule set by validWhen, and the reverse.
        this.check = check == null ? null : binder -> check.get();
        return this;
    }

    /// A side effect run after [#apply()] writes the model (send a network packet, refresh a display, etc.).
    public Binder onApply(@Nullable Runnable action) {
        this.onApply = action;
        return this;
    }

    /// A side effect run after [#reset()] reloads the widgets.
    public Binder onReset(@Nullable Runnable action) {
        this.onReset = action;
        return this;
    }

    /// Read every model accessor into its widget. Call when a form opens or when rereading after an external model change.
    public Binder load() {
        for (Binding<?> binding : bindings) {
            binding.load();
        }
        return this;
    }

    /// Discard local edits: reload the widgets and run the reset side effect.
    public void reset() {
        // Baselines become the current model values, which may differ from the last applied ones
        // if the model changed in between.
        load();
        if (onReset != null) {
            onReset.run();
        }
    }

    /// Write the current widget values into the model and baseline them. Returns false, leaving the model untouched, while
    /// [#validationError()] is blocking.
    public boolean apply() {
        // Validation runs before any setter, so a refused apply writes nothing. If a setter
        // throws, bindings earlier in the order have already been written.
        if (!isValid()) {
            return false;
        }
        for (Binding<?> binding : bindings) {
            binding.apply();
        }
        // Runs only after every binding has been written and validation passed.
        if (onApply != null) {
            onApply.run();
        }
        return true;
    }

    /// Whether any widget differs from its last loaded or applied baseline.
    public boolean isDirty() {
        for (Binding<?> binding : bindings) {
            if (binding.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /// Whether the widget registered for `widget` differs from its baseline; false when not registered here.
    /// For dirty markers on larger forms.
    public boolean isDirty(Widget widget) {
        for (Binding<?> binding : bindings) {
            // Matched by identity, not equals.
            if (binding.widget == widget) {
                return binding.isDirty();
            }
        }
        return false;
    }

    /// The first blocking validation message among visible, enabled [Validatable] widgets, then the form-level rule, or
    /// null when valid. Widget errors take precedence over the form-level rule.
    /// A widget error without a message is not returned immediately, but it is retained as a fallback when the form-level
    /// rule reports nothing.
    @Nullable
    public Component validationError() {
        @Nullable Component recoverable = null;
        for (Binding<?> binding : bindings) {
            // Hidden or disabled widgets never block apply, whatever their state.
            if (binding.widget instanceof Validatable validatable && binding.widget.isVisible() && binding.widget.isEnabled()) {
                @Nullable Component error = Validator.check(w -> validatable.validationError(), binding.widget);
                if (Validator.hasMessage(error)) {
                    return error;
                }
                // Only the first message-less error is kept.
                if (error != null && recoverable == null) {
                    recoverable = error;
                }
            }
        }
        @Nullable Component error = Validator.check(check, this);
        // A form-level error, with or without a message, wins over a message-less widget error.
        return error != null ? error : recoverable;
    }

    public boolean isValid() {
        return validationError() == null;
    }

    /// An Apply button enabled while the form is dirty and valid; shows the current validation error as its tooltip.
    /// Apply still refuses an invalid form.
    /// The caller places the button in its own panel.
    public Button applyButton() {
        return applyButton(Component.translatable("gui.bblib.apply"));
    }

    public Button applyButton(Component label) {
        // The enabled predicate and the tooltip both rerun full validation each time they are
        // queried.
        return new Button(label, this::apply)
                .enabledWhen(() -> isDirty() && isValid())
                .tooltip(() -> Validator.withError(List.of(), validationError()));
    }

    public Button resetButton() {
        return resetButton(Component.translatable("gui.bblib.reset"));
    }

    public Button resetButton(Component label) {
        return new Button(label, this::reset).enabledWhen(this::isDirty);
    }

    /// The bound widgets, in binding order, for placing in a panel. Binding itself adds them nowhere.
    public List<Widget> widgets() {
        List<Widget> out = new ArrayList<>(bindings.size());
        for (Binding<?> binding : bindings) {
            out.add(binding.widget);
        }
        // A snapshot: widgets bound later do not appear in a list already returned.
        return Collections.unmodifiableList(out);
    }

    /// One widget bound to its model accessors and the baseline it is dirty against.
    private static final class Binding<T> {
        private final Widget widget;
        private final Supplier<T> read;
        private final Consumer<T> write;
        private final Supplier<T> getter;
        private final Consumer<T> setter;
        private @Nullable T baseline;

        private Binding(Widget widget, Supplier<T> read, Consumer<T> write, Supplier<T> getter, Consumer<T> setter) {
            this.widget = widget;
            this.read = read;
            this.write = write;
            this.getter = getter;
            this.setter = setter;
        }

        private void load() {
            // Widget first, then the baseline read back from it. The baseline is the widget's own
            // form of the value, after any null-to-empty or similar mapping, so loading never
            // leaves the form dirty.
            write.accept(getter.get());
            this.baseline = read.get();
        }

        private boolean isDirty() {
            // Before the first load the baseline is null, so any non-null widget value counts as
            // dirty.
            return !Objects.equals(read.get(), baseline);
        }

        private void apply() {
            T value = read.get();
            setter.accept(value);
            // The baseline is the widget value, not a value reread from the model, so the form is
            // clean after apply even if the setter stores something different.
            this.baseline = value;
        }
    }
}
