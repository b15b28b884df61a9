// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int m_6784_();

    UUID m_6120_();
}
