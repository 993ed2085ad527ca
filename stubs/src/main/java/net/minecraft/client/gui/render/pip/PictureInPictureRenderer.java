// Stand-in for Minecraft's PictureInPictureRenderer: the renderer of one kind of picture-in-picture state.
// The stand-in draws nothing, so the buffer source the game builds it with goes unused.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) {
    }

    public abstract Class<T> getRenderStateClass();
}
