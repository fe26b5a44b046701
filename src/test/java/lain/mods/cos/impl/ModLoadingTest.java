/*
 * Starts the client as Alpha and checks three things: that mod construction filled both shared
 * ModObjects fields, that every player renderer in the skin map ends its layer list with the two
 * cosmetic layers after the armor and held-item layers, and that one frame draws Alpha's head
 * exactly once in third person.
 */
package lain.mods.cos.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

class ModLoadingTest {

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

    @Test
    void theLoaderBuildsTheModAndItsLayersReachBothPlayerRenderers() throws Exception {
        assertNotNull(ModObjects.invMan);
        assertNotNull(ModObjects.network);
        // The layer list is a protected field of LivingEntityRenderer, so it is read by
        // reflection.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        // The skin map holds one renderer per player model, so each of them must have the cosmetic
        // layers added.
        for (PlayerRenderer renderer : client.minecraft().entityRenderDispatcher.getSkinMap().values()) {
            List<?> list = (List<?>) layers.get(renderer);
            assertEquals(List.of("HumanoidArmorLayer", "ItemInHandLayer", "MultiCosmeticArmorLayer", "MultiCosmeticHandLayer"),
                    list.stream().map(layer -> layer.getClass().getSimpleName()).toList());
        }
        String frame = client.run("frame");
        assertTrue(GameTest.draws(frame, "third Alpha player head").size() == 1, frame);
    }

}
