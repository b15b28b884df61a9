// Stand-in for Minecraft's net.minecraft.commands.Commands (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

// The server's command tree; built once when the server starts, when mods add their commands.
public class Commands {
    // Which server kinds a command is registered for.
    public enum CommandSelection {
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    // Plumbing: the (empty) vanilla tree, then Forge's RegisterCommandsEvent lets mods add theirs.
    public Commands(CommandSelection selection) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, new CommandBuildContext() {
        }));
    }

    // literal
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    // performPrefixedCommand: runs the command (a leading "/" is dropped) and returns its result; a command
    // that fails to parse or throws tells the source why and returns 0.
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.m_237113_(exception.getRawMessage().getString()));
            return 0;
        } catch (RuntimeException exception) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + exception));
            return 0;
        }
    }
}
