// Stand-in of the Paper server's API, not the real one (see README.md): a task handed to the
// scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
