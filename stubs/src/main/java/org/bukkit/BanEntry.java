// Stand-in of the Paper server's API, not the real one (see README.md): one ban.
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    T getBanTarget();

    Date getCreated();

    /**
     * Null for a permanent ban.
     */
    Date getExpiration();

    String getReason();

    String getSource();
}
