/*
 * Runs the cosmetic editor's presets tab end to end against one shared game client. Before each
 * test, both preset folders are emptied, slot 3 gets a diamond helmet and slot 16 a stick, and the
 * editor is opened with K and switched to this tab. Each test drives the screen through client.run
 * with clicks at fixed GUI coordinates and typed keys. It then checks the preset files on disk and
 * the cosmetic inventories on both the client and the server.
 */
package lain.mods.cos.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lain.mods.cos.impl.client.editor.CosmeticEditorData;
import net.minecraft.client.main.Main;

/** The presets tab: each preset is a profile file and an items file of the same name. */
class PresetsTest {

    /**
     * Presets are read from and written to this folder; the last test expects a preset left in
     * LEGACY to show up here once the editor opens.
     */
    private static final Path PRESETS = Path.of("config", "cosmeticarmorreworked", "editor", "v220", "presets");
    private static final Path LEGACY = Path.of("config", "cosmeticarmorreworked", "editor", "presets");
    private static Main client;
    private static UUID alpha;

    @BeforeAll
    static void start() throws Exception {
        GameTest.reset();
        client = GameTest.start("Alpha");
        alpha = GameTest.uuid(client);
        // Creative mode is the baseline, because a survival player gets no items from a preset
        // (see aPlayerInSurvivalGetsNoItemsFromAPreset).
        gameMode("creative");
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    @BeforeEach
    void openThePresetsTab() throws Exception {
        // Deleting both trees gives every test an empty preset list, whatever ran before on the
        // shared client.
        GameTest.deleteTree(PRESETS);
        GameTest.deleteTree(LEGACY);
        // These two items are what a saved preset carries, so the load tests expect "1
        // minecraft:diamond_helmet" and "1 minecraft:stick" back.
        client.run("cos 3 minecraft:diamond_helmet");
        client.run("cos 16 minecraft:stick");
        client.run("key K");
        client.run("tick 1");
        click(293, 41);
    }

    @AfterEach
    void close() {
        // Escape closes the editor so that the next @BeforeEach can reopen it with K.
        client.run("key ESCAPE");
    }

    /** Sets Alpha's game mode with the command, and waits until the server's answer sets it on the client. */
    private static void gameMode(String mode) {
        client.run("command gamemode " + mode);
        // Ticks until the client player's m_7500_() matches whether the mode is "creative", giving
        // up silently after 40 ticks.
        for (int i = 0; i < 40 && client.minecraft().f_91074_.m_7500_() != mode.equals("creative"); i++)
            client.run("tick 1");
    }

    private static void click(int x, int y) {
        client.run("click " + GameTest.at(x, y));
    }

    private static void name(String name) {
        // Thirty-two backspaces clear the name field, provided the name is not longer than that;
        // an empty name is left as a cleared field.
        for (int i = 0; i < 32; i++)
            client.run("key BACKSPACE");
        if (!name.isEmpty())
            client.run("type " + name);
    }

    private static void save(String name) {
        name(name);
        click(72, 123);
    }

    private static boolean both(String stem) {
        // A preset counts as saved only when both its .properties profile and its .items file
        // exist.
        return Files.isRegularFile(PRESETS.resolve(stem + ".properties")) && Files.isRegularFile(PRESETS.resolve(stem + ".items"));
    }

    private static String slot(boolean server, int slot) {
        // The stack's toString gives the count and item id, for example "1 minecraft:stick" or "0
        // air" for an empty slot.
        return (server ? ModObjects.invMan.getCosArmorInventory(alpha) : ModObjects.invMan.getCosArmorInventoryClient(alpha)).getStackInSlot(slot).toString();
    }

    @Test
    void savingWritesTheProfileAndTheItemsUnderOneNameAndAnEmptyNameIsRefused() throws Exception {
        save("ブルー");
        save("a.b");
        save("");
        // The names are stored altered: "ブルー" ends up as stem "ブル_" and "a.b" as "a_b", while the
        // empty name writes nothing, so two presets of two files each make 4.
        assertTrue(both("ブル_"));
        assertTrue(both("a_b"));
        try (var files = Files.list(PRESETS)) {
            assertEquals(4, files.count());
        }
    }

    @Test
    void loadingTheSelectedPresetBringsItsItemsBackOnClientAndServer() throws Exception {
        save("ブルー");
        client.run("cos 3 minecraft:golden_helmet");
        save("a.b");
        client.run("cos 3 empty");
        client.run("cos 16 empty");
        // Rows are 23 pixels apart starting at y 158, and a_b sorts first, so y 181 selects ブル_,
        // saved while the helmet was still diamond.
        click(193, 181); // the second name, ブル_
        name("a_b"); // another preset's name, typed but not selected
        // The load button uses the selected row, not the name typed in the field, so ブル_'s items
        // come back rather than a_b's golden helmet.
        click(168, 123);
        client.run("tick 3");
        assertEquals("1 minecraft:diamond_helmet", slot(false, 3));
        assertEquals("1 minecraft:stick", slot(false, 16));
        assertEquals("1 minecraft:diamond_helmet", slot(true, 3));
        assertEquals(1, GameTest.draws(client.run("frame"), "third Alpha armor minecraft:diamond_helmet head").size());
    }

    @Test
    void aPlayerInSurvivalGetsNoItemsFromAPreset() throws Exception {
        save("p1");
        client.run("cos 3 empty");
        gameMode("survival");
        try {
            click(193, 158);
            click(168, 123);
            client.run("tick 3");
            assertEquals("0 air", slot(false, 3));
            assertEquals("0 air", slot(true, 3));
        } finally {
            gameMode("creative");
        }
    }

    @Test
    void renamingAndDeletingCarryTheItemsFileAlong() throws Exception {
        save("ブルー");
        click(193, 158);
        name("緑");
        click(328, 123);
        assertTrue(both("緑"));
        // Renaming moves the items file as well, so no .items file is left under the old stem.
        assertFalse(Files.exists(PRESETS.resolve("ブル_.items")));
        click(193, 158);
        click(246, 123);
        try (var files = Files.list(PRESETS)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void renamingKeepsTheProfileBeingEditedAndAPresetGivenItsOwnName() throws Exception {
        save("p1");
        click(47, 41);
        // This edits Alpha's current profile after p1 was saved, so p1's stored slot.3.x differs
        // from the value read next.
        click(276, 142); // ＋X, after p1 was saved
        String x = GameTest.profile("Alpha").getProperty("slot.3.x");
        click(293, 41);
        click(193, 158); // p1, which puts its name in the field
        // Renaming p1 to its own name must keep both of its files.
        click(328, 123);
        assertTrue(both("p1"));
        name("p2");
        click(328, 123);
        assertTrue(both("p2"));
        // Neither rename loaded p1 into the profile, so the edited slot.3.x survives.
        assertEquals(x, GameTest.profile("Alpha").getProperty("slot.3.x"));
    }

    @Test
    void twelvePresetsMakeTwoPagesOfTen() throws Exception {
        for (int i = 0; i < 12; i++)
            Files.writeString(PRESETS.resolve(String.format("p%02d.properties", i)), "armorSets=4\n");
        client.run("tick 1");
        // Ten names per page puts p00–p09 on page one, so the first row on page two is p10.
        click(333, 394); // next page
        click(193, 158); // its first name
        click(246, 123); // delete
        assertFalse(Files.exists(PRESETS.resolve("p10.properties")));
        assertTrue(Files.exists(PRESETS.resolve("p09.properties")));
    }

    @Test
    void aPresetOfTheOlderEditorShowsUpWithItsItemsOnceTheEditorOpens() throws Exception {
        save("x");
        Files.createDirectories(LEGACY);
        Files.move(PRESETS.resolve("x.items"), LEGACY.resolve("old.items"));
        CosmeticEditorData legacy = CosmeticEditorData.decode(alpha, "");
        legacy.transforms[3].x = 0.75F;
        // The older editor's preset is an encoded CosmeticEditorData with slot 3's x set to 0.75,
        // beside the items file moved under the matching name "old".
        Files.writeString(LEGACY.resolve("old.cospreset"), legacy.encode(), StandardCharsets.UTF_8);
        client.run("cos 3 empty");
        client.run("key ESCAPE");
        client.run("key K");
        client.run("tick 1");
        click(293, 41);
        // After reopening, only the two profile files are listed under PRESETS, and "old" sorts
        // first, so the click at y 158 selects it.
        assertEquals(List.of("old.properties", "x.properties"), Files.list(PRESETS).map(p -> p.getFileName().toString()).sorted().toList());
        click(193, 158);
        click(168, 123);
        assertEquals("1 minecraft:diamond_helmet", slot(false, 3));
        assertEquals("0.75", GameTest.profile("Alpha").getProperty("slot.3.x"));
    }

}
