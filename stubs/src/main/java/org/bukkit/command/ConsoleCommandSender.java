// Stand-in of the Paper server's API, not the real one (see README.md): the server's console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
