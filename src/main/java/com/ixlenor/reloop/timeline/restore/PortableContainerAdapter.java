/*
 * Sends a menu to player-snapshot restoring, with a fixed reason, when ContainerReturnPolicy
 * reports it as a portable player-owned container menu; any other menu gets
 * ContainerAdapterDecision.none().
 */
package com.ixlenor.reloop.timeline.restore;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * 携带型、属于玩家的容器菜单：其中物品交由玩家快照统一恢复。
 */
public final class PortableContainerAdapter implements ContainerReturnAdapter {
    @Override
    public ContainerAdapterDecision resolveMenu(AbstractContainerMenu menu, boolean processingContainer) {
        if (!ContainerReturnPolicy.isPortablePlayerOwnedContainerMenu(menu)) {
            return ContainerAdapterDecision.none();
        }
        return ContainerAdapterDecision.playerSnapshot("portable_container_uses_player_snapshot");
    }
}
