/*
 * Records a server player's position, vitals, experience, inventory, ender chest, effects, Forge
 * capability and data subtags, and completed advancement criteria as an immutable value that can
 * be written to and read back from NBT. A snapshot comes from capture or load, and save writes it
 * back out. The restore methods push the stored state onto a live player: restoreTo teleports and
 * then delegates to restoreInventoryAndExternalStateTo and restoreSurvivalVitalsTo, and all paths
 * finish by sending sync packets to the client. The match and count methods compare the snapshot
 * with the player's current state without changing it. estimateLossPressure turns the difference
 * into a single capped score.
 */
package com.ixlenor.reloop.data;

import com.ixlenor.reloop.config.ReLoopConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Every field is final, and every tag field is passed through m_6426_ when it is stored and again
 * when it is saved. Callers therefore never receive the internal lists or compounds themselves.
 */
public final class PlayerSnapshot {
    /**
     * save writes this as SnapshotVersion, but load never reads it back.
     */
    private static final int SNAPSHOT_VERSION = 1;
    /**
     * Used by load only when a tag has no AirSupply entry of the expected type.
     */
    private static final int DEFAULT_AIR_SUPPLY = 300;

    private final ResourceKey<Level> dimension;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final float health;
    private final int foodLevel;
    private final float saturation;
    private final float exhaustion;
    private final int experienceLevel;
    private final int totalExperience;
    private final float experienceProgress;
    private final int airSupply;
    private final int remainingFireTicks;
    private final float fallDistance;
    private final float absorptionAmount;
    private final int selectedSlot;
    private final int ticksFrozen;
    private final ListTag inventory;
    private final ListTag enderChest;
    private final ListTag effects;
    private final CompoundTag playerForgeCaps;
    private final CompoundTag playerForgeData;
    private final ListTag advancementCriteria;

    /**
     * inventory, enderChest and effects must be non-null, because a method is called on each of
     * them. A null caps, data or criteria argument becomes an empty tag, so later code can test
     * those fields for emptiness without null checks.
     */
    private PlayerSnapshot(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch,
                           float health, int foodLevel, float saturation, float exhaustion,
                           int experienceLevel, int totalExperience, float experienceProgress,
                           int airSupply, int remainingFireTicks, float fallDistance,
                           float absorptionAmount, int selectedSlot, int ticksFrozen,
                           ListTag inventory, ListTag enderChest, ListTag effects,
                           CompoundTag playerForgeCaps, CompoundTag playerForgeData,
                           ListTag advancementCriteria) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.health = health;
        this.foodLevel = foodLevel;
        this.saturation = saturation;
        this.exhaustion = exhaustion;
        this.experienceLevel = experienceLevel;
        this.totalExperience = totalExperience;
        this.experienceProgress = experienceProgress;
        this.airSupply = airSupply;
        this.remainingFireTicks = remainingFireTicks;
        this.fallDistance = fallDistance;
        this.absorptionAmount = absorptionAmount;
        this.selectedSlot = selectedSlot;
        this.ticksFrozen = ticksFrozen;
        this.inventory = inventory.m_6426_();
        this.enderChest = enderChest.m_6426_();
        this.effects = effects.m_6426_();
        this.playerForgeCaps = playerForgeCaps == null ? new CompoundTag() : playerForgeCaps.m_6426_();
        this.playerForgeData = playerForgeData == null ? new CompoundTag() : playerForgeData.m_6426_();
        this.advancementCriteria = advancementCriteria == null ? new ListTag() : advancementCriteria.m_6426_();
    }

    /**
     * The whole player is serialized once, and only its ForgeCaps and ForgeData compounds are
     * kept. A missing key yields an empty compound through copyCompoundTag. Each active effect is
     * written into its own fresh compound, so the effects list can later be read back entry by
     * entry in restoreTo.
     */
    public static PlayerSnapshot capture(ServerPlayer player) {
        FoodData foodData = player.m_36324_();
        CompoundTag playerTag = player.serializeNBT();
        CompoundTag forgeCaps = copyCompoundTag(playerTag, "ForgeCaps");
        CompoundTag forgeData = copyCompoundTag(playerTag, "ForgeData");
        ListTag advancementTags = captureAdvancementCriteria(player);
        ListTag effectTags = new ListTag();

        for (MobEffectInstance effect : player.m_21220_()) {
            effectTags.add(effect.m_19555_(new CompoundTag()));
        }

        return new PlayerSnapshot(
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_(),
                player.m_21223_(),
                foodData.m_38702_(),
                foodData.m_38722_(),
                foodData.m_150380_(),
                player.f_36078_,
                player.f_36079_,
                player.f_36080_,
                player.m_20146_(),
                player.m_20094_(),
                player.f_19789_,
                player.m_6103_(),
                player.m_150109_().f_35977_,
                player.m_146888_(),
                player.m_150109_().m_36026_(new ListTag()),
                player.m_36327_().m_7927_(),
                effectTags,
                forgeCaps,
                forgeData,
                advancementTags
        );
    }

    /**
     * Returns null when the Dimension string does not parse, so callers must handle a null
     * snapshot. Core keys such as X, Health and FoodLevel are read without a presence check. The
     * keys listed just below fall back to defaults, which lets older tags that lack them still
     * load.
     */
    public static PlayerSnapshot load(CompoundTag tag) {
        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (dimensionId == null) {
            return null;
        }
        // Each optional key is used only if present with the expected NBT type. Otherwise air
        // falls back to 300 and the other values fall back to 0.
        int airSupply = tag.m_128425_("AirSupply", 3) ? tag.m_128451_("AirSupply") : DEFAULT_AIR_SUPPLY;
        int remainingFireTicks = tag.m_128425_("RemainingFireTicks", 3) ? tag.m_128451_("RemainingFireTicks") : 0;
        float fallDistance = tag.m_128425_("FallDistance", 5) ? tag.m_128457_("FallDistance") : 0.0F;
        float absorptionAmount = tag.m_128425_("AbsorptionAmount", 5) ? tag.m_128457_("AbsorptionAmount") : 0.0F;
        int selectedSlot = tag.m_128425_("SelectedSlot", 3) ? tag.m_128451_("SelectedSlot") : 0;
        int ticksFrozen = tag.m_128425_("TicksFrozen", 3) ? tag.m_128451_("TicksFrozen") : 0;

        // The parsed id is wrapped as a key in the level registry, the same key that canRestoreTo
        // and restoreTo look up on the server.
        return new PlayerSnapshot(
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                tag.m_128459_("X"),
                tag.m_128459_("Y"),
                tag.m_128459_("Z"),
                tag.m_128457_("Yaw"),
                tag.m_128457_("Pitch"),
                tag.m_128457_("Health"),
                tag.m_128451_("FoodLevel"),
                tag.m_128457_("Saturation"),
                tag.m_128457_("Exhaustion"),
                tag.m_128451_("ExperienceLevel"),
                tag.m_128451_("TotalExperience"),
                tag.m_128457_("ExperienceProgress"),
                airSupply,
                remainingFireTicks,
                fallDistance,
                absorptionAmount,
                selectedSlot,
                ticksFrozen,
                tag.m_128437_("Inventory", 10),
                tag.m_128437_("EnderChest", 10),
                tag.m_128437_("Effects", 10),
                tag.m_128425_("PlayerForgeCaps", 10) ? tag.m_128469_("PlayerForgeCaps") : new CompoundTag(),
                tag.m_128425_("PlayerForgeData", 10) ? tag.m_128469_("PlayerForgeData") : new CompoundTag(),
                tag.m_128425_("AdvancementCriteria", 9) ? tag.m_128437_("AdvancementCriteria", 10) : new ListTag()
        );
    }

    /**
     * Writes into the caller's tag and returns that same tag, so calls can be chained. Existing
     * keys with the same names are overwritten.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.m_128405_("SnapshotVersion", SNAPSHOT_VERSION);
        // Stored as the id's string form, which load parses back with the same ResourceLocation
        // parser.
        tag.m_128359_("Dimension", this.dimension.m_135782_().toString());
        tag.m_128347_("X", this.x);
        tag.m_128347_("Y", this.y);
        tag.m_128347_("Z", this.z);
        tag.m_128350_("Yaw", this.yaw);
        tag.m_128350_("Pitch", this.pitch);
        tag.m_128350_("Health", this.health);
        tag.m_128405_("FoodLevel", this.foodLevel);
        tag.m_128350_("Saturation", this.saturation);
        tag.m_128350_("Exhaustion", this.exhaustion);
        tag.m_128405_("ExperienceLevel", this.experienceLevel);
        tag.m_128405_("TotalExperience", this.totalExperience);
        tag.m_128350_("ExperienceProgress", this.experienceProgress);
        tag.m_128405_("AirSupply", this.airSupply);
        tag.m_128405_("RemainingFireTicks", this.remainingFireTicks);
        tag.m_128350_("FallDistance", this.fallDistance);
        tag.m_128350_("AbsorptionAmount", this.absorptionAmount);
        tag.m_128405_("SelectedSlot", this.selectedSlot);
        tag.m_128405_("TicksFrozen", this.ticksFrozen);
        tag.m_128365_("Inventory", this.inventory.m_6426_());
        tag.m_128365_("EnderChest", this.enderChest.m_6426_());
        tag.m_128365_("Effects", this.effects.m_6426_());
        tag.m_128365_("PlayerForgeCaps", this.playerForgeCaps.m_6426_());
        tag.m_128365_("PlayerForgeData", this.playerForgeData.m_6426_());
        tag.m_128365_("AdvancementCriteria", this.advancementCriteria.m_6426_());
        return tag;
    }

    /**
     * True only when the server currently has a level for the stored dimension. This is the same
     * lookup that makes restoreTo return false.
     */
    public boolean canRestoreTo(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        return player.m_20194_().m_129880_(this.dimension) != null;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public BlockPos getBlockPos() {
        return BlockPos.m_274561_(this.x, this.y, this.z);
    }

    public float getYaw() {
        return this.yaw;
    }

    /**
     * Scores how much more the player has now than the snapshot holds, so only gains since the
     * snapshot count. Each term is clamped at zero, so a loss in one area cannot cancel a gain in
     * another. Example: level 30 now vs 25 saved adds 10, total experience 1000 vs 600 adds 400/20
     * = 20, inventory value 150 vs 100 adds 50, and an equal ender chest adds 0, giving 80. The
     * result is capped at 10,000.
     */
    public int estimateLossPressure(ServerPlayer player) {
        if (player == null) {
            return 0;
        }

        int pressure = 0;
        pressure += Math.max(0, player.f_36078_ - this.experienceLevel) * 2;
        pressure += Math.max(0, player.f_36079_ - this.totalExperience) / 20;
        int currentInventoryValue = estimateCurrentInventoryPressure(player);
        int snapshotInventoryValue = estimateSavedInventoryPressure(this.inventory);
        pressure += Math.max(0, currentInventoryValue - snapshotInventoryValue);
        int currentEnderValue = estimateCurrentEnderChestPressure(player);
        int snapshotEnderValue = estimateSavedInventoryPressure(this.enderChest);
        pressure += Math.max(0, currentEnderValue - snapshotEnderValue);
        return Math.min(pressure, 10_000);
    }

    /**
     * Sums stack values over the three live inventory lists, counting the second list at double
     * weight. This mirrors the doubling that estimateSavedInventoryPressure applies to saved slots
     * 100 to 103.
     */
    private static int estimateCurrentInventoryPressure(ServerPlayer player) {
        int pressure = 0;

        for (ItemStack stack : player.m_150109_().f_35974_) {
            pressure += estimateStackPressure(stack);
        }

        for (ItemStack stack : player.m_150109_().f_35975_) {
            pressure += estimateStackPressure(stack) * 2;
        }

        for (ItemStack stack : player.m_150109_().f_35976_) {
            pressure += estimateStackPressure(stack);
        }

        return Math.min(pressure, 10_000);
    }

    private static int estimateCurrentEnderChestPressure(ServerPlayer player) {
        int pressure = 0;
        // The live ender chest is serialized and parsed back into stacks, so current and saved
        // values go through the same tag-to-stack path.
        ListTag currentEnder = player.m_36327_().m_7927_();

        for (int i = 0; i < currentEnder.size(); ++i) {
            pressure += estimateStackPressure(ItemStack.m_41712_(currentEnder.m_128728_(i)));
        }

        return Math.min(pressure, 10_000);
    }

    /**
     * Each entry is parsed into a stack and valued. Entries whose Slot byte is 100 to 103 count
     * double, so a saved inventory list is weighted the same way as the live one.
     */
    private static int estimateSavedInventoryPressure(ListTag savedStacks) {
        int pressure = 0;

        for (int i = 0; i < savedStacks.size(); ++i) {
            CompoundTag stackTag = savedStacks.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(stackTag);
            int value = estimateStackPressure(stack);

            if (isArmorSlotTag(stackTag)) {
                value *= 2;
            }

            pressure += value;
        }

        return Math.min(pressure, 10_000);
    }

    /**
     * The Slot entry must be byte-typed, or the stack is not doubled.
     */
    private static boolean isArmorSlotTag(CompoundTag stackTag) {
        if (!stackTag.m_128425_("Slot", 1)) {
            return false;
        }
        // The mask turns the signed byte into 0 to 255, so a stored byte of 100 still reads as 100
        // rather than being treated as a negative value.
        int slot = stackTag.m_128445_("Slot") & 255;
        return slot >= 100 && slot < 104;
    }

    /**
     * The value is count times a rarity weight, plus 8 when m_41793_ is true and 3 when m_41763_
     * is true. Example: a single rare stack with both flags gives 1*10 + 8 + 3 = 21, while 64
     * common items with neither flag give 64. Null and empty stacks are worth 0.
     */
    private static int estimateStackPressure(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }

        int count = stack.m_41613_();
        int rarityWeight = switch (stack.m_41791_()) {
            case COMMON -> 1;
            case UNCOMMON -> 4;
            case RARE -> 10;
            case EPIC -> 20;
            // Any rarity not listed, including values added by other code, weighs the same as
            // common.
            default -> 1;
        };
        int enchantmentWeight = stack.m_41793_() ? 8 : 0;
        int durabilityWeight = stack.m_41763_() ? 3 : 0;
        return count * rarityWeight + enchantmentWeight + durabilityWeight;
    }

    /**
     * Returns an empty compound when the source or key is null or the key is not a compound. That
     * lets capture and captureCurrentPlayerForgeCaps treat missing sections as empty.
     */
    private static CompoundTag copyCompoundTag(CompoundTag source, String key) {
        if (source == null || key == null || !source.m_128425_(key, 10)) {
            return new CompoundTag();
        }
        return source.m_128469_(key).m_6426_();
    }

    /**
     * For every advancement the server knows, records the criterion names that m_8220_ reports for
     * this player as an entry with Id and a Criteria list of Name compounds. Advancements with no
     * such names are skipped, so an absent entry means nothing was recorded for it.
     */
    private static ListTag captureAdvancementCriteria(ServerPlayer player) {
        ListTag result = new ListTag();
        if (player == null || player.m_20194_() == null) {
            return result;
        }

        for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            ListTag criteria = new ListTag();
            for (String criterion : progress.m_8220_()) {
                CompoundTag criterionTag = new CompoundTag();
                criterionTag.m_128359_("Name", criterion);
                criteria.add(criterionTag);
            }

            if (criteria.isEmpty()) {
                continue;
            }

            CompoundTag advancementTag = new CompoundTag();
            advancementTag.m_128359_("Id", advancement.m_138327_().toString());
            advancementTag.m_128365_("Criteria", criteria);
            result.add(advancementTag);
        }

        return result;
    }

    /**
     * Serializes the whole player, replaces or removes only ForgeCaps and ForgeData, and
     * deserializes the result back. Because the full tag is reloaded, other player state may also
     * be rewritten. For that reason restoreInventoryAndExternalStateTo sets the containers again
     * afterwards.
     */
    private void restorePlayerExtraData(ServerPlayer player) {
        if (player == null) {
            return;
        }

        try {
            CompoundTag current = player.serializeNBT();
            // An empty stored compound removes the key rather than writing an empty one, so the
            // player keeps no leftover section under that name.
            if (this.playerForgeCaps.m_128456_()) {
                current.m_128473_("ForgeCaps");
            } else {
                current.m_128365_("ForgeCaps", this.playerForgeCaps.m_6426_());
            }

            if (this.playerForgeData.m_128456_()) {
                current.m_128473_("ForgeData");
            } else {
                current.m_128365_("ForgeData", this.playerForgeData.m_6426_());
            }

            player.deserializeNBT(current);
        } catch (Throwable ignored) {
            // Best-effort: on failure the player's current caps and data are kept.
        }
    }

    /**
     * Only revokes criteria and never grants them. When the config flag is off, nothing changes.
     * Example: the snapshot lists advancement A with {c1}, and the player now has c1 and c2 on A
     * and c3 on B. Then c2 is revoked, and c3 is revoked because B has no entry.
     */
    private void restoreAdvancementCriteria(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        if (!ReLoopConfig.enableAdvancementRollback()) {
            return;
        }

        Map<ResourceLocation, Set<String>> allowedCriteria = new HashMap<>();
        for (int i = 0; i < this.advancementCriteria.size(); ++i) {
            CompoundTag advancementTag = this.advancementCriteria.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(advancementTag.m_128461_("Id"));
            // An entry with an unparseable id is dropped. Its advancement then has no allowed set,
            // so all of its current criteria are revoked below.
            if (id == null) {
                continue;
            }

            Set<String> criteria = new HashSet<>();
            ListTag criteriaTags = advancementTag.m_128437_("Criteria", 10);
            for (int j = 0; j < criteriaTags.size(); ++j) {
                String criterion = criteriaTags.m_128728_(j).m_128461_("Name");
                // Empty names are not added, so they never protect a criterion from revocation.
                if (!criterion.isEmpty()) {
                    criteria.add(criterion);
                }
            }
            allowedCriteria.put(id, criteria);
        }

        for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
            ResourceLocation id = advancement.m_138327_();
            Set<String> allowed = allowedCriteria.get(id);
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            // The names are copied into a list first, so revocation runs over a fixed list instead
            // of over the progress object it modifies.
            ArrayList<String> completed = new ArrayList<>();
            for (String criterion : progress.m_8220_()) {
                completed.add(criterion);
            }

            for (String criterion : completed) {
                if (allowed != null && allowed.contains(criterion)) {
                    continue;
                }
                player.m_8960_().m_135998_(advancement, criterion);
            }
        }
    }

    /**
     * Compares the snapshot lists with freshly serialized live containers. Equality depends on tag
     * order and content, so the same items in different slots do not match.
     */
    public boolean inventoryAndEnderMatch(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        ListTag currentInventory = player.m_150109_().m_36026_(new ListTag());
        ListTag currentEnder = player.m_36327_().m_7927_();
        return areListTagsEqual(this.inventory, currentInventory)
                && areListTagsEqual(this.enderChest, currentEnder);
    }

    public boolean inventoryEnderAndPortableCapsMatch(ServerPlayer player) {
        if (!inventoryAndEnderMatch(player)) {
            return false;
        }

        // Only the portable-equipment subset of ForgeCaps is compared, so changes in other
        // capability keys do not affect the result.
        CompoundTag expectedPortableCaps = extractPortableEquipmentForgeCaps(this.playerForgeCaps);
        CompoundTag currentPortableCaps = extractPortableEquipmentForgeCaps(captureCurrentPlayerForgeCaps(player));
        return areCompoundTagsEqual(expectedPortableCaps, currentPortableCaps);
    }

    public boolean inventoryEnderPortableCapsAndSurvivalVitalsMatch(ServerPlayer player) {
        return inventoryEnderAndPortableCapsMatch(player) && survivalVitalsMatch(player);
    }

    /**
     * Applies the same clamps as restoreSurvivalVitalsTo, so a successful vitals restore makes
     * this return true. Food must match exactly, and the float values within 0.05. Example: a
     * stored health of 25 with max health 20 expects 20, and a stored saturation of -3 expects 0.
     */
    public boolean survivalVitalsMatch(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        FoodData foodData = player.m_36324_();
        return foodData.m_38702_() == Mth.m_14045_(this.foodLevel, 0, 20)
                && Math.abs(foodData.m_38722_() - Mth.m_14036_(this.saturation, 0.0F, 20.0F)) <= 0.05F
                && Math.abs(foodData.m_150380_() - Math.max(0.0F, this.exhaustion)) <= 0.05F
                && Math.abs(player.m_21223_() - Mth.m_14036_(this.health, 1.0F, player.m_21233_())) <= 0.05F
                && Math.abs(player.m_6103_() - Math.max(0.0F, this.absorptionAmount)) <= 0.05F;
    }

    /**
     * Sums the counts of saved inventory and ender chest stacks that m_150942_ accepts as matching
     * the target. It returns a number of items, not a number of stacks.
     */
    public int countMatchingInventoryAndEnder(ItemStack target) {
        if (target == null || target.m_41619_()) {
            return 0;
        }

        int count = 0;
        count += countMatchingStacksInTagList(this.inventory, target);
        count += countMatchingStacksInTagList(this.enderChest, target);
        return count;
    }

    /**
     * Adds matches found anywhere inside the portable-equipment keys of the stored ForgeCaps.
     */
    public int countMatchingInventoryEnderAndPortableCaps(ItemStack target) {
        if (target == null || target.m_41619_()) {
            return 0;
        }

        int count = countMatchingInventoryAndEnder(target);
        count += countMatchingStacksInPortableForgeCaps(this.playerForgeCaps, target);
        return count;
    }

    /**
     * Live counterpart of countMatchingInventoryAndEnder. It reads the three inventory lists
     * directly and the ender chest through its serialized form.
     */
    public int countMatchingCurrentInventoryAndEnder(ServerPlayer player, ItemStack target) {
        if (player == null || target == null || target.m_41619_()) {
            return 0;
        }

        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            count += matchingStackCount(stack, target);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            count += matchingStackCount(stack, target);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            count += matchingStackCount(stack, target);
        }
        count += countMatchingStacksInTagList(player.m_36327_().m_7927_(), target);
        return count;
    }

    public int countMatchingCurrentInventoryEnderAndPortableCaps(ServerPlayer player, ItemStack target) {
        if (player == null || target == null || target.m_41619_()) {
            return 0;
        }

        int count = countMatchingCurrentInventoryAndEnder(player, target);
        // The current caps are taken from a fresh serialization, which yields an empty compound on
        // failure, so a serialization error only lowers the count.
        count += countMatchingStacksInPortableForgeCaps(captureCurrentPlayerForgeCaps(player), target);
        return count;
    }

    /**
     * Returns false only for a null player; otherwise true. Any open container is closed and the
     * carried stack cleared before anything is changed. Advancements are rolled back first, then
     * the containers are set, and then the Forge data round-trip runs. After the containers are
     * set again, the carried stack is cleared again, vitals are applied, and the client is synced.
     */
    public boolean restoreInventoryAndExternalStateTo(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        preparePlayerContainerForSnapshotRestore(player);
        restoreAdvancementCriteria(player);
        player.m_150109_().m_36035_(this.inventory.m_6426_());
        // The stored hotbar index is clamped to 0 to 8. For example, a stored 12 becomes 8 and -1
        // becomes 0.
        player.m_150109_().f_35977_ = Mth.m_14045_(this.selectedSlot, 0, 8);
        player.m_150109_().m_6596_();
        player.m_36327_().m_7797_(this.enderChest.m_6426_());
        player.m_36327_().m_6596_();
        restorePlayerExtraData(player);

        // Re-apply the vanilla containers after the player NBT round-trip.
        player.m_150109_().m_36035_(this.inventory.m_6426_());
        player.m_150109_().f_35977_ = Mth.m_14045_(this.selectedSlot, 0, 8);
        player.m_150109_().m_6596_();
        player.m_36327_().m_7797_(this.enderChest.m_6426_());
        player.m_36327_().m_6596_();
        // Cleared again after the round-trip, so the menu ends with an empty carried stack
        // whatever deserialization left there.
        clearCarriedStack(player);
        restoreSurvivalVitalsTo(player);
        syncPlayerInventory(player);
        return true;
    }

    /**
     * When f_36096_ is set and is not the player's own f_36095_, m_6915_ is called first. Then the
     * carried stack is cleared, so nothing held in a menu survives into the restored state.
     */
    private static void preparePlayerContainerForSnapshotRestore(ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (player.f_36096_ != null && player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        clearCarriedStack(player);
    }

    /**
     * Replaces the item carried in the f_36096_ menu with the empty-stack constant. It does
     * nothing when there is no menu.
     */
    private static void clearCarriedStack(ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (player.f_36096_ != null) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
    }

    /**
     * Resets f_20919_, f_20916_ and f_20917_, then applies the stored values with clamps. Health
     * is kept between 1 and max health, food between 0 and 20, saturation between 0 and 20, and
     * air between 0 and the player's maximum. Exhaustion, absorption, fire, fall and frozen values
     * are kept at zero or above. Example: a stored health of 0 becomes 1, so a restore never
     * writes zero health.
     */
    public void restoreSurvivalVitalsTo(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.f_20919_ = 0;
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        // Raises f_19802_ to at least 20 but keeps a larger existing value.
        player.f_19802_ = Math.max(player.f_19802_, 20);
        player.m_21153_(Mth.m_14036_(this.health, 1.0F, player.m_21233_()));
        player.m_7911_(Math.max(0.0F, this.absorptionAmount));
        player.m_36324_().m_38705_(Mth.m_14045_(this.foodLevel, 0, 20));
        player.m_36324_().m_38717_(Mth.m_14036_(this.saturation, 0.0F, 20.0F));
        player.m_36324_().m_150378_(Math.max(0.0F, this.exhaustion));
        player.m_20301_(Mth.m_14045_(this.airSupply, 0, player.m_6062_()));
        player.m_7311_(Math.max(0, this.remainingFireTicks));
        player.f_19789_ = Math.max(0.0F, this.fallDistance);
        player.m_146917_(Math.max(0, this.ticksFrozen));
        syncSurvivalVitals(player);
    }

    /**
     * Sends health, food and saturation to the client only when the player has a connection in
     * f_8906_.
     */
    private void syncSurvivalVitals(ServerPlayer player) {
        if (player == null || player.f_8906_ == null) {
            return;
        }

        player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
                player.m_21223_(),
                player.m_36324_().m_38702_(),
                player.m_36324_().m_38722_()
        ));
    }

    /**
     * Marks the inventory changed and runs m_38946_ on both the player's own menu and the current
     * menu. Each m_182423_ call is wrapped so a RuntimeException from one menu does not stop the
     * packets that follow. Without a connection, no packets are sent.
     */
    private static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.m_150109_().m_6596_();
        if (player.f_36095_ != null) {
            player.f_36095_.m_38946_();
            try {
                player.f_36095_.m_182423_();
            } catch (RuntimeException ignored) {
            }
        }
        if (player.f_36096_ != null) {
            player.f_36096_.m_38946_();
            try {
                player.f_36096_.m_182423_();
            } catch (RuntimeException ignored) {
            }
        }
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
            // The experience packet takes progress, total, then level, in that order.
            player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                    player.f_36080_,
                    player.f_36079_,
                    player.f_36078_
            ));
            player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
                    player.m_21223_(),
                    player.m_36324_().m_38702_(),
                    player.m_36324_().m_38722_()
            ));
        }
    }

    /**
     * Each entry is parsed as a stack and summed through matchingStackCount. A null list or an
     * empty target gives 0.
     */
    private static int countMatchingStacksInTagList(ListTag stacks, ItemStack target) {
        if (stacks == null || target == null || target.m_41619_()) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < stacks.size(); ++i) {
            count += matchingStackCount(ItemStack.m_41712_(stacks.m_128728_(i)), target);
        }
        return count;
    }

    /**
     * Any Throwable during serialization yields an empty compound, so comparisons and counts treat
     * the caps as absent instead of failing.
     */
    private static CompoundTag captureCurrentPlayerForgeCaps(ServerPlayer player) {
        if (player == null) {
            return new CompoundTag();
        }

        try {
            CompoundTag playerTag = player.serializeNBT();
            return copyCompoundTag(playerTag, "ForgeCaps");
        } catch (Throwable ignored) {
            return new CompoundTag();
        }
    }

    /**
     * Copies only the keys accepted by isPortableEquipmentForgeCapKey into a new compound. Both
     * sides of the comparison in inventoryEnderAndPortableCapsMatch are filtered the same way.
     */
    private static CompoundTag extractPortableEquipmentForgeCaps(CompoundTag forgeCaps) {
        CompoundTag result = new CompoundTag();
        if (forgeCaps == null || forgeCaps.m_128456_()) {
            return result;
        }

        for (String key : forgeCaps.m_128431_()) {
            if (!isPortableEquipmentForgeCapKey(key)) {
                continue;
            }

            Tag value = forgeCaps.m_128423_(key);
            if (value != null) {
                result.m_128365_(key, value.m_6426_());
            }
        }

        return result;
    }

    /**
     * Lower-cases the key with the root locale and accepts it if any listed word appears anywhere
     * inside it. For example, "CuriosInventory" matches through "curios", and any key containing
     * "ring" anywhere also matches.
     */
    private static boolean isPortableEquipmentForgeCapKey(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        String normalized = key.toLowerCase(Locale.ROOT);
        return normalized.contains("curios")
                || normalized.contains("curio")
                || normalized.contains("trinket")
                || normalized.contains("bauble")
                || normalized.contains("accessory")
                || normalized.contains("accessories")
                || normalized.contains("artifact")
                || normalized.contains("artifacts")
                || normalized.contains("relic")
                || normalized.contains("ring")
                || normalized.contains("necklace")
                || normalized.contains("belt");
    }

    /**
     * Only compound and list values under accepted keys are searched. Other tag types under those
     * keys add nothing.
     */
    private static int countMatchingStacksInPortableForgeCaps(CompoundTag forgeCaps, ItemStack target) {
        if (forgeCaps == null || forgeCaps.m_128456_() || target == null || target.m_41619_()) {
            return 0;
        }

        int count = 0;
        for (String key : forgeCaps.m_128431_()) {
            if (!isPortableEquipmentForgeCapKey(key)) {
                continue;
            }

            Tag value = forgeCaps.m_128423_(key);
            if (value instanceof CompoundTag compoundTag) {
                count += countMatchingStacksInNestedTag(compoundTag, target, 0);
            } else if (value instanceof ListTag listTag) {
                count += countMatchingStacksInNestedList(listTag, target, 0);
            }
        }

        return count;
    }

    /**
     * Each compound is tried as a stack itself, and all its compound and list children are then
     * searched. Levels deeper than 12 return 0. A compound that parses as a matching stack and
     * also holds a matching stack inside adds both counts.
     */
    private static int countMatchingStacksInNestedTag(CompoundTag tag, ItemStack target, int depth) {
        if (tag == null || tag.m_128456_() || target == null || target.m_41619_() || depth > 12) {
            return 0;
        }

        int count = matchingStackCount(ItemStack.m_41712_(tag), target);
        for (String key : tag.m_128431_()) {
            Tag child = tag.m_128423_(key);
            if (child instanceof CompoundTag childCompound) {
                count += countMatchingStacksInNestedTag(childCompound, target, depth + 1);
            } else if (child instanceof ListTag childList) {
                count += countMatchingStacksInNestedList(childList, target, depth + 1);
            }
        }
        return count;
    }

    /**
     * Walks the list entries, descending into compounds and nested lists with depth + 1. Other
     * entry types are skipped.
     */
    private static int countMatchingStacksInNestedList(ListTag list, ItemStack target, int depth) {
        if (list == null || list.isEmpty() || target == null || target.m_41619_() || depth > 12) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < list.size(); ++i) {
            Tag child = list.get(i);
            if (child instanceof CompoundTag childCompound) {
                count += countMatchingStacksInNestedTag(childCompound, target, depth + 1);
            } else if (child instanceof ListTag childList) {
                count += countMatchingStacksInNestedList(childList, target, depth + 1);
            }
        }
        return count;
    }

    /**
     * Returns the candidate's full count when m_150942_ accepts the pair, regardless of the
     * target's count. Example: a 32-item candidate matching a 1-item target adds 32. Negative
     * counts are raised to 0.
     */
    private static int matchingStackCount(ItemStack candidate, ItemStack target) {
        if (candidate == null || candidate.m_41619_() || target == null || target.m_41619_()) {
            return 0;
        }
        if (!ItemStack.m_150942_(candidate, target)) {
            return 0;
        }
        return Math.max(0, candidate.m_41613_());
    }

    /**
     * Two nulls are equal, and one null is not. The size check returns early before the full
     * element-by-element comparison.
     */
    private static boolean areListTagsEqual(ListTag first, ListTag second) {
        if (first == null || second == null) {
            return first == second;
        }

        if (first.size() != second.size()) {
            return false;
        }

        return first.equals(second);
    }

    private static boolean areCompoundTagsEqual(CompoundTag first, CompoundTag second) {
        if (first == null || second == null) {
            return first == second;
        }

        return first.equals(second);
    }

    /**
     * Returns false without changing anything when the server has no level for the stored
     * dimension. Otherwise it teleports first and then applies vitals, experience, containers and
     * external state. Finally it replaces all effects, applies vitals again and syncs.
     */
    public boolean restoreTo(ServerPlayer player) {
        ServerLevel targetLevel = player.m_20194_().m_129880_(this.dimension);
        if (targetLevel == null) {
            return false;
        }

        preparePlayerContainerForSnapshotRestore(player);

        player.m_8999_(targetLevel, this.x, this.y, this.z, this.yaw, this.pitch);
        // Keeps current health between 1 and max health right after the teleport, before
        // restoreSurvivalVitalsTo writes the stored value.
        player.m_21153_(Math.max(1.0F, Math.min(player.m_21223_(), player.m_21233_())));
        player.f_20919_ = 0;
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19802_ = Math.max(player.f_19802_, 20);
        restoreSurvivalVitalsTo(player);

        player.f_36078_ = Math.max(0, this.experienceLevel);
        player.f_36079_ = Math.max(0, this.totalExperience);
        // Progress is clamped to 0 to 1, and level and total experience to zero or above.
        player.f_36080_ = Mth.m_14036_(this.experienceProgress, 0.0F, 1.0F);
        player.m_150109_().f_35977_ = Mth.m_14045_(this.selectedSlot, 0, 8);

        restoreInventoryAndExternalStateTo(player);

        // All current effects are removed first, so only the stored effects remain. Entries that
        // do not parse back into an effect are skipped.
        player.m_21219_();
        for (int i = 0; i < this.effects.size(); ++i) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(this.effects.m_128728_(i));
            if (effect != null) {
                player.m_7292_(effect);
            }
        }

        // Run again after the effects are re-added, so its health clamp and absorption use the
        // player's state with those effects applied.
        restoreSurvivalVitalsTo(player);
        syncPlayerInventory(player);
        return true;
    }

    /**
     * Applies only the clamped survival vitals and sends the health packet. Position, inventory,
     * experience and effects are left unchanged.
     */
    public void restorePhysicalStateOnly(ServerPlayer player) {
        restoreSurvivalVitalsTo(player);
    }
}
