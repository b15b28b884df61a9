// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem (host class; not served by any registry). Only the members the mod calls.
package com.mojang.blaze3d.systems;

// The render state switches the HUD drawing reads.
public class RenderSystem {
    private static boolean blend;

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    // Plumbing
    public static boolean isBlendEnabled() {
        return blend;
    }
}
