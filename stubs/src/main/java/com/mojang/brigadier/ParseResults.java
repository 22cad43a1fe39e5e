// Stand-in for brigadier's ParseResults: the outcome of parsing one command line (context, where it stopped, errors).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    /** Where parsing stopped; {@code canRead()} is true when part of the input was not matched. */
    public StringReader getReader() { return reader; }

    /** Why each child tried at the stopping point refused the remaining input. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
