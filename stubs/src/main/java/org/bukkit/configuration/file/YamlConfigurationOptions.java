// Stand-in of the Paper server's API, not the real one (see README.md): the header and copyDefaults
// options of a YAML configuration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final FileConfiguration configuration;

    YamlConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfigurationOptions header(String header) {
        configuration.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults = value;
        return this;
    }
}
