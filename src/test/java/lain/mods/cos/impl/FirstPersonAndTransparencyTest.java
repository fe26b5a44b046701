/*
 * Checks drawing for a player who has only a legacy editor file. Before the client starts, it
 * writes a .cosedit file with an x offset on hand slot 16 and a y offset on head slot 3. Once in
 * game, it gives Alpha three cosmetic items by command, and each test reads the draw records of
 * one frame: first-person hand items, the helmet against the head, and what the transparent-player
 * setting hides.
 */
package lain.mods.cos.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lain.mods.cos.impl.client.editor.CosmeticEditorData;
import net.minecraft.client.main.Main;

/** Alpha has only a legacy editor file: a transform on hand slot 16 and on the head slot 3. */
class FirstPersonAndTransparencyTest {

    private static Main client;

    @BeforeAll
    static void start() throws Exception {
        GameTest.reset();
        // Decodes, changes two transforms and encodes again, so the file is in the legacy format
        // that CosmeticEditorData itself writes.
        CosmeticEditorData legacy = CosmeticEditorData.decode(GameTest.offlineUuid("Alpha"), "");
        legacy.transforms[16].x = 0.3F;
        legacy.transforms[3].y = 0.5F;
        Path file = Path.of("config", "cosmeticarmorreworked", "editor", "players", GameTest.offlineUuid("Alpha") + ".cosedit");
        Files.createDirectories(file.getParent());
        // Written after reset and before start, so when Alpha joins this legacy file is the only
        // editor data present.
        Files.writeString(file, legacy.encode(), StandardCharsets.UTF_8);
        client = GameTest.start("Alpha");
        // Slots 16 and 17 are hand set 1, drawn in the right and left first-person hands as the
        // test below reads them; slot 3 is the head.
        client.run("cos 16 minecraft:stick");
        client.run("cos 17 minecraft:apple");
        client.run("cos 3 minecraft:diamond_helmet");
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    @Test
    void theFirstThreeHandSetsAreDrawnInFirstPersonMovedByTheirSlot() {
        String frame = client.run("frame");
        float[] stick = GameTest.vector(GameTest.draws(frame, "first Alpha item minecraft:stick FIRST_PERSON_RIGHT_HAND").get(0), "t");
        float[] apple = GameTest.vector(GameTest.draws(frame, "first Alpha item minecraft:apple FIRST_PERSON_LEFT_HAND").get(0), "t");
        // The stick's 0.86 is 0.56 plus the 0.3 x offset of slot 16, while the apple in slot 17,
        // with no transform, sits at -0.56.
        assertEquals(0.86F, stick[0], 0.001F);
        assertEquals(-0.56F, apple[0], 0.001F);
    }

    @Test
    void aPlayerWithOnlyALegacyFileIsDrawnWithItsLegacyTransforms() {
        String frame = client.run("frame");
        float[] head = GameTest.vector(GameTest.draws(frame, "third Alpha player head").get(0), "t");
        float[] helmet = GameTest.vector(GameTest.draws(frame, "third Alpha armor minecraft:diamond_helmet head").get(0), "t");
        // The helmet's y is the head's y minus the 0.5 set on slot 3.
        assertEquals(head[1] - 0.5F, helmet[1], 0.001F);
    }

    @Test
    void theTransparentPlayerSettingHidesTheBodyAndTheBareArmButNotTheCosmetics() {
        // Toggled twice, so the setting is off again for the other tests sharing this client.
        toggleTransparency();
        String hidden = client.run("frame");
        toggleTransparency();
        String shown = client.run("frame");
        // While hidden, no draw record names Alpha's player parts in either view, yet the helmet
        // is still drawn once. Once shown again, there are six third-person body parts and one
        // first-person right arm.
        assertTrue(GameTest.draws(hidden, "Alpha player").isEmpty(), hidden);
        assertEquals(1, GameTest.draws(hidden, "third Alpha armor minecraft:diamond_helmet head").size(), hidden);
        assertEquals(6, GameTest.draws(shown, "third Alpha player").size(), shown);
        assertEquals(1, GameTest.draws(shown, "first Alpha player right_arm").size(), shown);
    }

    /** Settings tab, "プレイヤー透明" button, then Escape. */
    private static void toggleTransparency() {
        client.run("key K");
        client.run("tick 1");
        client.run("click " + GameTest.at(359, 41));
        client.run("click " + GameTest.at(163, 208));
        client.run("key ESCAPE");
    }

}
