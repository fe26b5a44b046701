// Part of the stand-in, for the script's "cos SLOT ITEM": it stands in for the mod's cosmetic-slot
// screen, which this project does not hold. It puts an item into a cosmetic slot of a player, in the
// client's copy or in the server's copy of that player's cosmetic inventory.
package net.minecraft.client.main;

import java.util.UUID;

import lain.mods.cos.impl.ModObjects;
import lain.mods.cos.impl.inventory.InventoryCosArmor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CosmeticSlots {
    private CosmeticSlots() {
    }

    public static void put(boolean client, UUID owner, int slot, String item) {
        ItemStack stack = item.equals("empty") ? ItemStack.EMPTY : new ItemStack(Items.byId(item));
        InventoryCosArmor inventory = client ? ModObjects.invMan.getCosArmorInventoryClient(owner) : ModObjects.invMan.getCosArmorInventory(owner);
        inventory.setStackInSlot(slot, stack);
        System.out.println((client ? "" : "[Server] ") + "cosmetic slot " + slot + " of " + owner + ": " + stack);
    }
}
