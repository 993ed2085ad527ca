// Stand-in for Fabric's HudElementRegistry.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Fabric also offers attachElementBefore, addFirst, addLast.
 */
public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        Minecraft.getInstance().gui.addLayerAfter(after, id, element::render);
    }
}
