// Stand-in for Minecraft's IdentifierException.
package net.minecraft.resources;

/**
 * Extends IllegalArgumentException here; the game's class extends RuntimeException.
 */
public class IdentifierException extends IllegalArgumentException {
    public IdentifierException(String message) {
        super(message);
    }
}
