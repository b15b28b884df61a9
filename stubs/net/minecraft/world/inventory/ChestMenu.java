// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A chest's menu: the container's slots (rows of nine) first, then the player's main inventory and hotbar. */
public class ChestMenu extends AbstractContainerMenu {
    // Plumbing
    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }
        int inventoryTop = 31 + rows * 18;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + (row + 1) * 9, 8 + column * 18, inventoryTop + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, inventoryTop + 58));
        }
    }
}
