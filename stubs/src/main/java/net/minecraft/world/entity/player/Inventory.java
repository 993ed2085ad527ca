// Stand-in for Minecraft's Inventory: a player's inventory, handed to the menus it opens; it holds nothing here.
package net.minecraft.world.entity.player;

public class Inventory {
}
