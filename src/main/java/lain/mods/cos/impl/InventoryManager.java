package lain.mods.cos.impl;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lain.mods.cos.impl.inventory.InventoryCosArmor;
import lain.mods.cos.impl.network.packet.PacketSyncCosArmor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps every player's cosmetic inventory, made on first use: the client's copy and the server's copy are
 * separate, as they are when client and server run in one process. When a slot of a player's server copy
 * changes, the server sends that player's slots to the other clients (its own client has set its copy
 * already, and an echo could undo a newer change there); a player who joins gets the slots of every player
 * online.
 */
@Mod.EventBusSubscriber(modid = "cosmeticarmorreworked")
public final class InventoryManager {

    private final Map<UUID, InventoryCosArmor> client = new ConcurrentHashMap<>();
    private final Map<UUID, InventoryCosArmor> server = new ConcurrentHashMap<>();
    private final Set<UUID> changed = ConcurrentHashMap.newKeySet();

    public InventoryCosArmor getCosArmorInventoryClient(UUID uuid) {
        return client.computeIfAbsent(uuid, key -> new InventoryCosArmor());
    }

    public InventoryCosArmor getCosArmorInventory(UUID uuid) {
        return server.computeIfAbsent(uuid, key -> new InventoryCosArmor(() -> changed(key)));
    }

    /** One send for all the changes of the server's current work, such as a whole preset's slots. */
    private void changed(UUID uuid) {
        MinecraftServer current = ServerLifecycleHooks.getCurrentServer();
        if (changed.add(uuid))
            current.execute(() -> {
                changed.remove(uuid);
                PacketSyncCosArmor packet = new PacketSyncCosArmor(uuid, getCosArmorInventory(uuid));
                for (ServerPlayer player : current.getPlayerList().getPlayers())
                    if (!player.m_20148_().equals(uuid))
                        ModObjects.network.sendTo(packet, player);
            });
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        ServerPlayer joined = (ServerPlayer) event.getEntity();
        for (ServerPlayer player : joined.m_20194_().getPlayerList().getPlayers())
            ModObjects.network.sendTo(new PacketSyncCosArmor(player.m_20148_(), ModObjects.invMan.getCosArmorInventory(player.m_20148_())), joined);
    }

}
