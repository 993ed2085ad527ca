// Stand-in for Minecraft's client: the open screen, the player and level, input handlers, toasts and a task
// queue that the stand-in game loop runs after each console line and each tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;
    public @Nullable Screen screen;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    private final Window window = new Window();
    private final ToastManager toastManager = new ToastManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreen(@Nullable Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in host: runs the queued tasks, including those they queue. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public Window getWindow() {
        return window;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }
}
