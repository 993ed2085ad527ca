/*
 * Tests named text colours and format codes. init() must register the rainbow colour both by name
 * and as code z. A string with & and § codes must parse into styled siblings. A custom colour
 * added twice under one name must resolve to the latest one.
 */
package com.briveren.bblib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.briveren.bblib.BBLib;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.junit.jupiter.api.Test;

class TextColoursTest {
    @Test
    void initRegistersTheRainbowByNameAndAsCodeZ() {
        BBLib.init();
        assertSame(RainbowTextColor.INSTANCE, TextColors.get("bblib:rainbow"));
        assertSame(RainbowTextColor.INSTANCE, FormatParser.SPECIAL_CODES.get('z'));
    }

    @Test
    void formatCodes() {
        // Puts code z in directly, so this test does not depend on init having run first.
        FormatParser.SPECIAL_CODES.put('z', RainbowTextColor.INSTANCE);
        // Trace: &c starts red. § works like &, so §l adds bold to the red. &a switches to plain
        // green with no bold, &r clears the style and &z picks rainbow. The unknown &q and the
        // trailing & stay as literal text inside the rainbow run.
        Component text = FormatParser.parse("&cRed \u00a7lbold&aGreen&rplain &zrainbow &qx&");
        assertEquals("Red boldGreenplain rainbow &qx&", text.getString());
        List<Style> styles = text.getSiblings().stream().map(Component::getStyle).toList();
        TextColor red = TextColor.fromLegacyFormat(ChatFormatting.RED);
        // Five styled runs: red, red bold, green, plain and rainbow.
        assertEquals(List.of(Style.EMPTY.withColor(red), Style.EMPTY.withColor(red).withBold(true),
                Style.EMPTY.withColor(ChatFormatting.GREEN), Style.EMPTY, Style.EMPTY.withColor(RainbowTextColor.INSTANCE)), styles);
    }

    @Test
    void aCustomColourTakesTheSameNameTwiceAndTheLastWins() {
        TextColor first = new CustomTextColor("test:twice");
        TextColor second = new CustomTextColor("test:twice");
        // Adding the same instance twice under one name is allowed and keeps it.
        TextColors.addCustomColor("test:twice", first);
        TextColors.addCustomColor("test:twice", first);
        assertSame(first, TextColors.get("test:twice"));
        TextColors.addCustomColor("test:twice", second);
        assertSame(second, TextColors.get("test:twice"));
        assertNull(TextColors.get("test:never"));
    }
}
