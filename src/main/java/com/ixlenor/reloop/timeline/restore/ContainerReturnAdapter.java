/*
 * Contract for choosing how a container is rolled back, resolved either from an open menu or from
 * a block entity and its state. Both defaults return ContainerAdapterDecision.none(), so
 * implementers override only the case they handle.
 */
package com.ixlenor.reloop.timeline.restore;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface ContainerReturnAdapter {
    default ContainerAdapterDecision resolveMenu(AbstractContainerMenu menu, boolean processingContainer) {
        return ContainerAdapterDecision.none();
    }

    default ContainerAdapterDecision resolveBlockEntity(AbstractContainerMenu menu,
                                                        BlockEntity blockEntity,
                                                        BlockState state) {
        return ContainerAdapterDecision.none();
    }
}
