/*
 * Owns one SimpleChannel for the mod's packets. The constructor registers each packet class with a
 * fixed index and a supplier of empty instances. Decoding asks the supplier for a fresh packet and
 * fills it from the buffer; handling sends the packet to its client or server method according to
 * the direction the context reports, then marks it handled.
 */
package lain.mods.cos.impl.network;

import java.util.function.Supplier;

import lain.mods.cos.impl.network.packet.PacketEditorData;
import lain.mods.cos.impl.network.packet.PacketSyncCosArmor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's channel. A packet travels as the bytes its writeToBuffer wrote and is rebuilt by its
 * supplier and readFromBuffer; client-bound packets go to handlePacketClient, server-bound ones to
 * handlePacketServer.
 */
public final class NetworkManager {

    /**
     * Every packet implements both handlers; a packet that travels only one way leaves the other
     * empty, as PacketSyncCosArmor does for the server side.
     */
    public interface NetworkPacket {

        void handlePacketClient(NetworkEvent.Context ctx);

        void handlePacketServer(NetworkEvent.Context ctx);

        /**
         * Must read the same fields, in the same order and with the same limits, that
         * writeToBuffer wrote.
         */
        void readFromBuffer(FriendlyByteBuf buf);

        void writeToBuffer(FriendlyByteBuf buf);

    }

    /**
     * Both sides' predicates accept only an identical string, so a client and a server with
     * different values here do not share the channel.
     */
    private static final String VERSION = "1";

    private final SimpleChannel channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("cosmeticarmorreworked", "main"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * The indices must match on client and server, because each message is tagged with its index:
     * 0 is editor data and 1 is slot sync.
     */
    public NetworkManager() {
        register(0, PacketEditorData.class, PacketEditorData.SUPPLIER);
        register(1, PacketSyncCosArmor.class, PacketSyncCosArmor.SUPPLIER);
    }

    /**
     * The supplier is typed as NetworkPacket, so the decoder casts to the registered class; a
     * supplier whose object is not a T would throw ClassCastException while decoding.
     */
    private <T extends NetworkPacket> void register(int index, Class<T> type, Supplier<NetworkPacket> supplier) {
        channel.registerMessage(index, type, NetworkPacket::writeToBuffer, buf -> {
            NetworkPacket packet = supplier.get();
            packet.readFromBuffer(buf);
            return type.cast(packet);
        }, (packet, ctx) -> {
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT)
                packet.handlePacketClient(ctx.get());
            else
                packet.handlePacketServer(ctx.get());
            // Set after the handler returns. Handlers that defer work with enqueueWork have only
            // queued it by this point.
            ctx.get().setPacketHandled(true);
        });
    }

    public void sendToServer(NetworkPacket packet) {
        channel.sendToServer(packet);
    }

    public void sendToAll(NetworkPacket packet) {
        channel.send(PacketDistributor.ALL.noArg(), packet);
    }

    public void sendTo(NetworkPacket packet, ServerPlayer player) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

}
