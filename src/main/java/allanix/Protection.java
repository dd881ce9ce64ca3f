/*
 * Decides whether a player may edit a block in two stages: first by firing AllanixEditCheckEvent
 * so any listener can veto, then by asking WorldGuard through reflection, loading its classes by
 * name. A missing WorldGuard plugin allows the edit, a disabled one denies it, and any failure
 * while bridging denies it and logs one warning per instance.
 */
package allanix;

import java.lang.reflect.Array;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Checks block edits against Allanix listeners and WorldGuard; denies when the WorldGuard bridge fails. */
final class Protection {
    private final AllanixPlugin plugin;
    /**
     * Set after the first bridge failure so repeated denials do not repeat the warning.
     */
    private boolean warned;

    Protection(AllanixPlugin plugin) {
        this.plugin = plugin;
    }

    boolean allowed(Player player, Block block) {
        AllanixEditCheckEvent event = new AllanixEditCheckEvent(player, block);
        Bukkit.getPluginManager().callEvent(event);
        // A listener veto decides before WorldGuard is consulted at all.
        if (event.isCancelled()) {
            return false;
        }
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg == null) {
            return true;
        }
        if (!wg.isEnabled()) {
            return false;
        }
        try {
            // Class names are resolved through WorldGuard's own class loader, where its and
            // WorldEdit's classes are visible.
            ClassLoader cl = wg.getClass().getClassLoader();
            Class<?> guardClass = Class.forName("com.sk89q.worldguard.WorldGuard",
                    true, cl);
            Object guard = guardClass.getMethod("getInstance").invoke(null);
            Object platform = guardClass.getMethod("getPlatform").invoke(guard);
            Object container = platform.getClass().getMethod("getRegionContainer")
                    .invoke(platform);
            Object query = container.getClass().getMethod("createQuery")
                    .invoke(container);
            Class<?> adapter = Class.forName(
                    "com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl);
            Object location = adapter.getMethod("adapt", Location.class)
                    .invoke(null, block.getLocation());
            // Converts the Bukkit player into the LocalPlayer form that testBuild takes.
            Object local = wg.getClass().getMethod("wrapPlayer", Player.class)
                    .invoke(wg, player);
            Class<?> weLoc = Class.forName("com.sk89q.worldedit.util.Location",
                    true, cl);
            Class<?> locPlayer = Class.forName("com.sk89q.worldguard.LocalPlayer",
                    true, cl);
            // A zero-length StateFlag array fills testBuild's trailing array parameter, so no
            // extra flags are passed.
            Object emptyFlags = Array.newInstance(Class.forName(
                    "com.sk89q.worldguard.protection.flags.StateFlag", true, cl),
                    0);
            return (Boolean) query.getClass().getMethod("testBuild", weLoc,
                    locPlayer, emptyFlags.getClass()).invoke(query, location, local,
                    emptyFlags);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Any reflective, linkage or runtime failure in the chain lands here and the edit is
            // denied.
            if (!warned) {
                plugin.getLogger().warning("WorldGuard bridge unavailable; Allanix denies edits: "
                        + e.getClass().getSimpleName());
                warned = true;
            }
            return false;
        }
    }
}
