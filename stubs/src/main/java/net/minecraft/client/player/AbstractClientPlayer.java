// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its skin model
// ("default" or "slim", from the id as the game's default skins do).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public String getModelName() {
        return (m_20148_().hashCode() & 1) == 1 ? "slim" : "default";
    }
}
