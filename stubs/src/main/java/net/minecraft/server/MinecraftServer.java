// Stand-in for Minecraft's server (dedicated or integrated): listens on 127.0.0.1, logs players in,
// keeps every client's online player list, posts the login event, prints the commands it gets and runs
// "gamemode creative|survival" (it keeps no operator list), carries the mods' payloads, and runs queued
// work on its own thread 20 times a second.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.main.CosmeticSlots;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList();
    private final ServerSocket serverSocket;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public MinecraftServer(int port) throws IOException {
        // Listens on loopback only; Minecraft's binds the configured address, or all addresses.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        daemon("Server thread", () -> {
            while (running) {
                for (Runnable task; (task = tasks.poll()) != null; )
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                // The full sleep follows the tasks, so a loop takes over 50 ms, unlike Minecraft's
                // fixed tick schedule.
                sleep(50);
            }
        });
        daemon("Server listener", () -> {
            while (running) {
                try {
                    accept(serverSocket.accept());
                } catch (IOException e) {
                    return;
                }
            }
        });
        log("Server listening on 127.0.0.1:" + getPort());
    }

    /**
     * Posts no stopping events and saves nothing, unlike Forge's server; sockets close without a
     * disconnect message.
     */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (ServerPlayer player : playerList.getPlayers())
            player.connection.close();
    }

    private void accept(Socket socket) throws IOException {
        Connection connection = new Connection(socket);
        ServerPlayer[] player = new ServerPlayer[1];
        connection.start("Server connection", buf -> handle(connection, player, buf), () -> {
            // No PlayerLoggedOutEvent is posted, unlike Forge.
            if (player[0] != null && playerList.getPlayers().remove(player[0])) {
                log(player[0].getGameProfile().getName() + " left the game");
                execute(this::sendPlayerList);
            }
        });
    }

    /**
     * Runs on the connection's reader thread; the login is done at once so later payloads have their sender.
     * The login event and the player lists follow on the server thread, the lists in order; the event comes
     * first, so what the mods send a joining player is there when its client joins the level.
     */
    private void handle(Connection connection, ServerPlayer[] player, FriendlyByteBuf buf) {
        byte type = buf.readByte();
        if (type == Connection.LOGIN) {
            String name = buf.m_130136_(16);
            // The client's UUID is taken as given and a repeat login keeps both; Minecraft
            // authenticates or derives the UUID, and kicks the older one.
            player[0] = new ServerPlayer(this, connection, new GameProfile(UUID.fromString(buf.m_130136_(36)), name));
            playerList.getPlayers().add(player[0]);
            log(name + " joined the game");
            execute(() -> {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player[0]));
                sendPlayerList();
            });
            return;
        }
        ServerPlayer sender = player[0];
        if (sender == null)
            return;
        switch (type) {
            case Connection.COMMAND -> {
                String command = buf.m_130136_(256);
                execute(() -> {
                    log(sender.getGameProfile().getName() + " issued server command: /" + command);
                    // Only these two exact forms act; Minecraft's also takes adventure, spectator
                    // and a target.
                    if (command.matches("gamemode (creative|survival)")) {
                        boolean creative = command.endsWith("creative");
                        sender.setCreative(creative);
                        sender.connection.send(Connection.GAME_MODE, out -> out.writeBoolean(creative));
                        sender.sendSystemMessage(Component.m_237113_("Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode"));
                    }
                });
            }
            case Connection.CUSTOM -> {
                SimpleChannel channel = NetworkRegistry.channel(buf.m_130136_(256));
                byte[] data = buf.readByteArray();
                if (channel != null)
                    channel.receive(data, NetworkDirection.PLAY_TO_SERVER, sender, this);
            }
            case Connection.COSMETIC -> {
                int slot = buf.readInt();
                String item = buf.m_130136_(256);
                execute(() -> CosmeticSlots.put(false, sender.m_20148_(), slot, item));
            }
            default -> {
            }
        }
    }

    private void sendPlayerList() {
        List<ServerPlayer> players = List.copyOf(playerList.getPlayers());
        for (ServerPlayer target : players)
            target.connection.send(Connection.PLAYERS, buf -> {
                buf.writeVarInt(players.size());
                for (ServerPlayer p : players)
                    buf.m_130072_(p.m_20148_().toString(), 36).m_130072_(p.getGameProfile().getName(), 16);
            });
    }

    private static void log(String message) {
        System.out.println("[Server] " + message);
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
