// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, open menu and
// permission level. System messages go to its client over the connection.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public @Nullable ServerGamePacketListenerImpl connection;
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private final ServerLevel level;
    private final int permissionLevel;
    private final Inventory inventory = new Inventory();
    private int containerCounter;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(name);
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel level() {
        return level;
    }

    public void sendSystemMessage(Component message) {
        if (connection != null) {
            connection.chat(message);
        }
    }

    /** Opens the provider's menu in place of the open one, under the next container id (the game counts 1 to 100). */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level, this, position(), permissionLevel, this::sendSystemMessage);
    }
}
