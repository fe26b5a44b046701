package lain.mods.cos.impl;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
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

    /** Clears the game directory's config folder (the mod's profiles, presets and settings). */
    static void reset() throws IOException {
        deleteTree(Path.of("config"));
    }

    static Main start(String username) throws Exception {
        return Main.start("--username", username);
    }

    static UUID offlineUuid(String username) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a player's editor profile (key=value lines, as the editor stores them) before it joins. */
    static void writeProfile(String username, String... lines) throws IOException {
        Path file = Path.of("config", "cosmeticarmorreworked", "editor", "v220", offlineUuid(username) + ".properties");
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines), StandardCharsets.ISO_8859_1);
    }

    static UUID uuid(Main client) {
        return client.minecraft().f_91074_.m_20148_();
    }

    /**
     * Screen coordinates of a point of the editor's 640x430 layout, for the default 854x480 window at
     * UI size 100%, where the layout sits at (8, 25) unscaled.
     */
    static String at(int x, int y) {
        return (x + 8) + " " + (y + 25);
    }

    /** A player's saved editor profile. */
    static Properties profile(String username) throws IOException {
        return properties(Path.of("config", "cosmeticarmorreworked", "editor", "v220", offlineUuid(username) + ".properties"));
    }

    static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, file.toString().endsWith("cosmerrio_features.properties") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)) {
            properties.load(reader);
        }
        return properties;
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
