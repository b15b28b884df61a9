/*
 * Chooses a full block-entity snapshot as the rollback source for containers whose state passes
 * the m_155947_ check, except LootR-managed ones. It gives no decision for menus.
 */
package com.ixlenor.reloop.timeline.restore;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityContainerAdapter implements ContainerReturnAdapter {
    @Override
    public ContainerAdapterDecision resolveMenu(AbstractContainerMenu menu, boolean processingContainer) {
        return ContainerAdapterDecision.none();
    }

    @Override
    public ContainerAdapterDecision resolveBlockEntity(AbstractContainerMenu menu, BlockEntity blockEntity, BlockState state) {
        if (blockEntity == null || state == null || !state.m_155947_()) {
            return ContainerAdapterDecision.none();
        }
        // LootR-managed containers yield none, matching the restorer, which neither records nor
        // restores them.
        if (ContainerReturnPolicy.isLootrManagedBlockEntity(blockEntity, state)) {
            return ContainerAdapterDecision.none();
        }
        return ContainerAdapterDecision.blockEntitySnapshot("transactional_full_block_entity_snapshot");
    }
}
