// Stand-in for the Paper server API: a block's state.
package org.bukkit.block;

/**
 * Empty here; Paper's BlockState exposes type, data and location.
 */
public class BlockState {
}
