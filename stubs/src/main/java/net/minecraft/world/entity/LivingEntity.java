// Stand-in for Minecraft's LivingEntity: equipment by slot, body and head turn, and the walk animation
// (position and speed) that the renderer gives the model as limb swing.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yHeadRot, walkPosition, walkSpeed;

    protected LivingEntity(UUID uuid, Level level) {
        super(uuid, level);
    }

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }
}
