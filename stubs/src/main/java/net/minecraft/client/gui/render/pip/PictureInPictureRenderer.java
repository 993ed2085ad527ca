// Stand-in for Minecraft's PictureInPictureRenderer: draws one kind of picture-in-picture state into its
// screen rectangle, through the buffer source the game built it with.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public abstract Class<T> getRenderStateClass();
}
