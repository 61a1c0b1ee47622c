// Stand-in for the Bukkit 1.12.2 API
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final short damage;
    private Meta meta = new Meta();

    /**
     * The amount argument is ignored and never stored in this stub, unlike Bukkit, where the stack
     * keeps it and getAmount returns it.
     */
    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.damage = damage;
    }

    public Material getType() {
        return type;
    }

    public short getDurability() {
        return damage;
    }

    public ItemMeta getItemMeta() {
        Meta copy = new Meta();
        copy.name = meta.name;
        copy.lore = meta.lore;
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = (Meta) itemMeta;
        return true;
    }

    @Override
    public String toString() {
        return type + (type == Material.MAP ? " #" + damage : "") + (meta.name == null ? "" : " \"" + meta.name + "\" " + meta.lore);
    }

    private static class Meta implements ItemMeta {
        private String name;
        private List<String> lore;

        @Override
        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore;
        }
    }
}
