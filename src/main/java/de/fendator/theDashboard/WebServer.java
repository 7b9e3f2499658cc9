/*
 * Embedded NanoHTTPD server behind the dashboard: it serves the HTML page, a favicon, two
 * unauthenticated auth endpoints, and a set of bearer-protected JSON and admin routes kept in a
 * path-to-handler map that the constructor fills once. serve checks each request in a fixed order:
 * favicon, frontend, auth endpoints, bearer token, then the route map. While the password equals
 * DEFAULT_PASSWORD, no protected route passes; /auth/set-password replaces it, and only while it
 * is still the default, then persists it to config.yml. Player actions and console commands are
 * queued onto the Bukkit main thread, so their HTTP reply confirms queuing, not the outcome. start
 * and stop also drive the LogService that feeds /logs.
 */
package de.fendator.theDashboard;

import com.destroystokyo.paper.profile.PlayerProfile;

import de.fendator.theDashboard.web.FrontendPage;
import de.fendator.theDashboard.web.LogService;
import de.fendator.theDashboard.web.PlayerService;
import de.fendator.theDashboard.web.http.RequestUtils;
import de.fendator.theDashboard.web.http.RouteHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebServer extends NanoHTTPD {

    private final TheDashboard plugin;
    /**
     * Not final: /auth/set-password replaces it at runtime, and every protected request reads it.
     */
    private String password;
    /**
     * Sentinel for "not configured yet"; TheDashboard also uses it as the config fallback, so a
     * missing key counts as unconfigured.
     */
    static final String DEFAULT_PASSWORD = "YOUR_SECURE_PASSWORD";

    /**
     * True means setup is pending: every protected route answers 401 and /auth/set-password is
     * allowed.
     */
    private boolean isDefaultPassword() {
        return DEFAULT_PASSWORD.equals(password);
    }

    /**
     * The in-memory value is set before saving, so the new password takes effect even when writing
     * config.yml fails; that failure is only logged.
     */
    private synchronized void setPassword(String newPassword) {
        this.password = newPassword;
        try {
            plugin.getConfig().set("webserver.password", newPassword);
            plugin.saveConfig();
            plugin.getLogger().info("Dashboard-Passwort aktualisiert und gespeichert.");
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Konnte neues Passwort nicht speichern", ex);
        }
    }

    // Route mapping for dispatching
    private final Map<String, RouteHandler> routes = new HashMap<>();
    /**
     * Created here, but started only in start() once the socket is bound.
     */
    private final LogService logService;

    public WebServer(TheDashboard plugin, int port, String password) {
        super(port);
        this.plugin = plugin;
        this.password = password;
        this.logService = new LogService(plugin);
        // The map is filled before start() can be called, so no request sees a partly filled
        // table.
        registerRoutes();
    }

    @Override
    public void start() {
        // Add a filter to reduce noise from client disconnects (broken pipe)
        Logger nanoLogger = Logger.getLogger("fi.iki.elonen.NanoHTTPD");
        // Drops only records whose exception is a SocketException with "Broken pipe" in its
        // message; other socket errors, including ones with a null message, are still logged.
        nanoLogger.setFilter(record -> {
            Throwable thrown = record.getThrown();
            if (thrown instanceof SocketException se) {
                String msg = se.getMessage();
                return msg == null || !msg.contains("Broken pipe");
            }
            return true; // Log other exceptions
        });

        try {
            // The false flag makes NanoHTTPD use non-daemon threads. If binding fails, LogService
            // is never started and the plugin stays enabled without a server.
            super.start(SOCKET_READ_TIMEOUT, false);
            this.logService.start();
            plugin.getLogger().info("Webserver läuft auf Port " + getListeningPort());
        } catch (IOException e) {
            plugin.getLogger().severe("Fehler beim Starten des Webservers: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        // The finally block makes the socket close even when stopping the log service throws.
        try {
            logService.stop();
        } finally {
            super.stop();
        }
    }

    /**
     * The frontend HTML is served from / and /frontend without auth; all other
     * routes except the auth endpoints require the bearer token.
     */
    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD's URI is the path without the query string, so "/logs?x=1" still matches
        // "/logs".
        String uri = session.getUri();

        // Serve favicon.ico from plugin resources
        if ("/favicon.ico".equals(uri)) {
            try {
                InputStream ico = plugin.getResource("favicon.ico");
                // A null resource means favicon.ico is not bundled in the plugin jar.
                if (ico == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
                }
                // A chunked response streams the resource without its length being known in
                // advance.
                return newChunkedResponse(Response.Status.OK, "image/x-icon", ico);
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Fehler beim Ausliefern von /favicon.ico", ex);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error");
            }
        }

        // Frontend page (no auth required to load HTML)
        if (uri.equals("/") || uri.equals("/frontend")) {
            // Any HTTP method gets the page; no token is needed, because the page itself calls the
            // auth endpoints.
            return newFixedLengthResponse(Response.Status.OK, "text/html", FrontendPage.get());
        }

        // Allow unauthenticated access to auth endpoints for initial setup
        if (uri.equals("/auth/status") || uri.equals("/auth/set-password")) {
            RouteHandler authHandler = routes.get(uri);
            if (authHandler == null) return newFixedLengthResponse("404 - Not found");
            try {
                RouteHandler.HandlerResult r = authHandler.handle(session);
                // A handler returning null is treated as an unknown route.
                if (r == null) return newFixedLengthResponse("404 - Not found");
                return newFixedLengthResponse(r.status(), r.mimeType(), r.body());
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Bearbeiten der Route " + uri, ex);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + ex.getMessage());
            }
        }

        // Check bearer token for API routes; until the default password is replaced, none passes
        String token = session.getHeaders().get("authorization");
        // The header must equal "Bearer " plus the password byte for byte. For password abc,
        // "Bearer abc" passes, but "bearer abc" and "Bearer abc " fail. NanoHTTPD stores header
        // names in lower case, hence the "authorization" key.
        if (token == null || isDefaultPassword() || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                ("Bearer " + this.password).getBytes(StandardCharsets.UTF_8))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
        }

        // Unknown paths are only reported after authentication, so a client without a token gets
        // 401 for every such path rather than 404.
        RouteHandler route = routes.get(uri);
        if (route == null) {
            return newFixedLengthResponse("404 - Not found");
        }

        try {
            RouteHandler.HandlerResult result = route.handle(session);
            if (result == null) {
                return newFixedLengthResponse("404 - Not found");
            }
            return newFixedLengthResponse(result.status(), result.mimeType(), result.body());
        } catch (Exception ex) {
            // The exception message is returned to the already authenticated caller as a 500 body.
            plugin.getLogger().log(Level.SEVERE, "Fehler beim Bearbeiten der Route " + uri, ex);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + ex.getMessage());
        }
    }

    /**
     * Runs the task on the server's main thread on a later tick. Exceptions are logged with the
     * action and target and go no further, so the HTTP caller has already received its reply by
     * then.
     */
    private void scheduleSafe(String actionName, String target, Runnable task) {
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                task.run();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, actionName + " fehlgeschlagen für " + target, ex);
            }
        });
    }

    /**
     * Builds a POST-only handler that reads "name" through RequestUtils, answers 400 when it is
     * missing or empty, queues the action through scheduleSafe, and replies OK at once.
     */
    private RouteHandler namePostRoute(String actionName, java.util.function.Consumer<String> action) {
        return session -> {
            if (session.getMethod() != NanoHTTPD.Method.POST) return new RouteHandler.HandlerResult(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method Not Allowed");
            String body = RequestUtils.readBody(session);
            String name = RequestUtils.extractField(body, session, "name");
            if (name == null || name.isEmpty()) return new RouteHandler.HandlerResult(Response.Status.BAD_REQUEST, "text/plain", "Missing name");
            scheduleSafe(actionName, name, () -> action.accept(name));
            return RouteHandler.HandlerResult.ok("text/plain", "OK");
        };
    }

    /**
     * Like namePostRoute, but also passes "reason", which may be null or empty; each action picks
     * its own default text.
     */
    private RouteHandler nameReasonPostRoute(String actionName, java.util.function.BiConsumer<String, String> action) {
        return session -> {
            if (session.getMethod() != NanoHTTPD.Method.POST) return new RouteHandler.HandlerResult(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method Not Allowed");
            String body = RequestUtils.readBody(session);
            String name = RequestUtils.extractField(body, session, "name");
            String reason = RequestUtils.extractField(body, session, "reason");
            if (name == null || name.isEmpty()) return new RouteHandler.HandlerResult(Response.Status.BAD_REQUEST, "text/plain", "Missing name");
            scheduleSafe(actionName, name, () -> action.accept(name, reason));
            return RouteHandler.HandlerResult.ok("text/plain", "OK");
        };
    }

    private void registerRoutes() {
        // Auth and basic info
        routes.put("/auth/status", session -> {
            // {"default":true} tells the frontend that a password must be set first; the route is
            // reachable without a token.
            JSONObject obj = new JSONObject();
            obj.put("default", isDefaultPassword());
            return RouteHandler.HandlerResult.ok("application/json", obj.toString());
        });

        routes.put("/auth/set-password", session -> {
            // Checks run in order: method, still default (403 once a password is set), non-blank
            // value, not the sentinel itself.
            if (session.getMethod() != NanoHTTPD.Method.POST) return new RouteHandler.HandlerResult(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method Not Allowed");
            if (!isDefaultPassword()) return new RouteHandler.HandlerResult(Response.Status.FORBIDDEN, "text/plain", "Not allowed");
            String body = RequestUtils.readBody(session);
            String newPw = RequestUtils.extractField(body, session, "newPassword");
            if (newPw == null || newPw.isBlank()) return new RouteHandler.HandlerResult(Response.Status.BAD_REQUEST, "text/plain", "Missing newPassword");
            if (DEFAULT_PASSWORD.equals(newPw)) return new RouteHandler.HandlerResult(Response.Status.BAD_REQUEST, "text/plain", "newPassword must not be default");
            // From here on isDefaultPassword is false, so this route answers 403 and protected
            // routes accept "Bearer " plus newPw.
            setPassword(newPw);
            return RouteHandler.HandlerResult.ok("text/plain", "OK");
        });

        routes.put("/players", session -> {
            // One object per online player, e.g. [{"name":"Steve","op":false}].
            JSONArray players = new JSONArray();
            org.bukkit.Bukkit.getOnlinePlayers().forEach(p -> {
                JSONObject obj = new JSONObject();
                obj.put("name", p.getName());
                obj.put("op", p.isOp());
                players.put(obj);
            });
            return RouteHandler.HandlerResult.ok("application/json", players.toString());
        });

        // Lists profile bans as objects with name, created, expires, reason and source; times are
        // epoch milliseconds.
        routes.put("/banned", session -> {
            @SuppressWarnings("unchecked")
            BanList<PlayerProfile> banList = (BanList<PlayerProfile>) org.bukkit.Bukkit.getBanList(BanList.Type.PROFILE);
            JSONArray arr = new JSONArray();
            try {
                // If iteration throws, the error is logged and the entries collected so far are
                // still returned.
                for (BanEntry<?> be : banList.getEntries()) {
                    JSONObject entryJson = new JSONObject();
                    Object target = be.getBanTarget();
                    // Targets that are not a PlayerProfile fall back to their String.valueOf form.
                    String tName = (target instanceof PlayerProfile pp) ? pp.getName() : String.valueOf(target);
                    entryJson.put("name", tName == null ? JSONObject.NULL : tName);
                    try {
                        java.util.Date created = be.getCreated();
                        entryJson.put("created", created.getTime());
                    } catch (Exception ignored) {
                        entryJson.put("created", JSONObject.NULL);
                    }
                    try {
                        java.util.Date exp = be.getExpiration();
                        // A null expiration marks a permanent ban and is sent as JSON null.
                        if (exp != null) entryJson.put("expires", exp.getTime()); else entryJson.put("expires", JSONObject.NULL);
                    } catch (Exception ignored) {
                        entryJson.put("expires", JSONObject.NULL);
                    }
                    entryJson.put("reason", be.getReason() == null ? JSONObject.NULL : be.getReason());
                    entryJson.put("source", be.getSource());
                    arr.put(entryJson);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Fehler beim Lesen der Ban-Liste", ex);
            }
            return RouteHandler.HandlerResult.ok("application/json", arr.toString());
        });

        routes.put("/logs", session -> {
            JSONArray lines = new JSONArray();
            // Wrapped as {"lines":[...]} from a snapshot, so the response is not tied to the live
            // log buffer.
            for (String s : logService.getLogLinesSnapshot()) lines.put(s);
            JSONObject obj = new JSONObject();
            obj.put("lines", lines);
            return RouteHandler.HandlerResult.ok("application/json", obj.toString());
        });

        routes.put("/ops", session -> {
            JSONArray arr = new JSONArray();
            try {
                for (org.bukkit.OfflinePlayer op : org.bukkit.Bukkit.getOperators()) {
                    String name = op.getName();
                    // Operators whose name is unknown to the server are skipped rather than sent
                    // as null.
                    if (name != null && !name.isEmpty()) arr.put(name);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Fehler beim Lesen der OP-Liste", ex);
            }
            return RouteHandler.HandlerResult.ok("application/json", arr.toString());
        });

        // Admin actions with name (+ optional reason)
        routes.put("/kick", nameReasonPostRoute("Kick", (name, reason) -> {
            // Exact-name lookup among online players; an offline name does nothing, yet the caller
            // still got OK.
            Player p = org.bukkit.Bukkit.getPlayerExact(name);
            if (p != null) {
                // An empty or missing reason falls back to the default kick text.
                String r = (reason != null && !reason.isEmpty()) ? reason : "Du wurdest gekickt.";
                p.kick(net.kyori.adventure.text.Component.text(r));
            }
        }));

        routes.put("/ban", nameReasonPostRoute("Ban", (name, reason) -> {
            @SuppressWarnings({ "unchecked", "null" })
            BanList<PlayerProfile> bl = (BanList<PlayerProfile>) org.bukkit.Bukkit.getBanList(BanList.Type.PROFILE);
            @SuppressWarnings("null")
            PlayerProfile profile = PlayerService.resolveProfile(name);
            assert profile != null;
            // A null Instant makes the ban permanent; "Dashboard" is recorded as its source.
            bl.addBan(profile, (reason != null && !reason.isEmpty()) ? reason : "Gebannt über Dashboard", (java.time.Instant) null, "Dashboard");
            // The ban is added first, then the player is kicked if online.
            Player p = org.bukkit.Bukkit.getPlayerExact(name);
            if (p != null) {
                p.kick(net.kyori.adventure.text.Component.text("Du wurdest gebannt."));
            }
        }));

        routes.put("/unban", namePostRoute("Unban", name -> {
            @SuppressWarnings({ "unchecked", "null" })
            BanList<PlayerProfile> bl = (BanList<PlayerProfile>) org.bukkit.Bukkit.getBanList(BanList.Type.PROFILE);
            @SuppressWarnings("null")
            PlayerProfile profile = PlayerService.resolveProfile(name);
            assert profile != null;
            bl.pardon(profile);
        }));

        routes.put("/op", namePostRoute("Op", name -> {
            // getOfflinePlayer resolves by name, so op status can be changed for players who are
            // not online.
            org.bukkit.Bukkit.getOfflinePlayer(name).setOp(true);
        }));

        routes.put("/deop", namePostRoute("Deop", name -> {
            org.bukkit.Bukkit.getOfflinePlayer(name).setOp(false);
        }));

        // Execute a console command
        routes.put("/command", session -> {
            // Only POST is accepted, unlike /stop and /restart, which accept any method.
            if (session.getMethod() != NanoHTTPD.Method.POST) return new RouteHandler.HandlerResult(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method Not Allowed");
            try {
                String body = RequestUtils.readBody(session);
                String cmd = RequestUtils.extractField(body, session, "cmd");
                // With no "cmd" field, the whole trimmed body is the command, e.g. the raw body
                // "say hi" runs "say hi".
                if ((cmd == null || cmd.isEmpty()) && body != null) {
                    cmd = body.trim();
                }
                if (cmd == null || cmd.isEmpty()) {
                    return new RouteHandler.HandlerResult(Response.Status.BAD_REQUEST, "text/plain", "Missing cmd");
                }
                final String toRun = cmd;
                // Commands are dispatched as the console on the main thread; OK only means the
                // command was queued, and dispatch errors appear only in the log.
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), toRun);
                    } catch (Exception dispatchEx) {
                        plugin.getLogger().log(Level.SEVERE, "Fehler beim Ausführen des Befehls: " + toRun, dispatchEx);
                    }
                });
                return RouteHandler.HandlerResult.ok("text/plain", "OK");
            } catch (Exception ex) {
                return new RouteHandler.HandlerResult(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + ex.getMessage());
            }
        });

        routes.put("/stop", session -> {
            // Called directly on the request thread, not scheduled; the reply may not reach the
            // client before shutdown.
            org.bukkit.Bukkit.shutdown();
            return RouteHandler.HandlerResult.ok("text/plain", "Server wird gestoppt...");
        });

        routes.put("/restart", session -> {
            try {
                // Any Throwable, including errors, is reported back as a 500 with its message.
                org.bukkit.Bukkit.restart();
                return RouteHandler.HandlerResult.ok("text/plain", "Server wird neu gestartet...");
            } catch (Throwable t) {
                return new RouteHandler.HandlerResult(Response.Status.INTERNAL_ERROR, "text/plain", "Restart fehlgeschlagen: " + t.getMessage());
            }
        });
    }
}
