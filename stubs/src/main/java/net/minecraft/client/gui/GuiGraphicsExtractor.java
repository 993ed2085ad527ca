// Stand-in for Minecraft's GuiGraphicsExtractor. It draws nothing: it records each operation as one line,
// with positions after the pose transform and colours as #AARRGGBB. An operation wholly outside the
// scissor area is not recorded; empty text and text with alpha 0 are not drawn, as in the game.
package net.minecraft.client.gui;

import com.mojang.datafixers.util.Either;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.joml.Vector2ic;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> drawn = new ArrayList<>();
    private @Nullable String tooltip;
    public final ScissorStack scissorStack = new ScissorStack();
    public final GuiRenderState guiRenderState = new GuiRenderState(drawn::add);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** The record of this frame: one line per operation, the tooltip last. */
    public List<String> drawn() {
        List<String> out = new ArrayList<>(drawn);
        if (tooltip != null) {
            out.add(tooltip);
        }
        return out;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        ScreenRectangle r = transform(x0, y0, x1, y1);
        if (visible(r)) {
            drawn.add("fill " + r.left() + " " + r.top() + " " + r.right() + " " + r.bottom() + " " + color(argb));
        }
    }

    public void hLine(int x0, int x1, int y, int argb) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, argb);
    }

    public void vLine(int x, int y0, int y1, int argb) {
        fill(x, Math.min(y0, y1), x + 1, Math.max(y0, y1) + 1, argb);
    }

    public void drawString(Font font, Component text, int x, int y, int argb) {
        drawString(font, text, x, y, argb, true);
    }

    /**
     * Only the outermost style's colour is read here, replacing the RGB of argb and keeping its
     * alpha; the game's Font colours each styled part of the component, siblings included.
     */
    public void drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        TextColor c = text.getStyle().getColor();
        text(font, text.getString(), x, y, c == null ? argb : argb & 0xFF000000 | c.getValue(), shadow);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        TextColor c = text.style().getColor();
        text(font, text.text(), x, y, c == null ? argb : argb & 0xFF000000 | c.getValue(), shadow);
    }

    private void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        ScreenRectangle r = transform(x, y, x + font.width(text), y + font.lineHeight);
        if (!text.isEmpty() && argb >>> 24 != 0 && visible(r)) {
            drawn.add("text " + r.left() + " " + r.top() + " " + color(argb) + (shadow ? " shadow" : "") + " \"" + text + "\"");
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        ScreenRectangle r = transform(x, y, x + 16, y + 16);
        if (!stack.isEmpty() && visible(r)) {
            drawn.add("item " + r.left() + " " + r.top() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
        }
    }

    public void blitSprite(Identifier sprite, int x, int y, int w, int h, int argbTint) {
        ScreenRectangle r = transform(x, y, x + w, y + h);
        if (visible(r)) {
            drawn.add("sprite " + sprite + " " + r.left() + " " + r.top() + " " + r.right() + " " + r.bottom() + " " + color(argbTint));
        }
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorStack.push(transform(x0, y0, x1, y1));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public @Nullable ScreenRectangle peekScissorStack() {
        return scissorStack.peek();
    }

    /** Later drawing lies above earlier drawing; the record is already in that order. */
    public void nextStratum() {
    }

    public void submitPictureInPictureRenderState(PictureInPictureRenderState state) {
        guiRenderState.addPicturesInPictureState(state);
    }

    /**
     * The stack is not read here, so no tooltip style from the item reaches the tooltip, unlike
     * the game, which takes that style from the stack.
     */
    public void setComponentTooltipFromElementsForNextFrame(Font font, List<Either<FormattedText, TooltipComponent>> elements,
            int x, int y, ItemStack stack) {
        List<ClientTooltipComponent> lines = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> e : elements) {
            e.map(text -> lines.addAll(font.split(text, guiWidth - 20).stream().map(ClientTooltipComponent::create).toList()),
                    data -> lines.add(ClientTooltipComponent.create(data)));
        }
        setTooltipForNextFrameInternal(font, lines, x, y, DefaultTooltipPositioner.INSTANCE, null, false);
    }

    private void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> lines, int x, int y,
            ClientTooltipPositioner positioner, @Nullable Identifier style, boolean focused) {
        if (lines.isEmpty() || tooltip != null && !focused) {
            return;
        }
        int w = lines.stream().mapToInt(l -> l.getWidth(font)).max().orElse(0);
        int h = lines.stream().mapToInt(l -> l.getHeight(font)).sum();
        Vector2ic at = positioner.positionTooltip(guiWidth, guiHeight, x, y, w, h);
        tooltip = "tooltip " + at.x() + " " + at.y() + " " + (at.x() + w) + " " + (at.y() + h) + " "
                + String.join(" | ", lines.stream().map(String::valueOf).toList());
    }

    private ScreenRectangle transform(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int l = Math.round(Math.min(a.x, b.x));
        int t = Math.round(Math.min(a.y, b.y));
        return new ScreenRectangle(l, t, Math.round(Math.max(a.x, b.x)) - l, Math.round(Math.max(a.y, b.y)) - t);
    }

    private boolean visible(ScreenRectangle r) {
        ScreenRectangle clip = scissorStack.peek();
        return clip == null || r.width() == 0 || r.height() == 0 || clip.intersection(r) != null;
    }

    private static String color(int argb) {
        return String.format("#%08X", argb);
    }

    public static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public void push(ScreenRectangle r) {
            ScreenRectangle top = stack.peekLast();
            ScreenRectangle next = top == null ? r : top.intersection(r);
            stack.addLast(next == null ? new ScreenRectangle(r.left(), r.top(), 0, 0) : next);
        }

        public void pop() {
            if (stack.isEmpty()) {
                throw new IllegalStateException("Scissor stack underflow");
            }
            stack.removeLast();
        }

        public @Nullable ScreenRectangle peek() {
            return stack.peekLast();
        }
    }
}
