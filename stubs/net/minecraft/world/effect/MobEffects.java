// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    // Which host effects these three are cannot be told from the mod's calls; each is keyed by its own name.
    public static final MobEffect f_19597_ = register("f_19597_");
    public static final MobEffect f_19606_ = register("f_19606_");
    public static final MobEffect f_19613_ = register("f_19613_");

    private static MobEffect register(String name) {
        return new MobEffect(new ResourceLocation("minecraft", name));
    }
}
