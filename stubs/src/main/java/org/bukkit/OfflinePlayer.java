// Stand-in of the Paper server's API, not the real one (see README.md): a player who may be
// offline.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    PlayerProfile getPlayerProfile();

    boolean isOp();

    void setOp(boolean value);
}
