// Stand-in for Minecraft's BlockRenderDispatcher: drawing a single block records one draw.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        buffers.getBuffer("block " + state.getBlock()).draw("", pose, overlay);
    }
}
