// Stand-in for Minecraft's StreamMemberEncoder: a value that writes itself.
package net.minecraft.network.codec;

public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buffer);
}
