// Stand-in for Minecraft's Enchantment: a data-driven entry of the world's enchantment registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description) {
}
