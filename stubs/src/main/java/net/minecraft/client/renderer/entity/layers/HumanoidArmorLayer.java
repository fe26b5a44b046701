// Stand-in for Minecraft's HumanoidArmorLayer: for each armor slot whose item is armor of that slot, the
// armor model takes the parent model's pose, shows the parts of that slot, and records them.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel, outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.CHEST, light, outerModel);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.LEGS, light, innerModel);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.FEET, light, outerModel);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    private void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot)
            return;
        m_117386_().copyPropertiesTo(model);
        model.setAllVisible(false);
        switch (slot) {
            // Minecraft's layer also shows the hat part for the head slot; this one shows only the
            // head.
            case HEAD -> model.head.visible = true;
            case CHEST -> model.body.visible = model.rightArm.visible = model.leftArm.visible = true;
            case LEGS -> model.body.visible = model.rightLeg.visible = model.leftLeg.visible = true;
            default -> model.rightLeg.visible = model.leftLeg.visible = true;
        }
        // One draw per piece; Minecraft also draws a dye overlay, armor trim and enchantment
        // glint.
        model.renderToBuffer(pose, buffers.getBuffer("armor " + armor), light, OverlayTexture.NO_OVERLAY);
    }
}
