// Stand-in for the Paper server API: LEFT_RIGHT swaps north and south, FRONT_BACK swaps east and west.
package org.bukkit.block.structure;

public enum Mirror {
    /**
     * NONE is absent; Paper's Mirror also has it.
     */
    LEFT_RIGHT, FRONT_BACK
}
