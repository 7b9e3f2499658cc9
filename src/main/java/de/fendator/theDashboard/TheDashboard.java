/*
 * Bukkit plugin entry point: on enable it writes the default config, starts bStats metrics, and
 * launches the web server with the configured port and password; on disable it stops that server.
 */
package de.fendator.theDashboard;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

public class TheDashboard extends JavaPlugin {
    private WebServer webServer;

    @Override
    public void onEnable() {
        saveDefaultConfig(); // speichert config.yml, falls noch nicht vorhanden
        // Start metrics
        int pluginId = 27057;
        new Metrics(this, pluginId);

        int port = getConfig().getInt("webserver.port", 8080);
        String password = getConfig().getString("webserver.password", WebServer.DEFAULT_PASSWORD);

        getLogger().info("Starte Webserver auf Port " + port);
        webServer = new WebServer(this, port, password);
        webServer.start();
    }

    @Override
    public void onDisable() {
        // The field is still null when onEnable ended before the server was created.
        if (webServer != null) webServer.stop();
    }
}
