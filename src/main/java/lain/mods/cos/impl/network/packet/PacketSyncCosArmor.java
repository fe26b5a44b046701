/*
 * Carries one player's UUID and all of its cosmetic slots across the channel. On the server the
 * packet wraps that player's live server inventory and reads from it only while encoding. On the
 * client, decoding fills the packet's own fresh inventory, and the handler copies every slot from
 * it into the client copy kept by InventoryManager.
 */
package lain.mods.cos.impl.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import lain.mods.cos.impl.ModObjects;
import lain.mods.cos.impl.inventory.InventoryCosArmor;
import lain.mods.cos.impl.network.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's cosmetic slots, item and skin flag, from the server's copy to the client's copy of that player.
 */
public final class PacketSyncCosArmor implements NetworkManager.NetworkPacket {

    public static final Supplier<NetworkManager.NetworkPacket> SUPPLIER = PacketSyncCosArmor::new;

    private UUID uuid;
    /**
     * Only the no-argument constructor keeps this instance, whose change callback does nothing. It
     * is the target that readFromBuffer fills.
     */
    private InventoryCosArmor inventory = new InventoryCosArmor();

    public PacketSyncCosArmor() {
    }

    public PacketSyncCosArmor(UUID uuid, InventoryCosArmor inventory) {
        this.uuid = uuid;
        this.inventory = inventory;
    }

    @Override
    public void handlePacketClient(NetworkEvent.Context ctx) {
        // The copy runs on the game thread, not the network thread that decoded the packet.
        ctx.enqueueWork(() -> {
            InventoryCosArmor target = ModObjects.invMan.getCosArmorInventoryClient(uuid);
            // All 48 slots are copied, empty ones included, so a slot cleared on the server is
            // also cleared here.
            for (int slot = 0; slot < InventoryCosArmor.SLOTS; slot++) {
                target.setStackInSlot(slot, inventory.getStackInSlot(slot));
                target.setSkinArmor(slot, inventory.isSkinArmor(slot));
            }
        });
    }

    @Override
    public void handlePacketServer(NetworkEvent.Context ctx) {
    }

    @Override
    public void readFromBuffer(FriendlyByteBuf buf) {
        // The 36-character limit fits the canonical UUID text (32 hex digits and 4 hyphens) and
        // matches the limit used in writeToBuffer.
        uuid = UUID.fromString(buf.m_130136_(36));
        for (int slot = 0; slot < InventoryCosArmor.SLOTS; slot++) {
            // The skin flag is read before the stack, mirroring the write order slot by slot.
            inventory.setSkinArmor(slot, buf.readBoolean());
            inventory.setStackInSlot(slot, buf.m_130267_());
        }
    }

    @Override
    public void writeToBuffer(FriendlyByteBuf buf) {
        buf.m_130072_(uuid.toString(), 36);
        for (int slot = 0; slot < InventoryCosArmor.SLOTS; slot++) {
            buf.writeBoolean(inventory.isSkinArmor(slot));
            buf.m_130055_(inventory.getStackInSlot(slot));
        }
    }

}
