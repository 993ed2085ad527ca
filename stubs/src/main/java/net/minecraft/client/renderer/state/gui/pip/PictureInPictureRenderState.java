// Stand-in for Minecraft's PictureInPictureRenderState: a picture drawn into a screen rectangle.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();
}
