/*
 * Locks a pending payment map in the hand. While MapUtil's players map holds the player's name,
 * slot changes and drops are cancelled, and on quit the stack stored under that name goes back
 * into the hand.
 */
package me.zhanshi123.listener;

import com.elretec.vexrmb.Main;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class MapListener implements Listener {
    // while a payment map is pending it stays in the hand
    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent e) {
        if (Main.getInstance().getMapUtil().getPlayers().containsKey(e.getPlayer().getName())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        if (Main.getInstance().getMapUtil().getPlayers().containsKey(e.getPlayer().getName())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        HashMap<String, ItemStack> players = Main.getInstance().getMapUtil().getPlayers();
        if (players.containsKey(player.getName())) {
            // remove both ends the lock and yields the stored stack, which replaces the held item.
            player.setItemInHand(players.remove(player.getName()));
        }
    }
}
