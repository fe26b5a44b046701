// Stand-in for Minecraft's ModelPart: a named part with its pivot pose, visibility and children. Rendering
// a visible part records one draw at its pose, then its children.
package net.minecraft.client.model.geom;

import java.util.Map;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;
    private final String name;
    private final Map<String, ModelPart> children;

    public ModelPart(String name, Map<String, ModelPart> children) {
        this.name = name;
        this.children = children;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
    }

    /** translateAndRotate */
    public void m_104299_(PoseStack pose) {
        pose.m_85837_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0F || yRot != 0F || zRot != 0F)
            pose.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        if (!visible)
            return;
        pose.m_85836_();
        m_104299_(pose);
        // The game writes each cube's vertices to the consumer; this stub records one named draw
        // per visible part and ignores the light value.
        consumer.draw(name, pose, overlay);
        for (ModelPart child : children.values())
            child.render(pose, consumer, light, overlay);
        pose.m_85849_();
    }
}
