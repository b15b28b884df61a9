// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source, String input, CommandNode<S> node) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
