// Stand-in for Minecraft's ClientPacketListener: the client's side of the game connection. It joins the
// level when the server's first player list arrives, keeps the online player list (and the other players
// in the level), prints chat, sends commands, takes the game mode the server sets and carries the mods'
// payloads.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localProfile;
    private final Map<UUID, PlayerInfo> playerInfo = new ConcurrentHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localProfile = localProfile;
    }

    public Connection getConnection() {
        return connection;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfo.values();
    }

    /** sendCommand */
    public void m_246623_(String command) {
        connection.send(Connection.COMMAND, buf -> buf.m_130072_(command, 256));
    }

    public void sendCustom(String channel, byte[] data) {
        connection.sendCustom(channel, data);
    }

    /** Runs on the connection's reader thread. */
    public void handle(FriendlyByteBuf buf) {
        switch (buf.readByte()) {
            case Connection.PLAYERS -> {
                Map<UUID, GameProfile> online = new LinkedHashMap<>();
                for (int i = buf.readVarInt(); i > 0; i--) {
                    UUID id = UUID.fromString(buf.m_130136_(36));
                    online.put(id, new GameProfile(id, buf.m_130136_(16)));
                }
                minecraft.execute(() -> updatePlayers(online));
            }
            case Connection.CHAT -> {
                String text = buf.m_130136_(32767);
                minecraft.execute(() -> System.out.println("[CHAT] " + text));
            }
            case Connection.GAME_MODE -> {
                boolean creative = buf.readBoolean();
                minecraft.execute(() -> minecraft.f_91074_.setCreative(creative));
            }
            case Connection.CUSTOM -> {
                SimpleChannel channel = NetworkRegistry.channel(buf.m_130136_(256));
                byte[] data = buf.readByteArray();
                if (channel != null)
                    channel.receive(data, NetworkDirection.PLAY_TO_CLIENT, null, minecraft::execute);
            }
            default -> {
            }
        }
    }

    private void updatePlayers(Map<UUID, GameProfile> online) {
        playerInfo.keySet().retainAll(online.keySet());
        online.forEach((id, profile) -> playerInfo.computeIfAbsent(id, key -> new PlayerInfo(profile)));
        ClientLevel level = minecraft.f_91073_;
        // In the game the local player is set up when the server's login packet arrives; here the
        // first player list does it.
        if (minecraft.f_91074_ == null) {
            minecraft.f_91074_ = new LocalPlayer(level, localProfile, this);
            level.players().add(minecraft.f_91074_);
            System.out.println(localProfile.getName() + " joined the game");
        }
        // The game adds and removes other players through entity spawn and removal packets, not
        // the player list; here the level simply follows the online list, always keeping the local
        // player.
        level.players().removeIf(p -> p != minecraft.f_91074_ && !online.containsKey(p.m_20148_()));
        for (GameProfile profile : online.values())
            if (level.players().stream().noneMatch(p -> p.m_20148_().equals(profile.getId())))
                level.players().add(new RemotePlayer(level, profile));
    }
}
