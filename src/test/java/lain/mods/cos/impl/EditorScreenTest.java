/*
 * Starts one client as Alpha for the whole class and drives the editor through text commands: key,
 * tick, click, type, drag, move and shot. Results are read back from the saved profile, the
 * feature settings file and screenshots. Each test is bracketed by opening the editor with K and
 * closing it with Escape. The profile persists across tests, because config is cleared only once
 * before the client starts.
 */
package lain.mods.cos.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

/** The editor opened with its key, worked by mouse and keyboard; every change lands in Alpha's profile. */
class EditorScreenTest {

    private static Main client;

    @BeforeAll
    static void start() throws Exception {
        GameTest.reset();
        client = GameTest.start("Alpha");
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    @BeforeEach
    void open() {
        // The key press by itself prints nothing. The editor opens on the next tick because
        // ClientEvents reacts to the key only at the end of a tick.
        assertTrue(client.run("key K").isEmpty());
        assertTrue(client.run("tick 1").contains("screen: CosmeticEditorScreen"));
    }

    @AfterEach
    void close() {
        // The result is not checked; a test that closes the editor itself reopens it so that this
        // Escape has a screen to close.
        client.run("key ESCAPE");
    }

    /**
     * Coordinates are in the editor's own layout, and GameTest.at shifts them to the screen.
     */
    private static void click(int x, int y) {
        client.run("click " + GameTest.at(x, y));
    }

    private static Properties profile() throws Exception {
        return GameTest.profile("Alpha");
    }

    @Test
    void escapeClosesTheEditorAndSavesTheProfileAndItsLegacyMirror() throws Exception {
        // One step of position X + on the default slot 3; the saved 0.05 is the size of one
        // unshifted step.
        click(276, 142);
        assertTrue(client.run("key ESCAPE").contains("screen: none"));
        assertEquals("0.05", profile().getProperty("slot.3.x"));
        // Closing also writes the legacy .cosedit file under players/, named by Alpha's offline
        // UUID.
        assertTrue(Files.exists(Path.of("config", "cosmeticarmorreworked", "editor", "players", GameTest.offlineUuid("Alpha") + ".cosedit")));
        // Reopens the editor so that the Escape in @AfterEach has a screen to close.
        client.run("key K");
        client.run("tick 1");
    }

    @Test
    void theTransformTabStepsTypesAndDragsTheSelectedSlot() throws Exception {
        click(77, 92); // hand
        click(315, 92); // off hand: hand set 1 side 1 is slot 17
        // With Shift held, the same X + click adds 0.005 instead of 0.05, as the slot.17.x
        // assertion checks.
        client.run("press SHIFT");
        click(276, 142);
        client.run("release SHIFT");
        // Each pair is a field's y position and the text typed into it: 165 receives 1.5, which is
        // kept, and 188 receives 1-2, which is refused, so z stays 0.0.
        for (String[] typed : new String[][] {{"165", "1.5"}, {"188", "1-2"}}) {
            click(213, Integer.parseInt(typed[0]));
            client.run("key DELETE");
            client.run("type " + typed[1]);
            client.run("key ENTER");
        }
        click(213, 257); // rz, typed and left by clicking another box
        client.run("key DELETE");
        client.run("type 45");
        click(213, 280);
        // Escape leaves the box at y 280 first, so that R, Y and the drag reach the editor instead
        // of a text field.
        client.run("key ESCAPE");
        client.run("key R");
        client.run("key Y");
        // A drag of 30 screen units upward ends as ry 30, the value asserted below.
        client.run("drag " + GameTest.at(500, 200) + " " + GameTest.at(500, 170));
        Properties p = profile();
        assertEquals(0.005F, Float.parseFloat(p.getProperty("slot.17.x")), 0.00001F);
        assertEquals("1.5", p.getProperty("slot.17.y"));
        assertEquals("0.0", p.getProperty("slot.17.z"), "a malformed value is refused");
        assertEquals(30F, Float.parseFloat(p.getProperty("slot.17.ry")), 0.001F);
        assertEquals("45.0", p.getProperty("slot.17.rz"), "a typed value is kept when another box is clicked");
    }

    @Test
    void thePaintTabPaintsAStrokeAcrossCellsAndErases() throws Exception {
        // Opens the paint tab. Points 26, 42, 58, 74 and 90 lie 16 units apart, so the drag covers
        // five cells. The eraser click at 58 hits the third cell, which gives the expected
        // pattern: painted, painted, clear, painted, painted, then a cell the drag never reached.
        click(127, 41);
        client.run("drag " + GameTest.at(26, 110) + " " + GameTest.at(90, 110));
        click(243, 89); // eraser
        click(58, 110);
        String[] pixels = profile().getProperty("canvas.0.pixels").split(",");
        assertEquals(Arrays.asList("FFFF4040", "FFFF4040", "00000000", "FFFF4040", "FFFF4040", "00000000"), Arrays.asList(pixels).subList(0, 6));
    }

    @Test
    void theColourTabPicksByClickAndDragAndAppliesToTheSlot() throws Exception {
        // Opens the colour tab; 128,187 picks a colour and 334,227 applies it to slot 3.
        click(213, 41);
        click(128, 187);
        click(334, 227);
        String picked = profile().getProperty("slot.3.color");
        client.run("drag " + GameTest.at(256, 112) + " " + GameTest.at(256, 186));
        click(334, 227);
        String dragged = profile().getProperty("slot.3.color");
        // This button sets the slot back to FFFFFFFF, the value the last assertion expects.
        click(334, 255);
        assertNotEquals("FFFFFFFF", picked);
        assertNotEquals(picked, dragged, "the hue bar follows the drag");
        assertEquals("FFFFFFFF", profile().getProperty("slot.3.color"));
    }

    @Test
    void theSettingsTabChangesTheProfileAndTheAdvancedPageItsOwnFile() throws Exception {
        click(359, 41);
        click(286, 115); // armor sets +
        click(163, 208); // transparent player
        click(163, 358); // advanced page
        click(285, 115); // drag sensitivity +
        click(100, 167); // command 1
        client.run("type say hi");
        click(193, 384); // back
        click(286, 73); // UI size +
        Properties p = profile();
        assertEquals("5", p.getProperty("armorSets"));
        assertEquals("true", p.getProperty("playerTransparent"));
        assertEquals("1.1", p.getProperty("uiScale"));
        Properties features = GameTest.properties(Path.of("config", "cosmeticarmorreworked", "editor", "cosmerrio_features.properties"));
        assertEquals("say hi", features.getProperty("command1"));
        assertEquals("1.25", features.getProperty("dragSensitivity"));
        // At 110% the layout is scaled by 1.098 from (8, 4): UI size - and the transparent player back.
        client.run("click 175 84");
        client.run("click 187 246");
        assertEquals("1.0", profile().getProperty("uiScale"));
    }

    @Test
    void theAdvancedPageDrawsEachCommandFieldAtItsOwnSize() throws Exception {
        click(359, 41);
        click(163, 358);
        // Moves the pointer to the screen corner, away from the fields, before the screenshot is
        // taken.
        client.run("move 0 0");
        client.run("shot advanced.png");
        BufferedImage shot = ImageIO.read(new File("advanced.png"));
        int outline = 0xFF586985;
        // Layout points are shifted by (8, 25) by hand here, the same offset that GameTest.at
        // adds.
        assertEquals(outline, shot.getRGB(8 + 301, 25 + 230), "the right edge of the second field");
        assertNotEquals(outline, shot.getRGB(8 + 319, 25 + 250), "no edge past it, between the second and third field");
    }

    @Test
    void thePreviewTurnsWithItsButtonsAndComesBackToTheCentre() throws Exception {
        BufferedImage centre = preview("centre");
        click(560, 335); // turn right
        click(560, 335);
        BufferedImage turned = preview("turned");
        click(604, 335); // centre
        assertFalse(same(centre, turned));
        assertTrue(same(centre, preview("again")));
    }

    private static BufferedImage preview(String name) throws Exception {
        File file = new File(name + ".png");
        client.run("move 0 0");
        client.run("shot " + file);
        // Cuts the preview area out of the full screenshot. Its corner at screen (412, 73) is
        // layout point (404, 48).
        return ImageIO.read(file).getSubimage(412, 73, 228, 272);
    }

    /**
     * Assumes both images have the same size, which holds because every preview is cut to 228 by
     * 272.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }

}
