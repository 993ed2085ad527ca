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

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client setup, called by BBLibNeoForge on a physical client.
 */
public final class BBLibClient {
	private BBLibClient() {
	}

	public static void init(IEventBus modEventBus, ModContainer container) {
		// Both run on every client resource reload, so themes and layouts follow resource pack changes.
		modEventBus.addListener((AddClientReloadListenersEvent e) -> {
			e.addListener(BBLib.id("themes"), new ThemeLoader());
			e.addListener(BBLib.id("ui_layouts"), new UiLayoutLoader());
		});
		modEventBus.addListener((RegisterKeyMappingsEvent e) -> HudKeyBindings.registerGlobal(e::registerCategory, e::register));
		// HUD elements are drawn right above the vanilla hotbar.
		modEventBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(VanillaGuiLayers.HOTBAR, BBLib.id("hud_elements"), HudRegistry::render));
		modEventBus.addListener((RegisterPictureInPictureRenderersEvent e) -> e.register(ViewportRenderer.State.class, ViewportRenderer::new));
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> onClientTick(Minecraft.getInstance()));
		NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) -> registerClientCommands(e.getDispatcher()));
	}

	/** As on Fabric: queued client tasks first, so the cursor, key and HUD steps see what they change. */
	private static void onClientTick(Minecraft mc) {
		ClientTasks.drain();
		BBLibCursor.tick();
		HudKeyBindings.tick(mc);
		// Presses made while a screen is open or with no player are thrown away.
		while (HudKeyBindings.EDIT_HUD.consumeClick()) {
			if (mc.screen == null && mc.player != null) {
				HudEditScreen.open();
			}
		}
		// HUD elements tick only in a world, with no screen open or while the HUD editor is open.
		if (mc.player != null && (mc.screen == null || mc.screen instanceof HudEditScreen)) {
			HudRegistry.tick();
		}
	}

	/** The client /bblib tree, as on Fabric. */
	private static void registerClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Every handler returns 1 for success. Only the theme command can return 0.
		dispatcher.register(Commands.literal("bblib")
				.then(Commands.literal("hud")
						.executes(ctx -> {
							// The screen opens through the client executor, not while the command runs.
							Minecraft.getInstance().execute(HudEditScreen::open);
							return 1;
						}))
				.then(Commands.literal("demo")
						.requires(s -> Services.PLATFORM.isDevelopmentEnvironment())
						.executes(ctx -> {
							Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new DemoScreen(null)));
							return 1;
						}))
				.then(Commands.literal("inspect")
						.requires(s -> Services.PLATFORM.isDevelopmentEnvironment())
						.executes(ctx -> {
							// toggle returns the new state, and the feedback key reports it.
							boolean on = UiInspector.toggle();
							ctx.getSource().sendSuccess(() -> Component.translatable(
									on ? "commands.bblib.inspect.on" : "commands.bblib.inspect.off"), false);
							return 1;
						}))
				.then(Commands.literal("ui")
						.requires(s -> Services.PLATFORM.isDevelopmentEnvironment())
						.then(Commands.literal("list")
								.executes(ctx -> {
									// An empty layout list is shown as "-".
									String ids = String.join(", ", UiLayouts.ids().stream().map(Identifier::toString).toList());
									ctx.getSource().sendSuccess(() -> Component.translatable(
											"commands.bblib.ui.list", ids.isEmpty() ? "-" : ids), false);
									return 1;
								}))
						.then(Commands.literal("open")
								.then(Commands.argument("id", IdentifierArgument.id())
										.suggests((ctx, builder) -> {
											// Only the known layout ids; the argument still takes any well-formed id.
											for (Identifier id : UiLayouts.ids()) {
												builder.suggest(id.toString());
											}
											return builder.buildFuture();
										})
										.executes(ctx -> {
											Identifier id = ctx.getArgument("id", Identifier.class);
											// The id is the screen's title; there is no parent screen.
											Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(
													new LayoutScreen(id, Component.literal(id.toString()), null)));
											return 1;
										})))
						.then(Commands.literal("edit")
								.executes(ctx -> {
									// With no id the editor opens a blank, unsaved document.
									Minecraft.getInstance().execute(() -> UiEditorScreen.open(null));
									return 1;
								})
								.then(Commands.argument("id", IdentifierArgument.id())
										.suggests((ctx, builder) -> {
											for (Identifier id : UiLayouts.ids()) {
												builder.suggest(id.toString());
											}
											return builder.buildFuture();
										})
										.executes(ctx -> {
											Identifier id = ctx.getArgument("id", Identifier.class);
											Minecraft.getInstance().execute(() -> UiEditorScreen.open(id));
											return 1;
										}))))
				.then(Commands.literal("themes")
						.executes(ctx -> {
							StringBuilder builder = new StringBuilder();
							for (Identifier id : Themes.ids()) {
								if (builder.length() > 0) {
									builder.append(", ");
								}
								builder.append(id);
							}
							ctx.getSource().sendSuccess(() -> Component.translatable("commands.bblib.themes",
									Themes.getDefaultId().toString(), builder.toString()), false);
							return 1;
						}))
				.then(Commands.literal("theme")
						.then(Commands.argument("id", IdentifierArgument.id())
								.suggests((ctx, builder) -> {
									for (Identifier id : Themes.ids()) {
										builder.suggest(id.toString());
									}
									return builder.buildFuture();
								})
								.executes(ctx -> {
									Identifier id = ctx.getArgument("id", Identifier.class);
									// An unknown id returns 0 and leaves the default as it was.
									if (Themes.find(id) == null) {
										ctx.getSource().sendFailure(Component.translatable("commands.bblib.theme.unknown", id.toString()));
										return 0;
									}
									Themes.setDefault(id);
									ctx.getSource().sendSuccess(() -> Component.translatable("commands.bblib.theme.set", id.toString()), false);
									return 1;
								})))
				.then(Commands.literal("reload")
						.executes(ctx -> {
							// Reloads the theme configs, then the HUD layout, as the Fabric tree does.
							ThemeLoader.loadConfig();
							HudRegistry.load();
							ctx.getSource().sendSuccess(() -> Component.translatable("commands.bblib.reloaded"), false);
							return 1;
						}))
				// Unknown sub-command: fail locally with an unknown-command error, which sends it on to the server.
				.then(Commands.argument("serverCommand", StringArgumentType.greedyString())
						.executes(ctx -> {
							throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
						})));
	}
}
