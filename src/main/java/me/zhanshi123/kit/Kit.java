/*
 * Holds one kit's name, money amount, description and command list. The constructor stores the
 * values as given, the list by reference, and each getter returns its field unchanged.
 */
package me.zhanshi123.kit;

import java.util.List;

public class Kit {
    private String name;
    private int money;
    private String description;
    private List<String> commands;

    public Kit(String name, int money, String description, List<String> commands) {
        this.name = name;
        this.money = money;
        this.description = description;
        this.commands = commands;
    }

    public String getName() {
        return name;
    }

    public int getMoney() {
        return money;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getCommands() {
        return commands;
    }
}
