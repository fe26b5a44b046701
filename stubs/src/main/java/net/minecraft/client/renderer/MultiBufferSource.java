// Stand-in for Minecraft's MultiBufferSource. getBuffer hands out a consumer that records draws under a
// render-type label; BufferSource.endBatch flushes them (see BufferBuilder).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(String renderType);

    static BufferSource immediate(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;

        protected BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer getBuffer(String renderType) {
            return (what, pose, overlay) -> builder.add(what.isEmpty() ? renderType : renderType + " " + what, pose, overlay);
        }

        public void endBatch() {
            builder.flush();
        }
    }
}
