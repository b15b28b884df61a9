// Stand-in for Minecraft's net.minecraft.world.entity.Entity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    // The stand-in keeps entity state in plain fields, so every entity shares one empty synced-data set.
    private static final SynchedEntityData ENTITY_DATA = new SynchedEntityData();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;
    private Component customName;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;

    public int f_19797_;
    public float f_19789_;
    public int f_19802_;
    public boolean f_19812_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ---- plumbing ----

    public void setLevelInternal(Level level) {
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** One game tick of the plain entity state. */
    public void tick() {
        // Only the counters run: fire ticks drop by one and deal no damage, and none of
        // Minecraft's base tick work, such as portals, lava, water or freezing, runs here.
        f_19797_++;
        if (f_19802_ > 0) {
            f_19802_--;
        }
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    // ---- identity ----

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    /**
     * Without a custom name this gives the registry path as literal text, where Minecraft gives
     * the entity type's translated description.
     */
    public Component m_7755_() {
        if (customName != null) {
            return customName;
        }
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        return Component.m_237113_(key == null ? "entity" : key.m_135815_());
    }

    /**
     * All entities share one damage source factory, where Minecraft takes it from the entity's
     * level.
     */
    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    public Packet<?> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    public SynchedEntityData m_20088_() {
        return ENTITY_DATA;
    }

    // createCommandSourceStack: commands run as this entity, at its permission level
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, getPermissionLevel());
    }

    // Plumbing: an entity that is not a player may run no command that needs a permission.
    protected int getPermissionLevel() {
        return 0;
    }

    // ---- position, rotation, motion ----

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot % 360.0F;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    // setYHeadRot: no head rotation is kept, as nothing draws a head
    public void m_5616_(float yHeadRot) {
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public Vec3 m_20154_() {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Direction m_6350_() {
        int quarter = (int) Math.floor(yRot / 90.0D + 0.5D) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public AABB m_20191_() {
        double halfWidth = type.getWidth() / 2.0D;
        return new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + type.getHeight(), z + halfWidth);
    }

    public float m_20205_() {
        return type.getWidth();
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    // ---- flags ----

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_20067_() {
        return silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public int m_20094_() {
        return remainingFireTicks;
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    public int m_20146_() {
        return airSupply;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public int m_6062_() {
        return 300;
    }

    public int m_146888_() {
        return ticksFrozen;
    }

    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    public boolean m_20077_() {
        // Lava and water are found by the registry path of the block at the feet or eyes, where
        // Minecraft tests fluid tags and fluid height, so a waterlogged block counts there but not
        // here.
        return isInBlockNamed(BlockPos.m_274561_(x, y, z), "lava");
    }

    public boolean m_5842_() {
        return isInBlockNamed(BlockPos.m_274561_(x, y + getEyeHeight(), z), "water");
    }

    private boolean isInBlockNamed(BlockPos pos, String path) {
        if (level == null) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (state == null) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return key != null && path.equals(key.m_135815_());
    }

    // ---- removal ----

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        m_20153_();
        m_8127_();
        if (level != null) {
            level.removeEntityInternal(this);
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /**
     * Changes dimension (the host's way for entities other than players): Forge's EntityTravelToDimensionEvent
     * first (canceled: the entity stays, null); then a new entity of its type with its data (and UUID) joins the
     * destination at the same position and this one is removed as CHANGED_DIMENSION. Returns the new entity.
     */
    public Entity m_5489_(ServerLevel destination) {
        if (!(level instanceof ServerLevel) || m_213877_()
                || MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.m_46472_()))) {
            return null;
        }
        // Unlike Minecraft, no portal search or nether coordinate scaling is done, so the trip
        // cannot fail for want of a portal.
        m_20153_();
        m_8127_();
        Entity moved = type.create(destination);
        if (moved != null) {
            moved.m_20258_(m_20240_(new CompoundTag()));
            moved.m_7678_(x, y, z, yRot, xRot);
            destination.m_7967_(moved);
        }
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        return moved;
    }

    // ---- riding ----

    public boolean m_20159_() {
        return vehicle != null;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // The force flag is ignored, and no Forge mount event, passenger limit or ride check is
        // made, unlike Minecraft's startRiding. Remounting the vehicle already ridden also
        // succeeds here, where Minecraft refuses it.
        if (vehicle == null || vehicle == this || vehicle.m_213877_()) {
            return false;
        }
        for (Entity cursor = vehicle; cursor != null; cursor = cursor.vehicle) {
            if (cursor == this) {
                return false;
            }
        }
        if (this.vehicle != null) {
            m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    // ---- save / load ----

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public boolean m_20223_(CompoundTag tag) {
        if (m_20159_()) {
            return false;
        }
        return saveAsPassenger(tag);
    }

    private boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.keepsData()) {
            return false;
        }
        String id = encodeId();
        if (id == null) {
            return false;
        }
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    private String encodeId() {
        if (!type.canSerialize()) {
            return null;
        }
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        return key == null ? null : key.toString();
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // Only some of Minecraft's entity fields are written: portal cooldown, glowing, scoreboard
        // tags and Forge capabilities are not saved.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82479_));
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82480_));
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) {
            // CustomName is kept as plain text here, where Minecraft writes it as a JSON text
            // component, so a tag made by one does not load the same name in the other.
            tag.m_128359_("CustomName", customName.getString());
        }
        if (silent) {
            tag.m_128379_("Silent", true);
        }
        if (noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (invisible) {
            tag.m_128379_("Invisible", true);
        }
        if (ticksFrozen > 0) {
            tag.m_128405_("TicksFrozen", ticksFrozen);
        }
        if (persistentData != null && !persistentData.m_128456_()) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        addAdditionalSaveData(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag passengerTag = new CompoundTag();
                if (passenger.saveAsPassenger(passengerTag)) {
                    list.add(passengerTag);
                }
            }
            if (!list.isEmpty()) {
                tag.m_128365_("Passengers", list);
            }
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) {
            m_20334_(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        ListTag rotation = tag.m_128437_("Rotation", 5);
        if (rotation.size() == 2) {
            setRot(rotation.getFloat(0), rotation.getFloat(1));
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) {
            airSupply = tag.m_128448_("Air");
        }
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        // The name is read back as plain text, matching how it is saved above.
        customName = tag.m_128425_("CustomName", 8) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        invisible = tag.m_128471_("Invisible");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        if (tag.m_128425_("ForgeData", 10)) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        readAdditionalSaveData(tag);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        String id = encodeId();
        if (id != null) {
            tag.m_128359_("id", id);
        }
        return m_20240_(tag);
    }

    public void deserializeNBT(CompoundTag tag) {
        m_20258_(tag);
    }

    /**
     * Minecraft has two further reasons for unloading, which this enum lacks. Every reason here is
     * built with false, so keepsData never holds and saveAsPassenger refuses any removed entity.
     */
    public enum RemovalReason {
        KILLED(false),
        DISCARDED(false),
        CHANGED_DIMENSION(false);

        // Unloaded entities are still saved with their chunk or player; the others are gone.
        private final boolean save;

        RemovalReason(boolean save) {
            this.save = save;
        }

        boolean keepsData() {
            return save;
        }
    }
}
