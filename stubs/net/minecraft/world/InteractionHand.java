// Stand-in for Minecraft's net.minecraft.world.InteractionHand (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
