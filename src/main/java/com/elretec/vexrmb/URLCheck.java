/*
 * Talks to a remote payment API through URL requests and turns paid orders into in-game rewards.
 * Each request carries the server id and key held by the instance, and each response body is read
 * line by line into one string, several of them then parsed as JSON with org.json. The polling
 * methods fetch pending order ids and pass each to checkOrder, which confirms payment, converts
 * money to points through Main.rate and schedules an asynchronous ship call. Only after that call
 * answers with shipsuccess are commands and the deliver event run on the main thread. Kits are
 * pushed with addKit and cleared with removeKits, and an order's HTML query page can be scraped
 * into placeholder values for the success GUI.
 */
package com.elretec.vexrmb;

import com.elretec.vexrmb.util.VexBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lk.vexview.api.VexViewAPI;
import lk.vexview.gui.VexGui;

import me.clip.placeholderapi.PlaceholderAPI;
import me.zhanshi123.event.PlayerPayDeliverEvent;
import me.zhanshi123.kit.Kit;
import me.zhanshi123.util.LogUtil;
import me.zhanshi123.util.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONArray;
import org.json.JSONObject;

public class URLCheck {
   /**
    * Server id and secret, sent as the id and key query parameters on the API requests built
    * below; set once in the constructor and never changed.
    */
   private String sid;
   private String key;

   public URLCheck(String sid, String key) {
      this.sid = sid;
      this.key = key;
   }

   /**
    * Builds startURL/api plus a query string from the map and returns the raw response body. With
    * api "check" and map {a=1, b=2} the URL becomes startURL + "/check?a=1&b=2", the pair order
    * following the HashMap's key iteration. Keys and values are appended exactly as given. On any
    * URL or I/O failure it prints the trace, warns the console, disables the plugin and returns
    * "{}", so callers always get a string that parses as an empty JSON object.
    */
   public String getReason(String startURL, String api, HashMap<String, String> value) {
      try {
         String apihost = startURL + "/" + api;
         // An empty map adds no "?", leaving just startURL/api.
         if (value.size() > 0) {
            apihost = apihost + "?";

            for(int i = 0; i < value.keySet().size(); ++i) {
               // This local key shadows the key field, so the field is not used while building the
               // query.
               String key = (String)value.keySet().toArray()[i];
               apihost = apihost + key + "=" + value.get(key);
               // A separator is added after every pair except the last, so there is no trailing
               // "&".
               apihost = apihost + (i + 1 == value.keySet().size() ? "" : "&");
            }
         }

         URL url = new URL(apihost);
         URLConnection connection = url.openConnection();
         InputStream is = connection.getInputStream();
         InputStreamReader isr = new InputStreamReader(is);
         BufferedReader bf = new BufferedReader(isr);
         StringBuffer sb = new StringBuffer();

         String text;
         // readLine drops line terminators, so the body is joined into a single line.
         while((text = bf.readLine()) != null) {
            sb.append(text);
         }

         bf.close();
         return sb.toString();
      } catch (MalformedURLException e) {
         e.printStackTrace();
         Bukkit.getConsoleSender().sendMessage("§f[VexRMB] VexRMB无法正常获取到服务器账户信息，连接超时，已停止服务。请检查插件是否可以正常联网(如有Yum类插件请将插件列入忽略联网检测列表)");
         Bukkit.getConsoleSender().sendMessage("§f[VexRMB] ***/");
         Bukkit.getPluginManager().disablePlugin(Main.getInstance());
      } catch (IOException e) {
         e.printStackTrace();
         Bukkit.getConsoleSender().sendMessage("§f[VexRMB] VexRMB无法正常获取到服务器账户信息，连接超时，已停止服务。请检查插件是否可以正常联网(如有Yum类插件请将插件列入忽略联网检测列表)");
         Bukkit.getConsoleSender().sendMessage("§f[VexRMB] ***/");
         Bukkit.getPluginManager().disablePlugin(Main.getInstance());
      }

      return "{}";
   }

   public String getSID() {
      return this.sid;
   }

   public String getKey() {
      return this.key;
   }

   /**
    * Downloads an order's query page as UTF-8 and extracts the labelled order fields through
    * getArgs. Returns an empty map when the block is not found or the request fails, so callers
    * never get null.
    */
   public HashMap<String, String> getPageCode(String host) {
      HashMap<String, String> reason = new HashMap<>();

      try {
         URL url = new URL(host);
         URLConnection connection = url.openConnection();
         InputStream is = connection.getInputStream();
         InputStreamReader isr = new InputStreamReader(is, "utf-8");
         BufferedReader bf = new BufferedReader(isr);
         StringBuffer sb = new StringBuffer();

         String text;
         while((text = bf.readLine()) != null) {
            sb.append(text);
         }

         // Cut the order details block out of the query page HTML
         Pattern pattern = Pattern.compile("<dl class=\"dl-horizontal\">        <dt>.*</dl>    <hr>    <dl class=\"dl-horizontal\">");
         // The page text has no line breaks after the read loop, so the greedy .* can span the
         // whole block even without DOTALL.
         Matcher matcher = pattern.matcher(sb);

         String mes = null;
         // Only the last match is kept if the pattern is found more than once.
         while(matcher.find()) {
            mes = matcher.group();
         }

         bf.close();
         return mes == null ? reason : this.getArgs(mes);
      } catch (MalformedURLException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return reason;
   }

   /**
    * Turns the scraped HTML fragment into placeholder-to-value pairs. Wrapper markup and a fixed
    * note are stripped first, then the text is split into entries at each dd/dt boundary. A null
    * fragment gives an empty map.
    */
   public HashMap<String, String> getArgs(String mes) {
      HashMap<String, String> reason = new HashMap<>();
      if (mes != null) {
         String[] entries = mes.replace("<dl class=\"dl-horizontal\">        <dt>", "").replace("</b></dd>    </dl>    <hr>    <dl class=\"dl-horizontal\">", "").replace("<em>←若未注册充值系统, 建议保存</em>", "").split("</dd>        <dt>");

         // Each entry is "<label></dt>        <dd><value>"; map known labels to placeholders
         for(String entry : entries) {
            // Index 0 is the label and index 1 its value; a label that matches no case is skipped,
            // while a matched label needs the value part to be present.
            String[] value = entry.split("</dt>        <dd>");
            switch(value[0]) {
            case "订单号":
               reason.put("%order%", value[1]);
               break;
            case "下单时间":
               reason.put("%create_time%", value[1]);
               break;
            case "充值金额":
               reason.put("%money%", value[1]);
               break;
            case "支付方式":
               reason.put("%type%", value[1]);
               break;
            case "充值服务器":
               reason.put("%server%", value[1]);
               break;
            case "充值账号":
               reason.put("%user%", value[1]);
               break;
            case "支付订单号":
               // The payment order value loses its first three characters, so "abc123" is stored
               // as "123".
               reason.put("%ddmorder%", value[1].substring(3));
            }
         }
      }

      return reason;
   }

   /**
    * Registers each kit with the API, sending the name and description URL-encoded as UTF-8 and
    * the money value as is. Each kit is a separate request inside its own try, so a failure is
    * printed and the remaining kits are still sent.
    */
   public void addKit(Collection<Kit> kits) {
      kits.forEach((kit) -> {
         try {
            URL url = new URL(Main.getApi() + "/index.php/api/s_addKit?id=" + this.sid + "&key=" + this.key + "&name=" + URLEncoder.encode(kit.getName(), "utf-8") + "&money=" + kit.getMoney() + "&desc=" + URLEncoder.encode(kit.getDescription(), "utf-8"));
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader bf = new BufferedReader(isr);

            // The response is read to the end and discarded; only completing the request matters.
            while(bf.readLine() != null) {
            }

            bf.close();
            isr.close();
            is.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

      });
   }

   /**
    * Asks the API to drop every kit registered for this server id; the response body is ignored
    * and failures are only printed.
    */
   public void removeKits() {
      try {
         URL url = new URL(Main.getApi() + "/index.php/api/s_removeKits?id=" + this.sid + "&key=" + this.key);
         URLConnection connection = url.openConnection();
         InputStream is = connection.getInputStream();
         InputStreamReader isr = new InputStreamReader(is, "utf-8");
         BufferedReader bf = new BufferedReader(isr);

         while(bf.readLine() != null) {
         }

         bf.close();
         isr.close();
         is.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Maps a payment letter, upper or lower case, to the QR code endpoint for WeChat ("w"), QQ
    * ("q") or Alipay ("a") for the given order. Any other letter returns null. Only a string is
    * built; no request is made.
    */
   public String getQrCodeUrl(String method, String order) {
      String url = null;
      switch(method) {
      case "w":
      case "W":
         url = Main.getApi() + "/index.php/api/getWechatQRCode?id=" + this.sid + "&key=" + this.key + "&order=" + order;
         break;
      case "q":
      case "Q":
         url = Main.getApi() + "/index.php/api/getQQQRCode?id=" + this.sid + "&key=" + this.key + "&order=" + order;
         break;
      case "a":
      case "A":
         url = Main.getApi() + "/index.php/api/getAliPayQRCode?id=" + this.sid + "&key=" + this.key + "&order=" + order;
      }

      return url;
   }

   /**
    * Polls the kit order list and checks each returned order. A response without a result key ends
    * the poll quietly. All ids are collected and logged first, then checkOrder runs for each one
    * in turn on the calling thread.
    */
   public void checkKitOrders() {
      try {
         URL url = new URL(Main.getApi() + "/index.php/api/s_orders_kit?id=" + this.sid + "&key=" + this.key);
         URLConnection connection = url.openConnection();
         InputStream is = connection.getInputStream();
         InputStreamReader isr = new InputStreamReader(is, "utf-8");
         BufferedReader bf = new BufferedReader(isr);
         StringBuffer sb = new StringBuffer();

         String text;
         while((text = bf.readLine()) != null) {
            sb.append(text);
         }

         JSONObject jsonObject = new JSONObject(sb.toString());
         if (!jsonObject.keySet().contains("result")) {
            bf.close();
            return;
         }

         JSONObject result = jsonObject.getJSONObject("result");
         // A result lacking an orders array throws a JSON exception, which the catch below prints.
         JSONArray orders = result.getJSONArray("orders");
         List<String> orderArray = new ArrayList<>();

         for(int i = 0; i < orders.length(); ++i) {
            JSONObject order = orders.getJSONObject(i);
            String orderStr = order.getString("order");
            orderArray.add(orderStr);
            if (Main.getInstance().isUseLog()) {
               LogUtil.getInstance().logKitOrderReceive(orderStr);
            }
         }

         for(String s : orderArray) {
            this.checkOrder(s);
         }

         bf.close();
         isr.close();
         is.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Same flow as checkKitOrders but against the plain order endpoint and with the plain order
    * log; both routes end in checkOrder, which decides between kit and points delivery.
    */
   public void checkOrders() {
      try {
         URL url = new URL(Main.getApi() + "/index.php/api/s_orders?id=" + this.sid + "&key=" + this.key);
         URLConnection connection = url.openConnection();
         InputStream is = connection.getInputStream();
         InputStreamReader isr = new InputStreamReader(is, "utf-8");
         BufferedReader bf = new BufferedReader(isr);
         StringBuffer sb = new StringBuffer();

         String text;
         while((text = bf.readLine()) != null) {
            sb.append(text);
         }

         JSONObject jsonObject = new JSONObject(sb.toString());
         if (!jsonObject.keySet().contains("result")) {
            bf.close();
            return;
         }

         JSONObject result = jsonObject.getJSONObject("result");
         JSONArray orders = result.getJSONArray("orders");
         List<String> orderArray = new ArrayList<>();

         for(int i = 0; i < orders.length(); ++i) {
            JSONObject order = orders.getJSONObject(i);
            String orderStr = order.getString("order");
            orderArray.add(orderStr);
            if (Main.getInstance().isUseLog()) {
               LogUtil.getInstance().logOrderReceive(orderStr);
            }
         }

         for(String s : orderArray) {
            this.checkOrder(s);
         }

         bf.close();
         isr.close();
         is.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Confirms one order and schedules its delivery. Returns true only when the API reports
    * SUCCESS, the status is "1" and Main.rate has a payway + "_all" entry. True means delivery was
    * scheduled, not finished, since shipping runs later on another thread. Only IOException is
    * caught here, so JSON errors reach the caller.
    */
   public boolean checkOrder(String order) {
      try {
         URL url = new URL(Main.getApi() + "/index.php/api/s_order?order=" + order + "&id=" + this.sid + "&key=" + this.key);
         URLConnection connection = url.openConnection();
         InputStream is = connection.getInputStream();
         InputStreamReader isr = new InputStreamReader(is, "utf-8");
         BufferedReader bf = new BufferedReader(isr);
         StringBuffer sb = new StringBuffer();

         String text;
         while((text = bf.readLine()) != null) {
            sb.append(text);
         }

         JSONObject jsonObject = new JSONObject(sb.toString());
         if (jsonObject.keySet().contains("reason") && jsonObject.getString("reason").equals("SUCCESS")) {
            JSONObject orderInfo = jsonObject.getJSONObject("result").getJSONObject("order");
            // paydata arrives as a JSON string with escaped quotes; removing every backslash lets
            // it be parsed as an object.
            JSONObject paydata = new JSONObject(orderInfo.getString("paydata").replace("\\", ""));
            if (orderInfo.getString("status").equals("1") && Main.rate.containsKey(paydata.getString("payway") + "_all")) {
               // Points are paymoney times the payway rate, truncated by the int cast: paymoney
               // "12.5" with rate 10.0 gives 125, and 1.99 with rate 10.0 gives 19.
               final int finalpoints = (int)(Double.parseDouble(orderInfo.getString("paymoney")) * Main.rate.get(paydata.getString("payway") + "_all"));
               final String kitName = orderInfo.getString("kit");
               final String name = orderInfo.getString("player");
               // Looked up now, so p is null when the player is offline; commands still run by
               // name, but placeholders, messages and the GUI need p.
               final Player p = Bukkit.getPlayer(name);
               (new BukkitRunnable() {
                  public void run() {
                     try {
                        // Runs five ticks later off the main thread. The ship request marks the
                        // order delivered on the API side, and rewards are given only if its body
                        // contains shipsuccess.
                        URL shipUrl = new URL(Main.getApi() + "/index.php/api/s_ship?order=" + order + "&id=" + URLCheck.this.sid + "&key=" + URLCheck.this.key);
                        URLConnection connection = shipUrl.openConnection();
                        InputStream is = connection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is, "utf-8");
                        BufferedReader bf = new BufferedReader(isr);
                        StringBuffer sb = new StringBuffer();

                        String text;
                        while((text = bf.readLine()) != null) {
                           sb.append(text);
                        }

                        if (sb.toString().contains("shipsuccess")) {
                           (new BukkitRunnable() {
                              public void run() {
                                 // An empty kit name means a plain top-up paid out in points;
                                 // otherwise the named kit's commands are run.
                                 if (!kitName.equalsIgnoreCase("")) {
                                    Kit kit = Main.getInstance().getKitManager().getKit(kitName);
                                    if (kit != null) {
                                       Main.getInstance().getLogger().info("玩家: " + name + " 购买了: " + kitName);
                                       kit.getCommands().forEach((cmd) -> {
                                          if (p != null && Main.getInstance().isUsePapi()) {
                                             cmd = PlaceholderAPI.setPlaceholders(p, cmd);
                                          }

                                          // MessageFormat puts the player name into {0} of each
                                          // kit command before the console runs it.
                                          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MessageFormat.format(cmd, name));
                                       });
                                       if (Main.getInstance().isUseLog()) {
                                          LogUtil.getInstance().logKitOrderDeliver(order, paydata.getString("payway"), orderInfo.getString("paymoney"));
                                       }
                                    } else {
                                       if (Main.getInstance().isUseLog()) {
                                          LogUtil.getInstance().logKitOrderDeliverFail(order);
                                       }

                                       // The order is already shipped by this point, so a missing
                                       // kit is only logged.
                                       Main.getInstance().getLogger().info("玩家: " + name + " 购买了: " + kitName + ",但是该礼包不存在");
                                    }
                                 } else {
                                    Main.getInstance().getLogger().info("玩家: " + name + " 充值了: " + finalpoints + "点券");
                                    Main.getInstance().getConfig().getStringList("commands").forEach((cmd) -> {
                                       // Points commands accept both forms: {0} and {1} through
                                       // MessageFormat, then %player% and %points% through text
                                       // replacement.
                                       String tmp = MessageFormat.format(cmd, name, String.valueOf(finalpoints));
                                       tmp = tmp.replace("%player%", name).replace("%points%", String.valueOf(finalpoints));
                                       if (p != null && Main.getInstance().isUsePapi()) {
                                          tmp = PlaceholderAPI.setPlaceholders(p, tmp);
                                       }

                                       Bukkit.dispatchCommand(Bukkit.getConsoleSender(), tmp);
                                    });
                                    if (Main.getInstance().isUseLog()) {
                                       LogUtil.getInstance().logOrderDeliver(order, paydata.getString("payway"), orderInfo.getString("paymoney"));
                                    }
                                 }

                              }
                           }).runTask(Main.getInstance());
                           // The event carries the order's money field rather than paymoney and
                           // may hold a null player; it is fired on the main thread by the next
                           // task.
                           PlayerPayDeliverEvent playerPayDeliverEvent = new PlayerPayDeliverEvent(p, orderInfo.getFloat("money"), paydata.getString("payway"));
                           (new BukkitRunnable() {
                              public void run() {
                                 Bukkit.getPluginManager().callEvent(playerPayDeliverEvent);
                              }
                           }).runTask(Main.getInstance());
                           if (p != null && p.isOnline()) {
                              // Sent directly from the asynchronous ship task, before the delivery
                              // tasks above have run.
                              p.sendMessage(MessageManager.getString("prefix") + "§a充值成功");
                              // Without map mode the success GUI is built from the scraped query
                              // page; in map mode the item held before paying is given back
                              // instead.
                              if (!Main.isUseMap()) {
                                 (new BukkitRunnable() {
                                    public void run() {
                                       String url = Main.getApi() + "/index.php/doserverpay/query/order/" + order + ".html";
                                       HashMap<String, String> reason = URLCheck.this.getPageCode(url);
                                       // success.yml is read again on every delivery, so edits to
                                       // it apply without a reload.
                                       FileConfiguration infoData = YamlConfiguration.loadConfiguration(new File(Main.getInstance().getDataFolder(), "success.yml"));
                                       VexGui vg = VexBuilder.createVexGui(infoData, name, reason);
                                       VexViewAPI.openGui(p, vg);
                                    }
                                 }).runTaskLaterAsynchronously(Main.getInstance(), 5L);
                              } else {
                                 (new BukkitRunnable() {
                                    public void run() {
                                       // Only a player with a stored entry gets the item back, and
                                       // the entry is removed so it is returned once.
                                       if (Main.getInstance().getMapUtil().getPlayers().containsKey(p.getName())) {
                                          p.setItemInHand(Main.getInstance().getMapUtil().getPlayers().get(p.getName()));
                                          Main.getInstance().getMapUtil().getPlayers().remove(p.getName());
                                       }
                                    }
                                 }).runTask(Main.getInstance());
                              }
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                  }
               }).runTaskLaterAsynchronously(Main.getInstance(), 5L);
               // The outer reader is closed here while the ship task runs on its own.
               bf.close();
               return true;
            }
         }

         bf.close();
         isr.close();
         is.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Reached when the order is not SUCCESS, not paid, has an unrated payway, or the request
      // fails.
      return false;
   }
}
