// Stand-in for brigadier's CommandContext: the source, the input and the parsed arguments handed to a command.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<CommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, List<CommandNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.command = command;
    }

    public S getSource() { return source; }

    /** The whole command line that was parsed. */
    public String getInput() { return input; }

    public Command<S> getCommand() { return command; }

    /** The nodes matched from the root down (root excluded). */
    public List<CommandNode<S>> getNodes() { return nodes; }

    /** Whether an argument of that name was given. */
    public boolean hasArgument(String name) { return arguments.containsKey(name); }

    /**
     * The parsed value of argument {@code name}. Throws IllegalArgumentException when the argument is
     * not part of the parsed command or has another type.
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        // A primitive class such as int.class never passes isInstance, so this stub throws for it,
        // unlike brigadier, which maps primitives to their wrapper types before the check.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + (value == null ? "null" : value.getClass().getSimpleName()) + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
