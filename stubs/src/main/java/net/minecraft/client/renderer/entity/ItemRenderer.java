// Stand-in for Minecraft's ItemRenderer: drawing an item stack records one draw (item id and display
// context). It has exactly one public render method.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                             MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (!stack.m_41619_())
            buffers.getBuffer("item " + stack.m_41720_() + " " + context).draw("", pose, overlay);
    }
}
