// Stand-in for Forge's NetworkRegistry: makes named channels and finds them when a payload arrives.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        // Version and both predicates are ignored, and a repeated name returns the existing
        // channel where Forge throws.
        return CHANNELS.computeIfAbsent(name.toString(), key -> new SimpleChannel(name));
    }

    public static SimpleChannel channel(String name) {
        return CHANNELS.get(name);
    }
}
