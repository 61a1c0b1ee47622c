/*
 * Loads lang/<lang>.yml from the data folder, first copying the bundled file only if it is missing
 * so edits survive, and serves its strings by key. init must run before getString.
 */
package me.zhanshi123.util;

import com.elretec.vexrmb.Main;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {
    private static FileConfiguration messages;

    public static void init() {
        String path = "lang/" + Main.getInstance().getLang() + ".yml";
        File file = new File(Main.getInstance().getDataFolder(), path);
        if (!file.exists()) {
            Main.getInstance().saveResource(path, true);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public static String getString(String key) {
        return messages.getString(key);
    }
}
