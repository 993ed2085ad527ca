// Stand-in for Minecraft's AbstractContainerMenu: the menu a player has open.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
