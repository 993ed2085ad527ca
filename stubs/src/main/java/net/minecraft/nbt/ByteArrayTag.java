// Stand-in for Minecraft's ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) {
            out.writeByte(v);
        }
    }

    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(data, t.data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }

    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            out.append(i > 0 ? "," : "").append(data[i]).append('B');
        }
        return out.append(']').toString();
    }
}
