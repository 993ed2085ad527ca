package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.layout.LinearLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * An identifier text field with a browse button opening a {@link RegistryPicker}.
 *
 * <p>The field flags input that is not a parseable identifier or not among the registry entries.
 * The set of known identifiers is fetched from the entry supplier on the first check and cached
 * afterwards.</p>
 */
public class IdField extends Panel {
    public static final int BROWSE_WIDTH = 16;

    private final TextField field;
    private final Button browse;
    private final Component pickerTitle;
    private final Supplier<List<RegistryPicker.Entry>> entries;
    /**
     * This is filled from the supplier on the first isKnown call and not refreshed afterwards, so
     * later registry changes go unseen.
     */
    @Nullable private Set<Identifier> known;
    private boolean required;
    @Nullable private Validator<String> extra;
    @Nullable private Consumer<Identifier> onPick;

    public IdField(Component pickerTitle, Supplier<List<RegistryPicker.Entry>> entries) {
        this.pickerTitle = pickerTitle;
        this.entries = entries;
        layout(LinearLayout.horizontal(2).fillCross(true));
        this.field = new TextField().maxLength(256);
        field.validation(this::check);
        this.browse = new Button(Component.literal("..."), this::browse)
                .tooltip(Component.translatable("gui.bblib.picker.browse"));
        add(field, LayoutData.weighted(1.0f));
        add(browse, LayoutData.create().width(BROWSE_WIDTH));
    }

    public static IdField items() { return new IdField(Component.translatable("gui.bblib.picker.items"), RegistryPicker::items); }
    public static IdField blocks() { return new IdField(Component.translatable("gui.bblib.picker.blocks"), RegistryPicker::blocks); }
    public static IdField entities() { return new IdField(Component.translatable("gui.bblib.picker.entities"), RegistryPicker::entities); }
    public static IdField effects() { return new IdField(Component.translatable("gui.bblib.picker.effects"), RegistryPicker::effects); }
    public static IdField sounds() { return new IdField(Component.translatable("gui.bblib.picker.sounds"), RegistryPicker::sounds); }
    public static IdField enchantments() { return new IdField(Component.translatable("gui.bblib.picker.enchantments"), RegistryPicker::enchantments); }

    /** Empty input is a validation error instead of a valid empty value. */
    public IdField required(boolean required) {
        this.required = required;
        return this;
    }

    /**
     * Extra validator consulted when the built-in checks pass, receiving the raw field value.
     */
    public IdField validation(@Nullable Validator<String> validator) {
        this.extra = validator;
        return this;
    }

    /** Fired after a browse picks an entry; the value has already flowed into the field. */
    public IdField onPick(@Nullable Consumer<Identifier> onPick) {
        this.onPick = onPick;
        return this;
    }

    public TextField field() {
        return field;
    }

    public Button browseButton() {
        return browse;
    }

    public String value() {
        return field.value();
    }

    public void setValue(@Nullable String value) {
        field.setValue(value == null ? "" : value);
    }

    @Nullable
    public Identifier parsedId() {
        String text = field.value().strip();
        // Blank input gives null; text that Identifier cannot parse also gives null.
        return text.isEmpty() ? null : Identifier.tryParse(text);
    }

    public boolean isKnown(Identifier id) {
        Set<Identifier> known = this.known;
        if (known == null) {
            known = new HashSet<>();
            for (RegistryPicker.Entry entry : entries.get()) {
                known.add(entry.id());
            }
            this.known = known;
        }
        return known.contains(id);
    }

    /** Opens the registry picker for this field. */
    public void browse() {
        UiRoot root = root();
        if (root == null) {
            return;
        }
        // The picker receives a fresh list from the supplier rather than the cached set, along
        // with the current parsed id (null when blank or invalid).
        RegistryPicker.open(root, pickerTitle, entries.get(), parsedId(), picked -> {
            field.setValue(picked.toString());
            field.markDirty();
            if (onPick != null) {
                onPick.accept(picked);
            }
        });
    }

    @Nullable
    private Component check(String value) {
        String text = value.strip();
        // Blank input is valid unless required; in both cases it still reaches the extra
        // validator.
        if (text.isEmpty()) {
            if (required) {
                return Component.translatable("bblib.validation.required");
            }
        } else {
            Identifier id = Identifier.tryParse(text);
            // Unparsable and unregistered ids get the same message, which shows the stripped text.
            if (id == null || !isKnown(id)) {
                return Component.translatable("bblib.validation.unknown_id", text);
            }
        }
        // The extra validator receives the raw value, including any surrounding whitespace.
        return Validator.check(extra, value);
    }
}
