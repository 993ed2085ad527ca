// Stand-in for brigadier's ParseResults.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

/**
 * Errors are a list here; brigadier keys them by node.
 */
public record ParseResults<S>(CommandContextBuilder<S> getContext, StringReader getReader,
        List<CommandSyntaxException> getExceptions) {
}
