// Stand-in for Minecraft's Gui: the HUD as named layers drawn in order. The vanilla hotbar layer draws
// nothing here; mods attach their own layers after it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.Identifier;

public class Gui {
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");

    private record Layer(Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> renderer) {
    }

    private final List<Layer> layers = new ArrayList<>(List.of(new Layer(HOTBAR, (g, d) -> { })));

    /** Stand-in host: what the loaders' HUD registries call. */
    public void addLayerAfter(Identifier after, Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> renderer) {
        if (layers.stream().anyMatch(l -> l.id.equals(id))) {
            throw new IllegalArgumentException("HUD layer " + id + " is already registered");
        }
        int index = layers.stream().map(Layer::id).toList().indexOf(after);
        if (index < 0) {
            throw new IllegalArgumentException("No HUD layer " + after);
        }
        layers.add(index + 1, new Layer(id, renderer));
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        layers.forEach(l -> l.renderer.accept(graphics, deltaTracker));
    }
}
