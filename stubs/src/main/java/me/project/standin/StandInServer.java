// Part of the stand-in for a Spigot server (see README): it loads plug-ins from their plugin.yml, keeps the players,
// fires events, runs commands and scheduled tasks. It is not a Minecraft server.
package me.project.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    public static final World WORLD = () -> "world";

    public final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    private final File folder;
    private volatile Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> mainThread = new Thread(task, "Server thread"));
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2);
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    private record Handler(Listener listener, Method method) {
    }

    public record StandInBlock(Location getLocation, Material getType) implements Block {
        @Override
        public World getWorld() {
            return getLocation.getWorld();
        }
    }

    // The server keeps plug-in data in plugins/<name>/ under its folder. This machine has no network, so bStats is off.
    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        File bStatsConfig = new File(folder, "plugins/bStats/config.yml");
        if (!bStatsConfig.exists()) {
            bStatsConfig.getParentFile().mkdirs();
            Files.writeString(bStatsConfig.toPath(), "enabled: false\n");
        }
        Bukkit.setServer(this);
    }

    // Reads plugin.yml through the loader (a plug-in's jar, or the class path in tests), then enables the main class.
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        plugins.add(plugin);
        onMain(() -> {
            plugin.setEnabled(true);
            return null;
        });
        return plugin;
    }

    public void stop() {
        onMain(() -> {
            plugins.forEach(plugin -> plugin.setEnabled(false));
            return null;
        });
        timers.shutdownNow();
        main.shutdownNow();
    }

    // Runs the task on the main thread and waits for it.
    public <T> T onMain(Callable<T> task) {
        try {
            return Thread.currentThread() == mainThread ? task.call() : main.submit(task).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public StandInPlayer join(String name, GameMode gameMode, String... permissions) {
        StandInPlayer player = new StandInPlayer(this, name, gameMode, permissions);
        players.put(name, player);
        return player;
    }

    void remove(StandInPlayer player) {
        players.remove(player.getName());
    }

    /**
     * Throws for a name that is not online. Bukkit's getPlayer(String) returns null instead, and
     * also matches a case-insensitive prefix of an online name.
     */
    public StandInPlayer getPlayer(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    // Calls each listener method that takes this event, in the order that they were registered.
    public <T> T fire(T event) {
        return onMain(() -> {
            // Handlers run in registration order for every matching event. Bukkit orders them by
            // EventPriority and skips handlers marked ignoreCancelled once the event is cancelled.
            for (Handler handler : handlers) {
                if (handler.method().getParameterTypes()[0].isInstance(event)) {
                    handler.method().invoke(handler.listener(), event);
                }
            }
            return event;
        });
    }

    public void damageBlock(Player player, int x, int y, int z, Material material) {
        fire(new BlockDamageEvent(player, new StandInBlock(new Location(WORLD, x, y, z), material)));
    }

    // Answers whether a listener cancelled the break.
    public boolean breakBlock(Player player, int x, int y, int z, Material material) {
        return fire(new BlockBreakEvent(new StandInBlock(new Location(WORLD, x, y, z), material), player)).isCancelled();
    }

    /**
     * An unknown label throws here, whereas Bukkit's dispatchCommand returns false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        PluginCommand command = getCommand(words[0]);
        return onMain(() -> command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    // The last argument is what is being typed: empty after a trailing space.
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String[] words = partialLine.split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        return onMain(() -> command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private PluginCommand getCommand(String label) {
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + label);
        }
        return command;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private @EventHandler method is never registered
        // here, though Bukkit also registers declared non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Future<?> future = main.submit(task);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A tick is a fixed 50 ms of wall time: delay 20 and period 20 first run after 1000 ms and
        // then every 1000 ms. Bukkit counts server ticks, which slow down when the server lags.
        Future<?> future = timers.scheduleAtFixedRate(task, delay * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }
}
