/*
 * Turns the before and after block states and block-entity tags of one impact into a
 * BlockRollbackPlan without touching the world. classify rejects missing input with a PROTECT
 * plan. Otherwise it builds one flag set from a namespace check, from state-derived flags for both
 * states and from NBT flags. The change kind comes from comparing states and tags, and the action
 * comes from the change kind. The phase comes from the action, the flags and a foundation test on
 * both states. Most detection helpers match property names or substrings of the registry id and
 * the lowercased simple class name, so mod blocks with similar names are caught as well.
 */
package com.ixlenor.reloop.timeline.rollback;

import com.ixlenor.reloop.data.BlockImpactRecord;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * Conservative vanilla-first classifier.
 *
 * <p>This class only produces a rollback plan. It must not place blocks,
 * mutate the world, or apply NBT.</p>
 */
public final class VanillaRollbackClassifier {
    private VanillaRollbackClassifier() {
    }

    /**
     * A null record yields an UNKNOWN/PROTECT plan carrying NEEDS_POST_VERIFY and the reason
     * null_record. Otherwise the record's two states and two tags are passed to the four-argument
     * overload.
     */
    public static BlockRollbackPlan classify(BlockImpactRecord record) {
        if (record == null) {
            return new BlockRollbackPlan(
                    RollbackChangeKind.UNKNOWN,
                    RollbackAction.PROTECT,
                    RollbackPhase.PROTECTED,
                    EnumSet.of(RollbackFlag.NEEDS_POST_VERIFY),
                    "null_record"
            );
        }

        return classify(
                record.getBeforeState(),
                record.getAfterState(),
                record.getBeforeBlockEntityTag(),
                record.getAfterBlockEntityTag()
        );
    }

    /**
     * The order of steps matters: the flags must be complete before chooseAction and choosePhase
     * read them, and the change kind must exist before the action is chosen. The reason string
     * joins the three results with slashes, such as UNCHANGED/KEEP/SIMPLE_BLOCKS.
     */
    public static BlockRollbackPlan classify(
            BlockState beforeState,
            BlockState afterState,
            CompoundTag beforeTag,
            CompoundTag afterTag
    ) {
        EnumSet<RollbackFlag> flags = EnumSet.noneOf(RollbackFlag.class);
        // With either state missing, no comparison is possible. The block is protected, only
        // NEEDS_POST_VERIFY is set, and the tags are not examined at all.
        if (beforeState == null || afterState == null) {
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
            return new BlockRollbackPlan(
                    RollbackChangeKind.UNKNOWN,
                    RollbackAction.PROTECT,
                    RollbackPhase.PROTECTED,
                    flags,
                    "null_state"
            );
        }

        String beforeId = blockId(beforeState);
        String afterId = blockId(afterState);
        // Both ids must carry the minecraft namespace for VANILLA_SAFE, and one non-minecraft side
        // is enough for MODDED_UNKNOWN. Exactly one of the two flags is added on this path.
        if (beforeId.startsWith("minecraft:") && afterId.startsWith("minecraft:")) {
            flags.add(RollbackFlag.VANILLA_SAFE);
        } else {
            flags.add(RollbackFlag.MODDED_UNKNOWN);
        }

        // Flags are the union over both states. A trait present only on the old block or only on
        // the new one still influences the phase.
        applyStateFlags(beforeState, flags);
        applyStateFlags(afterState, flags);
        // Called even when both tags are null; it returns early without adding anything in that
        // case.
        applyNbtFlags(beforeTag, afterTag, flags);

        RollbackChangeKind changeKind = classifyChange(beforeState, afterState, beforeTag, afterTag);
        RollbackAction action = chooseAction(changeKind, flags);
        RollbackPhase phase = choosePhase(beforeState, afterState, flags, action);
        return new BlockRollbackPlan(changeKind, action, phase, flags, buildReason(changeKind, action, phase));
    }

    /**
     * The checks are ordered: equality first, then fluid, then the m_60795_ transitions, then
     * block identity. A state that hasFluid accepts on either side therefore reports
     * FLUID_CHANGED, even when the other side would otherwise count as placed, removed or
     * replaced.
     */
    private static RollbackChangeKind classifyChange(
            BlockState beforeState,
            BlockState afterState,
            CompoundTag beforeTag,
            CompoundTag afterTag
    ) {
        boolean sameState = beforeState.equals(afterState);
        // Two null tags are equal, but null compared with any non-null tag, even an empty one,
        // counts as different.
        boolean sameNbt = areTagsEqual(beforeTag, afterTag);
        if (sameState && sameNbt) {
            return RollbackChangeKind.UNCHANGED;
        }
        // An equal state with differing tags is classified here. For example, a null tag before
        // and a non-null tag after gives NBT_ONLY_CHANGED.
        if (sameState && !sameNbt) {
            return RollbackChangeKind.NBT_ONLY_CHANGED;
        }
        if (hasFluid(beforeState) || hasFluid(afterState)) {
            return RollbackChangeKind.FLUID_CHANGED;
        }
        if (beforeState.m_60795_() && !afterState.m_60795_()) {
            return RollbackChangeKind.PLACED_AFTER_CHECKPOINT;
        }
        if (!beforeState.m_60795_() && afterState.m_60795_()) {
            return RollbackChangeKind.REMOVED_AFTER_CHECKPOINT;
        }
        // Compares the m_60734_ results by reference. If the same block has a different property
        // value, the result is STATE_CHANGED_AFTER_CHECKPOINT; if the blocks differ, it is
        // REPLACED_AFTER_CHECKPOINT.
        return beforeState.m_60734_() == afterState.m_60734_()
                ? RollbackChangeKind.STATE_CHANGED_AFTER_CHECKPOINT
                : RollbackChangeKind.REPLACED_AFTER_CHECKPOINT;
    }

    /**
     * Apart from the flag check, only the change kind matters. Any kind other than unchanged,
     * placed or unknown is restored, including NBT-only, fluid, removed, replaced and state
     * changes.
     */
    private static RollbackAction chooseAction(RollbackChangeKind changeKind, EnumSet<RollbackFlag> flags) {
        if (flags.contains(RollbackFlag.MODDED_UNSAFE)) {
            return RollbackAction.PROTECT;
        }
        return switch (changeKind) {
            case UNCHANGED -> RollbackAction.KEEP;
            case PLACED_AFTER_CHECKPOINT -> RollbackAction.DELETE;
            case UNKNOWN -> RollbackAction.PROTECT;
            default -> RollbackAction.RESTORE;
        };
    }

    /**
     * The first matching check wins, so this priority list differs from the phase order. A state
     * with both HAS_FLUID and HAS_REDSTONE_STATE lands in FLUID_STATE (100), not
     * REDSTONE_AND_SCHEDULED (110). A foundation block with a block entity lands in SUPPORT_BLOCKS
     * (30), not BLOCK_ENTITY_STATE (90). KEEP plans also receive a phase here, because only
     * PROTECT and DELETE return early.
     */
    private static RollbackPhase choosePhase(
            BlockState beforeState,
            BlockState afterState,
            EnumSet<RollbackFlag> flags,
            RollbackAction action
    ) {
        if (action == RollbackAction.PROTECT) {
            return RollbackPhase.PROTECTED;
        }
        if (action == RollbackAction.DELETE) {
            return RollbackPhase.DELETE_CREATED_AFTER_CHECKPOINT;
        }
        if (flags.contains(RollbackFlag.HAS_FLUID) || flags.contains(RollbackFlag.HAS_WATERLOGGED_STATE)) {
            return RollbackPhase.FLUID_STATE;
        }
        if (flags.contains(RollbackFlag.HAS_FIRE_RISK)) {
            return RollbackPhase.FIRE_AND_COMBUSTION;
        }
        // Foundation is tested on the raw states rather than on the flags, and it outranks the
        // multipart and support-rule checks.
        if (hasFoundationBehavior(beforeState) || hasFoundationBehavior(afterState)) {
            return RollbackPhase.SUPPORT_BLOCKS;
        }
        if (flags.contains(RollbackFlag.HAS_MULTIPART)) {
            return RollbackPhase.MULTIPART_BLOCKS;
        }
        if (flags.contains(RollbackFlag.HAS_SUPPORT_RULE)) {
            return RollbackPhase.SUPPORT_DEPENDENT_BLOCKS;
        }
        if (flags.contains(RollbackFlag.HAS_CONNECTIVITY)) {
            return RollbackPhase.CONNECTIVITY_BLOCKS;
        }
        if (flags.contains(RollbackFlag.HAS_REDSTONE_STATE)) {
            return RollbackPhase.REDSTONE_AND_SCHEDULED;
        }
        // HAS_NBT is set from the tags alone, so a tagged block without the block-entity flag
        // still lands in this phase.
        if (flags.contains(RollbackFlag.HAS_BLOCK_ENTITY) || flags.contains(RollbackFlag.HAS_NBT)) {
            return RollbackPhase.BLOCK_ENTITY_STATE;
        }
        if (flags.contains(RollbackFlag.HAS_COMPLEX_BLOCKSTATE)) {
            return RollbackPhase.COMPLEX_BLOCKSTATE_BLOCKS;
        }
        // Reached when none of the tests above match. The gravity, explosion, drop and entity-link
        // flags never influence the phase.
        return RollbackPhase.SIMPLE_BLOCKS;
    }

    /**
     * Only adds flags and never removes them, which is why calling it once per state produces a
     * union. States for which m_60795_ is true add nothing. Waterlogged, explosion and fire traits
     * skip NEEDS_POST_VERIFY but add NEEDS_DELAYED_VERIFY, so BlockRollbackPlan.needsPostVerify
     * still reports true for them. A complex blockstate alone adds only HAS_COMPLEX_BLOCKSTATE.
     */
    private static void applyStateFlags(BlockState state, EnumSet<RollbackFlag> flags) {
        if (state == null || state.m_60795_()) {
            return;
        }
        if (state.m_155947_()) {
            flags.add(RollbackFlag.HAS_BLOCK_ENTITY);
            flags.add(RollbackFlag.NEEDS_BLOCK_ENTITY_RESTORE);
            flags.add(RollbackFlag.NEEDS_TWO_PHASE_RESTORE);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        if (hasFluid(state)) {
            flags.add(RollbackFlag.HAS_FLUID);
            flags.add(RollbackFlag.NEEDS_DELAYED_VERIFY);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        if (hasPropertyName(state, "waterlogged")) {
            flags.add(RollbackFlag.HAS_WATERLOGGED_STATE);
            flags.add(RollbackFlag.NEEDS_DELAYED_VERIFY);
        }
        // hasSupportDependency returns true for every multipart state, so such states get both
        // HAS_SUPPORT_RULE and HAS_MULTIPART. choosePhase then picks MULTIPART_BLOCKS because that
        // check comes earlier.
        if (hasSupportDependency(state)) {
            flags.add(RollbackFlag.HAS_SUPPORT_RULE);
            flags.add(RollbackFlag.NEEDS_SUPPORT_FIRST);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        if (hasConnectivityBehavior(state)) {
            flags.add(RollbackFlag.HAS_CONNECTIVITY);
            flags.add(RollbackFlag.NEEDS_CONNECTIVITY_REBUILD);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        if (hasMultipartBehavior(state)) {
            flags.add(RollbackFlag.HAS_MULTIPART);
            flags.add(RollbackFlag.NEEDS_TWO_PHASE_RESTORE);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        // A state with two or more properties counts as complex, whatever those properties are.
        if (isComplexBlockState(state)) {
            flags.add(RollbackFlag.HAS_COMPLEX_BLOCKSTATE);
        }
        if (hasRedstoneBehavior(state)) {
            flags.add(RollbackFlag.HAS_REDSTONE_STATE);
            flags.add(RollbackFlag.NEEDS_DELAYED_VERIFY);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        if (hasGravityBehavior(state)) {
            flags.add(RollbackFlag.HAS_GRAVITY_CONVERSION_RISK);
            flags.add(RollbackFlag.HAS_ENTITY_LINK_RISK);
            flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        }
        if (hasExplosionBehavior(state)) {
            flags.add(RollbackFlag.HAS_EXPLOSION_RISK);
            flags.add(RollbackFlag.HAS_DROP_RISK);
            flags.add(RollbackFlag.NEEDS_DELAYED_VERIFY);
        }
        if (hasFireBehavior(state)) {
            flags.add(RollbackFlag.HAS_FIRE_RISK);
            flags.add(RollbackFlag.NEEDS_DELAYED_VERIFY);
        }
    }

    /**
     * A tag on either side is enough, because only null is tested; an empty tag still sets HAS_NBT
     * and NEEDS_BLOCK_ENTITY_RESTORE. Drop risk is added when either tag passes
     * looksInventoryLike.
     */
    private static void applyNbtFlags(CompoundTag beforeTag, CompoundTag afterTag, EnumSet<RollbackFlag> flags) {
        if (beforeTag == null && afterTag == null) {
            return;
        }
        flags.add(RollbackFlag.HAS_NBT);
        flags.add(RollbackFlag.NEEDS_BLOCK_ENTITY_RESTORE);
        flags.add(RollbackFlag.NEEDS_POST_VERIFY);
        if (looksInventoryLike(beforeTag) || looksInventoryLike(afterTag)) {
            flags.add(RollbackFlag.HAS_INVENTORY_LIKE_NBT);
            flags.add(RollbackFlag.HAS_DROP_RISK);
        }
    }

    /**
     * A null tag never qualifies. Otherwise the result is m_128441_ applied to five fixed names,
     * and the first hit returns true.
     */
    private static boolean looksInventoryLike(CompoundTag tag) {
        if (tag == null) {
            return false;
        }
        return tag.m_128441_("Items")
                || tag.m_128441_("Inventory")
                || tag.m_128441_("item")
                || tag.m_128441_("Item")
                || tag.m_128441_("RecordItem");
    }

    /**
     * A null fluid state, or one for which m_76178_ is true, counts as no fluid.
     */
    private static boolean hasFluid(BlockState state) {
        if (state == null) {
            return false;
        }
        FluidState fluidState = state.m_60819_();
        return fluidState != null && !fluidState.m_76178_();
    }

    /**
     * Compares the given name against m_61708_ for each property in m_61147_. Any block with a
     * property of that name matches, including a mod block's own waterlogged property.
     */
    private static boolean hasPropertyName(BlockState state, String propertyName) {
        if (state == null || propertyName == null) {
            return false;
        }
        for (Property<?> property : state.m_61147_()) {
            if (propertyName.equals(property.m_61708_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty name list yields false. Otherwise the method returns true at the first name
     * present on the state.
     */
    private static boolean hasAnyPropertyName(BlockState state, String... propertyNames) {
        if (state == null || propertyNames == null || propertyNames.length == 0) {
            return false;
        }
        for (String propertyName : propertyNames) {
            if (hasPropertyName(state, propertyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty name list yields false here, not true. With names given, every one of them must be
     * present.
     */
    private static boolean hasAllPropertyNames(BlockState state, String... propertyNames) {
        if (state == null || propertyNames == null || propertyNames.length == 0) {
            return false;
        }
        for (String propertyName : propertyNames) {
            if (!hasPropertyName(state, propertyName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the runtime simple class name of each value that m_6908_ returns for each property. A
     * state therefore matches when any property could hold a value of that type, whatever its
     * current value is.
     */
    private static boolean hasPossibleValueClassName(BlockState state, String simpleName) {
        if (state == null || simpleName == null || simpleName.isEmpty()) {
            return false;
        }
        for (Property<?> property : state.m_61147_()) {
            for (Object value : property.m_6908_()) {
                if (value != null && value.getClass().getSimpleName().equals(simpleName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts properties only. For example, a state with two properties is complex and a state with
     * one property is not.
     */
    private static boolean isComplexBlockState(BlockState state) {
        if (state == null) {
            return false;
        }
        return state.m_61147_().size() >= 2;
    }

    /**
     * Tested in three tiers: multipart, then a list of property names, then substrings of the
     * lowercased class name. Because && binds tighter than ||, the grass_block exclusion guards
     * only the final grass term. A class name containing grass still matches for grass_block when
     * it also contains another listed word, such as "hanging".
     */
    public static boolean hasSupportDependency(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        if (hasMultipartBehavior(state)) {
            return true;
        }
        if (hasAnyPropertyName(state, "age", "stage", "face", "attached", "hanging", "attachment",
                "eggs", "layers", "bites", "pickles", "berries")) {
            return true;
        }
        String id = blockId(state);
        String className = blockClassName(state);
        return className.contains("bush")
                || className.contains("crop")
                || className.contains("stem")
                || className.contains("sapling")
                || className.contains("flower")
                || className.contains("fungus")
                || className.contains("roots")
                || className.contains("vine")
                || className.contains("torch")
                || className.contains("ladder")
                || className.contains("lantern")
                || className.contains("carpet")
                || className.contains("rail")
                || className.contains("sign")
                || className.contains("banner")
                || className.contains("coral")
                || className.contains("cactus")
                || className.contains("sugarcane")
                || className.contains("sugar_cane")
                || className.contains("bamboo")
                || className.contains("kelp")
                || className.contains("seagrass")
                || className.contains("mushroom")
                || className.contains("sprout")
                || className.contains("fern")
                || className.contains("lily")
                || className.contains("lilypad")
                || className.contains("torchflower")
                || className.contains("pitcher")
                || className.contains("candle")
                || className.contains("button")
                || className.contains("lever")
                || className.contains("pressureplate")
                || className.contains("tripwire")
                || className.contains("scaffolding")
                || className.contains("snowlayer")
                || className.contains("cake")
                || className.contains("turtleegg")
                || className.contains("chorus")
                || className.contains("cocoa")
                || className.contains("netherwart")
                || className.contains("deadbush")
                || className.contains("hanging")
                || className.contains("grass") && !"minecraft:grass_block".equals(id);
    }

    /**
     * The four horizontal property names must all be present. A state having only north and south
     * fails that rule and falls through to the RailShape and RedstoneSide value types, then to
     * class-name substrings.
     */
    public static boolean hasConnectivityBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        if (hasAllPropertyNames(state, "north", "south", "east", "west")) {
            return true;
        }
        if (hasPossibleValueClassName(state, "RailShape") || hasPossibleValueClassName(state, "RedstoneSide")) {
            return true;
        }
        String className = blockClassName(state);
        return className.contains("fence")
                || className.contains("wall")
                || className.contains("pane")
                || className.contains("ironbars")
                || className.contains("chain")
                || className.contains("rail")
                || className.contains("vine")
                || className.contains("chest")
                || className.contains("wire");
    }

    /**
     * First tests the two property constants with m_61138_, then checks whether door, bed,
     * doubleplant, tallgrass or seagrass appears anywhere in the simple class name.
     */
    public static boolean hasMultipartBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        if (state.m_61138_(BlockStateProperties.f_61401_) || state.m_61138_(BlockStateProperties.f_61391_)) {
            return true;
        }
        String className = blockClassName(state);
        return className.contains("door")
                || className.contains("bed")
                || className.contains("doubleplant")
                || className.contains("tallgrass")
                || className.contains("seagrass");
    }

    /**
     * Substrings of the full id, including its namespace, are matched, so any id containing
     * "stone" or "sand" qualifies unless the state is support-dependent or a wire. Any
     * fluid-bearing state also counts.
     */
    public static boolean hasFoundationBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        // The fluid test runs before the support and wire exclusions, so a fluid-bearing state
        // counts as a foundation even if it is support-dependent.
        if (hasFluid(state)) {
            return true;
        }
        String id = blockId(state);
        String className = blockClassName(state);
        // The exclusions run before the id test. For example, a state whose id contains stone but
        // that has an age property returns false.
        if (hasSupportDependency(state) || className.contains("wire")) {
            return false;
        }
        return id.contains("dirt")
                || id.contains("grass_block")
                || id.contains("farmland")
                || id.contains("podzol")
                || id.contains("mycelium")
                || id.contains("nylium")
                || id.contains("sand")
                || id.contains("gravel")
                || id.contains("stone")
                || id.contains("deepslate")
                || id.contains("netherrack")
                || id.contains("end_stone")
                || className.contains("soil")
                || className.contains("farmland");
    }

    /**
     * Checks whether {@code after} is a different state of the same block whose change
     * looks like a placement update (type, half, shape, facing or connections).
     */
    public static boolean isPlacementStateUpgrade(BlockState before, BlockState after) {
        if (before == null || after == null || before.m_60795_() || after.m_60795_()) {
            return false;
        }
        // Block identity is compared by reference on the m_60734_ results, so different blocks
        // never qualify.
        if (before.m_60734_() != after.m_60734_()) {
            return false;
        }
        if (before.equals(after)) {
            return false;
        }
        // Only the names present on after are checked, not which property changed. Two states of
        // one block that both have a facing property qualify even when they differ only in some
        // other property.
        return hasAnyPropertyName(after, "type", "half", "shape", "facing")
                || hasConnectivityBehavior(after);
    }

    /**
     * Any state having one of these property names matches regardless of its class. Such a state
     * goes to REDSTONE_AND_SCHEDULED unless an earlier check in choosePhase matches first.
     */
    private static boolean hasRedstoneBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        if (hasAnyPropertyName(state,
                "power", "powered", "lit", "open", "enabled", "triggered", "extended",
                "locked", "delay", "mode", "inverted", "disarmed")) {
            return true;
        }
        if (hasPossibleValueClassName(state, "RedstoneSide")) {
            return true;
        }
        String className = blockClassName(state);
        return className.contains("redstone")
                || className.contains("repeater")
                || className.contains("comparator")
                || className.contains("observer")
                || className.contains("piston")
                || className.contains("dispenser")
                || className.contains("dropper")
                || className.contains("button")
                || className.contains("lever")
                || className.contains("pressureplate")
                || className.contains("tripwire")
                || className.contains("target")
                || className.contains("daylight")
                || className.contains("sculksensor");
    }

    private static boolean hasGravityBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        // instanceof also accepts subclasses of FallingBlock. The substrings below catch blocks
        // outside that hierarchy.
        if (state.m_60734_() instanceof FallingBlock) {
            return true;
        }
        String className = blockClassName(state);
        return className.contains("falling")
                || className.contains("anvil")
                || className.contains("dragonegg");
    }

    private static boolean hasExplosionBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String id = blockId(state);
        String className = blockClassName(state);
        // The id test includes the namespace, so a namespace containing tnt matches just as a path
        // would.
        return id.contains("tnt")
                || id.contains("respawn_anchor")
                || id.contains("end_crystal")
                || className.contains("tnt")
                || className.contains("respawnanchor")
                || className.contains("endcrystal");
    }

    public static boolean hasFireBehavior(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String id = blockId(state);
        String className = blockClassName(state);
        // Plain and soul fire must match exactly, by id or by class name. Lava, magma and campfire
        // match as substrings, and lightning_rod is checked only in the id.
        return id.equals("minecraft:fire")
                || id.equals("minecraft:soul_fire")
                || id.contains("lava")
                || id.contains("magma")
                || id.contains("campfire")
                || id.contains("lightning_rod")
                || className.equals("fireblock")
                || className.equals("soulfireblock")
                || className.contains("campfire")
                || className.contains("lava")
                || className.contains("magma");
    }

    private static boolean areTagsEqual(CompoundTag first, CompoundTag second) {
        if (first == null || second == null) {
            // Null equals only null. Two non-null tags are compared with CompoundTag.equals.
            return first == second;
        }
        return first.equals(second);
    }

    private static String blockId(BlockState state) {
        if (state == null) {
            return "";
        }
        // Uses the registry key of the state's block, lowercased and including the namespace, such
        // as minecraft:stone. That is why the prefix check in classify works.
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
    }

    private static String blockClassName(BlockState state) {
        if (state == null || state.m_60734_() == null) {
            return "";
        }
        // Uses the simple name only, so the package is ignored; a class whose simple name contains
        // Door is seen as containing door.
        return state.m_60734_().getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String buildReason(RollbackChangeKind changeKind, RollbackAction action, RollbackPhase phase) {
        // Joins the three enum names with slashes, for example
        // PLACED_AFTER_CHECKPOINT/DELETE/DELETE_CREATED_AFTER_CHECKPOINT.
        return changeKind + "/" + action + "/" + phase;
    }
}
