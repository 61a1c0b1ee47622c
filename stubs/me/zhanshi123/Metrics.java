// Stand-in for the bStats statistics client (me.zhanshi123.Metrics): it sends nothing. The one stand-in packed into the plug-in jar.
package me.zhanshi123;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin) {
    }
}
