// Stand-in for Minecraft's TagParser: reads SNBT, the text form that the tags' toString writes.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class TagParser {
    private static final SimpleCommandExceptionType ERROR_TRAILING_DATA = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final DynamicCommandExceptionType ERROR_EXPECTED = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));
    private static final DynamicCommandExceptionType ERROR_MIXED = new DynamicCommandExceptionType(s -> new LiteralMessage("Can't insert " + s));
    private static final DynamicCommandExceptionType ERROR_INVALID_ARRAY = new DynamicCommandExceptionType(t -> new LiteralMessage("Invalid array type '" + t + "'"));
    private static final DynamicCommandExceptionType ERROR_NUMBER = new DynamicCommandExceptionType(n -> new LiteralMessage("Failed to parse number: " + n));
    private static final DynamicCommandExceptionType ERROR_ESCAPE = new DynamicCommandExceptionType(e -> new LiteralMessage("Invalid escape sequence '\\" + e + "'"));
    private static final String[] TYPE_NAMES = {"TAG_End", "TAG_Byte", "TAG_Short", "TAG_Int", "TAG_Long", "TAG_Float", "TAG_Double",
            "TAG_Byte_Array", "TAG_String", "TAG_List", "TAG_Compound", "TAG_Int_Array", "TAG_Long_Array"};
    /**
     * Only plain decimal digits with an optional b, s or l suffix count here; the game's parser
     * also reads hex, binary, underscores and unsigned suffixes, which this stub leaves as
     * strings.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)([bsl]?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?([fd]?)", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** The whole text as one compound; anything but whitespace after it is an error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        parser.reader.skipWhitespace();
        CompoundTag tag = parser.readCompound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) {
            throw ERROR_TRAILING_DATA.createWithContext(parser.reader);
        }
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        char c = reader.peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readListOrArray();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        int start = reader.getCursor();
        String s = reader.readUnquotedString();
        if (s.isEmpty()) {
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        try {
            Matcher m = INTEGER.matcher(s);
            if (m.matches()) {
                String n = s.substring(0, m.start(1));
                return switch (m.group(1).toLowerCase()) {
                    case "b" -> ByteTag.valueOf(Byte.parseByte(n));
                    case "s" -> ShortTag.valueOf(Short.parseShort(n));
                    case "l" -> LongTag.valueOf(Long.parseLong(n));
                    default -> IntTag.valueOf(Integer.parseInt(n));
                };
            }
            m = DECIMAL.matcher(s);
            // Without a suffix a decimal needs its point; "1e5" stays a string, as in the game.
            if (m.matches() && (!m.group(1).isEmpty() || s.indexOf('.') >= 0)) {
                String n = s.substring(0, m.start(1));
                return m.group(1).equalsIgnoreCase("f") ? FloatTag.valueOf(Float.parseFloat(n)) : DoubleTag.valueOf(Double.parseDouble(n));
            }
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw ERROR_NUMBER.createWithContext(reader, s);
        }
        return s.equals("true") || s.equals("false") ? ByteTag.valueOf((byte) (s.equals("true") ? 1 : 0)) : StringTag.valueOf(s);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            boolean quoted = reader.peek() == '"' || reader.peek() == '\'';
            String key = quoted ? readQuoted() : reader.readUnquotedString();
            if (key.isEmpty() && !quoted) {
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            reader.skipWhitespace();
            expect(':');
            tag.put(key, readValue());
            if (!nextElement()) {
                break;
            }
        }
        expect('}');
        return tag;
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        if (reader.canRead(2) && reader.getString().charAt(start + 1) == ';' && reader.peek() != '"' && reader.peek() != '\'') {
            char type = reader.read();
            reader.skip();
            int kind = "BIL".indexOf(type);
            if (kind < 0) {
                reader.setCursor(start);
                throw ERROR_INVALID_ARRAY.createWithContext(reader, type);
            }
            byte element = new byte[] {Tag.TAG_BYTE, Tag.TAG_INT, Tag.TAG_LONG}[kind];
            List<Tag> values = readElements(element, TYPE_NAMES[new byte[] {Tag.TAG_BYTE_ARRAY, Tag.TAG_INT_ARRAY, Tag.TAG_LONG_ARRAY}[kind]]);
            return switch (type) {
                case 'B' -> {
                    byte[] a = new byte[values.size()];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = ((ByteTag) values.get(i)).value();
                    }
                    yield new ByteArrayTag(a);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(t -> ((IntTag) t).value()).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(t -> ((LongTag) t).value()).toArray());
            };
        }
        ListTag list = new ListTag();
        list.addAll(readElements(Tag.TAG_END, null));
        return list;
    }

    /** Elements up to the closing bracket, all of one type: the given one, else that of the first. */
    private List<Tag> readElements(byte type, @Nullable String into) throws CommandSyntaxException {
        List<Tag> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag tag = readValue();
            if (type == Tag.TAG_END) {
                type = tag.getId();
                into = "list of " + TYPE_NAMES[type];
            } else if (tag.getId() != type) {
                reader.setCursor(start);
                throw ERROR_MIXED.createWithContext(reader, TYPE_NAMES[tag.getId()] + " into " + into);
            }
            values.add(tag);
            if (!nextElement()) {
                break;
            }
        }
        expect(']');
        return values;
    }

    private boolean nextElement() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder out = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == quote) {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (!reader.canRead()) {
                break;
            }
            char e = reader.read();
            int i = "\\\"'btnfr".indexOf(e);
            if (i >= 0) {
                out.append("\\\"'\b\t\n\f\r".charAt(i));
            } else if (e == 'x' && reader.canRead(2) && reader.getRemaining().substring(0, 2).matches("[0-9a-fA-F]{2}")) {
                out.append((char) Integer.parseInt(reader.getRemaining().substring(0, 2), 16));
                reader.setCursor(reader.getCursor() + 2);
            } else {
                reader.setCursor(reader.getCursor() - 1);
                throw ERROR_ESCAPE.createWithContext(reader, e);
            }
        }
        throw ERROR_EXPECTED.createWithContext(reader, quote);
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) {
            throw ERROR_EXPECTED.createWithContext(reader, c);
        }
        reader.skip();
    }
}
