// Stand-in Fabric loader: reads fabric.mod.json, calls its "main" then "client" entrypoints, and fires the
// Fabric API events.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FabricStandIn implements ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private FabricClientCommandSource clientSource;

    @Override
    public void loadMods(Game game) throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        // Fabric Loader also lists a built-in java mod, which is not added here.
        List<ModContainer> containers = new ArrayList<>(List.of(new ModContainer(new ModMetadata("minecraft", "Minecraft")),
                new ModContainer(new ModMetadata("fabricloader", "Fabric Loader"))));
        // Both id and name must be present here; Fabric treats name as optional and falls back to
        // the id.
        mods.forEach(m -> containers.add(new ModContainer(new ModMetadata(m.get("id").getAsString(), m.get("name").getAsString()))));
        FabricLoader.getInstance().setup(game.gameDir(), game.development(), containers);
        LOGGER.info("Loading {} mods: {}", containers.size(), containers.stream().map(c -> c.getMetadata().getId()).toList());
        for (String kind : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) {
                    continue;
                }
                for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
                    // Each entrypoint must be a plain class name with a no-argument constructor;
                    // Fabric also accepts objects with an adapter and value, and method or field
                    // references.
                    Object entrypoint = Class.forName(e.getAsString(), true, getClass().getClassLoader()).getConstructor().newInstance();
                    if (kind.equals("main")) {
                        ((ModInitializer) entrypoint).onInitialize();
                    } else {
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                    }
                }
            }
        }
        // The GUI renderer is built after the client entrypoints, with the renderers they registered.
        List<PictureInPictureRenderer<?>> pictures = PictureInPictureRendererRegistry.createRenderers(new MultiBufferSource.BufferSource());
        LOGGER.info("Built {} picture-in-picture renderers for {}", pictures.size(), pictures.stream().map(r -> r.getRenderStateClass().getSimpleName()).toList());
    }

    @Override
    public Collection<PreparableReloadListener> clientReloadListeners() {
        return ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().values();
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.commands.CommandBuildContext() {
        }, Commands.CommandSelection.INTEGRATED);
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Override
    public void clientJoined(Game game) {
        clientSource = new FabricClientCommandSource(game::chat);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, new net.minecraft.commands.CommandBuildContext() {
        });
    }

    @Override
    public boolean clientCommand(Game game, String command) {
        ParseResults<FabricClientCommandSource> parse = clientCommands.parse(command, clientSource);
        if (parse.getContext().getNodeCount() == 0) {
            return false;
        }
        try {
            clientCommands.execute(parse);
            return true;
        } catch (CommandSyntaxException e) {
            // Fabric sends a command on to the server when the client reports it unknown.
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()) {
                return false;
            }
            game.commandError(e, clientSource::sendError);
            return true;
        }
    }

    @Override
    public void clientTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }
}
