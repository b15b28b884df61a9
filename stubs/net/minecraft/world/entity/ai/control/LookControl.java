// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Turns the mob towards a wanted point, at most by the given angles per tick. */
public class LookControl {
    private final Mob mob;
    private boolean hasWanted;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        double eyeY = entity.m_20186_() + entity.m_6095_().getHeight() * (entity instanceof LivingEntity ? 0.85D : 0.5D);
        this.wantedX = entity.m_20185_();
        this.wantedY = eyeY;
        this.wantedZ = entity.m_20189_();
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.hasWanted = true;
    }

    public void tick() {
        if (!hasWanted) {
            // With nothing wanted nothing turns here, whereas Minecraft's LookControl eases the
            // head back towards the body.
            return;
        }
        hasWanted = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - (mob.m_20186_() + mob.m_6095_().getHeight() * 0.85D);
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-5D && Math.abs(dy) < 1.0E-5D) {
            return;
        }
        float wantedYRot = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float wantedXRot = (float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI));
        // Sets the whole mob's yaw and pitch by moving it in place, where Minecraft turns only the
        // head yaw and the pitch.
        mob.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                rotateTowards(mob.m_146908_(), wantedYRot, yMaxRotSpeed),
                rotateTowards(mob.m_146909_(), wantedXRot, xMaxRotAngle));
    }

    private static float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
