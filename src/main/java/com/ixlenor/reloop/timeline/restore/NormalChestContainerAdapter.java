/*
 * Decides whether closing a block entity can be handled as a normal block-entity snapshot. It
 * returns normalBlockEntitySnapshot only when the state reports m_155947_ and the block's registry
 * id is in the minecraft namespace, with path chest, trapped_chest, barrel or any path ending in
 * shulker_box; every other case gets none.
 */
package com.ixlenor.reloop.timeline.restore;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks ordinary vanilla containers such as chests, barrels, and shulker boxes as
 * snapshot-capable block entity closes.
 */
public final class NormalChestContainerAdapter implements ContainerReturnAdapter {
    @Override
    public ContainerAdapterDecision resolveBlockEntity(AbstractContainerMenu menu, BlockEntity blockEntity, BlockState state) {
        if (blockEntity == null || state == null || !state.m_155947_()) {
            return ContainerAdapterDecision.none();
        }
        if (!isNormalVanillaStorageBlock(state)) {
            return ContainerAdapterDecision.none();
        }
        return ContainerAdapterDecision.normalBlockEntitySnapshot("normal_storage_block_entity_snapshot");
    }

    /**
     * Any throw during the registry lookup counts as not a storage block. The endsWith test
     * accepts both minecraft:shulker_box and colored ids such as minecraft:red_shulker_box, while
     * blocks from other namespaces are rejected even if their paths match.
     */
    private boolean isNormalVanillaStorageBlock(BlockState state) {
        if (state == null || state.m_60734_() == null) {
            return false;
        }
        final ResourceLocation id;
        try {
            id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        } catch (Throwable ignored) {
            return false;
        }
        if (id == null || !"minecraft".equals(id.m_135827_())) {
            return false;
        }
        String path = id.m_135815_();
        return "chest".equals(path)
                || "trapped_chest".equals(path)
                || "barrel".equals(path)
                || path.endsWith("shulker_box");
    }
}
