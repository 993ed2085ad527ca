// Stand-in for NeoForge's RegisterKeyMappingsEvent: categories and key mappings for the game's controls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void registerCategory(KeyMapping.Category category) {
        KeyMapping.Category.register(category.id());
    }

    public void register(KeyMapping key) {
        KeyMapping.addToControls(key);
    }
}
