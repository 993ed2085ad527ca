// Stand-in host: the game under a stand-in loader. It loads the mods, loads the client resources and fires
// the reload listeners, starts the integrated server with a small world, joins it as the player "Dev",
// then runs console lines until "quit" or the end of the input.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Game {
    private static final Logger LOGGER = LoggerFactory.getLogger("Game");
    private static Game current;
    private final ModLoader loader;
    private final PrintStream out;
    private Path gameDir = Path.of("run");
    private final List<Path> packs = new ArrayList<>();
    private boolean development = true;
    private MinecraftServer server;
    private ServerPlayer player;

    private Game(ModLoader loader, PrintStream out) {
        this.loader = loader;
        this.out = out;
    }

    public static Game current() {
        return current;
    }

    public static void run(String[] args, InputStream in, PrintStream out) throws Exception {
        Game game = new Game(args[0].equals("fabric") ? new FabricStandIn() : new NeoForgeStandIn(), out);
        for (int i = 1; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i++]) {
                case "--gameDir" -> game.gameDir = Path.of(value);
                case "--resourcePack" -> game.packs.add(Path.of(value));
                case "--dev" -> game.development = Boolean.parseBoolean(value);
                default -> throw new IllegalArgumentException("Unknown setting " + args[i - 1]);
            }
        }
        current = game;
        game.start();
        new Console(game, out).run(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        game.stop();
    }

    /** Tests: runs the game on a console script and returns all it printed, the log included. */
    public static String console(String script, String... args) throws Exception {
        return console(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), args);
    }

    public static String console(InputStream in, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        PrintStream stdout = System.out;
        System.setOut(out);
        try {
            run(args, in, out);
        } finally {
            System.setOut(stdout);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private void start() throws Exception {
        LOGGER.info("Starting the {} stand-in, game directory {}, development {}", loader instanceof FabricStandIn ? "Fabric" : "NeoForge",
                gameDir.toAbsolutePath(), development);
        loader.loadMods(this);
        reloadResources();
        server = new MinecraftServer();
        loader.registerCommands(server.getCommands().getDispatcher());
        populate(server.overworld());
        loader.serverStarted(server);
        join();
        runTasks();
    }

    private void reloadResources() {
        ResourceManager resources = new ResourceManager(packs);
        Language.inject(Language.loadFrom(resources));
        for (PreparableReloadListener listener : loader.clientReloadListeners()) {
            listener.reload(resources);
        }
        LOGGER.info("Loaded client resources ({} packs given) and ran {} reload listeners", packs.size(), loader.clientReloadListeners().size());
    }

    /** The stand-in world: a few block entities and entities for server commands to target. */
    private void populate(ServerLevel level) {
        BlockEntity chest = new BlockEntity(BlockEntityType.CHEST, new BlockPos(0, 64, 0));
        CompoundTag stone = new CompoundTag();
        stone.putString("id", "minecraft:stone");
        stone.putInt("count", 12);
        ListTag items = new ListTag();
        items.add(stone);
        CompoundTag chestData = new CompoundTag();
        chestData.put("Items", items);
        chest.loadWithComponents(chestData);
        level.setBlockEntity(chest);
        BlockEntity furnace = new BlockEntity(BlockEntityType.FURNACE, new BlockPos(2, 64, 0));
        CompoundTag furnaceData = new CompoundTag();
        furnaceData.putInt("cooking_time_spent", 0);
        furnace.loadWithComponents(furnaceData);
        level.setBlockEntity(furnace);
        BlockEntity sign = new BlockEntity(BlockEntityType.SIGN, new BlockPos(-3, 65, 4));
        CompoundTag signData = new CompoundTag();
        signData.putString("front_text", "Hello");
        sign.loadWithComponents(signData);
        level.setBlockEntity(sign);
        Entity pig = new Entity(EntityType.PIG);
        pig.setUUID(UUID.fromString("00000000-0000-0000-0000-00000000a001"));
        pig.setPos(5.5, 64, 5.5);
        level.addFreshEntity(pig);
        Entity stand = new Entity(EntityType.ARMOR_STAND);
        stand.setUUID(UUID.fromString("00000000-0000-0000-0000-00000000a002"));
        stand.setPos(-4.5, 64, -2.5);
        CompoundTag standData = stand.saveWithoutId(new CompoundTag());
        standData.putString("CustomName", "Statue");
        stand.load(standData);
        level.addFreshEntity(stand);
    }

    private void join() {
        ServerLevel level = server.overworld();
        player = new ServerPlayer(level, "Dev", 4);
        player.setUUID(UUID.fromString("00000000-0000-0000-0000-00000000d001"));
        player.setPos(0.5, 64, -1.5);
        player.connection = new ServerGamePacketListenerImpl(Network::clientListens, this::chat);
        level.addFreshEntity(player);
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer("Dev");
        mc.player.setUUID(player.getUUID());
        mc.level = new ClientLevel(worldRegistries());
        loader.clientJoined(this);
        out.println("World ready. You are Dev at " + pos(player) + ", permission level 4.");
        out.println("Block entities:");
        level.blockEntities().forEach(be -> out.println("  " + be));
        out.println("Entities:");
        level.getAllEntities().forEach(e -> out.println("  " + e + " at " + pos(e)));
    }

    /** The registries the server sends its client: the built-in item registry and the world's enchantments. */
    private static RegistryAccess worldRegistries() {
        // Gives the client only these six enchantments and the built-in item registry. In the
        // game, the client receives every enchantment the server's data packs define, so any other
        // enchantment is absent from this client level.
        Registry<Enchantment> enchantments = new Registry<>();
        for (String name : List.of("sharpness", "efficiency", "unbreaking", "mending", "fortune", "silk_touch")) {
            Registry.register(enchantments, Identifier.withDefaultNamespace(name), new Enchantment(Component.translatable("enchantment.minecraft." + name)));
        }
        return new RegistryAccess(Map.of(Registries.ITEM, BuiltInRegistries.ITEM, Registries.ENCHANTMENT, enchantments));
    }

    private static String pos(Entity e) {
        return e.position().x() + " " + e.position().y() + " " + e.position().z();
    }

    void stop() {
        loader.serverStopped(server);
        runTasks();
        out.println("Server stopped.");
    }

    /**
     * Drains the client queue, then the server queue, then the client queue again, all on the
     * calling thread, so client tasks the server queued run before this returns. The game runs its
     * integrated server on a thread of its own instead.
     */
    void runTasks() {
        Minecraft.getInstance().runAllTasks();
        server.runAllTasks();
        Minecraft.getInstance().runAllTasks();
    }

    Path gameDir() {
        return gameDir;
    }

    boolean development() {
        return development;
    }

    ModLoader loader() {
        return loader;
    }

    MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** What the client shows in chat; errors (red) are marked as such. */
    void chat(Component message) {
        TextColor red = TextColor.fromLegacyFormat(ChatFormatting.RED);
        out.println((red.equals(message.getStyle().getColor()) ? "[error] " : "[chat] ") + message.getString());
    }

    CommandSourceStack clientCommandSource() {
        return new CommandSourceStack(server.overworld(), Minecraft.getInstance().player, player.position(), 4, this::chat);
    }

    void commandError(CommandSyntaxException e, Consumer<Component> sink) {
        Commands.errorLines(e).forEach(sink);
    }
}
