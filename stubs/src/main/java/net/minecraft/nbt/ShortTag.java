// Stand-in for Minecraft's ShortTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements Tag {
    /**
     * valueOf makes a new tag on each call in this stub, whereas Minecraft's returns shared cached
     * instances for small values, so identity checks can differ.
     */
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    public byte getId() {
        return TAG_SHORT;
    }

    public ShortTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    public String toString() {
        return String.valueOf(value) + 's';
    }
}
