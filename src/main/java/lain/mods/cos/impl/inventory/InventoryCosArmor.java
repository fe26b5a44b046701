package lain.mods.cos.impl.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * One player's 48 cosmetic slots (the slot map is EditorV240.armorIndex / handIndex), each with its skin
 * flag. An empty slot holds ItemStack.EMPTY. A server copy is told of each change, so that it reaches the
 * clients.
 */
public final class InventoryCosArmor {

    public static final int SLOTS = 48;

    private final NonNullList<ItemStack> stacks = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private final boolean[] skinArmor = new boolean[SLOTS];
    private final Runnable onChange;

    public InventoryCosArmor() {
        this(() -> {
        });
    }

    public InventoryCosArmor(Runnable onChange) {
        this.onChange = onChange;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onChange.run();
    }

    public boolean isSkinArmor(int slot) {
        return skinArmor[slot];
    }

    public void setSkinArmor(int slot, boolean enabled) {
        skinArmor[slot] = enabled;
        onChange.run();
    }

}
