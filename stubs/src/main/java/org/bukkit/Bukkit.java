// Stand-in of the Paper server's API, not the real one (see README.md): the static members that the
// plug-in calls, handed on to the stand-in server, standin.StandInServer.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {}

    /**
     * The online player of that name in any case, or null.
     */
    public static Player getPlayerExact(String name) {
        return StandInServer.onlinePlayer(name);
    }

    /**
     * The online player, else an offline player with the offline-mode UUID of the name.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : StandInServer.player(name);
    }

    public static PlayerProfile createProfile(UUID uuid, String name) {
        return new StandInServer.Profile(uuid, name);
    }

    public static PlayerProfile createProfile(UUID uuid) {
        return createProfile(uuid, null);
    }

    public static BanList<?> getBanList(BanList.Type type) {
        return StandInServer.BANS;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableSet(StandInServer.ONLINE);
    }

    public static Set<OfflinePlayer> getOperators() {
        return Collections.unmodifiableSet(StandInServer.OPERATORS);
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.SCHEDULER;
    }

    /**
     * The stand-in has no game commands: it logs the command line and returns true.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        StandInServer.LOG.info((sender == getConsoleSender() ? "CONSOLE" : sender) + " issued server command: " + commandLine);
        return true;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return StandInServer.CONSOLE;
    }

    /**
     * Disables the plug-ins and ends the server on its main thread, a tick after the call.
     */
    public static void shutdown() {
        StandInServer.shutdown();
    }

    /**
     * Disables the plug-ins and enables them again on the main thread, a tick after the call.
     */
    public static void restart() {
        StandInServer.restart();
    }

    public static File getWorldContainer() {
        return StandInServer.folder;
    }
}
