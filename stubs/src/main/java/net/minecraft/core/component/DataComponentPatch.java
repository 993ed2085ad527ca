// Stand-in for Minecraft's DataComponentPatch: component changes by id, compared by value.
package net.minecraft.core.component;

import java.util.Map;

import net.minecraft.resources.Identifier;

public record DataComponentPatch(Map<Identifier, Object> changes) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
}
