// Stand-in for Minecraft's InventoryScreen: only the entity preview the mod uses. As in the game, the
// entity turns from the offsets it is given (model position minus mouse position) and is rendered through
// its renderer, so its layers run; its draw records are painted into the GUI image.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    /** renderEntityInInventoryFollowsMouse */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        float angleX = (float) Math.atan(mouseX / 40.0F), angleY = (float) Math.atan(mouseY / 40.0F);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        pose.mul(new Quaternionf().rotateX((float) Math.toRadians(angleY * 20.0F)));
        float bodyRot = entity.yBodyRot, yRot = entity.yRot, xRot = entity.xRot, headRot = entity.yHeadRot;
        entity.yBodyRot = 180.0F + angleX * 20.0F;
        entity.yRot = 180.0F + angleX * 40.0F;
        entity.xRot = -angleY * 20.0F;
        entity.yHeadRot = entity.yRot;
        PoseStack poseStack = graphics.m_280168_();
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 50.0);
        poseStack.m_85841_(scale, scale, -scale);
        poseStack.m_252781_(pose);
        Consumer<DrawRecord> sink = DrawRecord.sink;
        String view = DrawRecord.currentView;
        List<DrawRecord> drawn = new ArrayList<>();
        DrawRecord.sink = drawn::add;
        DrawRecord.currentView = "gui";
        try {
            MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new BufferBuilder(256));
            if (entity instanceof AbstractClientPlayer player)
                Minecraft.m_91087_().entityRenderDispatcher.render(player, 1.0F, poseStack, buffers, 15728880);
            buffers.endBatch();
            // No depth buffer here: paint back to front, and what a layer adds over the body's parts.
            drawn.sort(Comparator.comparingDouble((DrawRecord r) -> r.translation().z).thenComparing(r -> !r.what.startsWith("player")));
            drawn.forEach(graphics::paint);
        } finally {
            DrawRecord.sink = sink;
            DrawRecord.currentView = view;
            poseStack.m_85849_();
            entity.yBodyRot = bodyRot;
            entity.yRot = yRot;
            entity.xRot = xRot;
            entity.yHeadRot = headRot;
        }
    }
}
