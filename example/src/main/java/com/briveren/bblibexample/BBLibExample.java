package com.briveren.bblibexample;

import com.briveren.bblib.text.RegisterTextColorsEvent;
import com.briveren.bblib.text.TextColors;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.hud.HudRegistry;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleMenuProvider;

/**
 * An example mod on bblib, loader-neutral: a text colour, a HUD element showing its settings, a
 * settings screen ({@code /bblibexample}) and a menu on the server that the screen sends actions to.
 * The loaders' entry classes only hook these methods into their events.
 */
public final class BBLibExample {
    public static final String MOD_ID = "bblibexample";
    /** The custom text colour's name, under which {@link TextColors} resolves it. */
    public static final String SKY = MOD_ID + ":sky";
    /** The client's settings: the screen edits them, the HUD element shows them. */
    public static final Settings SETTINGS = new Settings();
    private static int hudTicks;

    private BBLibExample() {
    }

    public enum Mode {
        CALM, BUSY, LOUD;

        Component label() {
            return Component.translatable("screen.bblibexample.mode." + name().toLowerCase(Locale.ROOT));
        }
    }

    public static final class Settings {
        public String greeting = "Hello";
        public int count = 3;
        public boolean showOnHud = true;
        public Mode mode = Mode.CALM;
        public double volume = 50;
        public List<String> tags = List.of("alpha", "beta");
        public Identifier item = Identifier.withDefaultNamespace("diamond");
    }

    /** Client start: the colour and the HUD element. */
    public static void initClient() {
        // bblib posts the event in its own setup; a listener added after that runs at once.
        RegisterTextColorsEvent.registerListener(event -> event.register(SKY, TextColor.fromRgb(0x55CCFF)));
        HudRegistry.register(Identifier.fromNamespaceAndPath(MOD_ID, "greeting"), 150, 9,
                new HudRegistry.Placement(Anchor.TOP_LEFT, 4, 4), BBLibExample::renderHud, () -> hudTicks++);
    }

    /** Drawn from the element's own top-left corner. */
    private static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (SETTINGS.showOnHud) {
            Component text = Component.translatable("hud.bblibexample.greeting", SETTINGS.greeting, hudTicks)
                    .withStyle(style -> style.withColor(TextColors.get(SKY)));
            graphics.drawString(Minecraft.getInstance().font, text, 0, 0, 0xFFFFFFFF);
        }
    }

    /** The client command {@code /bblibexample}. */
    public static int openScreen() {
        // Opens once the command has run, as the chat screen closes first in the game.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ExampleScreen()));
        return 1;
    }

    /** {@code /bblibexample_menu} opens the example's menu on the server, as using its block would. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal(MOD_ID + "_menu").executes(ctx -> {
            ctx.getSource().getPlayerOrException().openMenu(new SimpleMenuProvider(
                    (containerId, inventory, player) -> new ExampleMenu(), Component.translatable("menu.bblibexample")));
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.bblibexample.menu"), false);
            return 1;
        }));
    }
}
