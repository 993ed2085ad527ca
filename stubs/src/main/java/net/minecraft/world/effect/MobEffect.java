// Stand-in for Minecraft's MobEffect: a registered status effect, named by its translation key.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MobEffect {
    public Component getDisplayName() {
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return Component.translatable("effect." + id.getNamespace() + "." + id.getPath());
    }
}
