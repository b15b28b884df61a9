// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
