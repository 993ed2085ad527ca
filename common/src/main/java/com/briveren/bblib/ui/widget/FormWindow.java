package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.core.Layout;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.Validatable;
import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.LinearLayout;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A window holding a form: a scrolling body, {@link #main()}, over a footer with OK and Cancel.
 * OK (and Enter) accepts while the form is valid: the {@link #validWhen} rule holds and no shown
 * {@link Validatable} in the body reports an error. Cancel, Escape and the close button cancel.
 * Without an accept or cancel action, accepting or cancelling just closes the window.
 */
public class FormWindow extends Window {
    public static final int FOOTER_HEIGHT = 20;
    public static final int BUTTON_WIDTH = 50;

    private final ScrollPanel main = new ScrollPanel();
    private final Panel footer = new Panel();
    private Insets mainInset = Insets.NONE;
    @Nullable private BooleanSupplier validWhen;
    @Nullable private Runnable onAccept;
    @Nullable private Runnable onCancel;

    public FormWindow(Component title) {
        super(title);
        layout(new FormLayout());
        footer.layout(LinearLayout.horizontal(4).mainAlign(Align.END)).padding(3);
        footer.add(new Button(Component.translatable("gui.bblib.ok"), this::accept).enabledWhen(this::isValid),
                LayoutData.create().size(BUTTON_WIDTH, Button.HEIGHT));
        footer.add(new Button(Component.translatable("gui.bblib.cancel"), this::cancel),
                LayoutData.create().size(BUTTON_WIDTH, Button.HEIGHT));
        add(main);
        add(footer);
    }

    /** The body; add the form's widgets here. */
    public ScrollPanel main() {
        return main;
    }

    /** Space around the body. */
    public FormWindow mainInset(Insets inset) {
        this.mainInset = inset;
        invalidateLayout();
        return this;
    }

    public Insets mainInset() {
        return mainInset;
    }

    /** The footer's height. */
    public int bottomHeight() {
        return FOOTER_HEIGHT;
    }

    /** While the rule is false, OK is disabled and accepting does nothing. */
    public FormWindow validWhen(@Nullable BooleanSupplier rule) {
        this.validWhen = rule;
        return this;
    }

    public FormWindow onAccept(Runnable action) {
        this.onAccept = action;
        return this;
    }

    public FormWindow onCancel(Runnable action) {
        this.onCancel = action;
        return this;
    }

    public boolean isValid() {
        if (validWhen != null && !validWhen.getAsBoolean()) return false;
        boolean[] valid = {true};
        main.forEachDescendant(w -> {
            if (w instanceof Validatable v && w.isInteractive() && !v.isValid()) {
                valid[0] = false;
            }
        });
        return valid[0];
    }

    public void accept() {
        if (!isValid()) return;
        if (onAccept != null) {
            onAccept.run();
        } else {
            super.close();
        }
    }

    public void cancel() {
        if (onCancel != null) {
            onCancel.run();
        } else {
            super.close();
        }
    }

    /** The close button cancels. */
    @Override
    public void close() {
        cancel();
    }

    /** Enter and Escape that nothing inside took. */
    @Override
    protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> accept();
            case GLFW.GLFW_KEY_ESCAPE -> cancel();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The body inside its inset, the footer along the bottom. */
    private final class FormLayout implements Layout {
        @Override
        public void apply(Panel panel, Rect content) {
            main.setBounds(new Rect(content.x() + mainInset.left(), content.y() + mainInset.top(),
                    content.w() - mainInset.horizontal(), content.h() - mainInset.vertical() - FOOTER_HEIGHT));
            footer.setBounds(new Rect(content.x(), content.bottom() - FOOTER_HEIGHT, content.w(), FOOTER_HEIGHT));
        }

        @Override
        public Size measure(Panel panel) {
            return new Size(Math.max(main.preferredSize().w() + mainInset.horizontal(), footer.preferredSize().w()),
                    mainInset.vertical() + main.contentLength() + FOOTER_HEIGHT);
        }
    }
}
