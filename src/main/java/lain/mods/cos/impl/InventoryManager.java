package lain.mods.cos.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lain.mods.cos.impl.inventory.InventoryCosArmor;

/**
 * Keeps every player's cosmetic inventory, made on first use: the client's copy and the server's copy are
 * separate, as they are when client and server run in one process.
 */
public final class InventoryManager {

    private final Map<UUID, InventoryCosArmor> client = new ConcurrentHashMap<>();
    private final Map<UUID, InventoryCosArmor> server = new ConcurrentHashMap<>();

    public InventoryCosArmor getCosArmorInventoryClient(UUID uuid) {
        return client.computeIfAbsent(uuid, key -> new InventoryCosArmor());
    }

    public InventoryCosArmor getCosArmorInventory(UUID uuid) {
        return server.computeIfAbsent(uuid, key -> new InventoryCosArmor());
    }

}
