// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    // The physical side this process runs as; single player runs client and server in one process.
    public static Dist dist = Dist.CLIENT;
}
