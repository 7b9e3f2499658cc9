// Stand-in of the Paper server's API, not the real one (see README.md): runs tasks on the main
// thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
