// Stand-in of the Paper server's API, not the real one (see README.md): the base class of a
// plug-in, with its data folder, config.yml, logger and jar resources.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private boolean enabled;
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * The stand-in server's own: hands the plug-in its plugin.yml and data folder.
     */
    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
    }

    /**
     * The stand-in server's own: enables or disables the plug-in once.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        getLogger().info((enabled ? "Enabling " : "Disabling ") + description.getName() + " v" + description.getVersion());
        if (enabled) onEnable(); else onDisable();
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config.yml to " + configFile, ex);
        }
    }

    public FileConfiguration getConfig() {
        // Unlike Bukkit, whose reloadConfig also takes the jar's config.yml as defaults, this stub
        // loads only the file, so a missing key falls back to no jar default.
        if (config == null) config = YamlConfiguration.loadConfiguration(configFile);
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public Logger getLogger() {
        // A plain logger named after the plug-in, unlike Bukkit's PluginLogger, which puts the
        // plug-in name in brackets before each message.
        return Logger.getLogger(description.getName());
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }
}
