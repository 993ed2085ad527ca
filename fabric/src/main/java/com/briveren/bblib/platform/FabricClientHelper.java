/*
 * Fabric implementation of the client helper. It works directly on GuiGraphicsExtractor's scissor
 * stack and GUI render state, and queues tooltips through the invoker mixin. It also builds
 * unbound key mappings, and gets fluid textures from FluidTextures and fluid colors from Fabric's
 * transfer rendering API.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.fluid.FabricFluids;
import com.briveren.bblib.fluid.FluidStack;
import com.briveren.bblib.item.FluidTextures;
import com.briveren.bblib.mixin.fabric.GuiGraphicsAccessor;
import com.briveren.bblib.platform.services.IClientHelper;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.transfer.v1.client.fluid.FluidVariantRendering;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.lwjgl.glfw.GLFW;

public final class FabricClientHelper implements IClientHelper {
    @Override
    public void renderTooltip(GuiGraphicsExtractor graphics, Font font,
            List<Either<FormattedText, TooltipComponent>> components, int x, int y) {
        // Each text part is wrapped to the smaller of 300 and the GUI width minus 20, but never
        // below 1, and every wrapped line becomes its own component; each tooltip data part maps
        // to exactly one component. For example, a GUI width of 250 gives a wrap width of 230,
        // while a width of 10 gives min(300, -10) = -10, which is raised to 1.
        List<ClientTooltipComponent> tooltip = components.stream()
                .flatMap(part -> part.map(
                        text -> font.split(text, Math.max(1, Math.min(300,
                                        graphics.guiWidth() - 20))).stream()
                                .map(ClientTooltipComponent::create),
                        data -> Stream.of(ClientTooltipComponent.create(data))))
                .toList();
        ((GuiGraphicsAccessor) graphics).bblib$setTooltipForNextFrame(font, tooltip, x, y,
                DefaultTooltipPositioner.INSTANCE, null, false);
    }

    @Override
    public ScreenRectangle peekScissor(GuiGraphicsExtractor graphics) {
        // Returns the top of the scissor stack without popping it.
        return graphics.scissorStack.peek();
    }

    @Override
    public void submitPictureInPicture(GuiGraphicsExtractor graphics, PictureInPictureRenderState state) {
        // Adds the state to the GUI render state for this frame instead of drawing it right away.
        graphics.guiRenderState.addPicturesInPictureState(state);
    }

    @Override
    public KeyMapping createKey(String key, KeyMapping.Category category) {
        // New keys start unbound (GLFW_KEY_UNKNOWN), so no default binding can clash with another
        // key.
        return new KeyMapping(key, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, category);
    }

    @Override
    public String prepareCommand(String command) {
        // On Fabric the command text needs no changes and is returned as is.
        return command;
    }

    @Override
    public Identifier fluidTexture(FluidStack stack) {
        return FluidTextures.stillTexture(stack);
    }

    @Override
    public int fluidColor(FluidStack stack) {
        // Converts the stack to a Fabric fluid variant so that Fabric's rendering API can supply
        // the color.
        return FluidVariantRendering.getColor(FabricFluids.toVariant(stack));
    }
}
