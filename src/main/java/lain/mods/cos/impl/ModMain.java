package lain.mods.cos.impl;

import lain.mods.cos.impl.client.MultiCosmeticArmorLayer;
import lain.mods.cos.impl.network.NetworkManager;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The mod's start, built by the loader: it makes the shared objects and, on the client, the render hooks.
 */
@Mod("cosmeticarmorreworked")
public final class ModMain {

    public ModMain() {
        ModObjects.invMan = new InventoryManager();
        ModObjects.network = new NetworkManager();
        if (FMLEnvironment.dist == Dist.CLIENT)
            MultiCosmeticArmorLayer.register();
    }

}
