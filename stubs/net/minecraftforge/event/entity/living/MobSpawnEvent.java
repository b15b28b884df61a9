// Stand-in for Forge's net.minecraftforge.event.entity.living.MobSpawnEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public class MobSpawnEvent extends EntityEvent {
    private final Mob mob;

    public MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    // Fired when a mob is about to finish its spawn setup; canceling skips the setup.
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        public FinalizeSpawn(Mob entity, ServerLevelAccessor level, double x, double y, double z) {
            super(entity, level, x, y, z);
        }
    }
}
