// Stand-in for the Bukkit 1.12.2 API: static access to the console host that plays the server.
package org.bukkit;

import host.ConsoleHost;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    public static ConsoleCommandSender getConsoleSender() {
        return ConsoleHost.host;
    }

    public static PluginManager getPluginManager() {
        return ConsoleHost.host;
    }

    public static BukkitScheduler getScheduler() {
        return ConsoleHost.host;
    }

    public static Player getPlayerExact(String name) {
        return ConsoleHost.host.players.get(name);
    }

    /**
     * Matches the exact name only, while Bukkit's getPlayer also matches a case-insensitive name
     * prefix.
     */
    public static Player getPlayer(String name) {
        return getPlayerExact(name);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return ConsoleHost.host.dispatch(sender, commandLine);
    }

    public static MapView createMap(World world) {
        return ConsoleHost.host.createMap();
    }
}
