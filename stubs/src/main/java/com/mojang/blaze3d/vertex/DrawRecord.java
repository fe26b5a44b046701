// Part of the stand-in game only (the game has no such class): what the stand-in records instead of
// drawing. Each record holds what was drawn, whose render it belongs to, the view, the pose matrix, the
// overlay and, once flushed, the shader colour.
package com.mojang.blaze3d.vertex;

import java.util.Locale;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DrawRecord {
    /** Where flushed records go: printed by a frame, painted by a GUI preview, or dropped when null. */
    public static Consumer<DrawRecord> sink;
    /** The view and the player being rendered, set by the renderer around each render. */
    public static String currentView = "third", currentOwner = "-";

    public final String view, owner, what;
    public final Matrix4f pose;
    public final int overlay;
    public int color = -1;

    DrawRecord(String what, Matrix4f pose, int overlay) {
        this.view = currentView;
        this.owner = currentOwner;
        this.what = what;
        this.pose = new Matrix4f(pose);
        this.overlay = overlay;
    }

    public Vector3f translation() {
        return pose.getTranslation(new Vector3f());
    }

    /** XYZ Euler angles in degrees. */
    public Vector3f rotation() {
        Vector3f e = pose.getNormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
        return e.mul((float) (180.0 / Math.PI));
    }

    public Vector3f scale() {
        return pose.getScale(new Vector3f());
    }

    @Override
    public String toString() {
        Vector3f t = translation(), r = rotation(), s = scale();
        return String.format(Locale.ROOT, "draw %s %s %s t=(%.3f,%.3f,%.3f) r=(%.1f,%.1f,%.1f) s=(%.3f,%.3f,%.3f) color=%08X overlay=%d",
                view, owner, what, t.x, t.y, t.z, r.x + 0F, r.y + 0F, r.z + 0F, s.x, s.y, s.z, color, overlay);
    }
}
