// Stand-in host: what differs between the two stand-in loaders; Game drives them in the game's order.
package standin;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;

interface ModLoader {
    /** Finds and starts the mods, running the loader's setup and payload registration. */
    void loadMods(Game game) throws Exception;

    Collection<PreparableReloadListener> clientReloadListeners();

    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void serverStarted(MinecraftServer server);

    void serverStopped(MinecraftServer server);

    /** The client joined its world: client commands are registered now. */
    void clientJoined(Game game);

    /**
     * Runs a command on the client if it is a client command; false sends it on to the server, as the
     * loader does with a command the client does not know.
     */
    boolean clientCommand(Game game, String command);

    void clientTick();
}
