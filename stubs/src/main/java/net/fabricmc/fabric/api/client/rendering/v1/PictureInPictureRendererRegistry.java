// Stand-in for Fabric's PictureInPictureRendererRegistry: the factories the game builds its extra
// picture-in-picture renderers with, once, at client start.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private PictureInPictureRendererRegistry() {
    }

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    /** Stand-in host: what the game's GUI renderer does with the factories when it is built. */
    public static List<PictureInPictureRenderer<?>> createRenderers(MultiBufferSource.BufferSource bufferSource) {
        Context context = new Context(bufferSource);
        return FACTORIES.stream().<PictureInPictureRenderer<?>>map(f -> f.create(context)).toList();
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    public record Context(MultiBufferSource.BufferSource bufferSource) {
    }
}
