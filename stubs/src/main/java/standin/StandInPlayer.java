// Stand-in of the Paper server, not the real one (see README.md): one player of the stand-in
// server, online while it is in StandInServer.ONLINE, with the offline-mode UUID of its name.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final String name;
    private final UUID uuid;

    StandInPlayer(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandInServer.Profile(uuid, name);
    }

    @Override
    public boolean isOp() {
        return StandInServer.OPERATORS.contains(this);
    }

    @Override
    public void setOp(boolean value) {
        if (value) StandInServer.OPERATORS.add(this); else StandInServer.OPERATORS.remove(this);
    }

    /**
     * Takes the player offline and logs the name and the reason.
     */
    @Override
    public void kick(Component message) {
        StandInServer.ONLINE.remove(this);
        StandInServer.LOG.info(name + " lost connection: " + (message instanceof TextComponent text ? text.content() : message));
    }
}
