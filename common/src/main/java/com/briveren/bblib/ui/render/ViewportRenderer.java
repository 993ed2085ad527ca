package com.briveren.bblib.ui.render;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * The picture-in-picture renderer for viewports: a rectangle of the GUI drawn by its own renderer,
 * submitted as a {@link State} through {@code ClientServices.PLATFORM.submitPictureInPicture}.
 */
public final class ViewportRenderer extends PictureInPictureRenderer<ViewportRenderer.State> {
    /** The screen rectangle a viewport covers. */
    public record State(int x0, int y0, int x1, int y1) implements PictureInPictureRenderState {
    }

    public ViewportRenderer(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }
}
