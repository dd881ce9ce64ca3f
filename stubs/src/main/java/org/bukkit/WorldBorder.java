// Stand-in for the Paper server API: the default border, centred on 0,0 and 59,999,968 blocks wide.
package org.bukkit;

public class WorldBorder {
    private static final double HALF_SIZE = 29_999_984;

    public boolean isInside(Location location) {
        // Fixed here; Paper's border can be moved and resized.
        return Math.abs(location.getX()) <= HALF_SIZE && Math.abs(location.getZ()) <= HALF_SIZE;
    }
}
