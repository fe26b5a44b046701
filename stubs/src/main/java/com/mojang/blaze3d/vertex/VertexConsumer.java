// Stand-in for Mojang's VertexConsumer. Nothing is drawn: each piece the game would draw is handed over
// as one draw record (what, the current pose, the overlay).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    void draw(String what, PoseStack pose, int overlay);
}
