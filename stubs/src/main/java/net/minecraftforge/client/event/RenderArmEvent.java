// Stand-in for Forge's RenderArmEvent, posted before a bare first-person arm is drawn; cancelling skips it.
package net.minecraftforge.client.event;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.eventbus.api.Event;

public class RenderArmEvent extends Event {
    private final AbstractClientPlayer player;

    public RenderArmEvent(AbstractClientPlayer player) {
        this.player = player;
    }

    public AbstractClientPlayer getPlayer() { return player; }
}
