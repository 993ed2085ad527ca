// Stand-in for Minecraft's MenuProvider: what ServerPlayer.openMenu opens.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
}
