// Stand-in for Minecraft's dedicated server start: net.minecraft.server.Main --port PORT. It loads the mods
// for the dedicated server, listens on 127.0.0.1 and runs until "stop" is typed or it is ended.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[i + 1]);
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(port);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
        }
        if (line == null)
            Thread.currentThread().join();
        server.stop();
    }
}
