// Stand-in for the game's toast manager: toasts down the top-right corner of the screen, each shown
// for its display time, counted in client ticks of 50 ms.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final List<SystemToast> toasts = new ArrayList<>();

    void addToast(SystemToast toast) {
        toasts.add(toast);
    }

    /** Stand-in host: one client tick; toasts past their display time go. */
    public void update() {
        toasts.removeIf(toast -> (toast.shownFor += 50) >= toast.displayTime);
    }

    /** Stand-in host: drawn over the screen, as the game does after it. */
    public void render(GuiGraphicsExtractor g) {
        int y = 0;
        for (SystemToast toast : toasts) {
            toast.render(g, Minecraft.getInstance().font, g.guiWidth() - toast.width(), y);
            y += SystemToast.HEIGHT;
        }
    }
}
