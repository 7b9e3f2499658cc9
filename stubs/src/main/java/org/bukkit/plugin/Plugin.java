// Stand-in of the Paper server's API, not the real one (see README.md): the members of a plug-in
// that bStats' Metrics calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    PluginDescriptionFile getDescription();
}
