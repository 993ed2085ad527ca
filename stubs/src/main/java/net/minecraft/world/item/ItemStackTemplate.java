// Stand-in for Minecraft's ItemStackTemplate: the item and count a stack is made from.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
}
