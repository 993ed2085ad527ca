package com.briveren.bblib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class SearchTermsTest {
    private static final Identifier LOG = Identifier.parse("minecraft:oak_log");
    private static final Identifier GEAR = Identifier.parse("tconstruct:gear");
    private static final Predicate<Identifier> TAGS = tag -> tag.equals(Identifier.parse("logs")) || tag.equals(Identifier.parse("c:wood"));

    private static List<Boolean> hits(String query) {
        SearchTerms terms = SearchTerms.parse(query);
        return List.of(terms.match(LOG, "Oak Log oak_log", TAGS), terms.match(GEAR, "Gear gear", tag -> false));
    }

    @Test
    void wordsTagsAndModsMustAllMatch() {
        assertTrue(SearchTerms.EMPTY.isEmpty());
        assertTrue(SearchTerms.parse("  # @ ").isEmpty());
        assertEquals(List.of(true, true), hits(""));
        assertEquals(List.of(true, false), hits("OAK lo"));
        assertEquals(List.of(false, false), hits("oak gear"));
        assertEquals(List.of(true, false), hits("#logs"));
        assertEquals(List.of(true, false), hits("#minecraft:logs oak"));
        assertEquals(List.of(true, false), hits("#c:wood"));
        assertEquals(List.of(false, false), hits("#wood"));
        assertEquals(List.of(false, false), hits("#no!tag"));
        assertEquals(List.of(true, false), hits("@mine"));
        assertEquals(List.of(false, true), hits("@tinkers gear"));
        assertEquals(List.of(false, true), hits("@tcon"));
        assertEquals(List.of(false, false), hits("@tinkers log"));
    }
}
