// Stand-in for Minecraft's client (SRG names where the mod uses them): the local player and level, the
// open screen, the renderers, the window, the key mappings, the connection and the main-thread task queue.
// A tick runs the queued work and posts Forge's ClientTickEvent; a frame renders every player in the
// level in third person and the first-person hands, and prints the draw records.
package net.minecraft.client;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.Connection;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    public static final int FULL_BRIGHT = 15728880;
    private static Minecraft instance;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** screen */
    public Screen f_91080_;
    public final Font font = new Font();
    public final ItemRenderer itemRenderer = new ItemRenderer();
    public final GameRenderer gameRenderer;
    public final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Window window = new Window();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private ClientPacketListener connection;

    public Minecraft() {
        ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
        gameRenderer = new GameRenderer(itemInHandRenderer);
        entityRenderDispatcher = new EntityRenderDispatcher(itemInHandRenderer);
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    /** Queues work for the client thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        // Unlike the game, which runs a task at once when execute is called on the client thread,
        // this stub always queues it until the next runTick.
        tasks.add(task);
    }

    /** setScreen: the new screen gets its fields set and is initialised. */
    public void m_91152_(Screen screen) {
        // Unlike the game, the screen being replaced does not get its removed hook called here;
        // only the new screen is initialised.
        f_91080_ = screen;
        if (screen != null)
            screen.m_6575_(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    public void resize(int width, int height) {
        window.setSize(width, height);
        if (f_91080_ != null)
            f_91080_.m_6575_(this, width, height);
    }

    /** Connects to a server and logs in; the player joins when the server's player list arrives. */
    public void connect(String host, int port, String username) throws IOException {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        Connection c = new Connection(new Socket(host, port));
        f_91073_ = new ClientLevel();
        connection = new ClientPacketListener(this, c, profile);
        c.start("Client connection", connection::handle, () -> execute(() -> System.out.println("Disconnected")));
        c.send(Connection.LOGIN, buf -> buf.m_130072_(username, 16).m_130072_(profile.getId().toString(), 36));
    }

    public void disconnect() {
        if (connection != null)
            connection.getConnection().close();
    }

    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; )
            task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null)
            for (AbstractClientPlayer player : f_91073_.players())
                player.tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void renderScreen(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_91080_ != null)
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0F);
    }

    public void renderFrame() {
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new BufferBuilder(256));
        DrawRecord.sink = System.out::println;
        System.out.println("frame");
        try {
            for (AbstractClientPlayer player : f_91073_.players()) {
                entityRenderDispatcher.render(player, 0F, new PoseStack(), buffers, FULL_BRIGHT);
                buffers.endBatch();
            }
            if (f_91074_ != null) {
                DrawRecord.currentView = "first";
                DrawRecord.currentOwner = f_91074_.getGameProfile().getName();
                gameRenderer.renderHand(0F, f_91074_, buffers, FULL_BRIGHT);
            }
        } finally {
            DrawRecord.sink = null;
            DrawRecord.currentView = "third";
            DrawRecord.currentOwner = "-";
        }
    }
}
