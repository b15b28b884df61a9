// Stand-in for Brigadier's com.mojang.brigadier.LiteralMessage (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
