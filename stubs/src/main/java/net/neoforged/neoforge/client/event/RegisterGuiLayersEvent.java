// Stand-in for NeoForge's RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Lacks NeoForge's registerBelow and other placement methods.
 */
public class RegisterGuiLayersEvent extends Event {
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        Minecraft.getInstance().gui.addLayerAfter(other, id, layer::render);
    }
}
