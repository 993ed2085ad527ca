/*
 * Client helper for common's tests that hands drawing calls straight to the recording
 * GuiGraphicsExtractor, so what they produce shows in its drawn lines. Everything else gets fixed,
 * minimal answers: unbound keys, commands unchanged, plain still fluid textures and the same
 * colour for every fluid.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.fluid.FluidStack;
import com.briveren.bblib.item.FluidTextures;
import com.briveren.bblib.platform.services.IClientHelper;
import com.mojang.blaze3d.platform.InputConstants;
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
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Common's tests draw tooltips through the vanilla path, so they show in the recorded frame. */
public final class TestClientHelper implements IClientHelper {
    public void renderTooltip(GuiGraphicsExtractor graphics, Font font, List<Either<FormattedText, TooltipComponent>> components,
            int x, int y) {
        // Queues the tooltip for the next frame with an empty item stack. This is how
        // NbtEditChannelTest finds the editor's parse error as the last drawn line.
        graphics.setComponentTooltipFromElementsForNextFrame(font, components, x, y, ItemStack.EMPTY);
    }

    public ScreenRectangle peekScissor(GuiGraphicsExtractor graphics) {
        return graphics.peekScissorStack();
    }

    public void submitPictureInPicture(GuiGraphicsExtractor graphics, PictureInPictureRenderState state) {
        graphics.submitPictureInPictureRenderState(state);
    }

    public KeyMapping createKey(String key, KeyMapping.Category category) {
        // The key starts unbound, with GLFW_KEY_UNKNOWN as its default.
        return new KeyMapping(key, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, category);
    }

    public String prepareCommand(String command) {
        return command;
    }

    public Identifier fluidTexture(FluidStack stack) {
        return FluidTextures.stillTexture(stack);
    }

    public int fluidColor(FluidStack stack) {
        // Every fluid stack gets the same value, whatever its fluid.
        return -1;
    }
}
