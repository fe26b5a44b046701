// Stand-in for Minecraft's LivingEntityRenderer: turns the pose to the body, poses the model from the
// entity's limb swing, age and head turn, records the model's visible parts, then runs its layer list.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends HumanoidModel<T>> implements RenderLayerParent<T, M> {
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();
    protected final M model;

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    protected final void addLayer(RenderLayer<T, M> layer) {
        layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Forge's RenderLivingEvent Pre and Post are not posted here, unlike Minecraft with Forge.
        pose.m_85836_();
        // Angles are not interpolated here; Minecraft blends body and head turn with partialTick.
        float headYaw = entity.yHeadRot - entity.yBodyRot, headPitch = entity.xRot, age = entity.tickCount + partialTick;
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180F - entity.yBodyRot)));
        pose.m_85841_(-1F, -1F, 1F);
        pose.m_85837_(0.0, -1.501F, 0.0);
        model.setupAnim(entity, entity.walkPosition, entity.walkSpeed, age, headYaw, headPitch);
        model.renderToBuffer(pose, buffers.getBuffer("player"), light, OverlayTexture.NO_OVERLAY);
        for (RenderLayer<T, M> layer : layers)
            layer.m_6494_(pose, buffers, light, entity, entity.walkPosition, entity.walkSpeed, partialTick, age, headYaw, headPitch);
        pose.m_85849_();
    }
}
