/*
 * Resolves a player name to a Paper PlayerProfile. It tries the online player first, then the
 * offline player's profile, then a profile built from the offline UUID with and without the name,
 * and finally a name-only profile.
 */
package de.fendator.theDashboard.web;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlayerService {
    private PlayerService() {}

    public static PlayerProfile resolveProfile(String name) {
        try {
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) return online.getPlayerProfile();
            OfflinePlayer off = Bukkit.getOfflinePlayer(name);
            try {
                return off.getPlayerProfile();
            } catch (Throwable ignored) {
                UUID uuid = off.getUniqueId();
                try {
                    return Bukkit.createProfile(uuid, name);
                } catch (Throwable ignored2) {
                    try { return Bukkit.createProfile(uuid); } catch (Throwable ignored3) {}
                }
            }
        } catch (Exception ignored) {}
        // Also reached when the lookups above throw or when every UUID-based attempt fails.
        try { return Bukkit.createProfile(null, name); } catch (Throwable ignored) {}
        return null;
    }
}
