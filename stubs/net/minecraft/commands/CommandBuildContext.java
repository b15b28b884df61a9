// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.commands;

// The registry lookups commands are built with; no command of the mod reads them.
public interface CommandBuildContext {
}
