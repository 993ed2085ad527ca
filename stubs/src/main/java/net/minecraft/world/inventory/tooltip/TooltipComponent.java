// Stand-in for Minecraft's TooltipComponent: data a tooltip shows as an image.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
