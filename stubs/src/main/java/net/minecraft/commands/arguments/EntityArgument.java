// Stand-in for Minecraft's EntityArgument (one entity): a player name, a UUID, or a selector @s @p @r
// @n @a @e with the options type=, name= and limit=.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown selector type '" + s + "'"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown option '" + s + "'"));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));

    /** What the argument found: which entities qualify, how they are ordered and how many are taken. */
    public record Selector(Predicate<Entity> filter, boolean self, boolean nearest, boolean random, int limit) {
        public List<Entity> findEntities(CommandSourceStack source) {
            List<Entity> found = new ArrayList<>(self ? (source.getEntity() == null ? List.of() : List.of(source.getEntity()))
                    : source.getLevel().getAllEntities());
            found.removeIf(filter.negate());
            if (nearest) {
                found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(source.getPosition())));
            } else if (random) {
                java.util.Collections.shuffle(found, ThreadLocalRandom.current());
            }
            return found.subList(0, Math.min(limit, found.size()));
        }
    }

    public static EntityArgument entity() {
        return new EntityArgument();
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        return found.getFirst();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String word = reader.readUnquotedString();
            if (word.isEmpty()) {
                throw ERROR_INVALID_NAME.createWithContext(reader);
            }
            try {
                UUID uuid = UUID.fromString(word);
                return new Selector(e -> e.getUUID().equals(uuid), false, false, false, 1);
            } catch (IllegalArgumentException notUuid) {
                return new Selector(e -> e instanceof Player && e.getName().getString().equals(word), false, false, false, 1);
            }
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        Predicate<Entity> filter = switch (kind) {
            case 'p', 'a', 'r' -> e -> e instanceof Player;
            case 'e', 'n', 's' -> e -> true;
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
        };
        int limit = kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                if (!reader.canRead() || reader.read() != '=') {
                    reader.setCursor(optionStart);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
                int valueStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') {
                    reader.skip();
                }
                String value = reader.getString().substring(valueStart, reader.getCursor());
                switch (option) {
                    case "limit" -> {
                        reader.setCursor(valueStart);
                        limit = reader.readInt();
                    }
                    case "name" -> filter = filter.and(e -> e.getName().getString().equals(value));
                    case "type" -> {
                        Identifier type = Identifier.tryParse(value);
                        filter = filter.and(e -> Objects.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), type));
                    }
                    default -> {
                        reader.setCursor(optionStart);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                }
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                }
            }
            if (!reader.canRead()) {
                throw ERROR_UNKNOWN_OPTION.createWithContext(reader, "]");
            }
            reader.skip();
        }
        if (limit > 1) {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_ENTITY.createWithContext(reader);
        }
        return new Selector(filter, kind == 's', kind == 'p' || kind == 'n', kind == 'r', limit);
    }
}
