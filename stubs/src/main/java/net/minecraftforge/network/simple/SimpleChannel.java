// Stand-in for Forge's SimpleChannel. A message travels as the bytes its encoder wrote, inside a custom
// payload frame of the game connection, and is decoded and handled on the other side.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Registration<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final String name;
    private final Map<Integer, Registration<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name.toString();
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Registration<M> registration = new Registration<>(index, encoder, decoder, handler);
        byIndex.put(index, registration);
        byType.put(type, registration);
    }

    public <M> void sendToServer(M message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.getConnection() == null)
            throw new IllegalStateException("Not connected to a server");
        mc.getConnection().sendCustom(name, encode(message));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] data = encode(message);
        for (ServerPlayer player : target.players().get())
            player.connection.sendCustom(name, data);
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null)
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(registration.index);
        registration.encoder.accept(message, buf);
        return buf.toByteArray();
    }

    /** Called by the connection's reader thread with a payload of this channel. */
    @SuppressWarnings("unchecked")
    public void receive(byte[] data, NetworkDirection direction, ServerPlayer sender, Executor mainThread) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        // The index comes back as a signed byte, so in this stub a message registered above 127
        // reads as negative and is dropped on receipt, while Forge reads its discriminator as an
        // unsigned byte.
        Registration<Object> registration = (Registration<Object>) byIndex.get((int) buf.readByte());
        if (registration == null)
            return;
        Object message = registration.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, mainThread);
        registration.handler.accept(message, () -> context);
    }
}
