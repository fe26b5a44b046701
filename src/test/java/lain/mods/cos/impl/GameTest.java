package lain.mods.cos.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

/**
 * Starts the game the way the README does, in this test JVM: the launcher loads the mod, starts the
 * integrated server and joins as the given player. The working directory is the game directory, so the
 * mod's config folder is cleared first.
 */
final class GameTest {

    private GameTest() {
    }

    static Main start(String username) throws Exception {
        deleteTree(Path.of("config"));
        return Main.start("--username", username);
    }

    static UUID uuid(Main client) {
        return client.minecraft().f_91074_.m_20148_();
    }

    /** The draw records of the output whose text contains every given part. */
    static List<String> draws(String output, String... parts) {
        return Arrays.stream(output.split("\\R"))
                .filter(line -> line.startsWith("draw ") && Arrays.stream(parts).allMatch(line::contains))
                .collect(Collectors.toList());
    }

    /** One value of a draw record: its translation (t), rotation (r) or scale (s), as x, y, z. */
    static float[] vector(String draw, String name) {
        String v = draw.substring(draw.indexOf(" " + name + "=(") + name.length() + 3);
        String[] p = v.substring(0, v.indexOf(')')).split(",");
        return new float[] {Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])};
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root))
            return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(p);
        }
    }

}
