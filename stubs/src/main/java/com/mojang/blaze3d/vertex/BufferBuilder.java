// Stand-in for Mojang's BufferBuilder: holds the draw records of its buffer source until it is flushed;
// a flush stamps them with the shader colour of that moment and hands them to DrawRecord.sink.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

public class BufferBuilder {
    private final List<DrawRecord> pending = new ArrayList<>();

    public BufferBuilder(int capacity) {
    }

    public void add(String what, PoseStack pose, int overlay) {
        pending.add(new DrawRecord(what, pose.m_85850_().m_252922_(), overlay));
    }

    public void flush() {
        float[] c = RenderSystem.getShaderColor();
        int color = channel(c[3]) << 24 | channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]);
        List<DrawRecord> records = new ArrayList<>(pending);
        pending.clear();
        for (DrawRecord record : records) {
            record.color = color;
            if (DrawRecord.sink != null)
                DrawRecord.sink.accept(record);
        }
    }

    private static int channel(float value) {
        return Math.round(Math.max(0F, Math.min(1F, value)) * 255F);
    }
}
