/*
 * Handles the plugin's command by switching on the first argument, with the set of allowed
 * subcommands chosen by Main.isUseMap(). With map mode off, it opens VexView GUIs built from
 * create.yml or info.yml, and it lists or looks up the sender's orders held in Main.orders. With
 * map mode on, the two pay overloads request an order from the remote API on an async task. They
 * then fetch its QR image and switch to the main thread to put a QR map in the player's hand. The
 * delays list is the only state this class holds, and it gives a per-sender cooldown on look.
 */
package com.elretec.vexrmb.command;

import com.elretec.vexrmb.Main;
import com.elretec.vexrmb.URLCheck;
import com.elretec.vexrmb.util.VexBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import lk.vexview.api.VexViewAPI;
import lk.vexview.gui.VexGui;

import me.zhanshi123.kit.Kit;
import me.zhanshi123.util.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class vexrmb implements CommandExecutor {

	/**
	 * Names of senders whose look cooldown is running. A name is added only after the contains
	 * check passes, so it is never listed twice, and a delayed task removes it after 200 ticks.
	 */
	private List<String> delays = new ArrayList<String>();

	/**
	 * The lines shown depend on the current mode, and the admin lines only reach senders with
	 * vexrmb.admin.
	 */
	private void sendHelp(CommandSender sender, String label) {
		sender.sendMessage("§b插件名: §fVexRMB §b版本: §f" + Main.getInstance().getDescription().getVersion());
		if (!Main.isUseMap()) {
            sender.sendMessage("§a/" + label + " open [玩家名] §f#打开充值界面");
            sender.sendMessage("§a/" + label + " info §f#查看个人信息");
            sender.sendMessage("§a/" + label + " look <订单号> §f#查看某个订单内容");
        } else {
            sender.sendMessage("§a/" + label + MessageManager.getString("map.create"));
            sender.sendMessage("§a/" + label + MessageManager.getString("map.kit"));
        }
		if (sender.hasPermission("vexrmb.admin")) {
            sender.sendMessage("§a/" + label + " upload §f#将礼包内容更改应用到网站");
			sender.sendMessage("§a/" + label + " reload §f#重载插件配置");
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		// Returning false here lets Bukkit also print the usage text registered for the command.
		if (args.length == 0) {
			sendHelp(sender, label);
            return false;
        }

		// Each branch is gated by mode or permission. A subcommand that fails its gate falls
		// through to the final else and only shows help.
		if (args[0].equalsIgnoreCase("open") && !Main.isUseMap()) {
			Player player;
			// With exactly two args the target is that online player. Otherwise a player sender
			// targets itself, and the console gets usage.
			if (args.length == 2) {
				player = Bukkit.getPlayerExact(args[1]);
				if (player == null) {
					sender.sendMessage("§a/" + label + " open [玩家名] §f#打开充值界面");
					return true;
				}
			} else if (sender instanceof Player) {
				player = (Player) sender;
			} else {
				sender.sendMessage("§a/" + label + " open [玩家名] §f#打开充值界面");
				return true;
			}

            // create.yml is read from disk on each call, and the GUI gets an empty placeholder
            // map.
            FileConfiguration data = YamlConfiguration.loadConfiguration(new File(Main.getInstance().getDataFolder(), "create.yml"));
            VexViewAPI.openGui(player, VexBuilder.createVexGui(data, player.getName(), new HashMap<>()));
		} else if (args[0].equalsIgnoreCase("reload") && sender.hasPermission("vexrmb.admin")) {
			Main.getInstance().load();
			sender.sendMessage(MessageManager.getString("prefix") + "§a插件配置重载完成!");
		} else if (args[0].equalsIgnoreCase("info") && !Main.isUseMap()) {
			// Main.orders maps a sender name to that sender's order numbers.
			if (Main.orders.containsKey(sender.getName())) {
				sender.sendMessage("§e已创建订单:");
				for (String order : Main.orders.get(sender.getName())) {
					sender.sendMessage("§f - " + order);
				}
				sender.sendMessage("§b输入 §f/vexrmb look [订单号] §b打开订单支付界面");
			} else {
				sender.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("command.unorder"));
			}
		} else if (args[0].equalsIgnoreCase("look") && !Main.isUseMap()) {
			if (args.length == 1) {
				sender.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("enterordernumber"));
				return true;
			}
			// The cooldown is checked before ownership, and a name is added only after both pass,
			// so a rejected lookup starts no cooldown.
			if (delays.contains(sender.getName())) {
				sender.sendMessage(MessageManager.getString("prefix") + "§c操作冷却中!");
				return true;
			}

			// The order must be in the sender's own list, so args[1] in the query URL is always
			// one of their orders.
			if (!Main.orders.containsKey(sender.getName()) || !Main.orders.get(sender.getName()).contains(args[1])) {
				sender.sendMessage(MessageManager.getString("prefix") + "§c该订单不存在!");
				return true;
			}
			// This copy is final so that the anonymous tasks below can use it.
			final String sendername = sender.getName();
			delays.add(sendername);
			// This ends the cooldown 200 ticks later, which is ten seconds at the normal 20 ticks
			// per second.
			new BukkitRunnable() {
				@Override
				public void run() {
					delays.remove(sendername);
				}
			}.runTaskLater(Main.getInstance(), 200);
			// The HTTP query runs off the main thread, 5 ticks after the command.
			new BukkitRunnable() {
				@Override
				public void run() {
					URLCheck urlCheck = Main.getInstance().getUrlCheck();
					String url = Main.getApi() + "/index.php/doserverpay/query/order/" + args[1] + ".html";
					HashMap<String, String> reason = urlCheck.getPageCode(url);
					sender.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("vexview.creating"));
                    FileConfiguration infoData = YamlConfiguration.loadConfiguration(new File(Main.getInstance().getDataFolder(), "info.yml"));
                    VexGui vg = VexBuilder.createVexGui(infoData, sendername, reason);
					// Button 103 links to the order number the server returned in %order%, not to
					// the raw argument.
					vg.getButtonById(103).setWebUrl(Main.getApi() + "/index.php/doserverpay/query/order/"
							+ reason.get("%order%") + ".html");
					VexViewAPI.openGui((Player) sender, vg);
				}
			}.runTaskLaterAsynchronously(Main.getInstance(), 5);
		} else if (args[0].equalsIgnoreCase("create") && Main.isUseMap()) {
			// The form is create <amount> <method> [player], so only 3 or 4 args are valid.
			if (args.length != 3 && args.length != 4) {
				sender.sendMessage("§a/" + label + MessageManager.getString("map.create"));
				return true;
			}
			Player player;
			if (args.length == 4) {
				player = Bukkit.getPlayerExact(args[3]);
				if (player == null) {
					sender.sendMessage("§a/" + label + MessageManager.getString("map.create"));
					return true;
				}
			} else if (sender instanceof Player) {
				player = (Player) sender;
			} else {
				sender.sendMessage("§a/" + label + MessageManager.getString("map.create"));
				return true;
			}

			String money = args[1];
			String method = args[2];
			int amount;
			try {
				// On a parse failure the message goes to the target player, not to the sender.
				amount = Integer.parseInt(money);
			} catch (Exception e1) {
				player.sendMessage(
						MessageManager.getString("prefix") + MessageManager.getString("command.amountNumeric"));
				return true;
			}
			// Only amounts 1 to 2000 inclusive are allowed: "2000" passes, while "0" and "2001"
			// are refused.
			if (amount <= 0 || amount > 2000) {
				player.sendMessage(
						MessageManager.getString("prefix") + MessageManager.getString("command.amountIncorrect"));
				return true;
			}
			String playerName = player.getName();
			// An entry under this name means a QR map was already handed out and its payment is
			// still open, so a second order is refused.
			if (Main.getInstance().getMapUtil().getPlayers().containsKey(playerName)) {
				player.sendMessage(
						MessageManager.getString("prefix") + MessageManager.getString("command.notprocessed"));
				return true;
			}

			pay(player, playerName, amount, method);
		} else if (args[0].equalsIgnoreCase("kit") && Main.isUseMap()) {
			// Kit needs a player sender even when a target player is named.
			if (!(sender instanceof Player)) {
				return true;
			}
			if (args.length != 3 && args.length != 4) {
				sender.sendMessage("§a/" + label + MessageManager.getString("map.kit"));
				return true;
			}
			Player player;
			if (args.length == 4) {
				player = Bukkit.getPlayerExact(args[3]);
				if (player == null) {
					sender.sendMessage("§a/" + label + MessageManager.getString("map.kit"));
					return true;
				}
			} else {
				player = (Player) sender;
			}

			// The form is kit <name> <method> [player].
			String kitName = args[1];
			String method = args[2];
			Kit kit = Main.getInstance().getKitManager().getKit(kitName);
			if (kit == null) {
				sender.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("command.kitNotFound"));
				return true;
			}
			if (Main.getInstance().getMapUtil().getPlayers().containsKey(player.getName())) {
				player.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("command.notprocessed"));
				return true;
			}

			pay(player, player.getName(), kit, method);
		} else if (args[0].equalsIgnoreCase("upload") && Main.isUseMap()) {
			// Upload checks operator status, not the vexrmb.admin permission shown in help.
			if (!sender.isOp()) {
				return true;
			}
			new BukkitRunnable() {
				@Override
				public void run() {
					Main.getInstance().getKitManager().upload();
				}
			}.runTaskAsynchronously(Main.getInstance());
			// This reply is sent right away, before the async upload has finished.
			sender.sendMessage(MessageManager.getString("prefix") + "§f// §a请求已发送，请稍后检查支付页面");
		} else {
			sendHelp(sender, label);
		}
		return true;
	}

	/**
	 * The kit's name is sent to the API in place of an amount, and the kit's money is used only as
	 * the label on the map.
	 */
	private void pay(Player player, final String playerName, final Kit kit, String method) {
		final URLCheck urlCheck = Main.getInstance().getUrlCheck();
		player.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("map.creating"));
		final String payway;
		// Method letters are case-insensitive: "w" and "q" pick their own payway, and anything
		// else takes the third one and changes method to "A". For example, "x" leads to
		// getQrCodeUrl("A", order).
		if (method.equalsIgnoreCase("w")) {
			payway = "ddm_wechat_all";
		} else if (method.equalsIgnoreCase("q")) {
			payway = "ddm_tencent_all";
		} else {
			payway = "ddm_alipay_all";
			method = "A";
		}
		final int amount = kit.getMoney();
		final String finalMethod = method;
		new BukkitRunnable() {
			@Override
			public void run() {
				try {
					// The kit name is URL-encoded as UTF-8, but playerName and payway are added as
					// they are.
					String url = Main.getApi() +
							"/index.php/Doserverpay/create.html?id=" +
							urlCheck.getSID() +
							"&playername=" + playerName +
							"&payway=" + payway +
							"&kit=" + URLEncoder.encode(kit.getName(), "utf-8");

					// getPageCode returns placeholder values, and the order number is read from
					// its %order% key.
					HashMap<String, String> reason = urlCheck.getPageCode(url);

					final String order = reason.get("%order%");
					String qrcode = urlCheck.getQrCodeUrl(finalMethod, order);
					// Any IOException from the request or image download is printed and ends the
					// task. The player then gets no map and no getPlayers entry, so they can try
					// again.
					BufferedImage image = ImageIO.read(new URL(qrcode));
					// The image is stored under the order number before the main-thread task asks
					// for the map of that order.
					Main.getInstance().getMapUtil().putImageBuffer(order, image);
					// The hand item is read and replaced on the main thread through runTask, not
					// on the async thread.
					new BukkitRunnable() {
						@Override
						public void run() {
							ItemStack handItem = player.getItemInHand();
							ItemStack itemStack = Main.getInstance().getMapUtil()
									.getQRCodeMap(player, order, payway, String.valueOf(amount));
							// putIfAbsent keeps any item already saved under this name, so the
							// first saved item is not overwritten.
							Main.getInstance().getMapUtil().getPlayers().putIfAbsent(playerName, handItem);
							player.setItemInHand(itemStack);
							player.sendMessage(
									MessageManager.getString("prefix") + MessageManager.getString("map.generate"));
						}
					}.runTask(Main.getInstance());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.runTaskAsynchronously(Main.getInstance());
	}

	/**
	 * This works like the kit overload, except that the amount is sent as money and is also shown
	 * on the map.
	 */
	private void pay(Player player, final String playerName, final int amount, String method) {
		final URLCheck urlCheck = Main.getInstance().getUrlCheck();
		player.sendMessage(MessageManager.getString("prefix") + MessageManager.getString("map.creating"));
		final String payway;
		if (method.equalsIgnoreCase("w")) {
			payway = "ddm_wechat_all";
		} else if (method.equalsIgnoreCase("q")) {
			payway = "ddm_tencent_all";
		} else {
			payway = "ddm_alipay_all";
			method = "A";
		}
		final String finalMethod = method;
		new BukkitRunnable() {
			@Override
			public void run() {
				try {
					// The amount needs no encoding here because it was checked earlier to be an
					// int from 1 to 2000.
					String url = Main.getApi() +
							"/index.php/Doserverpay/create.html?id=" +
							urlCheck.getSID() +
							"&playername=" + playerName +
							"&money=" + amount +
							"&payway=" + payway;

					HashMap<String, String> reason = urlCheck.getPageCode(url);

					final String order = reason.get("%order%");
					String qrcode = urlCheck.getQrCodeUrl(finalMethod, order);
					BufferedImage image = ImageIO.read(new URL(qrcode));
					Main.getInstance().getMapUtil().putImageBuffer(order, image);
					new BukkitRunnable() {
						@Override
						public void run() {
							ItemStack handItem = player.getItemInHand();
							ItemStack itemStack = Main.getInstance().getMapUtil()
									.getQRCodeMap(player, order, payway, String.valueOf(amount));
							Main.getInstance().getMapUtil().getPlayers().putIfAbsent(playerName, handItem);
							player.setItemInHand(itemStack);
							player.sendMessage(
									MessageManager.getString("prefix") + MessageManager.getString("map.generate"));
						}
					}.runTask(Main.getInstance());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.runTaskAsynchronously(Main.getInstance());
	}
}
