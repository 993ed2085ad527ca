// Stand-in for Minecraft's NbtIo: the binary form of a tag (its type byte, then its payload).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        tag.write(out);
    }

    public static Tag readAnyTag(DataInput in) throws IOException {
        return read(in.readByte(), in, 0);
    }

    /**
     * Only nesting depth is bounded here. Minecraft's reader also charges each tag against the
     * byte quota of an NbtAccounter and stops once it is exceeded.
     */
    private static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT tag too deep");
        }
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(read(element, in, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    compound.put(key, read(t, in, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Invalid tag type " + type);
        }
    }
}
