// Stand-in for Minecraft's CommandBuildContext; the stand-in argument types need no registry lookup.
package net.minecraft.commands;

public interface CommandBuildContext {
}
