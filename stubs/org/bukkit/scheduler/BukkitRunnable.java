// Stand-in for the Bukkit 1.12.2 API: hands itself to the console host's scheduler.
package org.bukkit.scheduler;

import host.ConsoleHost;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * None of these methods refuses a runnable that is already scheduled, unlike Bukkit, which
     * throws IllegalStateException.
     */
    public BukkitTask runTask(Plugin plugin) {
        return ConsoleHost.host.schedule(plugin, this, 0, 0, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return ConsoleHost.host.schedule(plugin, this, delay, 0, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return ConsoleHost.host.schedule(plugin, this, 0, 0, true);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        return ConsoleHost.host.schedule(plugin, this, delay, 0, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return ConsoleHost.host.schedule(plugin, this, delay, period, true);
    }
}
