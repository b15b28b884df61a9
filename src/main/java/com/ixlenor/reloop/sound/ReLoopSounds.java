/*
 * Registers the mod's sound events under the reloop namespace through a deferred register, with
 * RETURN_BY_DEATH created by registerVariableRange. SOUND_EVENTS fills RETURN_BY_DEATH only after
 * it has been registered with a mod event bus.
 */
package com.ixlenor.reloop.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ReLoopSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister
            .create(ForgeRegistries.SOUND_EVENTS, "reloop");

    public static final RegistryObject<SoundEvent> RETURN_BY_DEATH = registerVariableRange("return-by-death");

    private ReLoopSounds() {
    }

    private static RegistryObject<SoundEvent> registerVariableRange(String name) {
        // One name serves as both the registry key and the path of the id passed to m_262824_, so
        // the two always match.
        ResourceLocation id = new ResourceLocation("reloop", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(id));
    }
}
