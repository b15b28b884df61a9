// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    // Plumbing: the game mode, kept by the server and read back from the player's save.
    protected GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
        m_21204_().register(Attributes.f_22281_, 1.0D);
        m_21051_(Attributes.MOVEMENT_SPEED).setBaseValue(0.1D);
    }

    // isSpectator
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    // isCreative
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChestInventory;
    }

    /** Shows the message to the player; a server player sends it to its client. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    protected float getEyeHeight() {
        return 1.62F;
    }

    /**
     * Forge's PlayerTickEvent START, the tick (a living player then touches the item entities within a
     * block of its box, which picks them up), PlayerTickEvent END.
     */
    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.tick();
        foodData.tick();
        if (level != null && m_21223_() > 0.0F && !m_5833_()) {
            for (ItemEntity item : level.m_45976_(ItemEntity.class, m_20191_().m_82377_(1.0D, 0.5D, 1.0D))) {
                if (!item.m_213877_()) {
                    item.playerTouch(this);
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /**
     * Plumbing: drop, as Forge has it (a toss). The stack leaves from below eye height as an item entity
     * that cannot be picked up for 40 ticks; Forge's ItemTossEvent is posted before it joins the level, and
     * when it is canceled the item does not join (the stack is gone). Returns the item entity, or null.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack == null || stack.m_41619_() || level == null) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + getEyeHeight() - 0.3D, m_20189_(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) {
            item.setThrower(m_20148_());
        }
        ItemTossEvent event = new ItemTossEvent(item, this);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return null;
        }
        level.m_7967_(event.getEntity());
        return event.getEntity();
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.getIndex());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            default -> inventory.f_35975_.set(slot.getIndex(), value);
        }
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        foodData.addAdditionalSaveData(tag);
        tag.m_128365_("EnderItems", enderChestInventory.m_7927_());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36080_ = tag.m_128457_("XpP");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        foodData.readAdditionalSaveData(tag);
        if (tag.m_128425_("EnderItems", 9)) {
            enderChestInventory.m_7797_(tag.m_128437_("EnderItems", 10));
        }
    }
}
