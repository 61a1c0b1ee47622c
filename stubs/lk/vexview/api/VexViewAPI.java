// Stand-in for the VexView API: keeps each player's open window and shows it as text.
package lk.vexview.api;

import java.util.HashMap;
import lk.vexview.gui.OpenedVexGui;
import lk.vexview.gui.VexGui;
import org.bukkit.entity.Player;

public class VexViewAPI {
    private static final HashMap<String, OpenedVexGui> opened = new HashMap<>();

    public static void openGui(Player player, VexGui gui) {
        opened.put(player.getName(), new OpenedVexGui(gui));
        player.sendMessage("[窗口] " + gui);
    }

    public static OpenedVexGui getPlayerCurrentGui(Player player) {
        return opened.get(player.getName());
    }
}
