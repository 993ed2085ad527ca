// Stand-in for Minecraft's IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    /**
     * Always new; the game caches small values' instances.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public byte getId() {
        return TAG_INT;
    }

    public IntTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
