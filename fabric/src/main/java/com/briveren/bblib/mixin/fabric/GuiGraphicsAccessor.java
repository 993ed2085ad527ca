/*
 * Invoker mixin that exposes GuiGraphicsExtractor's internal setTooltipForNextFrameInternal. This
 * lets a tooltip be queued from an already-built list of ClientTooltipComponent, with an explicit
 * positioner, style and focus flag.
 */
package com.briveren.bblib.mixin.fabric;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsAccessor {
    /**
     * FabricClientHelper calls this with the default positioner, a null style and focused set to
     * false.
     */
    @Invoker("setTooltipForNextFrameInternal")
    void bblib$setTooltipForNextFrame(Font font, List<ClientTooltipComponent> components, int x,
            int y, ClientTooltipPositioner positioner, Identifier style, boolean focused);
}
