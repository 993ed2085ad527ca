// Stand-in for the game's system toast: a title over a message line, shown for its id's display time.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class SystemToast {
    static final int HEIGHT = 32;

    public static class SystemToastId {
        final long displayTime;

        public SystemToastId() {
            this.displayTime = 5000L;
        }
    }

    private final Component title;
    @Nullable private final Component message;
    final long displayTime;
    long shownFor;

    private SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.title = title;
        this.message = message;
        this.displayTime = id.displayTime;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    int width() {
        Font font = Minecraft.getInstance().font;
        return Math.max(160, 30 + Math.max(font.width(title), message == null ? 0 : font.width(message)));
    }

    void render(GuiGraphicsExtractor g, Font font, int x, int y) {
        // The game draws the toast's background sprite here; this stub fills a plain dark
        // rectangle instead.
        g.fill(x, y, x + width(), y + HEIGHT, 0xFF202020);
        g.drawString(font, title, x + 18, y + 7, 0xFFFFFF00, false);
        if (message != null) {
            g.drawString(font, message, x + 18, y + 18, 0xFFFFFFFF, false);
        }
    }
}
