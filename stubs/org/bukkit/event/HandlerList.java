// Stand-in for the Bukkit 1.12.2 API: the console host dispatches by reflection instead.
package org.bukkit.event;

public class HandlerList {
}
