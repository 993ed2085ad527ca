/*
 * Carries a clicked identifier to every registered listener in registration order; a listener can
 * mark it handled, but post keeps calling the rest regardless.
 */
package com.briveren.bblib.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

public class CustomClickEvent {
    /**
     * Copy-on-write lets post iterate a snapshot, so a listener that registers another during post
     * causes no exception.
     */
    private static final List<Consumer<CustomClickEvent>> LISTENERS = new CopyOnWriteArrayList<>();

    public static void registerListener(Consumer<CustomClickEvent> listener) {
        LISTENERS.add(listener);
    }

    public void post() {
        LISTENERS.forEach(listener -> listener.accept(this));
    }

    private final Identifier id;
    private boolean handled;

    public CustomClickEvent(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    public void setHandled() {
        handled = true;
    }

    public boolean isHandled() {
        return handled;
    }
}
