/*
 * Routes client game events into the editor code. The tick handler works only at the end phase and
 * only once a local player exists; it passes that player's UUID both to a new editor screen, when
 * the editor key fires, and to the per-tick network step, and it hands the shortcut mappings on
 * each tick. The four key mappings are static fields, so the nested mod-bus subscriber registers
 * the very objects that the tick handler polls.
 */
package lain.mods.cos.impl.client;

import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import lain.mods.cos.impl.client.editor.CosmerRioFeatures270;
import lain.mods.cos.impl.client.editor.CosmeticEditorRuntime;
import lain.mods.cos.impl.client.editor.CosmeticEditorScreen;
import lain.mods.cos.impl.client.editor.EditorV240;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's hooks on the game bus: each tick the editor key, the three command shortcut keys and the
 * profile sync; around each player render and before the bare first-person arm, the editor's
 * transparent-player setting.
 */
@Mod.EventBusSubscriber(modid = "cosmeticarmorreworked", value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * One category string groups all four mappings under a single heading in the controls list.
     */
    static final String CATEGORY = "CosmerRio";
    static final KeyMapping OPEN_EDITOR = new KeyMapping("key.cosmerrio.editor", GLFW.GLFW_KEY_K, CATEGORY);
    /**
     * These have no default key (GLFW_KEY_UNKNOWN), so a player must bind them before they can
     * fire. Array index 0 is shortcut 1; the multiplayer test binds key.cosmerrio.shortcut1 to J
     * and shortcut2 to L.
     */
    static final KeyMapping[] SHORTCUTS = {
            new KeyMapping("key.cosmerrio.shortcut1", GLFW.GLFW_KEY_UNKNOWN, CATEGORY),
            new KeyMapping("key.cosmerrio.shortcut2", GLFW.GLFW_KEY_UNKNOWN, CATEGORY),
            new KeyMapping("key.cosmerrio.shortcut3", GLFW.GLFW_KEY_UNKNOWN, CATEGORY)};

    /**
     * Never instantiated; the event bus calls the static handlers.
     */
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skipping the START phase keeps this work to once per tick. With no local player, as
        // before a world is joined, the m_20148_ call below would throw NullPointerException.
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null)
            return;
        UUID player = minecraft.f_91074_.m_20148_();
        // The screen is opened before shortcuts and the network step in the same tick, so both of
        // those still run on the tick that opens the editor.
        if (OPEN_EDITOR.m_90859_())
            minecraft.m_91152_(new CosmeticEditorScreen(player));
        CosmerRioFeatures270.handleShortcutKeys(minecraft, SHORTCUTS[0], SHORTCUTS[1], SHORTCUTS[2]);
        // Runs every tick, whether or not the editor screen is open.
        CosmeticEditorRuntime.tickNetwork(player);
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Paired with the Post handler below, so whatever the Pre step sets for a render is in
        // place for that render's end.
        EditorV240.prePlayerRender(event);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        EditorV240.postPlayerRender(event);
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        EditorV240.handleRenderArm(event);
    }

    /**
     * The key mappings, registered on the mod bus.
     */
    @Mod.EventBusSubscriber(modid = "cosmeticarmorreworked", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class KeyRegistration {

        private KeyRegistration() {
        }

        /**
         * Fires on the mod bus, not the game bus, which is why it sits in its own nested
         * subscriber class.
         */
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_EDITOR);
            for (KeyMapping shortcut : SHORTCUTS)
                event.register(shortcut);
        }

    }

}
