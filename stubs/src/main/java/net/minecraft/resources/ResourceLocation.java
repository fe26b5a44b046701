// Stand-in for Minecraft's ResourceLocation: a namespaced id such as "minecraft:stick".
package net.minecraft.resources;

/**
 * Lacks Minecraft's equals and hashCode, so equality is identity.
 */
public class ResourceLocation {
    private final String namespace, path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        this(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft", id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
