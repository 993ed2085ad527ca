// Stand-in for NeoForge's KeyConflictContext.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/**
 * No UNIVERSAL or GUI context.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME;

    @Override
    public boolean isActive() {
        return Minecraft.getInstance().screen == null;
    }
}
