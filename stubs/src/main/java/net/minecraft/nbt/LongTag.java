// Stand-in for Minecraft's LongTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {
    /**
     * valueOf makes a new tag on each call in this stub, whereas Minecraft's returns shared cached
     * instances for small values, so identity checks can differ.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public byte getId() {
        return TAG_LONG;
    }

    public LongTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    public String toString() {
        return String.valueOf(value) + 'L';
    }
}
