/*
 * Checks how Alpha's cosmetics are drawn in third person, using one frame of draw records captured
 * once in @BeforeAll. The profile written beforehand tints slot 3 and fixes slot 2 at the rest
 * pose. It also hides slot 6, shifts slots 22 and 16 in y, and adds one canvas. Each test picks
 * records out of that frame by substrings and compares their translation ("t") or rotation ("r")
 * vectors.
 */
package lain.mods.cos.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

/** Alpha's cosmetics drawn in third person by the layers the mod adds to the player renderer. */
class ThirdPersonCosmeticsTest {

    private static Main client;
    private static String frame;

    @BeforeAll
    static void start() throws Exception {
        GameTest.reset();
        // There are 256 comma-joined entries of 9 characters each (8 digits and a comma), which
        // form a 16-by-16 canvas.
        String pixels = String.join(",", Collections.nCopies(256, "00000000"));
        // Entry 0 (row 0, column 0) becomes FFFF0000. Offset 15*16*9 = 2160 is where entry 240
        // begins, which is row 15, column 0, and that entry becomes FF0000FF; the substrings drop
        // the 8 replaced digits and keep the commas.
        pixels = "FFFF0000" + pixels.substring(8, 15 * 16 * 9) + "FF0000FF" + pixels.substring(15 * 16 * 9 + 8);
        GameTest.writeProfile("Alpha",
                "slot.3.color=FF00FF00",
                "slot.2.fixed=true",
                "slot.6.visible=false",
                "slot.22.y=0.5",
                "slot.16.y=0.25",
                "canvas.count=1",
                "canvas.0.pixels=" + pixels);
        client = GameTest.start("Alpha");
        for (String put : new String[] {"3 minecraft:diamond_helmet", "2 minecraft:diamond_chestplate", "6 minecraft:golden_chestplate",
                "22 minecraft:iron_boots", "7 minecraft:pumpkin", "16 minecraft:stick", "39 minecraft:apple"})
            client.run("cos " + put);
        // The selected hotbar slot 4 holds nothing, which is the case where cosmetic held items
        // are drawn.
        client.minecraft().f_91074_.m_150109_().selected = 4;
        // Turning the head by 30 degrees lets the pumpkin test tell the head's rotation apart from
        // the body's.
        client.minecraft().f_91074_.yHeadRot = 30F;
        client.run("tick 5");
        frame = client.run("frame");
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    private static String only(String... parts) {
        List<String> draws = GameTest.draws(frame, parts);
        // Each query must match exactly one record; on failure the whole frame is printed as the
        // message.
        assertEquals(1, draws.size(), frame);
        return draws.get(0);
    }

    @Test
    void armorOfEverySetIsDrawnAsItsPartAndMovedByItsSlot() {
        float[] leg = GameTest.vector(only("third Alpha player right_leg"), "t");
        float[] boots = GameTest.vector(only("third Alpha armor minecraft:iron_boots right_leg"), "t");
        // slot.22.y=0.5 puts the boots 0.5 lower than the bare leg part they are drawn on.
        assertEquals(leg[1] - 0.5F, boots[1], 0.001F);
        only("third Alpha armor minecraft:diamond_helmet head");
        assertTrue(GameTest.draws(frame, "golden_chestplate").isEmpty(), "a hidden slot draws nothing");
    }

    @Test
    void aBlockInAHeadSlotIsDrawnAsAnItemOnTheTurnedHeadWithoutTheHurtOverlay() {
        String pumpkin = only("third Alpha item minecraft:pumpkin HEAD");
        // 655360 is the packed overlay with no hurt tint (OverlayTexture.NO_OVERLAY, 10 << 16).
        assertTrue(pumpkin.endsWith("overlay=655360"), pumpkin);
        assertArrayEquals(GameTest.vector(only("third Alpha player head"), "r"), GameTest.vector(pumpkin, "r"), 0.1F);
    }

    @Test
    void heldItemsOfEveryHandSetAreDrawnWhileTheSelectedHotbarSlotIsEmpty() {
        float[] stick = GameTest.vector(only("third Alpha item minecraft:stick THIRD_PERSON_RIGHT_HAND"), "t");
        float[] apple = GameTest.vector(only("third Alpha item minecraft:apple THIRD_PERSON_LEFT_HAND"), "t");
        // slot.16.y=0.25 moves the right-hand stick 0.25 below the apple in slot 39, which has no
        // offset.
        assertEquals(apple[1] - 0.25F, stick[1], 0.005F);
    }

    @Test
    void aCanvasIsDrawnAsTintedBlocksWithItsTopRowAboveInFrontOfTheBody() {
        float[] top = GameTest.vector(only("third Alpha block minecraft:white_concrete", "color=FFFF0000"), "t");
        float[] bottom = GameTest.vector(only("third Alpha block minecraft:white_concrete", "color=FF0000FF"), "t");
        // Only the two pixels set in start() are non-transparent, so the canvas yields exactly two
        // blocks.
        assertEquals(2, GameTest.draws(frame, "white_concrete").size());
        assertTrue(top[1] > bottom[1], frame);
        float[] body = GameTest.vector(only("third Alpha player body"), "t");
        float middle = (top[1] + bottom[1]) / 2, leg = GameTest.vector(only("third Alpha player right_leg"), "t")[1];
        // The canvas's middle height lies between the leg and the body, and its top block sits
        // more than 0.125 in front of the body on z.
        assertTrue(leg < middle && middle < body[1] && top[2] > body[2] + 0.125F, frame);
    }

    @Test
    void aSlotColourTintsItsDrawAndTheDefaultDrawsUntinted() {
        assertTrue(only("armor minecraft:diamond_helmet head").contains("color=FF00FF00"));
        // Slot 22 has no colour set, so its draw keeps the full white FFFFFFFF.
        assertTrue(only("armor minecraft:iron_boots right_leg").contains("color=FFFFFFFF"));
    }

    @Test
    void aFixedSlotIsDrawnAtTheRestPoseAndThePoseComesBackAfter() {
        float[] moving = GameTest.vector(only("third Alpha player right_arm"), "r");
        float[] frozen = GameTest.vector(only("armor minecraft:diamond_chestplate right_arm"), "r");
        // The fixed chestplate's arm has no z rotation, while the player's own right arm is swung
        // by more than a degree.
        assertEquals(0F, frozen[2], 0.01F);
        assertTrue(Math.abs(moving[2]) > 1F, frame);
        float[] stick = GameTest.vector(only("item minecraft:stick THIRD_PERSON_RIGHT_HAND"), "r");
        // The stick is drawn on the same right arm after the fixed draw, so its rotation proves
        // the pose was restored.
        assertTrue(Math.abs(stick[1]) > 1F, "the held item follows the bobbing arm again: " + frame);
    }

}
