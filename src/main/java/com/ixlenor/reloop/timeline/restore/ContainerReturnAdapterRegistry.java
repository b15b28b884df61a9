/*
 * Chooses how a container's contents will be rolled back, for either an open menu or a block
 * entity, by asking a fixed, ordered list of adapters and taking the first decision whose source
 * is not NONE. Menus that match lootr tokens are sent straight to lootr debt before any adapter
 * runs. When no adapter answers, a menu falls back to slot deltas, or to adapter debt if it is a
 * processing container. A block entity always falls back to adapter debt.
 */
package com.ixlenor.reloop.timeline.restore;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ContainerReturnAdapterRegistry {
    /**
     * Order sets priority because the first adapter to return a non-NONE decision wins, so the
     * generic BlockEntityContainerAdapter is consulted only after the more specific adapters
     * decline.
     */
    private static final List<ContainerReturnAdapter> MENU_ADAPTERS = List.of(
        new LootrContainerAdapter(),
        new PortableContainerAdapter(),
        new BlockEntityContainerAdapter()
    );

    private static final List<ContainerReturnAdapter> BLOCK_ENTITY_ADAPTERS = List.of(
        new LootrContainerAdapter(),
        new NormalChestContainerAdapter(),
        new BlockEntityContainerAdapter()
    );

    private ContainerReturnAdapterRegistry() {
    }

    public static ContainerAdapterDecision resolveMenu(AbstractContainerMenu menu, boolean processingContainer) {
        if (menu == null) {
            return ContainerAdapterDecision.none();
        }

        if (ContainerReturnPolicy.isLootrManagedContainerMenu(menu)) {
            return ContainerAdapterDecision.lootrDebt("lootr_no_touch_runtime_menu");
        }

        for (ContainerReturnAdapter adapter : MENU_ADAPTERS) {
            ContainerAdapterDecision decision = adapter.resolveMenu(menu, processingContainer);
            // A null decision is treated the same as NONE, and the search moves on to the next
            // adapter.
            if (decision != null && decision.source() != ContainerRollbackSource.NONE) {
                return decision;
            }
        }

        if (processingContainer) {
            return ContainerAdapterDecision.adapterDebt("processing_container_missing_block_entity_adapter");
        }

        return ContainerAdapterDecision.slotDelta("external_container_slot_delta");
    }

    public static ContainerAdapterDecision resolveBlockEntity(AbstractContainerMenu menu, BlockEntity blockEntity, BlockState state) {
        if (blockEntity == null || state == null) {
            return ContainerAdapterDecision.none();
        }

        for (ContainerReturnAdapter adapter : BLOCK_ENTITY_ADAPTERS) {
            ContainerAdapterDecision decision = adapter.resolveBlockEntity(menu, blockEntity, state);
            if (decision != null && decision.source() != ContainerRollbackSource.NONE) {
                return decision;
            }
        }

        return ContainerAdapterDecision.adapterDebt("block_entity_container_missing_adapter");
    }
}
