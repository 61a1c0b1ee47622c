/*
 * Bukkit plugin entry point for a payment plugin. onEnable stores the singleton and calls load(),
 * which writes any missing default files and reads the config into fields and static state. It
 * then checks the configured SID and Key against the remote API and fills the static rate map from
 * the reply. After that it schedules periodic order checks, registers one of two listeners
 * depending on useMap, and binds the command. onDisable cancels this plugin's tasks, gives items
 * held by MapUtil back to online players and releases the log.
 */
package com.elretec.vexrmb;

import com.elretec.vexrmb.command.vexrmb;
import com.elretec.vexrmb.enums.PayType;
import com.elretec.vexrmb.listener.PlayerListener;
import com.elretec.vexrmb.util.OrderUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.zhanshi123.Metrics;
import me.zhanshi123.kit.KitManager;
import me.zhanshi123.listener.MapListener;
import me.zhanshi123.map.MapUtil;
import me.zhanshi123.update.UpdateCheckTask;
import me.zhanshi123.util.LogUtil;
import me.zhanshi123.util.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONObject;

public class Main extends JavaPlugin {
    /**
     * Singleton returned by getInstance(); it stays null until onEnable assigns it.
     */
    private static Main main;
    public static HashMap<String, List<String>> orders = new HashMap<>();
    /**
     * Maps a pay-type key to points per yuan, filled in onEnable from the server reply; a stored
     * value of 10 is printed as 1 yuan = 10 points.
     */
    public static HashMap<String, Integer> rate = new HashMap<>();
    /**
     * Static so isUseMap() works without an instance; load() overwrites it from the useMap config
     * key.
     */
    private static boolean useMap = false;
    private String serverName;
    /**
     * Fallback base URL, replaced in load() by the config's api value.
     */
    private static String api = "http://payment.example";

    /**
     * Read from the live config on every call rather than cached in load().
     */
    public boolean isLatestAPI() {
        return getConfig().getBoolean("latestAPI", false);
    }

    public static boolean isUseMap() {
        return useMap;
    }

    public static String getApi() {
        return api;
    }

    private URLCheck urlCheck;
    private MapUtil mapUtil;

    public URLCheck getUrlCheck() {
        return urlCheck;
    }

    public MapUtil getMapUtil() {
        return mapUtil;
    }

    public static Main getInstance() {
        return main;
    }

    public String getServerName() {
        return serverName;
    }

    public String getMapWords() {
        return mapWords;
    }

    public KitManager getKitManager() {
        return kitManager;
    }

    private String mapWords;
    private KitManager kitManager;

    public String getLang() {
        return lang;
    }

    public boolean isUseLog() {
        return useLog;
    }

    public boolean isUsePapi() {
        return usePapi;
    }

    private String lang;
    private boolean useLog;

    private Metrics metrics;

    /**
     * Each bundled file is written only when absent, so the replace flag on saveResource never
     * overwrites a user's edited copy.
     */
    public void load(){
        if(!getDataFolder().exists()){
            getDataFolder().mkdir();
        }
        File f = new File(getDataFolder(),"config.yml");
        if(!f.exists()){
            saveDefaultConfig();
        }
        File create = new File(getDataFolder(),"create.yml");
        if(!create.exists()){
            saveResource("create.yml",true);
        }
        File info = new File(getDataFolder(),"info.yml");
        if(!info.exists()){
            saveResource("info.yml",true);
        }
        File success = new File(getDataFolder(),"success.yml");
        if(!success.exists()){
            saveResource("success.yml",true);
        }
        // Reloads after the default may have just been written, so the reads below come from the
        // file on disk.
        reloadConfig();
        api = getConfig().getString("api","http://payment.example");
        lang = getConfig().getString("lang","zh");
        useMap = getConfig().getBoolean("useMap",false);
        mapWords = getConfig().getString("mapWords","Payment:{0} | Money: {1} Yuan");
        mapUtil = new MapUtil();
        kitManager = new KitManager();
        // getString returns null for a missing key, so URLCheck may be built with null
        // credentials; onEnable checks for that right after load().
        urlCheck = new URLCheck(getConfig().getString("SID"),getConfig().getString("Key"));
        displayName = getConfig().getString("map.displayName","§bVexRMB");
        lore = getConfig().getStringList("map.lore");
        // An empty or missing map.lore list falls back to a single default lore line.
        if(lore.isEmpty()){
            lore = Arrays.asList("§bVexRMB扫码地图");
        }
        useLog = getConfig().getBoolean("log",true);
        MessageManager.init();
        // True only when the plugin manager can find a plugin by that name at load time.
        usePapi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    private String displayName;

    public List<String> getLore() {
        return lore;
    }

    private List<String> lore;

    private boolean usePapi;

    public void onEnable(){
        // Assigned before load() and the scheduled tasks, all of which reach the plugin through
        // getInstance().
        main = this;
        load();
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] /***");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §e插件正在为启动 VexRMB 做准备...");
        // With missing credentials the plugin stays enabled for 200 ticks (about 10 seconds),
        // repeats the warning, then disables itself.
        if(getConfig().getString("SID") == null || getConfig().getString("Key") == null){
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §c请在配置文件中按照提示格式正确的填入SID和Key信息并重启服务器方可使用！");
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] ***/");
            new BukkitRunnable() {
                @Override
                public void run() {
                    Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §c请在配置文件中按照提示格式正确的填入SID和Key信息并重启服务器方可使用！");
                    setEnabled(false);
                }
            }.runTaskLater(getInstance(),200L);
            return;
        }
        // The credentials are sent as the id and key parameters of the s_check action.
        HashMap<String, String> value = new HashMap<>();
        value.put("id",getConfig().getString("SID"));
        value.put("key",getConfig().getString("Key"));
        JSONObject jsonObjInfo = new JSONObject(urlCheck.getReason(api +"/index.php/api","s_check",value));
        // Startup continues only when the reply has a reason field equal to SUCCESS; any other
        // reply disables the plugin at once.
        if(!jsonObjInfo.keySet().contains("reason") || !jsonObjInfo.get("reason").equals("SUCCESS")){
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §c请填写正确的 SID 及 Key");
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] ***/");
            setEnabled(false);
            return;
        }
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §aSID用户: "+ getConfig().getString("SID"));
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a开始获取已开启卡密种类及比例:");
        // getJSONObject throws if the reply lacks result or result.server.
        JSONObject result = jsonObjInfo.getJSONObject("result").getJSONObject("server");
        if(!result.has("rate")){
            Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §e请前往官网设置点券比例, 否则无法获取");
        } else{
            // The rate field arrives as a string with backslash escapes, which are stripped before
            // it is parsed as a JSON object.
            JSONObject rate = new JSONObject(result.getString("rate").replace("\\",""));
            for (String key : rate.keySet()) {
                // skip metadata entries that are not pay types
                if(key.equals("__hash__")){
                    continue;
                } else if(key.equals("id")){
                    continue;
                }
                // Every remaining key must name a PayType constant and every value must be an
                // integer string, or valueOf or parseInt throws and ends onEnable here.
                Main.rate.put(key,Integer.parseInt(rate.getString(key)));
                Bukkit.getConsoleSender().sendMessage("§f[VexRMB]  - [编号: "+key+"] 方式: "+PayType.valueOf(key).getValue()+ " 折算比例: 1元="+rate.getString(key)+"点券");
            }
        }
        // name is required; getString throws if the server object lacks it.
        serverName = result.getString("name");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a服务器: "+ serverName);
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > ");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a示例科技(企业认证) VPS,面板,云存储");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a基于用户需求，提供丰富、安全、易用的云计算产品");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a淘宝店铺网址：shop.example");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > ");
        Bukkit.getConsoleSender().sendMessage("§f[VexRMB] > §a插件加载完成, 感谢您对本插件的支持");
        // Time is in seconds and is multiplied by 20 to get ticks, so Time 30 gives an initial
        // delay and period of 600 ticks. A value of -1 turns polling off.
        if(getConfig().getInt("Time") != -1){
            new BukkitRunnable() {
                @Override
                public void run() {
                    OrderUtil.checkOrdersStatus();
                }
            }.runTaskTimerAsynchronously(this,20*getConfig().getInt("Time"),20*getConfig().getInt("Time"));
        }
        // Only one listener is registered: MapListener when map mode is on, otherwise
        // PlayerListener.
        if(isUseMap()){
            Bukkit.getPluginManager().registerEvents(new MapListener(),getInstance());
        } else{
            Bukkit.getPluginManager().registerEvents(new PlayerListener(),getInstance());
        }
        getCommand("vexrmb").setExecutor(new vexrmb());
        if (getConfig().getBoolean("checkUpdate", true)) {
            // The update check runs once, asynchronously, 100 ticks after enable.
            new UpdateCheckTask().runTaskLaterAsynchronously(getInstance(), 100L);
        }
        metrics = new Metrics(main);
    }

    public void onDisable(){
        // Tasks are cancelled first so the periodic order check cannot run while held items are
        // being handed back.
        Bukkit.getScheduler().cancelTasks(getInstance());
        // Each stored item goes back to its player by exact name; entries for players who are
        // offline are skipped, and their items are not returned.
        getInstance().getMapUtil().getPlayers().forEach((playerName, item) -> {
            Player player = Bukkit.getPlayerExact(playerName);
            if(player != null) {
                player.getInventory().addItem(item);
            }
        });
        // The log is released only when logging was enabled by the log config key.
        if(isUseLog()) {
            LogUtil.getInstance().release();
        }
    }
}
