// Stand-in for the VexView API: a button of an open window clicked.
package lk.vexview.event;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class ButtonClickEvent extends PlayerEvent {
    private final Object id;

    public ButtonClickEvent(Player player, Object id) {
        super(player);
        this.id = id;
    }

    public Object getButtonID() {
        return id;
    }
}
