// Stand-in for Minecraft's ItemInHandRenderer: items held in third person, and the first-person hands,
// which post Forge's RenderHandEvent per hand and RenderArmEvent before a bare arm.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                           MultiBufferSource buffers, int light) {
        // Seed 0 for every item; Minecraft passes the entity id plus the display context's
        // ordinal.
        itemRenderer.renderStatic(entity, stack, context, leftHand, pose, buffers, entity.m_9236_(), light, OverlayTexture.NO_OVERLAY, 0);
    }

    public void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
                                  ItemStack stack, float equipProgress, PoseStack pose, MultiBufferSource buffers, int light) {
        boolean left = hand == InteractionHand.OFF_HAND;
        pose.m_85836_();
        if (stack.m_41619_()) {
            // Always the right arm; Minecraft draws the player's main arm, which may be the left.
            if (!left && !MinecraftForge.EVENT_BUS.post(new RenderArmEvent(player)))
                Minecraft.m_91087_().entityRenderDispatcher.getRenderer(player).renderRightHand(pose, buffers, light, player);
        } else {
            pose.m_85837_(left ? -0.56 : 0.56, -0.52 + equipProgress * -0.6, -0.72);
            renderItem(player, stack, left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, left, pose, buffers, light);
        }
        pose.m_85849_();
    }

    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, AbstractClientPlayer player, int light) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.getOffhandItem();
            // Swing and equip progress stay 0 here; Minecraft derives them from the attack and
            // equip animations.
            if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick, player.xRot, 0F, 0F)))
                renderArmWithItem(player, partialTick, player.xRot, hand, 0F, stack, 0F, pose, buffers, light);
        }
        buffers.endBatch();
    }
}
