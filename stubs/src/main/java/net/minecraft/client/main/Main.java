// Stand-in for Minecraft's client start: net.minecraft.client.main.Main --username NAME [--server HOST:PORT]
// [--port PORT] [--script FILE], run in its game directory. It loads the mods as Forge does, posts the
// mod-bus setup events, starts an integrated server on 127.0.0.1 unless --server is given, joins, and then
// runs the script's commands (from --script FILE or standard input), one a line:
//   tick N | frame | key KEY | press KEY | release KEY | type TEXT | click X Y [BUTTON]
//   drag X1 Y1 X2 Y2 [BUTTON] | move X Y | size W H | shot FILE.png | bind NAME KEY | cos SLOT ITEM
//   command TEXT | quit
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class Main {
    private static final Map<String, Integer> KEY_NAMES = Map.ofEntries(Map.entry("ESCAPE", 256), Map.entry("ESC", 256),
            Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261),
            Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("KP_ENTER", 335),
            Map.entry("SPACE", 32), Map.entry("SHIFT", 340), Map.entry("LEFT_SHIFT", 340), Map.entry("RIGHT_SHIFT", 344),
            Map.entry("CTRL", 341), Map.entry("LEFT_CONTROL", 341), Map.entry("RIGHT_CONTROL", 345), Map.entry("ALT", 342));

    private final Minecraft minecraft;
    private final MinecraftServer integratedServer;
    private double mouseX, mouseY;
    private int heldButton = -1;
    private long nextTick = System.nanoTime();
    private boolean running = true;

    private Main(Minecraft minecraft, MinecraftServer integratedServer) {
        this.minecraft = minecraft;
        this.integratedServer = integratedServer;
    }

    /**
     * Unlike the game's Main, which opens a window and runs its own render loop until the player
     * quits, this one feeds script lines to run until quit or the end of input. It then stops the
     * client and any integrated server and exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        Main client = start(args);
        String script = option(args, "--script", null);
        try (BufferedReader in = script != null ? Files.newBufferedReader(Path.of(script))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; client.running && (line = in.readLine()) != null; )
                client.run(line);
        }
        client.stop();
        System.exit(0);
    }

    /** Starts the client: mods, setup events, the integrated server unless --server is given, and the join. */
    public static Main start(String... args) throws Exception {
        String username = option(args, "--username", "Player"), server = option(args, "--server", null);
        int port = Integer.parseInt(option(args, "--port", "0"));
        Minecraft minecraft = new Minecraft();
        ModLoader.loadMods(Dist.CLIENT);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterKeyMappingsEvent(minecraft.keyMappings));
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.entityRenderDispatcher.getSkinMap()));
        MinecraftServer integrated = null;
        String host = "127.0.0.1";
        if (server == null) {
            integrated = new MinecraftServer(port);
            integrated.start();
            port = integrated.getPort();
        } else {
            host = server.substring(0, server.lastIndexOf(':'));
            port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        }
        minecraft.connect(host, port, username);
        Main client = new Main(minecraft, integrated);
        for (int i = 0; minecraft.f_91074_ == null; i++) {
            if (i == 200)
                throw new IllegalStateException("The server did not let " + username + " join");
            client.tick(1);
        }
        return client;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Runs one script line and returns what it printed (also printed as usual). */
    public String run(String line) {
        PrintStream original = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                copy.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                copy.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            execute(line.trim());
        } catch (Exception e) {
            System.out.println("Error: " + e);
        } finally {
            System.out.flush();
            System.setOut(original);
        }
        return copy.toString(StandardCharsets.UTF_8);
    }

    public void stop() {
        running = false;
        minecraft.disconnect();
        if (integratedServer != null)
            integratedServer.stop();
    }

    private void execute(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#"))
            return;
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> tick(Integer.parseInt(a[1]));
            case "frame" -> minecraft.renderFrame();
            case "key" -> {
                key(code(a[1]), true);
                key(code(a[1]), false);
            }
            case "press" -> key(code(a[1]), true);
            case "release" -> key(code(a[1]), false);
            case "type" -> {
                Screen screen = minecraft.f_91080_;
                for (char c : line.substring(line.indexOf(' ') + 1).toCharArray())
                    if (screen != null)
                        screen.m_5534_(c, modifiers());
            }
            case "click" -> {
                move(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                button(button, true);
                button(button, false);
            }
            case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                    a.length > 5 ? Integer.parseInt(a[5]) : 0);
            case "move" -> move(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "size" -> minecraft.resize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "shot" -> shot(a[1]);
            case "bind" -> bind(a[1], code(a[2]));
            case "cos" -> {
                int slot = Integer.parseInt(a[1]);
                CosmeticSlots.put(true, minecraft.f_91074_.m_20148_(), slot, a[2]);
                minecraft.getConnection().getConnection().send(Connection.COSMETIC, buf -> buf.writeInt(slot).m_130072_(a[2], 256));
            }
            case "command" -> minecraft.getConnection().m_246623_(line.substring(line.indexOf(' ') + 1));
            case "quit" -> running = false;
            default -> System.out.println("Unknown command: " + a[0]);
        }
        if (!a[0].equals("tick"))
            renderScreen();
    }

    /** Runs client ticks at 20 a second, drawing the open screen after each as the game's frames do. */
    public void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0)
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            // When a tick runs late, the game's timer catches up by running up to ten ticks in one
            // frame; here the lateness is dropped instead. For example, if the clock is 120 ms
            // past nextTick, max picks now minus 50 ms, so nextTick becomes now: the next tick is
            // not delayed, but the lost ticks never run.
            nextTick = Math.max(nextTick, System.nanoTime() - 50_000_000L) + 50_000_000L;
            minecraft.runTick();
            renderScreen();
        }
    }

    /**
     * The game's keyboard handler also passes releases on, to the screen's keyReleased and by
     * clearing the key mapping's down state; here a release only updates the GLFW key state.
     */
    private void key(int key, boolean down) {
        GLFW.setKey(key, down);
        if (!down)
            return;
        if (minecraft.f_91080_ != null)
            minecraft.f_91080_.m_7933_(key, 0, modifiers());
        else
            for (KeyMapping mapping : minecraft.keyMappings)
                if (mapping.getKey() == key)
                    mapping.click();
    }

    private static int modifiers() {
        // The game takes these bits from the GLFW callback, where Alt covers both Alt keys and
        // Super, Caps Lock and Num Lock add more bits; here only left Alt (342) sets 4, and no
        // other bits are made.
        return (GLFW.glfwGetKey(1L, 340) + GLFW.glfwGetKey(1L, 344) > 0 ? 1 : 0) | (GLFW.glfwGetKey(1L, 341) + GLFW.glfwGetKey(1L, 345) > 0 ? 2 : 0)
                | (GLFW.glfwGetKey(1L, 342) > 0 ? 4 : 0);
    }

    private void move(double x, double y) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        Screen screen = minecraft.f_91080_;
        if (screen == null)
            return;
        screen.m_94757_(x, y);
        if (heldButton >= 0)
            screen.m_7979_(x, y, heldButton, dx, dy);
    }

    private void button(int button, boolean down) {
        GLFW.setMouseButton(button, down);
        heldButton = down ? button : -1;
        Screen screen = minecraft.f_91080_;
        if (screen != null && down)
            screen.m_6375_(mouseX, mouseY, button);
        else if (screen != null)
            screen.m_6348_(mouseX, mouseY, button);
        renderScreen();
    }

    private void drag(double x1, double y1, double x2, double y2, int button) {
        move(x1, y1);
        button(button, true);
        int steps = (int) Math.max(1, Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 4));
        for (int i = 1; i <= steps; i++) {
            move(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            renderScreen();
        }
        button(button, false);
    }

    private void bind(String name, int key) {
        for (KeyMapping mapping : minecraft.keyMappings)
            if (mapping.getName().equals(name)) {
                mapping.setKey(key);
                System.out.println("bound " + name + " to " + key);
                return;
            }
        System.out.println("Unknown key mapping " + name);
    }

    /** The game draws the open screen every frame; so does the stand-in, after each input and tick. */
    private void renderScreen() {
        if (minecraft.f_91080_ != null)
            draw();
    }

    private BufferedImage draw() {
        BufferedImage image = new BufferedImage(minecraft.m_91268_().getGuiScaledWidth(), minecraft.m_91268_().getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        graphics.m_280509_(0, 0, image.getWidth(), image.getHeight(), 0xFF3A4A5A);
        minecraft.renderScreen(graphics, (int) mouseX, (int) mouseY);
        return image;
    }

    private void shot(String file) throws Exception {
        ImageIO.write(draw(), "png", new File(file));
        System.out.println("shot " + file + (minecraft.f_91080_ == null ? " (no screen open)" : ""));
    }

    private static int code(String key) {
        String name = key.toUpperCase();
        if (name.matches("-?\\d+") && name.length() > 1)
            return Integer.parseInt(name);
        if (name.length() == 1)
            return name.charAt(0);
        if (name.matches("F\\d+"))
            return 289 + Integer.parseInt(name.substring(1));
        Integer code = KEY_NAMES.get(name);
        if (code == null)
            throw new IllegalArgumentException("Unknown key " + key);
        return code;
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals(name))
                return args[i + 1];
        return fallback;
    }
}
