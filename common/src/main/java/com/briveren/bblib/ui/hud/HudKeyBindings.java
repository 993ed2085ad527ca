package com.briveren.bblib.ui.hud;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.platform.ClientServices;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/// Shared key bindings for editing every mod's HUDs.
///
/// A mod gets a binding that opens the editor scoped to its own HUDs; [#EDIT_HUD] opens every registered HUD at
/// once. The owner's display name is carried per binding.
public final class HudKeyBindings {
    private record Binding(KeyMapping key, Component displayName) {
    }

    /**
     * Keyed by mod id; clicks are dispatched in registration order.
     */
    private static final Map<String, Binding> BINDINGS = new LinkedHashMap<>();
    private static boolean globalRegistered;

    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(BBLib.id("main"));
    public static final KeyMapping EDIT_HUD = ClientServices.PLATFORM.createKey("key.bblib.edit_hud", CATEGORY);

    private HudKeyBindings() {
    }

    /// Register a key that edits only HUDs owned by namespace `modId`.
    /// `translationKey` must be non-blank and unique among the HUD keys.
    public static KeyMapping register(Consumer<KeyMapping> register, String modId, Component displayName,
                                      KeyMapping.Category category, String translationKey) {
        Objects.requireNonNull(register);
        Objects.requireNonNull(displayName);
        Objects.requireNonNull(category);
        Objects.requireNonNull(translationKey);
        Identifier.fromNamespaceAndPath(modId, "hud"); // validate before mutating either registry
        if (BINDINGS.containsKey(modId)) {
            throw new IllegalArgumentException("HUD key already registered for " + modId);
        }
        // Checked before the key is created or handed to the registry callback, so a clash leaves
        // both untouched. The global key's name is also reserved.
        if (translationKey.isBlank() || translationKey.equals(EDIT_HUD.getName())
                || BINDINGS.values().stream().anyMatch(binding -> binding.key().getName().equals(translationKey))) {
            throw new IllegalArgumentException("HUD key translation must be unique: " + translationKey);
        }
        KeyMapping key = ClientServices.PLATFORM.createKey(translationKey, category);
        // If the callback throws, nothing is recorded here, and the same mod id can register
        // again.
        register.accept(key);
        BINDINGS.put(modId, new Binding(key, displayName.copy()));
        return key;
    }

    /// Registration is global and applied once because both the category and global key are singletons.
    public static KeyMapping registerGlobal(Consumer<KeyMapping.Category> registerCategory, Consumer<KeyMapping> register) {
        // Later calls return the same key without invoking either callback.
        if (globalRegistered) {
            return EDIT_HUD;
        }
        registerCategory.accept(CATEGORY);
        register.accept(EDIT_HUD);
        globalRegistered = true;
        return EDIT_HUD;
    }

    static void dispatchClicks(BooleanSupplier canOpen,
                               BiConsumer<String, Component> open) {
        for (var entry : BINDINGS.entrySet()) {
            // Drains every pending click for this key. canOpen is checked again for each click,
            // and clicks made while it is false are consumed and lost.
            while (entry.getValue().key().consumeClick()) {
                if (canOpen.getAsBoolean()) {
                    open.accept(entry.getKey(), entry.getValue().displayName());
                }
            }
        }
    }

    /// Drain key clicks each client tick and open the matching editor when no screen is open and a player exists. Clicks
    /// that arrive while the editor cannot open are discarded rather than replayed later.
    public static void tick(Minecraft minecraft) {
        dispatchClicks(() -> minecraft.screen == null && minecraft.player != null, HudEditScreen::openFor);
    }
}
