// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    public ServerGamePacketListenerImpl f_8906_;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int permissionLevel;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    // ---- respawn point ----

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public float m_8962_() {
        return respawnAngle;
    }

    public boolean m_8964_() {
        return respawnForced;
    }

    /** A null position clears the respawn point and goes back to the overworld spawn. */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            respawnDimension = Level.OVERWORLD;
            respawnPosition = null;
            respawnAngle = 0.0F;
            respawnForced = false;
            return;
        }
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    // ---- commands ----

    // Plumbing: the permission level this player's commands run at (an op's level; 0 by default).
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    protected int getPermissionLevel() {
        return permissionLevel;
    }

    // ---- what the player does to the world (the host's game mode, as plain plumbing) ----

    /**
     * Plumbing: destroyBlock, when this player breaks the block at pos. Forge's BlockEvent.BreakEvent is
     * posted while the block is still there; canceled, the block stays. Otherwise the block (and its block
     * entity) is replaced by air and, but in creative, the block's item (where it has one) drops at its centre.
     * Returns whether the block went.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, this))) {
            return false;
        }
        if (!level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) {
            return false;
        }
        for (Item item : BuiltInRegistries.f_257033_) {
            if (!m_7500_() && item instanceof BlockItem blockItem && blockItem.getBlock() == state.m_60734_()) {
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, new ItemStack(item)));
            }
        }
        return true;
    }

    /**
     * Plumbing: useItem, a right click with the item in hand (not on a block). Forge's
     * PlayerInteractEvent.RightClickItem is posted; the stand-in's items have no use of their own after it.
     * Returns false when the use was canceled.
     */
    public boolean useItem(InteractionHand hand) {
        return !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(this, hand));
    }

    /**
     * Plumbing: useItemOn, a right click on a block with the item in hand. Forge's
     * PlayerInteractEvent.RightClickBlock comes first (canceled: nothing happens). A block holding a container
     * (a chest) opens it. Otherwise a block item places its block at the clicked air block or against the
     * clicked face: the block is set, then Forge's BlockEvent.EntityPlaceEvent is posted; canceled, the
     * replaced state is put back and the item kept, else one item is used up (not in creative). Returns
     * whether anything happened.
     */
    public boolean useItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = m_284548_();
        BlockPos clicked = hit.m_82425_();
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, hand, clicked, hit))) {
            return false;
        }
        if (level.m_7702_(clicked) instanceof Container container) {
            openContainer(container);
            return true;
        }
        ItemStack stack = m_21120_(hand);
        if (!(stack.m_41720_() instanceof BlockItem blockItem)) {
            return false;
        }
        BlockState against = level.m_8055_(clicked);
        BlockPos pos = against.m_60795_() ? clicked : clicked.m_121945_(hit.m_82434_());
        if (!level.m_8055_(pos).m_60795_()) {
            return false;
        }
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, blockItem.getBlock().m_49966_(), 11)) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, this))) {
            level.m_7731_(pos, snapshot.getReplacedBlock(), 11);
            return false;
        }
        if (!m_7500_()) {
            stack.m_41764_(stack.m_41613_() - 1);
        }
        return true;
    }

    /**
     * Plumbing: interactOn, a right click on an entity. Forge's PlayerInteractEvent.EntityInteract comes first
     * (canceled: nothing happens); the stand-in's entities have no interaction of their own after it. Returns
     * false when the click was canceled.
     */
    public boolean interactOn(Entity target, InteractionHand hand) {
        return !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
    }

    /** Plumbing: startSleepInBed: Forge's PlayerSleepInBedEvent is posted with the bed, then the player sleeps. */
    public void sleepInBed(BlockPos bedPos) {
        MinecraftForge.EVENT_BUS.post(new PlayerSleepInBedEvent(this, java.util.Optional.ofNullable(bedPos)));
        setSleeping(true);
    }

    /** Plumbing: stopSleepInBed: the player gets up. */
    public void wakeUp() {
        setSleeping(false);
    }

    /** Plumbing: drop (the drop key): one item, or the whole stack, of the selected hotbar slot is tossed. */
    public boolean drop(boolean fullStack) {
        Inventory inventory = m_150109_();
        ItemStack selected = inventory.getSelected();
        if (selected.m_41619_()) {
            return false;
        }
        ItemStack tossed = selected.m_41777_();
        tossed.m_41764_(fullStack ? selected.m_41613_() : 1);
        selected.m_41764_(selected.m_41613_() - tossed.m_41613_());
        if (selected.m_41619_()) {
            inventory.m_6836_(inventory.f_35977_, ItemStack.f_41583_);
        }
        return drop(tossed, true) != null;
    }

    /**
     * Plumbing: openMenu for a container: an open menu is closed first, then the container's menu (rows of
     * nine over the container, then the player's inventory) becomes the open menu and Forge's
     * PlayerContainerEvent.Open is posted.
     */
    public void openContainer(Container container) {
        if (f_36096_ != f_36095_) {
            m_6915_();
        }
        containerCounter = containerCounter % 100 + 1;
        f_36096_ = new ChestMenu(containerCounter, m_150109_(), container, Math.max(1, container.m_6643_() / 9));
        f_36096_.m_182423_();
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, f_36096_));
    }

    // ---- movement, menus, messages ----

    /**
     * Moves the player to the position in the level; into another level Forge's EntityTravelToDimensionEvent
     * comes first (canceled: the player stays), then it leaves the old one, joins the new one and Forge's
     * PlayerChangedDimensionEvent is posted.
     */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level && MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.m_46472_()))) {
            return;
        }
        m_8127_();
        m_7678_(x, y, z, yRot, xRot);
        if (target != level) {
            Level from = level;
            if (from != null) {
                from.removeEntityInternal(this);
            }
            setLevelInternal(target);
            target.m_7967_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this,
                    from == null ? null : from.m_46472_(), target.m_46472_()));
        }
    }

    /**
     * Closes the open menu: the carried stack goes back to the inventory (or is dropped), Forge's
     * PlayerContainerEvent.Close is posted and the player's own menu is open again.
     */
    public void m_6915_() {
        ItemStack carried = f_36096_.getCarried();
        f_36096_.m_142503_(ItemStack.f_41583_);
        if (!carried.m_41619_() && !m_150109_().add(carried) && level instanceof ServerLevel serverLevel) {
            serverLevel.m_7967_(new ItemEntity(level, m_20185_(), m_20186_() + 1.3D, m_20189_(), carried));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        f_8906_.m_9829_(new ClientboundSoundPacket(sound, source, m_20185_(), m_20186_(), m_20189_(), volume, pitch));
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, actionBar));
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("playerGameType", gameMode.ordinal());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128441_("playerGameType")) {
            int mode = tag.m_128451_("playerGameType");
            gameMode = mode >= 0 && mode < GameType.values().length ? GameType.values()[mode] : GameType.SURVIVAL;
        }
        if (tag.m_128441_("SpawnX")) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnForced = tag.m_128471_("SpawnForced");
            respawnAngle = tag.m_128457_("SpawnAngle");
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("SpawnDimension"));
            respawnDimension = dimension == null ? Level.OVERWORLD : ResourceKey.m_135785_(Registries.f_256858_, dimension);
        }
    }
}
