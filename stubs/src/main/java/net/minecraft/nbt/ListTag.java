// Stand-in for Minecraft's ListTag: tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return isEmpty() ? TAG_END : getFirst().getId();
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(t -> copy.add(t.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(size());
        for (Tag t : this) {
            t.write(out);
        }
    }

    public String toString() {
        StringBuilder out = new StringBuilder("[");
        forEach(t -> out.append(out.length() > 1 ? "," : "").append(t));
        return out.append(']').toString();
    }
}
