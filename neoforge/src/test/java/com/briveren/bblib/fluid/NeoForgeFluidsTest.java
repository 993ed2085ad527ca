/*
 * Checks the NeoForge glue for fluid stacks. Converting to the NeoForge stack and back must keep
 * the fluid, amount and components, and a zero-amount stack must come back as the EMPTY instance.
 * The second test checks the display name, the still texture (MISSING for EMPTY) and the tint,
 * where water has a colour and lava gives -1.
 */
package com.briveren.bblib.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.item.FluidTextures;
import com.briveren.bblib.platform.NeoForgeClientHelper;
import com.briveren.bblib.platform.NeoForgePlatformHelper;

import java.util.Map;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class NeoForgeFluidsTest {
	@Test
	void stacksConvertBothWaysWithTheirComponents() {
		// One component, test:tint set to 3, so the round trip must carry the components and not
		// only fluid and amount.
		DataComponentPatch patch = new DataComponentPatch(Map.of(Identifier.parse("test:tint"), 3));
		FluidStack water = new FluidStack(Fluids.WATER, 250, patch);
		FluidStack back = NeoForgeFluids.fromStack(NeoForgeFluids.toStack(water));
		assertTrue(FluidStack.isSameFluidSameComponents(water, back));
		assertEquals(250, back.getAmount());
		// assertSame: a zero amount must map to the EMPTY instance itself, not to an equal copy.
		assertSame(FluidStack.EMPTY, NeoForgeFluids.fromStack(NeoForgeFluids.toStack(new FluidStack(Fluids.LAVA, 0))));
	}

	@Test
	void nameTextureAndTint() {
		FluidStack water = new FluidStack(Fluids.WATER, 1);
		assertEquals("Water", new NeoForgePlatformHelper().fluidName(water).getString());
		assertEquals(Identifier.parse("block/water_still"), FluidTextures.stillTexture(water));
		assertEquals(FluidTextures.MISSING, FluidTextures.stillTexture(FluidStack.EMPTY));
		assertEquals(0xFF3F76E4, new NeoForgeClientHelper().fluidColor(water));
		assertEquals(-1, new NeoForgeClientHelper().fluidColor(new FluidStack(Fluids.LAVA, 1)));
	}
}
