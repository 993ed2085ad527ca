// Stand-in for Minecraft's RegistryFriendlyByteBuf; the stand-in registries need no lookup.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
