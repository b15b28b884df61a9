// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0),
    OFFHAND(1),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    /** Place within its kind: hands 0-1, armor 0-3 from feet to head. */
    public int getIndex() {
        return index;
    }
}
