// Stand-in for brigadier's ParsedArgument.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(T getResult) {
}
