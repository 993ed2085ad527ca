/*
 * Client-side operations that each loader implements its own way: drawing tooltips, reading the
 * current scissor area, submitting picture-in-picture render state, creating key mappings,
 * preparing command text, and supplying fluid textures and colors. ClientServices.PLATFORM holds
 * the loaded instance.
 */
package com.briveren.bblib.platform.services;

import com.briveren.bblib.fluid.FluidStack;
import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface IClientHelper {
    /**
     * Each Either holds either formatted text or tooltip data, and the two kinds may be mixed in
     * one list; x and y give where the tooltip is placed.
     */
    void renderTooltip(GuiGraphicsExtractor graphics, Font font,
            List<Either<FormattedText, TooltipComponent>> components, int x, int y);

    ScreenRectangle peekScissor(GuiGraphicsExtractor graphics);

    void submitPictureInPicture(GuiGraphicsExtractor graphics, PictureInPictureRenderState state);

    KeyMapping createKey(String key, KeyMapping.Category category);

    String prepareCommand(String command);

    Identifier fluidTexture(FluidStack stack);

    /**
     * Returns the tint as a packed int color for the fluid's texture.
     */
    int fluidColor(FluidStack stack);
}
