// Stand-in for Minecraft's GameRenderer: holds the item-in-hand renderer and draws the first-person hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;

public class GameRenderer {
    private final ItemInHandRenderer itemInHandRenderer;

    public GameRenderer(ItemInHandRenderer itemInHandRenderer) {
        this.itemInHandRenderer = itemInHandRenderer;
    }

    public void renderHand(float partialTick, AbstractClientPlayer player, MultiBufferSource.BufferSource buffers, int light) {
        itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), buffers, player, light);
    }
}
