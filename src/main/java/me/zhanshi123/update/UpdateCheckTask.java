/*
 * Asks the site's index.php for its version and compares the trimmed reply with the plugin.yml
 * version. It prints up to date on a match and a new version otherwise, even when the site's
 * version is older.
 */
package me.zhanshi123.update;

import com.elretec.vexrmb.Main;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class UpdateCheckTask extends BukkitRunnable {
    @Override
    public void run() {
        String latest = Main.getInstance().getUrlCheck().getReason(Main.getApi() + "/index.php", "version", new HashMap<>()).trim();
        String current = Main.getInstance().getDescription().getVersion();
        if (latest.equals(current)) {
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a当前已是最新版本: " + current);
        } else {
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §e发现新版本: " + latest + " , 当前版本: " + current);
        }
    }
}
