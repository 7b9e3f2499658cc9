// Stand-in of the Paper server's API, not the real one (see README.md): who sends a command.
package org.bukkit.command;

public interface CommandSender {
}
