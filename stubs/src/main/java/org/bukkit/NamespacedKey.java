// Stand-in for the Paper server API: a namespaced key such as minecraft:world.
package org.bukkit;

/**
 * No character check here; Paper's NamespacedKey rejects invalid keys.
 */
public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
