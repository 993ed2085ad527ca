// Stand-in for Fabric's VanillaHudElements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;

/**
 * Fabric's class has more identifiers.
 */
public final class VanillaHudElements {
    public static final Identifier HOTBAR = Gui.HOTBAR;

    private VanillaHudElements() {
    }
}
