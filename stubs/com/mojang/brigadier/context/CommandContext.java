// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final CommandNode<S> node;

    public CommandContext(S source, String input, CommandNode<S> node) {
        this.source = source;
        this.input = input;
        this.node = node;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    // The node whose command runs.
    public CommandNode<S> getNode() {
        return node;
    }
}
