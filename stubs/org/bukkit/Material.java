// Stand-in for the Bukkit 1.12.2 API: the two item types VexRMB handles.
package org.bukkit;

public enum Material {
    AIR, MAP
}
