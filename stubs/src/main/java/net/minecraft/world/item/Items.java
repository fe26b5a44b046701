// Stand-in for Minecraft's Items, with the item registry: the armor sets, the blocks of Blocks, and a few
// plain items. byId takes "minecraft:stick" or "stick".
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private static final Map<String, Item> BY_ID = new LinkedHashMap<>();

    public static final Item STICK = register(new Item("minecraft:stick"));
    public static final Item APPLE = register(new Item("minecraft:apple"));
    public static final Item BOW = register(new Item("minecraft:bow"));
    public static final Item IRON_SWORD = register(new Item("minecraft:iron_sword"));
    public static final Item DIAMOND_SWORD = register(new Item("minecraft:diamond_sword"));

    static {
        for (String material : new String[] {"leather", "chainmail", "iron", "golden", "diamond", "netherite"}) {
            register(new ArmorItem("minecraft:" + material + "_helmet", EquipmentSlot.HEAD));
            register(new ArmorItem("minecraft:" + material + "_chestplate", EquipmentSlot.CHEST));
            register(new ArmorItem("minecraft:" + material + "_leggings", EquipmentSlot.LEGS));
            register(new ArmorItem("minecraft:" + material + "_boots", EquipmentSlot.FEET));
        }
        for (Block block : Blocks.all())
            register(new BlockItem(block));
    }

    private Items() {
    }

    private static Item register(Item item) {
        BY_ID.put(item.toString(), item);
        return item;
    }

    public static Item byId(String id) {
        Item item = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        // An unknown id throws here, while Minecraft's item registry is a defaulted registry and
        // gives air for an id it does not hold.
        if (item == null)
            throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }
}
