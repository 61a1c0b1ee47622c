// Stand-in for the Bukkit 1.12.2 API
package org.bukkit.map;

import java.util.List;

public interface MapView {
    short getId();

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);
}
