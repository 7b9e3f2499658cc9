// Stand-in of the Paper server's API, not the real one (see README.md): a player's profile.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    String getName();
}
