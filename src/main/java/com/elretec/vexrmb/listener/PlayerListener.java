/*
 * Handles the three pay buttons. It reads the amount typed into the text field of the player's
 * open GUI and checks it, then on an async task asks the payment site to create an order. The
 * returned order id is filed under the player's name in Main.orders. It then opens a GUI built
 * from info.yml and the site's reply, whose button 103 links to that order's query page.
 */
package com.elretec.vexrmb.listener;

import com.elretec.vexrmb.Main;
import com.elretec.vexrmb.URLCheck;
import com.elretec.vexrmb.enums.PayType;
import com.elretec.vexrmb.util.VexBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lk.vexview.api.VexViewAPI;
import lk.vexview.event.ButtonClickEvent;
import lk.vexview.gui.VexGui;

import me.zhanshi123.util.MessageManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListener implements Listener {
    @EventHandler
    public void onClick(ButtonClickEvent e) {
        // buttons 100, 101 and 102 of create.yml pay by WeChat, Alipay and QQ, in PayType's order
        int button = Arrays.asList(100, 101, 102).indexOf(e.getButtonID());
        if (button == -1) {
            return;
        }
        Player player = e.getPlayer();
        int amount;
        // Any parse failure, such as "abc", "12.5" or an empty field, ends here with the numeric
        // message.
        try {
            amount = Integer.parseInt(VexViewAPI.getPlayerCurrentGui(player).getVexGui().getTextField().getTypedText());
        } catch (Exception e1) {
            player.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("command.amountNumeric"));
            return;
        }
        // Accepts 1 to 2000 inclusive: 2000 passes, while 0 and 2001 are refused.
        if (amount <= 0 || amount > 2000) {
            player.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("command.amountIncorrect"));
            return;
        }
        // The button's index picks the enum constant; for example, 101 gives index 1,
        // ddm_alipay_all.
        final String payway = PayType.values()[button].name();
        player.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("vexview.creating"));
        // The web request runs off the server thread, and player and amount are captured as
        // effectively final locals.
        new BukkitRunnable() {
            @Override
            public void run() {
                URLCheck urlCheck = Main.getInstance().getUrlCheck();
                String url = Main.getApi() + "/index.php/Doserverpay/create.html?id=" + urlCheck.getSID() + "&playername=" + player.getName()
                        + "&money=" + amount + "&payway=" + payway;
                HashMap<String, String> reason = urlCheck.getPageCode(url);
                String order = reason.get("%order%");
                // Keeps one list per player name, created on first use; each click appends another
                // order.
                Main.orders.computeIfAbsent(player.getName(), k -> new ArrayList<>()).add(order);
                FileConfiguration infoData = YamlConfiguration.loadConfiguration(new File(Main.getInstance().getDataFolder(), "info.yml"));
                VexGui vg = VexBuilder.createVexGui(infoData, player.getName(), reason);
                vg.getButtonById(103).setWebUrl(Main.getApi() + "/index.php/doserverpay/query/order/" + order + ".html");
                VexViewAPI.openGui(player, vg);
            }
        }.runTaskAsynchronously(Main.getInstance());
    }
}
