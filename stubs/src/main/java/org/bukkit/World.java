// Stand-in for the Paper server API: a world kept in memory, stone below y 64 and air from 64 up.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public class World {
    private final Server server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final WorldBorder border = new WorldBorder();
    private final Map<List<Integer>, String> blocks = new HashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public UUID getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name);
    }

    public int getMinHeight() {
        // Fixed for every world here, nether included; Paper reports 0 and 256 for a vanilla
        // nether.
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** A chunk is loaded while it lies within 10 chunks of a player in this world. */
    public boolean isChunkLoaded(int x, int z) {
        return server.getOnlinePlayers().stream().map(player -> player.getLocation())
                .anyMatch(at -> at.getWorld() == this && Math.abs((at.getBlockX() >> 4) - x) <= 10
                        && Math.abs((at.getBlockZ() >> 4) - z) <= 10);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData blockData(int x, int y, int z) {
        return BlockData.parse(blocks.getOrDefault(List.of(x, y, z), y < 64 ? "stone" : "air"));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(List.of(x, y, z), data.getAsString());
    }
}
