// Stand-in for Minecraft's GuiRenderState: it records the pictures submitted to its GuiGraphicsExtractor.
package net.minecraft.client.renderer.state.gui;

import java.util.function.Consumer;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final Consumer<String> record;

    public GuiRenderState(Consumer<String> record) {
        this.record = record;
    }

    public void addPicturesInPictureState(PictureInPictureRenderState s) {
        record.accept("picture " + s.getClass().getSimpleName() + " " + s.x0() + " " + s.y0() + " " + s.x1() + " " + s.y1());
    }
}
