/*
 * Tests SearchTerms parsing and matching over the whole item registry, plus one id outside the
 * vanilla namespace. find checks each item with its id, a haystack of hover name and id path, and
 * a tag test on its stack. The expected lists show that plain words, #tags and @mod terms must all
 * match, that case is ignored, and that a query made only of bare markers parses as empty.
 */
package com.briveren.bblib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SearchTermsTest {
    /** The ids of the items the query finds, searched as the item picker does (name and path, item tags). */
    private static List<String> find(String query) {
        SearchTerms terms = SearchTerms.parse(query);
        List<String> found = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            ItemStack stack = new ItemStack(item);
            if (terms.match(id, stack.getHoverName().getString() + " " + id.getPath(), tag -> stack.is(TagKey.create(Registries.ITEM, tag)))) {
                found.add(id.toString());
            }
        }
        Identifier gear = Identifier.parse("tconstruct:gear");
        // No item stands behind this id. It gives @ terms a namespace other than minecraft, and
        // its tag test always answers false.
        if (terms.match(gear, "Gear gear", tag -> false)) found.add(gear.toString());
        return found;
    }

    @Test
    void wordsTagsAndModsMustAllMatch() {
        assertTrue(SearchTerms.EMPTY.isEmpty());
        assertTrue(SearchTerms.parse("  # @ ").isEmpty());
        // Upper case still matches, and both words must be present.
        assertEquals(List.of("minecraft:diamond_sword"), find("SWORD dia"));
        // A tag with no namespace finds the same items as the minecraft tag of that name.
        assertEquals(List.of("minecraft:oak_log", "minecraft:birch_log"), find("#logs"));
        assertEquals(List.of("minecraft:iron_sword"), find("#minecraft:swords iron"));
        assertEquals(List.of(), find("#c:swords"));
        // A malformed tag finds nothing rather than throwing.
        assertEquals(List.of(), find("#no!tag"));
        // The gear is found even though "tinkers" is not part of its namespace.
        assertEquals(List.of("tconstruct:gear"), find("@tinkers"));
        assertEquals(List.of("tconstruct:gear"), find("@tcon g"));
        assertEquals(List.of("minecraft:oak_log"), find("@mine oak"));
    }
}
