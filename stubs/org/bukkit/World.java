// Stand-in for the Bukkit 1.12.2 API: a world, where maps are made.
package org.bukkit;

public interface World {
}
