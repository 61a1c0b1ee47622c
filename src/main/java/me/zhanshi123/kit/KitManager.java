/*
 * Reads the kits section of the plugin configuration once, when constructed, into a map by kit
 * name. upload calls URLCheck's removeKits and then addKit with every kit held.
 */
package me.zhanshi123.kit;

import com.elretec.vexrmb.Main;

import java.util.HashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class KitManager {
    private HashMap<String, Kit> kits = new HashMap<>();

    public KitManager() {
        FileConfiguration config = Main.getInstance().getConfig();
        ConfigurationSection section = config.getConfigurationSection("kits");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                String path = "kits." + name + ".";
                // Defaults: money 0, the kit name as description, and an empty list of commands.
                kits.put(name, new Kit(name, config.getInt(path + "money"), config.getString(path + "description", name), config.getStringList(path + "commands")));
            }
        }
    }

    /**
     * Gives null for an unknown name.
     */
    public Kit getKit(String name) {
        return kits.get(name);
    }

    public void upload() {
        Main.getInstance().getUrlCheck().removeKits();
        Main.getInstance().getUrlCheck().addKit(kits.values());
    }
}
