/*
 * A Bukkit event carrying the player, the paid amount and the pay method of a delivery. One static
 * handler list serves both getHandlers and the static getHandlerList that Bukkit looks up on each
 * event class.
 */
package me.zhanshi123.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerPayDeliverEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private Player player;
    private float money;
    private String payway;

    public PlayerPayDeliverEvent(Player player, float money, String payway) {
        this.player = player;
        this.money = money;
        this.payway = payway;
    }

    public Player getPlayer() {
        return player;
    }

    public float getMoney() {
        return money;
    }

    public String getPayway() {
        return payway;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
