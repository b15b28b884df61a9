/*
 * Maps Lootr-managed containers, whether detected from an open menu or from a block entity and its
 * state, to a lootrDebt decision with a reason code, and returns none for anything else. Both
 * detections are left to ContainerReturnPolicy.
 */
package com.ixlenor.reloop.timeline.restore;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lootr is recognized explicitly but not treated as a normal chest.
 */
public final class LootrContainerAdapter implements ContainerReturnAdapter {
    @Override
    public ContainerAdapterDecision resolveMenu(AbstractContainerMenu menu, boolean processingContainer) {
        if (!ContainerReturnPolicy.isLootrManagedContainerMenu(menu)) {
            return ContainerAdapterDecision.none();
        }
        // The menu path and the block-entity path use different reason strings, so the decision
        // shows which check matched.
        return ContainerAdapterDecision.lootrDebt("lootr_requires_dedicated_adapter");
    }

    @Override
    public ContainerAdapterDecision resolveBlockEntity(AbstractContainerMenu menu, BlockEntity blockEntity, BlockState state) {
        if (!ContainerReturnPolicy.isLootrManagedBlockEntity(blockEntity, state)) {
            return ContainerAdapterDecision.none();
        }
        return ContainerAdapterDecision.lootrDebt("lootr_block_entity_requires_dedicated_adapter");
    }
}
