/*
 * Implements the client helper service by forwarding each call to the GUI graphics object,
 * NeoForge's client hooks or the fluid texture lookup, with no state of its own. Fluid colour is
 * the one derived value: it looks up the fluid's model, and asks that model's tint source for a
 * colour using the stack converted to NeoForge's own fluid stack form.
 */
package com.briveren.bblib.platform;

import com.briveren.bblib.fluid.FluidStack;
import com.briveren.bblib.fluid.NeoForgeFluids;
import com.briveren.bblib.item.FluidTextures;
import com.briveren.bblib.platform.services.IClientHelper;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** NeoForge client-side helpers. */
public final class NeoForgeClientHelper implements IClientHelper {
	@Override
	public void renderTooltip(GuiGraphicsExtractor graphics, Font font, List<Either<FormattedText, TooltipComponent>> components, int x, int y) {
		// Passing ItemStack.EMPTY leaves the tooltip unattached to any item, so only the given
		// text and components are shown.
		graphics.setComponentTooltipFromElementsForNextFrame(font, components, x, y, ItemStack.EMPTY);
	}

	@Override
	public ScreenRectangle peekScissor(GuiGraphicsExtractor graphics) {
		return graphics.peekScissorStack();
	}

	@Override
	public void submitPictureInPicture(GuiGraphicsExtractor graphics, PictureInPictureRenderState renderState) {
		graphics.submitPictureInPictureRenderState(renderState);
	}

	@Override
	public KeyMapping createKey(String name, KeyMapping.Category category) {
		// The key starts unbound (GLFW_KEY_UNKNOWN) and its conflict context limits it to in-game
		// use, so it does not clash with keys used in GUI screens.
		return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, category);
	}

	@Override
	public String prepareCommand(String command) {
		// The command text goes through NeoForge's client send-message hook, and whatever string
		// the hook returns is what callers should send.
		return ClientHooks.onClientSendMessage(command);
	}

	@Override
	public Identifier fluidTexture(FluidStack fluid) {
		return FluidTextures.stillTexture(fluid);
	}

	@Override
	public int fluidColor(FluidStack fluid) {
		FluidModel model = FluidTextures.model(fluid);
		// If there is no model or the model has no tint source, the result is -1, which is
		// 0xFFFFFFFF with every ARGB channel at full.
		return model == null || model.fluidTintSource() == null
			? -1
			: model.fluidTintSource().colorAsStack(NeoForgeFluids.toStack(fluid));
	}
}
