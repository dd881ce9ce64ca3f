// Stand-in for the Paper server API: a short list of block materials and the states each takes.
package org.bukkit;

import java.util.Map;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, GLASS, TNT, BEDROCK,
    /**
     * Only facing here; the game's oak stairs also have half, shape and waterlogged.
     */
    OAK_STAIRS(false, Map.of("facing", "north")),
    CHEST(true, Map.of("facing", "north"));

    private final boolean blockEntity;
    private final Map<String, String> defaults;

    Material() {
        this(false, Map.of());
    }

    Material(boolean blockEntity, Map<String, String> defaults) {
        this.blockEntity = blockEntity;
        this.defaults = defaults;
    }

    /** True for blocks that carry a block entity, such as chests. */
    public boolean hasBlockEntity() {
        return blockEntity;
    }

    /** The states this block takes, each at its default value. */
    public Map<String, String> defaults() {
        return defaults;
    }
}
