// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs, posed by setupAnim from the limb
// swing, the age (idle arm bob), and the head turn.
package net.minecraft.client.model;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    /**
     * The game's HumanoidModel also has a hat part, which this stub lacks, and these parts have no
     * children.
     */
    public final ModelPart head = part("head"), body = part("body"), rightArm = part("right_arm"), leftArm = part("left_arm"),
            rightLeg = part("right_leg"), leftLeg = part("left_leg");

    public HumanoidModel() {
        resetPose();
    }

    private static ModelPart part(String name) {
        return new ModelPart(name, Map.of());
    }

    private ModelPart[] parts() {
        return new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg};
    }

    private void resetPose() {
        for (ModelPart part : parts()) {
            part.setPos(0F, 0F, 0F);
            part.xRot = part.yRot = part.zRot = 0F;
        }
        rightArm.setPos(-5F, 2F, 0F);
        leftArm.setPos(5F, 2F, 0F);
        rightLeg.setPos(-1.9F, 12F, 0F);
        leftLeg.setPos(1.9F, 12F, 0F);
    }

    /**
     * Only the walk swing, idle arm bob and head turn are posed here; the game's version also
     * poses the parts for crouching, riding, attacking, swimming and held items.
     */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        resetPose();
        float deg = (float) (Math.PI / 180.0);
        head.yRot = netHeadYaw * deg;
        head.xRot = headPitch * deg;
        rightArm.xRot = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * limbSwingAmount;
        leftArm.xRot = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        rightLeg.xRot = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * 1.4F * limbSwingAmount;
        rightArm.zRot += (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.zRot -= (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.xRot += (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
        leftArm.xRot -= (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        other.head.copyFrom(head);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        for (ModelPart part : parts())
            part.visible = visible;
    }

    public void translateToHand(boolean left, PoseStack pose) {
        (left ? leftArm : rightArm).m_104299_(pose);
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        for (ModelPart part : parts())
            part.render(pose, consumer, light, overlay);
    }
}
