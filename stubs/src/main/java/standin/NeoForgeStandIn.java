// Stand-in NeoForge loader: finds the @Mod class of each mod in META-INF/neoforge.mods.toml, constructs it
// with a real event bus, and posts the loader's events in the game's order.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NeoForgeStandIn implements ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FML");
    /**
     * Reads only modId and an optional displayName from each [[mods]] table with a pattern rather
     * than a TOML parser, so every other key in the file is ignored, unlike FML, which parses the
     * whole file.
     */
    private static final Pattern MOD = Pattern.compile("(?s)\\[\\[mods]].*?modId\\s*=\\s*\"([^\"]+)\"(?:.*?displayName\\s*=\\s*\"([^\"]+)\")?");
    private final List<IEventBus> modBuses = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final AddClientReloadListenersEvent reloadListeners = new AddClientReloadListenersEvent();
    private CommandSourceStack clientSource;

    private record ModInfo(String getModId, String getDisplayName) implements IModInfo {
    }

    @Override
    public void loadMods(Game game) throws Exception {
        FMLPaths.setup(game.gameDir());
        FMLEnvironment.setup(!game.development());
        List<IModInfo> mods = new ArrayList<>(List.of(new ModInfo("minecraft", "Minecraft"), new ModInfo("neoforge", "NeoForge")));
        Map<String, Path> roots = new java.util.LinkedHashMap<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = MOD.matcher(toml);
            while (m.find()) {
                mods.add(new ModInfo(m.group(1), m.group(2) != null ? m.group(2) : m.group(1)));
                roots.put(m.group(1), root(url));
            }
        }
        ModList.setup(mods);
        LOGGER.info("Loading {} mods: {}", mods.size(), mods.stream().map(IModInfo::getModId).toList());
        for (Map.Entry<String, Path> mod : roots.entrySet()) {
            IEventBus bus = BusBuilder.builder().build();
            modBuses.add(bus);
            ModContainer container = new ModContainer(mod.getKey());
            for (Class<?> modClass : modClasses(mod.getValue(), mod.getKey())) {
                construct(modClass, bus, container);
            }
        }
        // Posts each lifecycle event to the mod buses one after another on this thread, while FML
        // dispatches these mod-loading events to the mods in parallel.
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBuses.forEach(b -> b.post(setup));
        setup.runEnqueuedWork();
        RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
        modBuses.forEach(b -> b.post(keyMappings));
        modBuses.forEach(b -> b.post(reloadListeners));
        RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
        modBuses.forEach(b -> b.post(guiLayers));
        // The GUI renderer is built once, with the picture-in-picture renderers the mods registered.
        RegisterPictureInPictureRenderersEvent pipRenderers = new RegisterPictureInPictureRenderersEvent();
        modBuses.forEach(b -> b.post(pipRenderers));
        List<PictureInPictureRenderer<?>> pictures = pipRenderers.createRenderers(new MultiBufferSource.BufferSource());
        LOGGER.info("Built {} picture-in-picture renderers for {}", pictures.size(), pictures.stream().map(r -> r.getRenderStateClass().getSimpleName()).toList());
        modBuses.forEach(b -> b.post(new RegisterPayloadHandlersEvent()));
    }

    private static Path root(URL tomlUrl) throws Exception {
        if (tomlUrl.getProtocol().equals("jar")) {
            String jar = tomlUrl.getPath().substring("file:".length(), tomlUrl.getPath().indexOf("!/"));
            FileSystem fs = FileSystems.newFileSystem(Path.of(jar));
            return fs.getPath("/");
        }
        return Path.of(tomlUrl.toURI()).getParent().getParent();
    }

    private List<Class<?>> modClasses(Path root, String modId) throws Exception {
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Finds @Mod classes by searching each class file's bytes for the annotation's
            // descriptor, then loads the class without initialising it to read the annotation. FML
            // reads annotations from its own scan of the mod files instead.
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (!contains(Files.readAllBytes(file), marker)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, getClass().getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i <= bytes.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** Like FML: the constructor may take any of IEventBus, ModContainer and Dist, in any order. */
    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container) throws Exception {
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Object[] args = new Object[ctor.getParameterCount()];
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                // Always passes Dist.CLIENT, whereas FML passes the side the game is running on.
                args[i] = p == IEventBus.class ? bus : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null;
                fits &= args[i] != null;
            }
            if (fits) {
                LOGGER.info("Constructing {} for mod {}", modClass.getName(), container.getModId());
                ctor.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException(modClass + " has no constructor FML can call");
    }

    @Override
    public Collection<PreparableReloadListener> clientReloadListeners() {
        return reloadListeners.listeners().values();
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    @Override
    public void clientJoined(Game game) {
        clientSource = game.clientCommandSource();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    @Override
    public boolean clientCommand(Game game, String command) {
        ParseResults<CommandSourceStack> parse = clientCommands.parse(command, clientSource);
        if (parse.getContext().getNodeCount() == 0) {
            return false;
        }
        try {
            clientCommands.execute(parse);
        } catch (CommandSyntaxException e) {
            // NeoForge lets the server try a command the client reports unknown.
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) {
                return false;
            }
            game.commandError(e, clientSource::sendFailure);
        }
        return true;
    }

    @Override
    public void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
