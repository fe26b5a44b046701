// Stand-in for Minecraft's PlayerRenderer: a player model with an armor layer and an item-in-hand layer,
// rendered between Forge's RenderPlayerEvent.Pre and Post; also the bare first-person arm.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(ItemInHandRenderer itemInHandRenderer, boolean slim) {
        super(new PlayerModel<>(slim));
        // Only armor and held-item layers; Minecraft's adds more, such as cape, elytra and arrows.
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(), new HumanoidModel<>()));
        addLayer(new ItemInHandLayer<>(this, itemInHandRenderer));
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this)))
            return;
        super.render(player, entityYaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this));
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        // Draws the arm as posed, without Minecraft's pose reset or sleeve.
        model.rightArm.render(pose, buffers.getBuffer("player"), light, OverlayTexture.NO_OVERLAY);
    }
}
