// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates (NO_OVERLAY draws no hurt tint).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 655360;

    private OverlayTexture() {
    }
}
