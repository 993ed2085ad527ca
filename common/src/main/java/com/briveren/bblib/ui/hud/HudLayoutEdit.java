/*
 * Holds pending HUD placements in a map keyed by HUD identifier, scoped to one namespace or to
 * every HUD when the owner is null. Reads go through placement(), which prefers a staged value
 * over the live one; apply() then writes the staged values into the matching registry entries and
 * clears the staging.
 */
package com.briveren.bblib.ui.hud;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/// A scoped layout edit that stages moves and resets until they are explicitly applied.
final class HudLayoutEdit {
    private final @Nullable String owner;
    /**
     * Entries with no staged value keep showing their live placement, so staging nothing means no
     * change.
     */
    private final Map<Identifier, HudRegistry.Placement> staged = new HashMap<>();

    HudLayoutEdit(@Nullable String owner) {
        if (owner != null) {
            Identifier.fromNamespaceAndPath(owner, "hud"); // reject an invalid scope before opening its editor
        }
        this.owner = owner;
    }

    boolean includes(HudRegistry.Entry entry) {
        return owner == null || owner.equals(entry.key().getNamespace());
    }

    List<HudRegistry.Entry> entries() {
        return HudRegistry.entries().stream().filter(this::includes).toList();
    }

    HudRegistry.Placement placement(HudRegistry.Entry entry) {
        return staged.getOrDefault(entry.key(), entry.placement());
    }

    void stage(HudRegistry.Entry entry, HudRegistry.Placement placement) {
        if (!includes(entry)) {
            throw new IllegalArgumentException("HUD is outside this editor's scope: " + entry.key());
        }
        staged.put(entry.key(), placement);
    }

    void resetToDefaults() {
        // Clearing first discards every staged move, so each in-scope HUD ends up staged at its
        // defaults.
        staged.clear();
        for (HudRegistry.Entry entry : entries()) {
            stage(entry, entry.defaults());
        }
    }

    void apply() {
        for (HudRegistry.Entry entry : entries()) {
            @Nullable var placement = staged.get(entry.key());
            if (placement != null) {
                entry.setPlacement(placement);
            }
        }
        // Clearing after writing means a repeated apply() writes nothing until new moves are
        // staged.
        staged.clear();
    }
}
