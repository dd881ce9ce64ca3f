// Stand-in for the Paper server API: the state of a block that carries a block entity.
package org.bukkit.block;

/**
 * Empty here; Paper's TileState adds persistent data access.
 */
public class TileState extends BlockState {
}
