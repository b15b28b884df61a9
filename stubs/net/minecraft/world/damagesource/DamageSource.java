// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(DamageType type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(DamageType type) {
        this(type, null, null);
    }

    /** The entity responsible (the shooter of an arrow, the igniter of tnt). */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** The entity that dealt the hit (the arrow, the tnt). */
    public Entity m_7640_() {
        return directEntity;
    }

    public String m_19385_() {
        return type.msgId();
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.tags().contains(tag);
    }
}
