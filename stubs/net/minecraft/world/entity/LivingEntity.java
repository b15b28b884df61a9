// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private DamageSource lastDamageSource;
    private boolean sleeping;
    private boolean fallFlying;
    private boolean dead;

    public int f_20916_;
    public int f_20917_;
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.register(Attributes.MAX_HEALTH, Attributes.MAX_HEALTH.getDefaultValue());
        attributes.register(Attributes.MOVEMENT_SPEED, Attributes.MOVEMENT_SPEED.getDefaultValue());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
        }
        health = m_21233_();
    }

    // ---- plumbing ----

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    @Override
    public void tick() {
        super.tick();
        if (f_20916_ > 0) {
            f_20916_--;
        }
        Iterator<MobEffectInstance> effects = activeEffects.values().iterator();
        while (effects.hasNext()) {
            if (!effects.next().tick()) {
                effects.remove();
            }
        }
        if (m_21224_()) {
            f_20919_++;
            if (f_20919_ >= 20 && !(this instanceof Player)) {
                m_142687_(RemovalReason.KILLED);
            }
        }
    }

    // ---- health ----

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) attributes.getInstance(Attributes.MAX_HEALTH).m_22135_();
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    /**
     * Absorption takes the damage first, then Forge's LivingDamageEvent may change or cancel the
     * rest; at zero health LivingDeathEvent is posted. False when the entity is dead, invulnerable
     * or still in its invulnerable time.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_() || m_20147_() || f_19802_ > 10 || amount <= 0.0F) {
            return false;
        }
        lastDamageSource = source;
        f_20917_ = 10;
        f_20916_ = f_20917_;
        f_19802_ = 20;
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        LivingDamageEvent event = new LivingDamageEvent(this, source, amount - absorbed);
        float damage = MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
        if (damage > 0.0F) {
            m_21153_(health - damage);
            if (m_21224_()) {
                die(source);
            }
        }
        return true;
    }

    /**
     * Plumbing: die. Forge's LivingDeathEvent comes first; when it is canceled nothing else happens (the
     * health stays as it is). Otherwise the entity is dead: a mob is removed 20 ticks later, a player stays
     * in its level until it respawns.
     */
    public void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (!m_213877_() && !dead) {
            dead = true;
        }
    }

    /**
     * A living entity's kill is not a plain removal: it is a generic-kill hit of Float.MAX_VALUE, which also
     * lands in the hurt cooldown, so the death goes through die and LivingDeathEvent.
     */
    @Override
    public void m_6074_() {
        f_19802_ = 0;
        m_6469_(m_269291_().genericKill(), Float.MAX_VALUE);
    }

    // Plumbing: whether the entity died (its death was not canceled).
    public boolean isDead() {
        return dead;
    }

    // Plumbing: a respawned player is alive again: not dead, no death time, full health.
    public void reviveInternal() {
        dead = false;
        f_20919_ = 0;
        health = m_21233_();
    }

    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    // setLastHurtByMob and setLastHurtByPlayer: nothing here asks who last hurt an entity, so it is not kept.
    public void m_6703_(LivingEntity mob) {
    }

    public void m_6598_(Player player) {
    }

    public boolean m_5803_() {
        return sleeping;
    }

    public boolean m_21255_() {
        return fallFlying;
    }

    // ---- attributes ----

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance existing = activeEffects.get(effect.getEffect());
        if (existing == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return existing.update(effect);
    }

    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return Collections.unmodifiableCollection(new ArrayList<>(activeEffects.values()));
    }

    // ---- equipment ----

    public ItemStack m_21120_(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.putShort("HurtTime", (short) f_20916_);
        tag.putShort("DeathTime", (short) f_20919_);
        tag.m_128350_("AbsorptionAmount", absorptionAmount);
        tag.m_128365_("Attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) {
                effects.add(effect.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("ActiveEffects", effects);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) {
            attributes.m_22168_(tag.m_128437_("Attributes", 10));
        }
        if (tag.m_128425_("ActiveEffects", 9)) {
            activeEffects.clear();
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (effect != null) {
                    activeEffects.put(effect.getEffect(), effect);
                }
            }
        }
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
    }
}
