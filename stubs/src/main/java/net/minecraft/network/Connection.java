// Stand-in for Minecraft's Connection: the game's connection over a loopback TCP socket. Each frame is a
// length, a type byte and a body written with FriendlyByteBuf; a reader thread hands received frames on.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

public class Connection {
    public static final byte LOGIN = 0, PLAYERS = 1, CHAT = 2, COMMAND = 3, CUSTOM = 4, COSMETIC = 5, GAME_MODE = 6;

    private final Socket socket;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** Starts the reader thread: each frame goes to the handler; onClose runs when the socket closes. */
    public void start(String name, Consumer<FriendlyByteBuf> handler, Runnable onClose) {
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    try {
                        handler.accept(new FriendlyByteBuf(Unpooled.wrappedBuffer(frame)));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException closed) {
                onClose.run();
            }
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(byte type, Consumer<FriendlyByteBuf> body) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type);
        body.accept(buf);
        byte[] frame = buf.toByteArray();
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void sendCustom(String channel, byte[] data) {
        send(CUSTOM, buf -> buf.m_130072_(channel, 256).writeByteArray(data));
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
