// Stand-in for the Paper server API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        // applyPhysics is ignored here; Paper updates neighbouring blocks when it is true.
        world.setBlockData(x, y, z, data);
    }

    public BlockState getState(boolean useSnapshot) {
        return getBlockData().createBlockState();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
