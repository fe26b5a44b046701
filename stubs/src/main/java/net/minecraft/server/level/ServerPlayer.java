// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection; system messages
// go to its client's chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final Connection connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, Connection connection, GameProfile profile) {
        super(new Level(), profile);
        this.server = server;
        this.connection = connection;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        connection.send(Connection.CHAT, buf -> buf.m_130072_(message.getString(), 32767));
    }
}
