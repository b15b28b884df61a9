// Stand-in for Minecraft's net.minecraft.world.entity.Mob (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public abstract class Mob extends LivingEntity {
    private final LookControl lookControl = new LookControl(this);
    private final PathNavigation navigation = new PathNavigation(this);
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private Entity leashHolder;
    // A holder named in a loaded tag, found in the level when first asked for.
    private UUID pendingLeashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_21204_().register(Attributes.f_22277_, 16.0D);
    }

    @Override
    public void tick() {
        super.tick();
        navigation.tick();
        lookControl.tick();
    }

    /**
     * Plumbing: a natural spawn of this mob where it stands. Forge's MobSpawnEvent.FinalizeSpawn is posted
     * (canceled: the spawn setup is skipped), then the mob joins the level. Returns whether it joined.
     */
    public boolean spawnInto(ServerLevel level) {
        MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(this, level, m_20185_(), m_20186_(), m_20189_()));
        return level.m_7967_(this);
    }

    public LivingEntity m_5448_() {
        return target;
    }

    /** Forge's LivingChangeTargetEvent may replace the new target; canceled, the old one stays. */
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    // setAggressive: nothing here asks whether a mob is aggressive, so it is not kept.
    public void m_21561_(boolean aggressive) {
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    /** Hits the target for this mob's attack damage; false when the hit did not land. A mob with no attack damage throws, as the host's attribute read does. */
    public boolean m_7327_(Entity target) {
        AttributeInstance attackDamage = m_21051_(Attributes.f_22281_);
        if (attackDamage == null) {
            throw new IllegalArgumentException("Can't find attribute " + Attributes.f_22281_.getName());
        }
        if (!(target instanceof LivingEntity living)) {
            return false;
        }
        return living.m_6469_(m_269291_().m_269333_(this), (float) attackDamage.m_22135_());
    }

    // ---- leash ----

    public boolean m_21523_() {
        return m_21524_() != null;
    }

    public Entity m_21524_() {
        if (leashHolder == null && pendingLeashHolder != null && level instanceof ServerLevel serverLevel) {
            Entity holder = serverLevel.m_8791_(pendingLeashHolder);
            if (holder != null) {
                leashHolder = holder;
                pendingLeashHolder = null;
            }
        }
        return leashHolder;
    }

    public void m_21463_(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
        this.pendingLeashHolder = null;
    }

    /** Lets go of the leash; with dropLead a lead item is dropped where the mob stands. */
    public void m_21455_(boolean broadcast, boolean dropLead) {
        if (leashHolder == null && pendingLeashHolder == null) {
            return;
        }
        leashHolder = null;
        pendingLeashHolder = null;
        if (dropLead && level instanceof ServerLevel serverLevel) {
            serverLevel.m_7967_(new ItemEntity(level, m_20185_(), m_20186_() + 1.0D, m_20189_(), new ItemStack(Items.LEAD)));
        }
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag handItems = new ListTag();
        handItems.add(getItemBySlot(EquipmentSlot.MAINHAND).m_41739_(new CompoundTag()));
        handItems.add(getItemBySlot(EquipmentSlot.OFFHAND).m_41739_(new CompoundTag()));
        tag.m_128365_("HandItems", handItems);
        ListTag armorItems = new ListTag();
        armorItems.add(getItemBySlot(EquipmentSlot.FEET).m_41739_(new CompoundTag()));
        armorItems.add(getItemBySlot(EquipmentSlot.LEGS).m_41739_(new CompoundTag()));
        armorItems.add(getItemBySlot(EquipmentSlot.CHEST).m_41739_(new CompoundTag()));
        armorItems.add(getItemBySlot(EquipmentSlot.HEAD).m_41739_(new CompoundTag()));
        tag.m_128365_("ArmorItems", armorItems);
        Entity holder = m_21524_();
        UUID holderId = holder != null ? holder.m_20148_() : pendingLeashHolder;
        if (holderId != null) {
            CompoundTag leash = new CompoundTag();
            leash.m_128362_("UUID", holderId);
            tag.m_128365_("Leash", leash);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128425_("HandItems", 9)) {
            ListTag handItems = tag.m_128437_("HandItems", 10);
            EquipmentSlot[] slots = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
            for (int i = 0; i < slots.length && i < handItems.size(); i++) {
                m_8061_(slots[i], ItemStack.m_41712_(handItems.m_128728_(i)));
            }
        }
        if (tag.m_128425_("ArmorItems", 9)) {
            ListTag armorItems = tag.m_128437_("ArmorItems", 10);
            EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < slots.length && i < armorItems.size(); i++) {
                m_8061_(slots[i], ItemStack.m_41712_(armorItems.m_128728_(i)));
            }
        }
        leashHolder = null;
        pendingLeashHolder = null;
        if (tag.m_128425_("Leash", 10) && tag.m_128469_("Leash").m_128403_("UUID")) {
            pendingLeashHolder = tag.m_128469_("Leash").m_128342_("UUID");
        }
    }
}
