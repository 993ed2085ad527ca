// Stand-in for Minecraft's SoundEvent: a registered sound; the stand-in plays nothing.
package net.minecraft.sounds;

public final class SoundEvent {
}
