// Stand-in for Minecraft's ItemStack: an item and a count; EMPTY is the one empty stack.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return m_41619_() ? "0 air" : count + " " + item;
    }
}
