// Stand-in of the Paper server, not the real one (see README.md): the server itself. Started in a
// server folder, it loads each jar in plugins/ by its plugin.yml and enables it; the names on its
// command line are the online players; it logs to the console and to logs/latest.log. It keeps the
// players, operators and bans, and runs tasks on its one main thread.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.BanList;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer {
    static {
        // Set before the first log record, so that the console uses it too.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT] [%4$s]: %5$s%6$s%n");
    }

    public static final Logger LOG = Logger.getLogger("Minecraft");
    public static final Set<Player> ONLINE = new CopyOnWriteArraySet<>();
    public static final Set<OfflinePlayer> OPERATORS = new CopyOnWriteArraySet<>();
    public static final BanList<PlayerProfile> BANS = new StandInBanList();
    public static final ConsoleCommandSender CONSOLE = new ConsoleCommandSender() {};
    public static final BukkitScheduler SCHEDULER = (plugin, task) -> {
        runTask(task);
        return new BukkitTask() {};
    };
    public static File folder;

    /**
     * A task handed to the main thread runs one tick later, after the call that handed it in.
     */
    private static final long TICK_MILLIS = 50;
    private static final Map<String, StandInPlayer> PLAYERS = new ConcurrentHashMap<>();
    private static final List<JavaPlugin> PLUGINS = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService mainThread;

    private StandInServer() {}

    public record Profile(UUID id, String name) implements PlayerProfile {
        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Runs the server in the working directory until it is shut down.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File("").getAbsoluteFile();
        Files.createDirectories(dir.toPath().resolve("logs"));
        FileHandler logFile = new FileHandler("logs/latest.log");
        logFile.setEncoding("UTF-8");
        logFile.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(logFile);
        List<ClassLoader> loaders = new ArrayList<>();
        File[] jars = new File(dir, "plugins").listFiles((parent, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        start(dir, loaders, args);
        awaitShutdown(Long.MAX_VALUE);
        System.exit(0);
    }

    /**
     * Starts the server in the folder with the named players online: writes plugins/bStats/config.yml
     * with bStats disabled when it is missing, then loads the plug-in that each class loader's
     * plugin.yml names, with its data folder plugins/[name], and enables it. Tests call it
     * in-process.
     */
    public static List<JavaPlugin> start(File dir, List<ClassLoader> loaders, String... names) throws Exception {
        folder = dir;
        PLAYERS.clear();
        ONLINE.clear();
        OPERATORS.clear();
        ((StandInBanList) BANS).entries.clear();
        PLUGINS.clear();
        for (String name : names) ONLINE.add((Player) player(name));
        mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
        Path bStats = dir.toPath().resolve("plugins/bStats/config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\n");
        }
        for (ClassLoader loader : loaders) {
            PluginDescriptionFile description;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(dir, "plugins/" + description.getName()));
            PLUGINS.add(plugin);
        }
        PLUGINS.forEach(plugin -> plugin.setEnabled(true));
        LOG.info("Done: " + PLUGINS.size() + " plug-ins enabled, " + ONLINE.size() + " players online");
        return List.copyOf(PLUGINS);
    }

    public static Player onlinePlayer(String name) {
        return ONLINE.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * The one player of that name, created on first use.
     */
    public static OfflinePlayer player(String name) {
        return PLAYERS.computeIfAbsent(name, StandInPlayer::new);
    }

    /**
     * Runs the task on the main thread one tick later; a task that throws is logged.
     */
    static void runTask(Runnable task) {
        mainThread.schedule(() -> {
            try {
                task.run();
            } catch (Throwable ex) {
                LOG.log(Level.SEVERE, "Task failed on the main thread", ex);
            }
        }, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public static void shutdown() {
        if (mainThread.isShutdown()) return;
        runTask(() -> {
            LOG.info("Stopping server");
            PLUGINS.forEach(plugin -> plugin.setEnabled(false));
            mainThread.shutdown();
        });
    }

    public static void restart() {
        runTask(() -> {
            LOG.info("Restarting server");
            PLUGINS.forEach(plugin -> plugin.setEnabled(false));
            PLUGINS.forEach(plugin -> plugin.setEnabled(true));
        });
    }

    /**
     * Waits until shutdown() has disabled the plug-ins and the main thread has ended.
     */
    public static boolean awaitShutdown(long seconds) throws InterruptedException {
        return mainThread.awaitTermination(seconds, TimeUnit.SECONDS);
    }
}
