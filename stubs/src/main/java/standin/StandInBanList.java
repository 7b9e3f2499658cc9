// Stand-in of the Paper server, not the real one (see README.md): the PROFILE ban list of the
// stand-in server, kept in memory.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.BanEntry;
import org.bukkit.BanList;

final class StandInBanList implements BanList<PlayerProfile> {
    /**
     * Bans are kept only in memory and are lost when the process ends, unlike the Paper server,
     * which also saves them to banned-players.json.
     */
    final List<BanEntry<PlayerProfile>> entries = new CopyOnWriteArrayList<>();

    @Override
    public Set<BanEntry<PlayerProfile>> getEntries() {
        return new LinkedHashSet<>(entries);
    }

    /**
     * Replaces an earlier ban of the same player.
     */
    @Override
    public BanEntry<PlayerProfile> addBan(PlayerProfile target, String reason, Instant expires, String source) {
        pardon(target);
        Entry entry = new Entry(target, reason, new Date(), expires == null ? null : Date.from(expires), source);
        entries.add(entry);
        return entry;
    }

    @Override
    public void pardon(PlayerProfile target) {
        entries.removeIf(entry -> entry.getBanTarget().equals(target));
    }

    record Entry(PlayerProfile target, String reason, Date created, Date expiration, String source) implements BanEntry<PlayerProfile> {
        @Override
        public PlayerProfile getBanTarget() {
            return target;
        }

        @Override
        public Date getCreated() {
            return created;
        }

        @Override
        public Date getExpiration() {
            return expiration;
        }

        @Override
        public String getReason() {
            return reason;
        }

        @Override
        public String getSource() {
            return source;
        }
    }
}
