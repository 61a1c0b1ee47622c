// Stand-in for the Minecraft 1.12.2 server (the console host): loads the plug-in that plugin.yml names, plays the console,
// the plug-in manager, the scheduler, the players and the maps, and takes lines on standard input (see README.md).
package host;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import lk.vexview.api.VexViewAPI;
import lk.vexview.event.ButtonClickEvent;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class ConsoleHost implements ConsoleCommandSender, PluginManager, BukkitScheduler {
    public static ConsoleHost host;
    /** Everything printed, for the tests to read. */
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());
    public final HashMap<String, HostPlayer> players = new HashMap<>();
    public final JavaPlugin plugin;
    private final HashMap<String, Plugin> plugins = new HashMap<>();
    private final HashMap<Listener, Plugin> listeners = new HashMap<>();
    private final HashMap<Plugin, List<Future<?>>> tasks = new HashMap<>();
    private final List<HostMap> maps = new ArrayList<>();
    private final ThreadFactory daemon = r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    };
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon);
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, daemon);

    public ConsoleHost(File dataFolder) throws Exception {
        host = this;
        // PlaceholderAPI always resolves to an empty plug-in here, while a real server returns
        // null for a plug-in that is not installed.
        plugins.put("PlaceholderAPI", new Plugin() {
        });
        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, dataFolder);
        plugins.put(description.getName(), plugin);
        main.submit(() -> plugin.setEnabled(true)).get();
    }

    public static void main(String[] args) throws Exception {
        PaymentPlatform platform = new PaymentPlatform(8765, "1000", "vexrmb-key", "VexRMB测试服", 10);
        ConsoleHost host = new ConsoleHost(new File(args.length > 0 ? args[0] : "target/server/plugins/VexRMB"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            host.line(line.trim());
        }
        host.line("stop");
        platform.server.stop(0);
        System.exit(0);
    }

    public void print(String line) {
        line = line.replaceAll("§.", "");
        out.add(line);
        System.out.println(line);
    }

    /** Takes one input line on the server thread, as the server's console does. */
    public void line(String line) throws Exception {
        main.submit(() -> {
            try {
                handle(line, line.split(" +"));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }).get();
    }

    private void handle(String line, String[] a) {
        HostPlayer player = players.get(a.length > 1 ? a[1] : "");
        if (line.startsWith("/")) {
            dispatch(this, line.substring(1));
        } else if (a[0].equals("join")) {
            players.put(a[1], new HostPlayer(a[1], a.length > 2));
            print(a[1] + " joined the game");
        } else if (a[0].equals("stop")) {
            plugin.setEnabled(false);
            print(plugin.getDescription().getName() + " disabled");
        } else if (players.containsKey(a[0]) && line.contains(" /")) {
            dispatch(players.get(a[0]), line.substring(line.indexOf('/') + 1));
        } else if (a[0].equals("type")) {
            VexViewAPI.getPlayerCurrentGui(player).getVexGui().getTextField().setTypedText(a[2]);
        } else if (a[0].equals("click")) {
            callEvent(new ButtonClickEvent(player, a[2].matches("\\d+") ? (Object) Integer.valueOf(a[2]) : a[2]));
        } else if (a[0].equals("slot") && allowed(new PlayerItemHeldEvent(player))) {
            player.held = Integer.parseInt(a[2]);
            print(player.getName() + " holds " + player.getItemInHand());
        } else if (a[0].equals("drop") && allowed(new PlayerDropItemEvent(player))) {
            player.setItemInHand(null);
        } else if (a[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(player));
            players.remove(a[1]);
            print(a[1] + " left the game");
        } else if (a[0].equals("map")) {
            maps.get(player.getItemInHand().getDurability()).render(player, new File(a[2]));
            print("map written to " + a[2]);
        }
    }

    private boolean allowed(Event event) {
        callEvent(event);
        if (((Cancellable) event).isCancelled()) {
            print(event.getClass().getSimpleName() + " cancelled");
        }
        return !((Cancellable) event).isCancelled();
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] a = commandLine.split(" +");
        PluginCommand command = plugin.isEnabled() ? plugin.getCommand(a[0].toLowerCase()) : null;
        if (command == null) {
            print("[" + sender.getName() + " ran, no plug-in handles it] /" + commandLine);
            return false;
        }
        return command.execute(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
    }

    public MapView createMap() {
        maps.add(new HostMap((short) maps.size()));
        return maps.get(maps.size() - 1);
    }

    /**
     * Ticks become 50 ms of wall-clock time on executor threads. Bukkit counts server ticks, so a
     * lagging server delays tasks there but not here.
     */
    public synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean isAsync) {
        ScheduledExecutorService executor = isAsync ? async : main;
        Runnable logged = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        Future<?> future = period > 0
                ? executor.scheduleAtFixedRate(logged, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : executor.schedule(logged, delay * 50, TimeUnit.MILLISECONDS);
        tasks.computeIfAbsent(plugin, p -> new ArrayList<>()).add(future);
        return () -> future.cancel(false);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.getOrDefault(plugin, new ArrayList<>()).forEach(future -> future.cancel(false));
        tasks.remove(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Listeners are accepted whether or not the plug-in is enabled, while Bukkit throws for a
     * disabled plug-in.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    /** Hands the event to each @EventHandler method that takes it, of the listeners of enabled plug-ins. */
    @Override
    public void callEvent(Event event) {
        // Handlers run in HashMap order, with no EventPriority ordering and no ignoreCancelled
        // filter, both of which Bukkit applies.
        listeners.forEach((listener, owner) -> {
            for (Method method : listener.getClass().getMethods()) {
                if (((JavaPlugin) owner).isEnabled() && method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Bukkit's disablePlugin also cancels the plug-in's tasks and unregisters its listeners, which
     * this method does not do itself.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    /** A player, held in memory; what it is told is printed as "[name] message". */
    public static class HostPlayer implements Player, PlayerInventory {
        private static final World world = new World() {
        };
        private final String name;
        private final boolean op;
        private final ItemStack[] items = new ItemStack[36];
        private int held;

        HostPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            host.print("[" + name + "] " + message);
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Every permission here follows op status, while Bukkit also grants non-ops the
         * permissions whose registered default is true.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean isOnline() {
            return host.players.get(name) == this;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public PlayerInventory getInventory() {
            return this;
        }

        @Override
        public ItemStack getItemInHand() {
            return items[held] == null ? new ItemStack(Material.AIR, 1, (short) 0) : items[held];
        }

        @Override
        public void setItemInHand(ItemStack item) {
            items[held] = item;
            host.print(name + " holds " + getItemInHand());
        }

        /**
         * Each item takes the first empty slot whole, while Bukkit first merges into matching
         * partial stacks.
         */
        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < add.length; i++) {
                int slot = Arrays.asList(items).indexOf(null);
                if (slot == -1) {
                    left.put(i, add[i]);
                } else {
                    items[slot] = add[i];
                    host.print(name + " got " + add[i] + " in slot " + slot);
                }
            }
            return left;
        }
    }

    /** A map: its renderers draw onto a 128x128 picture, written to a PNG by the line "map". */
    private static class HostMap implements MapView, MapCanvas {
        private final short id;
        private final List<MapRenderer> renderers = new ArrayList<>();
        private final BufferedImage picture = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);

        HostMap(short id) {
            this.id = id;
        }

        void render(Player player, File file) {
            renderers.forEach(r -> r.render(this, this, player));
            try {
                ImageIO.write(picture, "png", file);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        @Override
        public short getId() {
            return id;
        }

        @Override
        public List<MapRenderer> getRenderers() {
            return new ArrayList<>(renderers);
        }

        @Override
        public void addRenderer(MapRenderer renderer) {
            renderers.add(renderer);
        }

        @Override
        public boolean removeRenderer(MapRenderer renderer) {
            return renderers.remove(renderer);
        }

        @Override
        public void drawImage(int x, int y, Image image) {
            // Pixels are copied as they are, while Bukkit's MapCanvas first reduces the image to
            // the map colour palette.
            picture.getGraphics().drawImage(image, x, y, null);
        }
    }
}
