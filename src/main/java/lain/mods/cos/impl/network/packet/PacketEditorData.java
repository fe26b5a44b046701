/*
 * Carries an integer type code and two strings, a uuid and a data payload, between client and
 * server, and routes each received packet by that code. On the client, code 5 goes to the share
 * handler and code 2 to the editor runtime. On the server, codes 3 and above go to the feature
 * handler, while 0 and 1 become an editor update or request for the sender.
 */
package lain.mods.cos.impl.network.packet;

import java.util.function.Supplier;

import lain.mods.cos.impl.client.editor.CosmerRioFeatures270;
import lain.mods.cos.impl.client.editor.CosmeticEditorRuntime;
import lain.mods.cos.impl.network.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class PacketEditorData implements NetworkManager.NetworkPacket {

    /**
     * Builds empty instances for readFromBuffer to fill.
     */
    public static final Supplier<NetworkManager.NetworkPacket> SUPPLIER = PacketEditorData::new;

    private int type;
    private String uuid = "";
    private String data = "";

    public PacketEditorData() {
    }

    public PacketEditorData(int type, String data) {
        this.type = type;
        this.data = data == null ? "" : data;
    }

    /**
     * Fixes the type at 2, the code the client routes to the editor runtime.
     */
    public PacketEditorData(String uuid, String data) {
        this.type = 2;
        this.uuid = uuid == null ? "" : uuid;
        this.data = data == null ? "" : data;
    }

    public PacketEditorData(int type, String uuid, String data) {
        this.type = type;
        this.uuid = uuid == null ? "" : uuid;
        this.data = data == null ? "" : data;
    }

    @Override
    public void handlePacketClient(NetworkEvent.Context ctx) {
        if (type == 5) {
            // Runs directly in the handler call, without enqueueWork, unlike type 2.
            CosmerRioFeatures270.clientReceiveShare(uuid, data);
        } else if (type == 2) {
            ctx.enqueueWork(() -> CosmeticEditorRuntime.receiveNetwork(uuid, data));
        }
    }

    @Override
    public void handlePacketServer(NetworkEvent.Context ctx) {
        // Checked first, so codes 0 and 1 are only reached below 3; negative codes match nothing
        // and are dropped.
        if (type >= 3) {
            CosmerRioFeatures270.serverPacket(ctx, type, uuid, data);
            return;
        }
        if (type == 0)
            ctx.enqueueWork(() -> CosmeticEditorRuntime.serverUpdate(ctx.getSender(), data));
        else if (type == 1)
            ctx.enqueueWork(() -> CosmeticEditorRuntime.serverRequest(ctx.getSender()));
    }

    @Override
    public void readFromBuffer(FriendlyByteBuf buf) {
        // writeByte keeps only the low eight bits and readByte sign-extends them, so a type of 200
        // arrives as -56.
        type = buf.readByte();
        uuid = buf.m_130136_(64);
        data = buf.m_130136_(0x100000);
    }

    @Override
    public void writeToBuffer(FriendlyByteBuf buf) {
        // The field order must match readFromBuffer exactly.
        buf.writeByte(type);
        buf.m_130072_(uuid, 64);
        buf.m_130072_(data, 0x100000);
    }

}
