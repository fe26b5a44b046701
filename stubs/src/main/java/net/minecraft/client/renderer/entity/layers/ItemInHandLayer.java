// Stand-in for Minecraft's ItemInHandLayer: draws the main-hand item at the right arm and the off-hand
// item at the left arm of the parent model.
package net.minecraft.client.renderer.entity.layers;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike Minecraft, which swaps the hands for a left-handed entity, the main-hand item
        // always goes to the right arm here.
        renderArmWithItem(entity, entity.m_21205_(), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffers, light);
        renderArmWithItem(entity, entity.getOffhandItem(), ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true, pose, buffers, light);
    }

    private void renderArmWithItem(T entity, ItemStack stack, ItemDisplayContext context, boolean left, PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.m_41619_())
            return;
        pose.m_85836_();
        m_117386_().translateToHand(left, pose);
        pose.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(-90)));
        pose.m_252781_(new Quaternionf().rotationY((float) Math.PI));
        pose.m_85837_((left ? -1 : 1) / 16.0, 0.125, -0.625);
        itemInHandRenderer.renderItem(entity, stack, context, left, pose, buffers, light);
        pose.m_85849_();
    }
}
