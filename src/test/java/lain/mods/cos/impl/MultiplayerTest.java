/*
 * Runs a dedicated server and two extra clients as child JVMs, each in its own directory under
 * multiplayer/, while Alpha runs in this JVM; the server and Alpha last for the whole class. Beta
 * and Gamma join inside try blocks and quit when the block ends, so Gamma joins only after Beta
 * has left, and Alpha's data must reach it from the server at login. Child processes are watched
 * only through the text of their output, polled by await.
 */
package lain.mods.cos.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

/**
 * A dedicated server and clients in their own game directories, as players run them: Alpha in this JVM,
 * Beta and Gamma as processes driven through standard input.
 */
class MultiplayerTest {

    private static final Path ROOT = Path.of("multiplayer");
    private static GameProcess server;
    private static String address;
    private static Main alpha;

    @BeforeAll
    static void start() throws Exception {
        GameTest.reset();
        GameTest.deleteTree(ROOT);
        int port;
        // Port 0 asks the operating system for a free port; the socket is closed again so that the
        // server can bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        address = "127.0.0.1:" + port;
        server = new GameProcess("server", "net.minecraft.server.Main", "--port", Integer.toString(port));
        // Null commands make await only wait for the server's startup line.
        server.await("Server listening", null);
        alpha = Main.start("--username", "Alpha", "--server", address);
        // Gives Alpha ten ticks to connect before any test starts.
        alpha.run("tick 10");
    }

    @AfterAll
    static void stop() {
        alpha.stop();
        server.close();
    }

    private static void click(int x, int y) {
        alpha.run("click " + GameTest.at(x, y));
    }

    /** Runs Alpha's ticks until its output holds the text. */
    private static void alphaAwaits(String text) {
        StringBuilder output = new StringBuilder();
        // Up to 100 rounds of two ticks each, 200 ticks in all; the assertion prints everything
        // collected if the text never appears.
        for (int i = 0; i < 100 && output.indexOf(text) < 0; i++)
            output.append(alpha.run("tick 2"));
        assertTrue(output.indexOf(text) >= 0, output.toString());
    }

    private static GameProcess join(String name) throws IOException {
        return new GameProcess(name, "net.minecraft.client.main.Main", "--username", name, "--server", address);
    }

    @Test
    void anEditReachesThePlayersOnlineAndOneJoiningLater() throws Exception {
        alpha.run("key K");
        alpha.run("tick 1");
        click(127, 41); // paint
        // From 26 to 58 in steps of 16 covers three cells, the three painted blocks that Beta
        // later counts.
        alpha.run("drag " + GameTest.at(26, 110) + " " + GameTest.at(58, 110));
        // Each short tick run lets ClientEvents' per-tick network step run before the next edit.
        alpha.run("tick 3");
        click(47, 41); // transform
        click(109, 68); // canvas as target
        alpha.run("tick 3");
        click(276, 142); // position X +
        alpha.run("tick 3");
        alpha.run("key ESCAPE");
        alpha.run("tick 10");
        try (GameProcess beta = join("Beta")) {
            // The commands are resent on every poll until Beta's frame output shows the last of
            // the three cells.
            String frame = beta.await("third Alpha block minecraft:white_concrete t=(-0.463,", "tick 20\nframe"); // the last of the three cells
            assertEquals(3, GameTest.draws(frame, "third Alpha block minecraft:white_concrete", "color=FFFF4040").size(), frame);
            assertTrue(frame.contains("third Alpha block minecraft:white_concrete t=(-0.613,"), frame);
        }
        // The server keeps Alpha's editor data in its own config directory, which is where a
        // player joining later gets it from.
        assertTrue(Files.exists(ROOT.resolve("server/config/cosmeticarmorreworked/editor/server/" + GameTest.offlineUuid("Alpha") + ".dat")));
        // Beta has left by now, so Gamma's copy can come only from the server.
        try (GameProcess gamma = join("Gamma")) {
            gamma.await("third Alpha block minecraft:white_concrete t=(-0.613,", "tick 20\nframe");
        }
    }

    @Test
    void cosmeticSlotsReachThePlayersOnlineAndOneJoiningLater() throws Exception {
        try (GameProcess beta = join("Beta")) {
            // Waits until Beta is online before the change, since the server sends slot changes
            // only to the players online at that time.
            beta.await("Beta joined the game", "tick 5");
            alpha.run("cos 0 minecraft:iron_boots");
            beta.await("third Alpha armor minecraft:iron_boots", "tick 5\nframe");
            // Alpha's own frame also shows the boots on the right leg, although the server's send
            // skips the player whose slots changed.
            assertEquals(1, GameTest.draws(alpha.run("frame"), "third Alpha armor minecraft:iron_boots right_leg").size());
        }
        try (GameProcess gamma = join("Gamma")) {
            // Gamma receives the slots through the login sync, which sends every online player's
            // slots to the player joining.
            gamma.await("third Alpha armor minecraft:iron_boots", "tick 5\nframe");
        }
    }

    @Test
    void aPresetIsSharedWithItsItemsAndAPlayerWhoLeftIsReported() throws Exception {
        alpha.run("cos 3 minecraft:diamond_helmet");
        try (GameProcess beta = join("Beta")) {
            beta.await("Beta joined the game", "tick 5");
            // Waits until Alpha's client lists two players, so that Beta appears in the share
            // list.
            for (int i = 0; i < 100 && alpha.minecraft().getConnection().getOnlinePlayers().size() < 2; i++)
                alpha.run("tick 1");
            alpha.run("key K");
            alpha.run("tick 1");
            click(293, 41); // presets
            alpha.run("type gift");
            click(72, 123); // save
            click(127, 394); // share: Beta is the only other player, and selected
            click(102, 384); // send
            alphaAwaits("[CHAT] CosmerRio: プリセットを Beta に共有しました");
            beta.await("[CHAT] CosmerRio: Alpha からプリセット「gift_from_Alpha」を受信しました", "tick 10");
            Path presets = ROOT.resolve("Beta/config/cosmeticarmorreworked/editor/v220/presets");
            // The items file must begin with the CRIO1: header.
            assertTrue(Files.readString(presets.resolve("gift_from_Alpha.items")).startsWith("CRIO1:"));
            assertTrue(Files.exists(presets.resolve("gift_from_Alpha.properties")));
        }
        // Beta's process has quit, so the share target is gone when the preset is sent again.
        alpha.run("tick 10");
        click(102, 384); // send again, to Beta who left
        alphaAwaits("[CHAT] CosmerRio: 共有先プレイヤーが見つかりません");
        alpha.run("key ESCAPE");
    }

    @Test
    void aShortcutKeyRunsItsStoredCommandAndAnUnsetOneSaysSo() throws Exception {
        // Binds the first two shortcuts, which have no key by default; only command 1 is then
        // filled in.
        alpha.run("bind key.cosmerrio.shortcut1 J");
        alpha.run("bind key.cosmerrio.shortcut2 L");
        alpha.run("key K");
        alpha.run("tick 1");
        click(359, 41); // settings
        click(163, 358); // advanced page
        click(100, 167); // command 1
        alpha.run("type /say hello");
        alpha.run("key ESCAPE"); // leaves the field
        alpha.run("key ESCAPE"); // closes the editor
        alpha.run("key J");
        alpha.run("tick 2");
        // The server's log line shows that the command ran on the server, not only on Alpha's
        // client.
        server.await("Alpha issued server command: /say hello", null);
        alpha.run("key L");
        alphaAwaits("[CHAT] CosmerRio: ショートカット 2 にコマンドが設定されていません");
    }

    /** A game process started from this test's class path in a game directory under multiplayer/. */
    private static final class GameProcess implements AutoCloseable {
        private final Process process;
        private final PrintWriter in;
        private final String quit;
        /**
         * Filled by the reader thread and read by await; every access is synchronized on the list
         * itself.
         */
        private final List<String> lines = new ArrayList<>();

        GameProcess(String directory, String mainClass, String... args) throws IOException {
            Path dir = Files.createDirectories(ROOT.resolve(directory));
            // The dedicated server is stopped by typing stop on its input, a client by typing
            // quit.
            quit = mainClass.equals("net.minecraft.server.Main") ? "stop" : "quit";
            // The child runs on the same java executable and class path as this test JVM.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), mainClass));
            command.addAll(List.of(args));
            // Merging stderr into stdout lets await find text that either stream printed.
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = out.readLine()) != null; )
                        synchronized (lines) {
                            lines.add(line);
                        }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a reader still blocked on output does not keep the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Sends the commands (if any) until the output holds the text; returns the output. */
        String await(String text, String commands) throws InterruptedException {
            // Polls 40 times, 500 ms apart, so about 20 seconds. Commands are resent each round so
            // that a client keeps ticking while it waits.
            for (int i = 0; i < 40; i++) {
                if (commands != null)
                    in.println(commands);
                Thread.sleep(500);
                synchronized (lines) {
                    String output = String.join("\n", lines);
                    if (output.contains(text))
                        return output;
                }
            }
            synchronized (lines) {
                throw new AssertionError("No \"" + text + "\" in:\n" + String.join("\n", lines));
            }
        }

        @Override
        public void close() {
            in.println(quit);
            try {
                // Gives the process 10 seconds to exit after the quit command, then kills it.
                if (!process.waitFor(10, TimeUnit.SECONDS))
                    process.destroyForcibly();
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
        }
    }

}
