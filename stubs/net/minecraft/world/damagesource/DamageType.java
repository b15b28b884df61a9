// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A kind of damage: its message id and the damage type tags it belongs to. */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}
