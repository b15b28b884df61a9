// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

// Renders the level; holds at most one post-processing effect (a post chain such as a desaturate shader).
public class GameRenderer {
    private ResourceLocation postEffect;
    // Plumbing: how many times an effect was loaded.
    public int effectLoads;

    // Plumbing
    public GameRenderer(Minecraft minecraft) {
    }

    // loadEffect: replaces the current effect
    public void m_109128_(ResourceLocation location) {
        postEffect = location;
        effectLoads++;
    }

    // shutdownEffect
    public void m_109086_() {
        postEffect = null;
    }

    // Plumbing: the effect in place, null when none.
    public ResourceLocation currentEffect() {
        return postEffect;
    }
}
