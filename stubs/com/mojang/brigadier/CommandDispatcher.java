// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

// Holds the command tree. Input is a space-separated path of literal nodes; a node the source may not
// use counts as absent, and the last node must have a command to run.
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        if (!input.isEmpty()) {
            for (String token : input.split(" ", -1)) {
                CommandNode<S> child = node.getChild(token);
                if (child == null || !child.canUse(source)) {
                    throw UNKNOWN_COMMAND.create();
                }
                node = child;
            }
        }
        Command<S> command = node.getCommand();
        if (node == root || command == null) {
            throw UNKNOWN_COMMAND.create();
        }
        return command.run(new CommandContext<>(source, input, node));
    }
}
