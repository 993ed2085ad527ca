// Stand-in for Minecraft's MultiBufferSource: where renderers put their vertices. The stand-in draws nothing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}
