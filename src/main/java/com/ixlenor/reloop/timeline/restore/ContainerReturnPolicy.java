/*
 * Classifies container menus and block entities by searching lowercased class names and block
 * registry ids for substrings, and turns those classes into rollback rules. A menu counts as
 * lootr-managed when its own class, any slot's class, or the class of an object held by a slot
 * matches. A block entity counts when its class or its block's registry id matches. Portable
 * detection marks menus whose contents come from the player snapshot instead of slot deltas. Every
 * check is name-based, so any class whose name contains a token is classified the same way.
 */
package com.ixlenor.reloop.timeline.restore;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ContainerReturnPolicy {
    private ContainerReturnPolicy() {
    }

    public static boolean isPortablePlayerOwnedContainerMenu(AbstractContainerMenu menu) {
        if (menu == null) {
            return false;
        }

        // Matching runs on the fully qualified class name, so package segments count too, and
        // short tokens match inside longer words; for example, 'ring' matches a class named
        // SpringMenu.
        String menuName = menu.getClass().getName().toLowerCase(Locale.ROOT);
        return menuName.contains("backpack")
            || menuName.contains("sophisticated")
            || menuName.contains("traveler")
            || menuName.contains("travelers")
            || menuName.contains("rucksack")
            || menuName.contains("satchel")
            || menuName.contains("pouch")
            || menuName.contains("bag")
            || menuName.contains("portable")
            || menuName.contains("curio")
            || menuName.contains("curios")
            || menuName.contains("bauble")
            || menuName.contains("trinket")
            || menuName.contains("accessory")
            || menuName.contains("accessories")
            || menuName.contains("artifact")
            || menuName.contains("artifacts")
            || menuName.contains("relic")
            || menuName.contains("ring")
            || menuName.contains("necklace")
            || menuName.contains("belt")
            || menuName.contains("bundle")
            || menuName.contains("storageitem")
            || menuName.contains("itemstorage");
    }

    public static boolean isLootrManagedContainerMenu(AbstractContainerMenu menu) {
        if (menu == null) {
            return false;
        }

        // The class-name check runs first, and the slots are walked only when it does not match.
        if (containsLootrToken(menu.getClass().getName())) {
            return true;
        }

        // Any RuntimeException while walking the slots makes the whole check report false instead
        // of reaching the caller, even if later slots were never examined.
        try {
            for (Slot slot : menu.f_38839_) {
                if (slot == null) {
                    continue;
                }

                if (containsLootrToken(slot.getClass().getName())) {
                    return true;
                }

                // Besides the slot's own class, the class of the object the slot holds in this
                // field is checked, so a plain slot class wrapping a lootr-named object still
                // matches.
                if (slot.f_40218_ != null && containsLootrToken(slot.f_40218_.getClass().getName())) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }

        return false;
    }

    public static boolean isLootrManagedBlockEntity(BlockEntity blockEntity, BlockState state) {
        // The block entity class is checked before the registry is touched, so a class match needs
        // no lookup.
        if (blockEntity != null && containsLootrToken(blockEntity.getClass().getName())) {
            return true;
        }

        if (state == null || state.m_60734_() == null) {
            return false;
        }

        ResourceLocation id;
        // The lookup is wrapped so that any Throwable, errors included, yields false instead of
        // escaping.
        try {
            id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        } catch (Throwable ignored) {
            return false;
        }
        if (id == null) {
            return false;
        }

        // The id is rebuilt as its two parts joined by a colon and then lowercased, so a block
        // whose namespace contains a token matches even when the rest of its id does not.
        String fullId = (id.m_135827_() + ":" + id.m_135815_()).toLowerCase(Locale.ROOT);
        return containsLootrToken(fullId);
    }

    /**
     * Slot deltas are tracked only for ordinary external menus; null, processing, lootr and
     * portable menus all return false. For example, a backpack menu returns false here and true
     * from shouldUsePlayerSnapshotAsSourceOfTruth.
     */
    public static boolean shouldTrackSlotDeltas(AbstractContainerMenu menu, boolean processingContainerMenu) {
        if (menu == null) {
            return false;
        }

        if (processingContainerMenu) {
            return false;
        }

        if (isLootrManagedContainerMenu(menu)) {
            return false;
        }

        return !isPortablePlayerOwnedContainerMenu(menu);
    }

    public static boolean shouldUsePlayerSnapshotAsSourceOfTruth(AbstractContainerMenu menu) {
        return isPortablePlayerOwnedContainerMenu(menu);
    }

    /**
     * Any non-null open menu blocks a checkpoint snapshot, whatever its kind.
     */
    public static boolean blocksCheckpointSnapshot(AbstractContainerMenu menu) {
        return menu != null;
    }

    /**
     * Either side matching lootr tokens is enough, and a null menu, block entity or state simply
     * fails its own side.
     */
    public static boolean requiresDedicatedBlockEntityAdapter(
        AbstractContainerMenu menu,
        BlockEntity blockEntity,
        BlockState state
    ) {
        return isLootrManagedContainerMenu(menu)
            || isLootrManagedBlockEntity(blockEntity, state);
    }

    /**
     * The generic snapshot is allowed only for a non-null block entity and state whose state check
     * passes, and only when neither the menu nor the block entity matches lootr tokens. A null
     * menu passes its lootr check.
     */
    public static boolean canUseGenericBlockEntitySnapshot(
        AbstractContainerMenu menu,
        BlockEntity blockEntity,
        BlockState state
    ) {
        return blockEntity != null
            && state != null
            && state.m_155947_()
            && !isLootrManagedContainerMenu(menu)
            && !isLootrManagedBlockEntity(blockEntity, state);
    }

    /**
     * Null or blank input never matches; other input is lowercased first, so callers may pass
     * class names or ids in any case.
     */
    private static boolean containsLootrToken(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String text = value.toLowerCase(Locale.ROOT);
        return text.contains("lootr")
            || text.contains("loot_chest")
            || text.contains("lootchest")
            || text.contains("loot_barrel")
            || text.contains("lootbarrel")
            || text.contains("loot_shulker")
            || text.contains("lootshulker")
            || text.contains("loot_crate")
            || text.contains("lootcrate")
            || text.contains("loot_box")
            || text.contains("lootbox")
            || text.contains("loot_inventory")
            || text.contains("lootinventory")
            || text.contains("noobanidus");
    }

    private static boolean containsRiskyBlockEntityContainerToken(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String text = value.toLowerCase(Locale.ROOT);
        return text.contains("create")
            || text.contains("contraption")
            || text.contains("kinetic")
            || text.contains("mechanical")
            || text.contains("multiblock")
            || text.contains("controller")
            || text.contains("machine")
            || text.contains("processor")
            || text.contains("assembler")
            || text.contains("mixer")
            || text.contains("crusher")
            || text.contains("press")
            || text.contains("millstone")
            || text.contains("basin")
            || text.contains("generator")
            || text.contains("furnace")
            || text.contains("smoker")
            || text.contains("blast")
            || text.contains("cooking")
            || text.contains("crafter")
            || text.contains("refinery")
            || text.contains("reactor")
            || text.contains("energy")
            || text.contains("power")
            || text.contains("pipe")
            || text.contains("cable")
            || text.contains("duct")
            || text.contains("tank");
    }

    private static boolean containsSimpleStorageToken(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String text = value.toLowerCase(Locale.ROOT);
        return text.contains("chest")
            || text.contains("barrel")
            || text.contains("crate")
            || text.contains("cabinet")
            || text.contains("locker")
            || text.contains("storage")
            || text.contains("drawer")
            || text.contains("shelf")
            || text.contains("box")
            || text.contains("cache");
    }

    private static String blockStateId(BlockState state) {
        if (state == null || state.m_60734_() == null) {
            return "";
        }

        ResourceLocation id;
        try {
            id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        } catch (Throwable ignored) {
            return "";
        }
        if (id == null) {
            return "";
        }
        return (id.m_135827_() + ":" + id.m_135815_()).toLowerCase(Locale.ROOT);
    }
}
