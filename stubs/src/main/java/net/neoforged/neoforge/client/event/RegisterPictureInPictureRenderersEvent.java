// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent: the factories the game builds its extra
// picture-in-picture renderers with, one per render state class, once, at client start.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;

public class RegisterPictureInPictureRenderersEvent extends Event {
    private final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> factories = new LinkedHashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Function<MultiBufferSource.BufferSource, PictureInPictureRenderer<T>> factory) {
        if (factories.putIfAbsent(stateClass, factory) != null) {
            throw new IllegalStateException("Duplicate picture-in-picture renderer for " + stateClass.getName());
        }
    }

    /** Stand-in host: what the game's GUI renderer does with the factories when it is built. */
    public List<PictureInPictureRenderer<?>> createRenderers(MultiBufferSource.BufferSource bufferSource) {
        return factories.values().stream().<PictureInPictureRenderer<?>>map(f -> f.apply(bufferSource)).toList();
    }
}
