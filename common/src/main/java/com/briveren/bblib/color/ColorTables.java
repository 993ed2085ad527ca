/*
 * Builds both tables once at class load, the 16 chat colours computed from the bits of each index
 * and the 256-colour palette parsed from hex text, then serves lookups that mask any index into
 * range and copies of either array.
 */
package com.briveren.bblib.color;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

/**
 * Colour tables: the 16 Minecraft {@link ChatFormatting} colours and a 256-colour palette,
 * held as {@link Color} instances.
 */
public final class ColorTables {
    private ColorTables() {}

    private static final Color[] CHAT = new Color[16];
    private static final Color[] PALETTE = new Color[256];

    static {
        // Chat: Minecraft legacy colours, gold (index 6) bumped to the 0xFFAA00 variant.
        for (int i = 0; i < 16; i++) {
            // Bit 3 adds 85 to every channel and bits 2, 1 and 0 add 170 to red, green and blue;
            // index 9 (1001) gives (85, 85, 255) and index 7 (0111) gives (170, 170, 170).
            int j = (i >> 3 & 1) * 85;
            int r = (i >> 2 & 1) * 170 + j;
            int g = (i >> 1 & 1) * 170 + j;
            int b = (i & 1) * 170 + j;
            if (i == 6) {
                r += 85;
            }
            // No channel exceeds 255: at most 85 + 170, or 170 + 85 for red at index 6.
            CHAT[i] = Color.rgb(r, g, b);
        }

        // 256: palette as 6-char hex rows.
        String hex = """
                000000 252525 343434 4E4E4E 686868 757575 8E8E8E A4A4A4 B8B8B8 C5C5C5 D0D0D0 D7D7D7 E1E1E1 EAEAEA F4F4F4 FFFFFF
                412000 542800 763700 9A5000 C36806 E47B07 FF911A FFAB1D FFC51F FFD03B FFD84C FFE651 FFF456 FFF970 FFFF90 FFFFAA
                451904 721E11 9F241E B33A20 C85120 E36920 FC8120 FD8C25 FE982C FFAE38 FFB946 FFBF51 FFC66D FFD587 FFE498 FFE6AB
                5D1F0C 7A240D 982C0E B02F0F BF3624 D34E2A E7623E F36E4A FD7854 FF8A6A FF987C FFA48B FFB39E FFC2B2 FFD0C3 FFDAD0
                4A1700 721F00 A81300 C8210A DF2512 EC3B24 FA5236 FC6148 FF705F FF7E7E FF8F8F FF9D9E FFABAD FFB9BD FFC7CE FFCADE
                490036 66004B 80035F 950F74 AA2288 BA3D99 CA4DA9 D75AB6 E467C3 EF72CE FB7EDA FF8DE1 FF9DE5 FFA5E7 FFAFEA FFB8EC
                48036C 5C0488 650D90 7B23A7 933BBF 9D45C9 A74FD3 B25ADE BD65E9 C56DF1 CE76FA D583FF DA90FF DE9CFF E2A9FF E6B6FF
                051E81 0626A5 082FCA 263DD4 444CDE 4F5AEC 5A68FF 6575FF 7183FF 8091FF 90A0FF 97A9FF 9FB2FF AFBEFF C0CBFF CDD3FF
                0B0779 201C8E 3531A3 4642B4 5753C5 615DCF 6D69DB 7B77E9 8985F7 918DFF 9C98FF A7A4FF B2AFFF BBB8FF C3C1FF D3D1FF
                1D295A 1D3876 1D4892 1D5CAC 1D71C6 3286CF 489BD9 4EA8EC 55B6FF 69CAFF 74CBFF 82D3FF 8DDAFF 9FD4FF B4E2FF C0EBFF
                004B59 005D6E 006F84 00849C 0099BF 00ABCA 00BCDE 00D0F5 10DCFF 3EE1FF 64E7FF 76EAFF 8BEDFF 9AEFFF B1F3FF C7F6FF
                004800 005400 036B03 0E760E 188018 279227 36A436 4EB94E 51CD51 72DA72 7CE47C 85ED85 99F299 B3F7B3 C3F9C3 CDFCCD
                164000 1C5300 236600 287800 2E8C00 3A980C 47A519 51AF23 5CBA2E 71CF43 85E357 8DEB5F 97F569 A0FE72 B1FF8A BCFF9A
                2C3500 384400 445200 495600 607100 6C7F00 798D0A 8B9F1C 9EB22F ABBF3C B8CC49 C2D653 CDE153 DBEF6C E8FC79 F2FFAB
                463A09 4D3F09 544509 6C5809 907609 AB8B0A C1A120 D0B02F DEBE3D E6C645 EDCD4C F5D862 FBE276 FCEE98 FDF3A9 FDF3BE
                401A02 581F05 702408 8D3A13 AB511F B56427 BF7730 D0853A E19344 EDA04E F9AD58 FCB75C FFC160 FFCA69 FFCF7E FFDA96
                """;
        // Splitting on runs of whitespace after trimming yields 16 rows of 16 tokens, exactly the
        // 256 entries read below, each parsed as a base-16 RGB value.
        String[] tokens = hex.trim().split("\\s+");
        for (int i = 0; i < 256; i++) {
            PALETTE[i] = Color.rgb(Integer.parseInt(tokens[i], 16));
        }
    }

    /** Chat colour {@code 0..15}. */
    public static Color chat(int index) {
        // Only the low four bits are used, so any int wraps into range, e.g. 17 reads entry 1 and
        // -1 reads entry 15.
        return CHAT[index & 15];
    }

    /** Chat colour for a {@link ChatFormatting}; {@code null} returns white. */
    public static Color chat(@Nullable ChatFormatting formatting) {
        // The ordinal is masked the same way, so ordinals past 15 wrap instead of throwing.
        return formatting == null ? Color.WHITE : CHAT[formatting.ordinal() & 15];
    }

    /** Palette colour {@code 0..255}. */
    public static Color get256(int id) {
        // The low eight bits select the entry, e.g. 256 reads entry 0 and 257 reads entry 1.
        return PALETTE[id & 255];
    }

    /** The 16 chat colours, in {@link ChatFormatting} ordinal order. A defensive copy. */
    public static Color[] chatColors() {
        return CHAT.clone();
    }

    /** The 256 palette colours. A defensive copy. */
    public static Color[] palette256() {
        return PALETTE.clone();
    }
}
