// Stand-in for Forge's PacketDistributor: the players a server-side packet goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(none -> ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers());
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> players.apply(null));
    }

    public PacketTarget with(Supplier<T> argument) {
        return new PacketTarget(() -> players.apply(argument.get()));
    }

    /**
     * Forge's PacketTarget holds a packet sender and its distributor; this one only yields the
     * receiving players.
     */
    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
