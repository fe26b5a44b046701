// Stand-in for Minecraft's LocalPlayer: the player of this client, with its server connection; chat
// messages to it are printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[CHAT] " + message.getString());
    }
}
