// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    // Plumbing: MinecraftServer's constructor registers itself here.
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
