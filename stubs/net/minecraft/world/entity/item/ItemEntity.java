// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

/** A dropped stack; it despawns at age 6000 and players may pick it up once its pickup delay is over. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        m_20334_(Math.random() * 0.2D - 0.1D, 0.2D, Math.random() * 0.2D - 0.1D);
        setItem(stack);
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack == null ? ItemStack.f_41583_ : stack;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void m_32060_() {
        this.pickupDelay = 10;
    }

    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }

    /**
     * Plumbing: playerTouch. Once the pickup delay is over, Forge's EntityItemPickupEvent is posted: canceled,
     * the item stays; otherwise the stack goes into the player's inventory as far as it fits, and an item entity
     * whose stack is used up is removed.
     */
    public void playerTouch(Player player) {
        if (level == null || level.m_5776_() || pickupDelay > 0 || m_213877_()) {
            return;
        }
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        int count = item.m_41613_();
        if (count <= 0 || player.m_150109_().add(item)) {
            if (item.m_41619_()) {
                m_146870_();
                item.m_41764_(count);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        if (age != -32768) {
            age++;
        }
        if (age >= 6000) {
            m_146870_();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) 5);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) {
            tag.m_128362_("Thrower", thrower);
        }
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) {
            pickupDelay = tag.m_128448_("PickupDelay");
        }
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        setItem(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) {
            m_146870_();
        }
    }
}
