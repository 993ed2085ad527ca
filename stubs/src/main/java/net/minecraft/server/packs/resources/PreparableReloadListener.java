// Stand-in for Minecraft's PreparableReloadListener; the stand-in client reloads synchronously.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resources);
}
