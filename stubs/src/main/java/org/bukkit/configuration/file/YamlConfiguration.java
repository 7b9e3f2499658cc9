// Stand-in of the Paper server's API, not the real one (see README.md): a configuration read from a
// YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

import standin.StandInServer;

public class YamlConfiguration extends FileConfiguration {
    /**
     * An empty configuration when the file is missing; a file that is no YAML map is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> map = new Yaml().load(reader);
            if (map != null) config.root = map;
        } catch (IOException | YAMLException | ClassCastException ex) {
            StandInServer.LOG.log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return new YamlConfigurationOptions(this);
    }
}
