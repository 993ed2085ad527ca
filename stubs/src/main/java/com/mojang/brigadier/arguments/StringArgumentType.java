// Stand-in for brigadier's StringArgumentType: the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /**
     * Only greedy; brigadier also has word() and string().
     */
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    @Override
    public String parse(StringReader reader) {
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
