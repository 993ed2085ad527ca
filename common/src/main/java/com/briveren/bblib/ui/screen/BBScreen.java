package com.briveren.bblib.ui.screen;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.debug.UiInspector;
import com.briveren.bblib.ui.render.UiGraphics;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A screen that shows a {@link UiRoot}. {@link #build} fills a fresh root on every init; the
 * screen hands the root its input, paints it each frame and ticks it. Closing goes back to the
 * parent screen.
 */
public abstract class BBScreen extends Screen {
    @Nullable private final Screen parent;
    private UiRoot root = new UiRoot(0, 0);
    private boolean closeWhenEmpty;

    protected BBScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Adds the screen's widgets; called on every init, with a new root. */
    protected abstract void build(UiRoot root);

    public UiRoot root() {
        return root;
    }

    /** Close once the root has no children and no layers left, e.g. after its window closed. */
    public BBScreen closeWhenEmpty(boolean close) {
        this.closeWhenEmpty = close;
        return this;
    }

    @Override
    protected void init() {
        root = new UiRoot(width, height);
        build(root);
        root.layoutNow();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        UiGraphics g = new UiGraphics(graphics, mouseX, mouseY);
        root.renderFrame(g);
        if (UiInspector.isEnabled()) {
            UiInspector.render(root, g);
        }
        g.flushTooltip();
    }

    @Override
    public void tick() {
        root.tick();
        closeIfEmpty();
    }

    /** The inspector's hotkey first, then the root; an Escape nothing took goes to {@link #onEscape}. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (UiInspector.handleKey(root, event.key())) return true;
        if (root.keyPressed(event.key(), event.scancode(), event.modifiers())) {
            closeIfEmpty();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onEscape();
            return true;
        }
        return false;
    }

    /** Escape with no layer open; closes the screen. */
    protected void onEscape() {
        onClose();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return root.charTyped(event.codepoint(), event.modifiers());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = root.mouseClicked(event.x(), event.y(), event.button(), doubleClick);
        closeIfEmpty();
        return handled;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean handled = root.mouseReleased(event.x(), event.y(), event.button());
        closeIfEmpty();
        return handled;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return root.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return root.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double x, double y) {
        root.updateHover(x, y);
    }

    /** Back to the parent screen. */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private void closeIfEmpty() {
        if (closeWhenEmpty && root.children().isEmpty() && root.layers().isEmpty() && minecraft.screen == this) {
            onClose();
        }
    }
}
