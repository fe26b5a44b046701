// Stand-in for Minecraft's EquipmentSlot; the armor slots index the inventory's armor list (feet 0 .. head 3).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    FEET(0), LEGS(1), CHEST(2), HEAD(3), MAINHAND(0), OFFHAND(0);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
