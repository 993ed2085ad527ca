// Stand-in for Minecraft's EntityArgument (one entity): a player name or a UUID (the console lists the
// world's entities with their UUIDs). Selectors (@e, @p, ...) are not read.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));

    /** Which entity the argument names. */
    public record Selector(Predicate<Entity> filter) {
    }

    public static EntityArgument entity() {
        return new EntityArgument();
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Predicate<Entity> filter = context.getArgument(name, Selector.class).filter();
        // This stub searches only the source's own level. The game finds a named player or a UUID
        // across all of the server's levels.
        return context.getSource().getLevel().getAllEntities().stream().filter(filter).findFirst().orElseThrow(NO_ENTITIES_FOUND::create);
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            throw ERROR_INVALID_NAME.createWithContext(reader);
        }
        try {
            UUID uuid = UUID.fromString(word);
            return new Selector(e -> e.getUUID().equals(uuid));
        } catch (IllegalArgumentException notUuid) {
            return new Selector(e -> e instanceof Player && e.getName().getString().equals(word));
        }
    }
}
