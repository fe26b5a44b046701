package lain.mods.cos.impl;

import lain.mods.cos.impl.network.NetworkManager;

/**
 * The mod's shared objects, set when the mod is constructed. The editor code reaches both fields by
 * name, so they are public, static and declared here.
 */
public final class ModObjects {

    public static NetworkManager network;
    public static InventoryManager invMan;

    private ModObjects() {
    }

}
