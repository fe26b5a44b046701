// Stand-in for Minecraft's EntityRenderDispatcher: the "default" and "slim" player renderers; rendering a
// player goes through the renderer of its skin model, with the player named on its draw records.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

public class EntityRenderDispatcher {
    private final Map<String, PlayerRenderer> playerRenderers = new LinkedHashMap<>();

    public EntityRenderDispatcher(ItemInHandRenderer itemInHandRenderer) {
        playerRenderers.put("default", new PlayerRenderer(itemInHandRenderer, false));
        playerRenderers.put("slim", new PlayerRenderer(itemInHandRenderer, true));
    }

    public Map<String, PlayerRenderer> getSkinMap() {
        return playerRenderers;
    }

    public PlayerRenderer getRenderer(AbstractClientPlayer player) {
        // An unknown model name gives null here; Minecraft falls back to the "default" renderer.
        return playerRenderers.get(player.getModelName());
    }

    public void render(AbstractClientPlayer player, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        String previous = DrawRecord.currentOwner;
        DrawRecord.currentOwner = player.getGameProfile().getName();
        try {
            getRenderer(player).render(player, player.yRot, partialTick, pose, buffers, light);
        } finally {
            DrawRecord.currentOwner = previous;
        }
    }
}
