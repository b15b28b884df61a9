// Stand-in for Minecraft's net.minecraft.commands.Commands (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class Commands {
    // Which server kinds a command is registered for.
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    // literal
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }
}
