/*
 * Turns a stored QR code image into a map item. putImageBuffer files the image by order id, and
 * getQRCodeMap takes it out once, draws it on a white 128x128 picture with a caption below, and
 * attaches a renderer that paints that fixed picture. The players map is shared with MapListener.
 */
package me.zhanshi123.map;

import com.elretec.vexrmb.Main;
import com.elretec.vexrmb.enums.PayType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class MapUtil {
    private HashMap<String, ItemStack> players = new HashMap<>();
    private HashMap<String, BufferedImage> images = new HashMap<>();

    public HashMap<String, ItemStack> getPlayers() {
        return players;
    }

    public void putImageBuffer(String order, BufferedImage image) {
        images.put(order, image);
    }

    public ItemStack getQRCodeMap(Player player, String order, String payway, String amount) {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 128);
        // The 100x100 code sits at x 14, centred since 14 + 100 + 14 = 128, and spans y 2 to 102.
        // remove makes each stored image usable once.
        g.drawImage(images.remove(order), 14, 2, 100, 100, null);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        // The caption baseline is at y 118. payway must be a PayType constant name, or valueOf
        // throws IllegalArgumentException.
        g.drawString(MessageFormat.format(Main.getInstance().getMapWords(), PayType.valueOf(payway).getValue(), amount), 2, 118);
        g.dispose();
        MapView view = Bukkit.createMap(player.getWorld());
        // Existing renderers are dropped so only the QR picture shows.
        view.getRenderers().forEach(view::removeRenderer);
        view.addRenderer(new MapRenderer() {
            @Override
            public void render(MapView map, MapCanvas canvas, Player p) {
                canvas.drawImage(0, 0, image);
            }
        });
        // The map view is named through the item's damage value.
        ItemStack item = new ItemStack(Material.MAP, 1, view.getId());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Main.getInstance().getDisplayName());
        meta.setLore(Main.getInstance().getLore());
        item.setItemMeta(meta);
        return item;
    }
}
