// Stand-in for the Paper server API: the one rotation the plug-in uses, a quarter turn clockwise.
package org.bukkit.block.structure;

public enum StructureRotation {
    /**
     * Paper's enum also has NONE, CLOCKWISE_180 and COUNTERCLOCKWISE_90.
     */
    CLOCKWISE_90
}
