// Stand-in for Fabric's KeyMappingHelper: lists a mod's key mapping in the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMapping.addToControls(mapping);
    }
}
