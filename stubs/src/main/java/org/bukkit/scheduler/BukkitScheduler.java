// Stand-in for the Paper server API: timers run by the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Timer> timers = new ArrayList<>();
    private long currentTick;

    private static final class Timer {
        final Plugin owner;
        final Runnable task;
        final long period;
        long next;

        Timer(Plugin owner, Runnable task, long next, long period) {
            this.owner = owner;
            this.task = task;
            this.next = next;
            this.period = period;
        }
    }

    /** The task first runs delay ticks from now, then every period ticks. */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Paper returns a BukkitTask and refuses a disabled plug-in; this stub does neither.
        timers.add(new Timer(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void cancelTasks(Plugin plugin) {
        timers.removeIf(timer -> timer.owner == plugin);
    }

    public List<Plugin> getPendingTasks() {
        // Paper lists BukkitTask objects; here it lists each timer's owning plug-in.
        return timers.stream().map(timer -> timer.owner).toList();
    }

    /** One server tick: runs every due timer; a timer that throws is logged and kept. */
    public void tick() {
        currentTick++;
        for (Timer timer : List.copyOf(timers)) {
            if (timer.next <= currentTick) {
                timer.next += timer.period;
                try {
                    timer.task.run();
                } catch (RuntimeException e) {
                    Logger.getLogger(timer.owner.getName()).log(Level.WARNING, "Task generated an exception", e);
                }
            }
        }
    }
}
