// Stand-in of the Paper server's API, not the real one (see README.md): an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
    void kick(Component message);
}
