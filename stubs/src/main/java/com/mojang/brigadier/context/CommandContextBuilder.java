// Stand-in for brigadier's CommandContextBuilder: what a parse has found so far.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private @Nullable Command<S> command;
    private int nodes;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    /**
     * Brigadier's withNode records node and range, with withCommand setting the command; here one
     * call sets the command and counts.
     */
    public CommandContextBuilder<S> withNode(@Nullable Command<S> command) {
        this.command = command;
        nodes++;
        return this;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    /** How many nodes the parse went through; 0 means not even the command name matched. */
    public int getNodeCount() {
        return nodes;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.command = command;
        copy.nodes = nodes;
        return copy;
    }

    public CommandContext<S> build() {
        return new CommandContext<>(source, Map.copyOf(arguments));
    }
}
