// Stand-in of the Paper server's API, not the real one (see README.md): a list of bans.
package org.bukkit;

import java.time.Instant;
import java.util.Set;

public interface BanList<T> {
    enum Type {
        PROFILE
    }

    Set<BanEntry<T>> getEntries();

    /**
     * A null expiry is a permanent ban.
     */
    BanEntry<T> addBan(T target, String reason, Instant expires, String source);

    void pardon(T target);
}
