/*
 * Builds a VexView GUI from a configuration: the background image and bounds come from gui, then
 * one text block per key under texts, then the optional buttons and text field. In text lines,
 * %player% and each key of the reply map are replaced.
 */
package com.elretec.vexrmb.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lk.vexview.gui.VexGui;
import lk.vexview.gui.components.VexButton;
import lk.vexview.gui.components.VexText;
import lk.vexview.gui.components.VexTextField;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class VexBuilder {
    public static VexGui createVexGui(FileConfiguration data, String playerName, HashMap<String, String> reason) {
        VexGui gui = new VexGui(data.getString("gui.url"), data.getInt("gui.x"), data.getInt("gui.y"), data.getInt("gui.w"), data.getInt("gui.h"));
        // The texts section must exist, because, unlike buttons and textfield, its absence is not
        // checked.
        for (String key : data.getConfigurationSection("texts").getKeys(false)) {
            String path = "texts." + key + ".";
            List<String> lines = new ArrayList<>();
            for (String line : data.getStringList(path + "lines")) {
                line = line.replace("%player%", playerName);
                // Each reply key is replaced literally, in HashMap order; for example, key
                // "%order%" with value "A12" turns "Order %order%" into "Order A12".
                for (String name : reason.keySet()) {
                    line = line.replace(name, reason.get(name));
                }
                lines.add(line);
            }
            gui.addComponent(new VexText(data.getInt(path + "x"), data.getInt(path + "y"), lines));
        }
        ConfigurationSection buttons = data.getConfigurationSection("buttons");
        if (buttons != null) {
            for (String key : buttons.getKeys(false)) {
                String path = "buttons." + key + ".";
                // a number id stays a number, so that getButtonById(103) finds it
                Object id = key.matches("\\d+") ? Integer.valueOf(key) : key;
                // A missing text, url or hover gives null and a missing number gives 0, as
                // Bukkit's getters return.
                gui.addComponent(new VexButton(id, data.getString(path + "text"), data.getString(path + "url"), data.getString(path + "hover"),
                        data.getInt(path + "x"), data.getInt(path + "y"), data.getInt(path + "w"), data.getInt(path + "h")));
            }
        }
        if (data.getConfigurationSection("textfield") != null) {
            // textfield.id is read as a number, 0 when absent.
            gui.addComponent(new VexTextField(data.getInt("textfield.x"), data.getInt("textfield.y"), data.getInt("textfield.w"),
                    data.getInt("textfield.h"), data.getInt("textfield.max"), data.getInt("textfield.id")));
        }
        return gui;
    }
}
