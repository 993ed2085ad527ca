/*
 * Fabric client entry point that wires the library's client features into the game: reload
 * listeners for themes and UI layouts, a HUD layer after the hotbar, a picture-in-picture
 * renderer, the Edit HUD key, a per-tick handler and the /bblib client command tree. The tick
 * handler runs queued client tasks, advances cursor and key state, opens the HUD editor on key
 * presses and ticks HUD elements. Commands that open screens hand that work to the client thread
 * through Minecraft.execute, and the demo, inspect and ui branches exist only in a development
 * environment.
 */
package com.briveren.bblib.client;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.client.demo.DemoScreen;
import com.briveren.bblib.platform.Services;
import com.briveren.bblib.ui.color.ThemeLoader;
import com.briveren.bblib.ui.color.Themes;
import com.briveren.bblib.ui.debug.UiInspector;
import com.briveren.bblib.ui.doc.UiLayoutLoader;
import com.briveren.bblib.ui.doc.UiLayouts;
import com.briveren.bblib.ui.doc.editor.UiEditorScreen;
import com.briveren.bblib.ui.hud.HudEditScreen;
import com.briveren.bblib.ui.hud.HudKeyBindings;
import com.briveren.bblib.ui.hud.HudRegistry;
import com.briveren.bblib.ui.render.ViewportRenderer;
import com.briveren.bblib.ui.screen.BBLibCursor;
import com.briveren.bblib.ui.screen.LayoutScreen;
import com.briveren.bblib.ui.util.ClientTasks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class BBLibClient implements ClientModInitializer {
    /**
     * Aliases of the HUD key constants so callers can reach them through this class; EDIT_HUD is
     * the same mapping polled in onClientTick.
     */
    public static final KeyMapping.Category CATEGORY = HudKeyBindings.CATEGORY;
    public static final KeyMapping EDIT_HUD = HudKeyBindings.EDIT_HUD;

    @Override
    public void onInitializeClient() {
        // Both listeners are registered for client resources under bblib:themes and
        // bblib:ui_layouts, so themes and layouts reload along with resource packs.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(BBLib.id("themes"), new ThemeLoader());
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(BBLib.id("ui_layouts"), new UiLayoutLoader());
        // HudRegistry.render draws the HUD elements in a layer placed right after the vanilla
        // hotbar.
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, BBLib.id("hud_elements"), HudRegistry::render);
        // Each picture-in-picture renderer is built with the buffer source of the context it is
        // created for.
        PictureInPictureRendererRegistry.register(ctx -> new ViewportRenderer(ctx.bufferSource()));
        // The Edit HUD key and its category join the game's controls.
        HudKeyBindings.registerGlobal(category -> KeyMapping.Category.register(category.id()), KeyMappingHelper::registerKeyMapping);
        ClientTickEvents.END_CLIENT_TICK.register(BBLibClient::onClientTick);
        // Commands are added whenever Fabric fires the registration callback; the registry access
        // argument is not needed.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> registerClientCommands(dispatcher));
    }

    /**
     * Drains queued client tasks before advancing cursor and HUD key state, then handles Edit HUD
     * presses and HUD element ticks.
     */
    private static void onClientTick(Minecraft client) {
        Minecraft mc = Minecraft.getInstance();
        ClientTasks.drain();
        BBLibCursor.tick();
        HudKeyBindings.tick(mc);
        // The loop consumes every press queued since the last tick; presses made while a screen is
        // open or with no player are consumed and dropped, so they never open the editor later.
        while (EDIT_HUD.consumeClick()) {
            if (mc.screen == null && mc.player != null) {
                HudEditScreen.open();
            }
        }
        // HUD elements tick only in a world with no screen open or while the HUD editor is
        // showing, so any other menu freezes them.
        if (mc.player != null && (mc.screen == null || mc.screen instanceof HudEditScreen)) {
            HudRegistry.tick();
        }
    }

    private static void registerClientCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Every executes handler returns 1 for success; the requires predicates below hide the
        // demo, inspect and ui branches outside a development environment, both from suggestions
        // and from execution.
        dispatcher.register(ClientCommands.literal("bblib")
                .then(ClientCommands.literal("hud")
                        .executes(ctx -> {
                            // Opening is posted to the client thread with Minecraft.execute
                            // instead of running inside command dispatch.
                            Minecraft.getInstance().execute(HudEditScreen::open);
                            return 1;
                        }))
                .then(ClientCommands.literal("demo")
                        .requires(s -> Services.PLATFORM.isDevelopmentEnvironment())
                        .executes(ctx -> {
                            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new DemoScreen(null)));
                            return 1;
                        }))
                .then(ClientCommands.literal("inspect")
                        .requires(s -> Services.PLATFORM.isDevelopmentEnvironment())
                        .executes(ctx -> {
                            // toggle returns the new state, which picks the on or off message.
                            boolean on = UiInspector.toggle();
                            ctx.getSource().sendFeedback(Component.translatable(
                                    on ? "commands.bblib.inspect.on" : "commands.bblib.inspect.off"));
                            return 1;
                        }))
                .then(ClientCommands.literal("ui")
                        .requires(s -> Services.PLATFORM.isDevelopmentEnvironment())
                        .then(ClientCommands.literal("list")
                                .executes(ctx -> {
                                    // Joins layout ids with commas; with no layouts the message
                                    // shows "-" instead of an empty string.
                                    String ids = String.join(", ", UiLayouts.ids()
                                            .stream().map(Identifier::toString).toList());
                                    ctx.getSource().sendFeedback(Component.translatable(
                                            "commands.bblib.ui.list", ids.isEmpty() ? "-" : ids));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("open")
                                .then(ClientCommands.argument("id", IdentifierArgument.id())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions list the layout ids loaded at that
                                            // moment, but the argument parses any identifier, so
                                            // unknown ids still reach the handler.
                                            for (var id : UiLayouts.ids()) {
                                                builder.suggest(id.toString());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            Identifier id = ctx.getArgument("id", Identifier.class);
                                            // The id's text is also used as the screen title.
                                            Minecraft.getInstance().execute(() ->
                                                    Minecraft.getInstance().setScreen(new LayoutScreen(
                                                            id, Component.literal(id.toString()), null)));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("edit")
                                .executes(ctx -> {
                                    // With no id argument the editor opens with null.
                                    Minecraft.getInstance().execute(() -> UiEditorScreen.open(null));
                                    return 1;
                                })
                                .then(ClientCommands.argument("id", IdentifierArgument.id())
                                        .suggests((ctx, builder) -> {
                                            for (var id : UiLayouts.ids()) {
                                                builder.suggest(id.toString());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // As with open, the id comes from typed text and need
                                            // not be a loaded layout; the editor receives it on
                                            // the client thread.
                                            Identifier id = ctx.getArgument("id", Identifier.class);
                                            Minecraft.getInstance().execute(
                                                    () -> UiEditorScreen.open(id));
                                            return 1;
                                        }))))
                .then(ClientCommands.literal("themes")
                        .executes(ctx -> {
                            StringBuilder builder = new StringBuilder();
                            // A separator goes before every id except the first, giving a list
                            // like "a:x, b:y", which is sent together with the default theme id.
                            for (Identifier id : Themes.ids()) {
                                if (builder.length() > 0) {
                                    builder.append(", ");
                                }
                                builder.append(id);
                            }
                            ctx.getSource().sendFeedback(Component.translatable("commands.bblib.themes",
                                    Themes.getDefaultId().toString(), builder.toString()));
                            return 1;
                        }))
                .then(ClientCommands.literal("theme")
                        .then(ClientCommands.argument("id", IdentifierArgument.id())
                                .suggests((ctx, builder) -> {
                                    for (Identifier id : Themes.ids()) {
                                        builder.suggest(id.toString());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    Identifier id = ctx.getArgument("id", Identifier.class);
                                    // Ids without a loaded theme are rejected with an error and
                                    // result 0, leaving the default theme unchanged.
                                    if (id == null || Themes.find(id) == null) {
                                        ctx.getSource().sendError(Component.translatable("commands.bblib.theme.unknown", String.valueOf(id)));
                                        return 0;
                                    }
                                    Themes.setDefault(id);
                                    ctx.getSource().sendFeedback(Component.translatable("commands.bblib.theme.set", id.toString()));
                                    return 1;
                                })))
                .then(ClientCommands.literal("reload")
                        .executes(ctx -> {
                            // Reloads the theme configs and the HUD layout.
                            ThemeLoader.loadConfig();
                            HudRegistry.load();
                            ctx.getSource().sendFeedback(Component.translatable("commands.bblib.reloaded"));
                            return 1;
                        }))
                // Unknown sub-command: fail locally with an unknown-command error.
                .then(ClientCommands.argument("serverCommand", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // Brigadier matches the literal words above first; any other text,
                            // e.g. "bblib foo bar", is taken whole by the greedy argument and
                            // fails here.
                            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
                        })));
    }
}
