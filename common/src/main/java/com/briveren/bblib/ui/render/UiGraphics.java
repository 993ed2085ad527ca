package com.briveren.bblib.ui.render;

import com.briveren.bblib.platform.ClientServices;
import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.color.Theme;
import com.briveren.bblib.ui.color.Themes;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.util.TextUtil;
import com.mojang.datafixers.util.Either;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * One frame's drawing context. Coordinates are the current widget's local pixels and colours are
 * ARGB; {@link #color} reads the nearest widget theme, else the default theme.
 */
public class UiGraphics {
    /** Where local pixels sit on screen, and the theme in force. */
    private record Frame(double x, double y, double scale, @Nullable Theme theme) {}

    private final GuiGraphicsExtractor graphics;
    private final double mouseX;
    private final double mouseY;
    private final Deque<Frame> frames = new ArrayDeque<>();
    /** The game's pose when the first frame was pushed. */
    private final Matrix3x2f base = new Matrix3x2f();
    @Nullable private List<Component> tooltip;

    /** The mouse in screen space. */
    public UiGraphics(GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
        this.graphics = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        frames.push(new Frame(0, 0, 1, null));
    }

    /** The game's drawing context, for what this class does not wrap. */
    public GuiGraphicsExtractor graphics() {
        return graphics;
    }

    /** Moves the origin to local {@code (x, y)} and scales what follows; null keeps the theme. */
    public void push(double x, double y, float scale, @Nullable Theme theme) {
        Frame top = frames.peek();
        frames.push(new Frame(top.x() + x * top.scale(), top.y() + y * top.scale(), top.scale() * scale,
                theme != null ? theme : top.theme()));
        // One pose-stack entry for all frames: the game's stack is 16 deep, a widget tree need not be.
        if (frames.size() == 2) {
            base.set(graphics.pose());
            graphics.pose().pushMatrix();
        }
        place();
    }

    public void pop() {
        frames.pop();
        if (frames.size() == 1) {
            graphics.pose().popMatrix();
        } else {
            place();
        }
    }

    /** Sets the pose to the top frame's offset and scale over the pose the first frame began on. */
    private void place() {
        Frame top = frames.peek();
        graphics.pose().set(base).translate((float) top.x(), (float) top.y()).scale((float) top.scale());
    }

    public int color(ColorToken token) {
        Theme theme = frames.peek().theme();
        return (theme != null ? theme : Themes.current()).color(token);
    }

    public void fill(Rect rect, int color) {
        if (!rect.isEmpty()) {
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), color);
        }
    }

    /** A 1-pixel border just inside the rectangle. */
    public void outline(Rect rect, int color) {
        if (rect.isEmpty()) return;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, color);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
        graphics.fill(rect.x(), rect.y() + 1, rect.x() + 1, rect.bottom() - 1, color);
        graphics.fill(rect.right() - 1, rect.y() + 1, rect.right(), rect.bottom() - 1, color);
    }

    /** Both ends inclusive. */
    public void hLine(int x1, int x2, int y, int color) {
        graphics.hLine(x1, x2, y, color);
    }

    /** Both ends inclusive. */
    public void vLine(int x, int y1, int y2, int color) {
        graphics.vLine(x, y1, y2, color);
    }

    /** One line of text, without shadow. */
    public void text(Component text, int x, int y, int color) {
        text(text, x, y, color, false);
    }

    public void text(Component text, int x, int y, int color, boolean shadow) {
        graphics.drawString(font(), text, x, y, color, shadow);
    }

    /** A line from {@link Font#split}. */
    public void text(FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        graphics.drawString(font(), text, x, y, color, shadow);
    }

    public int textWidth(Component text) {
        return font().width(text);
    }

    public Font font() {
        return TextUtil.font();
    }

    /** A 16 x 16 item icon. */
    public void item(ItemStack stack, int x, int y) {
        graphics.renderItem(stack, x, y);
    }

    /** A GUI sprite stretched over {@code rect}, tinted with an ARGB colour (white for none). */
    public void sprite(Identifier sprite, Rect rect, int tint) {
        graphics.blitSprite(sprite, rect.x(), rect.y(), rect.w(), rect.h(), tint);
    }

    /** The mouse in screen space. */
    public double mouseX() {
        return mouseX;
    }

    public double mouseY() {
        return mouseY;
    }

    /** The mouse in the current local pixels. */
    public double localMouseX() {
        Frame top = frames.peek();
        return (mouseX - top.x()) / top.scale();
    }

    public double localMouseY() {
        Frame top = frames.peek();
        return (mouseY - top.y()) / top.scale();
    }

    /** What follows is drawn over everything drawn so far. */
    public void nextStratum() {
        graphics.nextStratum();
    }

    /** Sets this frame's tooltip unless one is set already; an empty list sets none. */
    public void tooltip(List<Component> lines) {
        if (tooltip == null && !lines.isEmpty()) {
            tooltip = lines;
        }
    }

    /** Drops the tooltip set so far, so the next one replaces it. */
    public void clearTooltip() {
        tooltip = null;
    }

    /** Cuts what follows to a local rectangle, within any cut already in force. */
    public void pushScissor(Rect rect) {
        graphics.enableScissor(rect.x(), rect.y(), rect.right(), rect.bottom());
    }

    public void popScissor() {
        graphics.disableScissor();
    }

    /** Hands the tooltip to the game at the mouse; called once, when the frame is done. */
    public void flushTooltip() {
        if (tooltip == null) return;
        List<Either<FormattedText, TooltipComponent>> parts = tooltip.stream()
                .map(line -> Either.<FormattedText, TooltipComponent>left(line)).toList();
        ClientServices.PLATFORM.renderTooltip(graphics, font(), parts, (int) mouseX, (int) mouseY);
        tooltip = null;
    }
}
