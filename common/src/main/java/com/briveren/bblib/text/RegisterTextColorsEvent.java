package com.briveren.bblib.text;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.chat.TextColor;

/**
 * One-shot registration hook for {@link TextColors}: consumers listen for the event and
 * receive it when {@link #post()} is called, invoking its {@link #register} during
 * registration.
 *
 * <p>Listeners added before {@code post()} are queued and run when it is called; listeners
 * added afterwards are invoked immediately with the posted event.
 */
public class RegisterTextColorsEvent {
    private static final List<Consumer<RegisterTextColorsEvent>> LISTENERS = new CopyOnWriteArrayList<>();
    private static RegisterTextColorsEvent active;

    /**
     * Subscribes a listener for the pending registration, or invokes it immediately if
     * {@link #post()} has already run. Thread-safe against {@code post()}.
     */
    public static synchronized void registerListener(Consumer<RegisterTextColorsEvent> listener) {
        Objects.requireNonNull(listener);
        if (active == null) LISTENERS.add(listener);
        else listener.accept(active);
    }

    public void post() {
        synchronized (RegisterTextColorsEvent.class) {
            // Set before listeners run, so a listener that registers another from inside its
            // callback runs it at once instead of queuing it into a list about to be cleared.
            active = this;
            // Runs under the same class lock as registerListener, so a concurrent listener is
            // either queued before this loop or sees active; none is lost or run twice.
            LISTENERS.forEach(listener -> listener.accept(this));
            LISTENERS.clear();
        }
    }

    private final Map<String, TextColor> colors;

    public RegisterTextColorsEvent(Map<String, TextColor> colors) {
        this.colors = colors;
    }

    /** Registers a named color and adds it to {@link TextColors}. */
    public void register(String name, TextColor color) {
        colors.put(name, color);
        // The color goes into both this event's map and TextColors.
        TextColors.addCustomColor(name, color);
    }
}
