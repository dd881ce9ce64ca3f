/*
 * Carries one player and one target block to listeners before an edit, and reports back whether
 * any of them vetoed it. Every instance shares the one static HandlerList, so getHandlers and
 * getHandlerList must return the same object; Bukkit's event system finds this event type's
 * listeners through it.
 */
package allanix;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before every Allanix block edit; another plugin cancels it to deny that edit. */
public final class AllanixEditCheckEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Block block;
    /**
     * Starts false, so an edit goes ahead unless some listener sets it.
     */
    private boolean cancelled;

    public AllanixEditCheckEvent(Player player, Block block) {
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
