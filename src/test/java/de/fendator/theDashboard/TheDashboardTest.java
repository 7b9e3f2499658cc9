/*
 * Starts a server with the plug-in for each test, then drives the plug-in only through HTTP and
 * checks the replies, the config file, the ban and operator lists and the host's log. start writes
 * config.yml with a free port, the password and an empty log file, then boot installs the log
 * capture and enables the plug-in. stop runs after every test, shuts the server down and removes
 * the capture. Every request goes through send, with get and post adding the bearer token, and
 * await polls for effects that arrive later from the main thread or the log tailer.
 */
package de.fendator.theDashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job through HTTP to the plug-in, as the stand-in Paper server in stubs/ enables it.
 */
class TheDashboardTest {
    /**
     * Authorization value for the password that most tests start with; get and post send it on
     * every call.
     */
    private static final String TOKEN = "Bearer geheim";
    private static final String JSON = "application/json";
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Regex for a leading time stamp of two-digit hours, minutes and seconds in brackets plus one
     * space, as /logs lines carry it; for example "[10:00:00] " matches.
     */
    private static final String STAMP = "\\[\\d\\d:\\d\\d:\\d\\d\\] ";

    /**
     * Pinned to HTTP/1.1, so the client makes no attempt to upgrade the plain-http connection to
     * HTTP/2.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /** The host's log records, each behind the name of the thread that logged it. */
    private final List<String> hostLog = new CopyOnWriteArrayList<>();
    /**
     * Installed on the root logger by boot, so it sees the records that loggers pass up to it;
     * tests find the main thread's records by the "Server thread: " prefix.
     */
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            hostLog.add(Thread.currentThread().getName() + ": " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * JUnit gives each test a fresh directory that serves as the server folder, so the config, the
     * log file and the bStats config never carry over between tests.
     */
    @TempDir
    Path dir;
    private Path config;
    /**
     * The exact config text start wrote, kept so a test can check that enabling left it unchanged
     * or rewrite it without the password line.
     */
    private String configText;
    private Path logFile;
    private int port;
    private JavaPlugin plugin;

    /**
     * Starts the server with the plug-in, whose config.yml sets a free port, the password and an
     * empty server log file.
     */
    private void start(String password, String... players) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again at once so
        // the plug-in can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        config = dir.resolve("plugins/TheDashboard/config.yml");
        logFile = dir.resolve("server.log");
        // For port 50123 this gives "webserver:\n  port: 50123\n  password: geheim\n  logFile:
        // <dir>/server.log\n"; the two-space indent nests the keys under webserver, and the auth
        // status test removes exactly the "  password: geheim\n" line.
        configText = "webserver:\n  port: " + port + "\n  password: " + password + "\n  logFile: " + logFile + "\n";
        Files.createDirectories(config.getParent());
        Files.writeString(config, configText);
        // The log file exists and is empty before the plug-in enables, so everything a test
        // appends to it comes after enabling.
        Files.writeString(logFile, "");
        boot(players);
    }

    private void boot(String... players) throws Exception {
        // The capture is added before the plug-in starts so the enable messages, such as the port
        // line the restart test counts, are recorded too.
        Logger.getLogger("").addHandler(capture);
        // The test's class loader is handed over to find the plug-in, and the given names are the
        // players online from the start; the first plug-in returned is kept as the dashboard.
        plugin = StandInServer.start(dir.toFile(), List.of(getClass().getClassLoader()), players).get(0);
    }

    @AfterEach
    void stop() throws Exception {
        // This also runs after tests that already stopped the server themselves, so a second
        // shutdown and wait must still pass.
        Bukkit.shutdown();
        // Fails the test unless awaitShutdown reports the server ended within its limit of 10.
        assertTrue(StandInServer.awaitShutdown(10));
        // Removed only after shutdown, so the disable messages are still captured.
        Logger.getLogger("").removeHandler(capture);
    }

    /**
     * A null body sends none, and a null token or type leaves its header out; tests use this to
     * reach the open routes and to send form or plain-text bodies.
     */
    private HttpResponse<String> send(String method, String path, String token, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) request.header("Authorization", token);
        if (type != null) request.header("Content-Type", type);
        // The body is read as a string whatever the status, so tests can check error texts such as
        // Unauthorized.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, TOKEN, null, null);
    }

    private HttpResponse<String> post(String path, String json) throws Exception {
        return send("POST", path, TOKEN, JSON, json);
    }

    private List<String> logLines() throws Exception {
        List<String> lines = new ArrayList<>();
        // /logs needs the token and answers an object whose lines array holds each log line as a
        // string.
        new JSONObject(get("/logs").body()).getJSONArray("lines").forEach(line -> lines.add((String) line));
        return lines;
    }

    /**
     * Waits up to five seconds for an effect of the host's main thread or of the log tailer.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 100 polls 50 ms apart, about five seconds; the final call after the loop makes a
        // timeout fail the test instead of passing silently.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    @Test
    void enableSavesTheShippedConfigWhenMissing() throws Exception {
        // boot without start writes no config, so the plug-in itself must save the config.yml from
        // its jar.
        boot();
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // The saved file must equal the shipped resource read as UTF-8 text.
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(dir.resolve("plugins/TheDashboard/config.yml")));
        }
    }

    @Test
    void enableKeepsTheConfigAndServesItsPort_disableUndoesIt() throws Exception {
        // The streams are saved first because enabling replaces System.out, and disabling must
        // restore these same objects.
        PrintStream out = System.out;
        PrintStream err = System.err;
        start("geheim");
        // Enabling must not rewrite an existing config, not even to add defaults.
        assertEquals(configText, Files.readString(config));
        assertEquals(200, get("/auth/status").statusCode());
        // bStats creates its own config under plugins/bStats with a serverUuid key.
        assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid"), "Metrics created");
        assertNotSame(out, System.out);
        // Calling stop here makes it run twice in this test; the @AfterEach call then finds the
        // server already down.
        stop();
        assertFalse(plugin.isEnabled());
        assertSame(out, System.out);
        assertSame(err, System.err);
        // After disable the port is closed, so the connection itself fails.
        assertThrows(ConnectException.class, () -> get("/auth/status"));
        // The tailer thread, named TheDashboard-LogTailer, must have ended by the time disable
        // returns.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TheDashboard-LogTailer")));
    }

    @Test
    void pageAndIconNeedNoToken() throws Exception {
        start("geheim");
        // Both paths serve the same HTML page, judged by its title, with no Authorization header.
        for (String path : List.of("/", "/frontend")) {
            HttpResponse<String> page = send("GET", path, null, null, null);
            assertTrue(page.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
            assertTrue(page.body().contains("<title>TheDashboard</title>"));
        }
        HttpResponse<String> icon = send("GET", "/favicon.ico", null, null, null);
        assertEquals(200, icon.statusCode());
        assertEquals("image/x-icon", icon.headers().firstValue("Content-Type").orElseThrow());
    }

    @Test
    void authStatusTellsWhetherThePasswordIsTheDefault() throws Exception {
        // YOUR_SECURE_PASSWORD is the value the plug-in reports as the default password.
        start("YOUR_SECURE_PASSWORD");
        assertEquals("{\"default\":true}", send("GET", "/auth/status", null, null, null).body());
        stop();
        start("geheim");
        assertEquals("{\"default\":false}", send("GET", "/auth/status", null, null, null).body());
        stop();
        // With the password line gone the config sets no password, and status must still report
        // the default.
        Files.writeString(config, configText.replace("  password: geheim\n", ""));
        // boot rather than start, so the same port and the edited config are used.
        boot();
        assertEquals("{\"default\":true}", send("GET", "/auth/status", null, null, null).body());
    }

    @Test
    void firstSetupSetsAndSavesThePasswordOnce() throws Exception {
        start("YOUR_SECURE_PASSWORD");
        // While the default password is set, even the matching token is refused.
        assertEquals(401, send("GET", "/players", "Bearer YOUR_SECURE_PASSWORD", null, null).statusCode());
        // set-password takes only POST and needs no token while the default is in place.
        assertEquals(405, send("GET", "/auth/set-password", null, null, null).statusCode());
        // A blank password and the default itself are both rejected with 400.
        assertEquals(400, send("POST", "/auth/set-password", null, JSON, "{\"newPassword\":\" \"}").statusCode());
        assertEquals(400, send("POST", "/auth/set-password", null, JSON, "{\"newPassword\":\"YOUR_SECURE_PASSWORD\"}").statusCode());
        // Accepted once: the token becomes neu, the file gets the new password, and any later
        // setup attempt without a token gives 403.
        assertEquals(200, send("POST", "/auth/set-password", null, JSON, "{\"newPassword\":\"neu\"}").statusCode());
        assertEquals(200, send("GET", "/players", "Bearer neu", null, null).statusCode());
        assertTrue(Files.readString(config).contains("password: neu"));
        assertEquals(403, send("POST", "/auth/set-password", null, JSON, "{\"newPassword\":\"anders\"}").statusCode());
    }

    @Test
    void otherRoutesNeedTheToken() throws Exception {
        start("geheim");
        assertEquals(401, send("GET", "/players", null, null, null).statusCode());
        HttpResponse<String> wrong = send("GET", "/players", "Bearer falsch", null, null);
        assertEquals(401, wrong.statusCode());
        // A wrong token gets 401 with the plain body Unauthorized.
        assertEquals("Unauthorized", wrong.body());
        // Only the body is checked for an unknown path with a valid token, not the status code.
        assertEquals("404 - Not found", get("/nichts").body());
    }

    @Test
    void playersListsTheOnlinePlayersAndWhetherTheyAreOp() throws Exception {
        // Alex and Steve are online from the start; Steve is made an operator directly through
        // Bukkit.
        start("geheim", "Alex", "Steve");
        Bukkit.getOfflinePlayer("Steve").setOp(true);
        // similar compares the arrays element by element, so the order matters and Alex must come
        // first.
        assertTrue(new JSONArray("[{\"name\":\"Alex\",\"op\":false},{\"name\":\"Steve\",\"op\":true}]")
                .similar(new JSONArray(get("/players").body())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void bannedListsTheProfileBans() throws Exception {
        start("geheim");
        // The cast is unchecked because getBanList returns BanList<?>; the PROFILE list holds
        // player profiles.
        BanList<PlayerProfile> bans = (BanList<PlayerProfile>) Bukkit.getBanList(BanList.Type.PROFILE);
        Instant expiry = Instant.now().plusSeconds(3600);
        // A null expiry is a permanent ban, which the route must give as a JSON null under
        // expires.
        bans.addBan(Bukkit.getOfflinePlayer("Alex").getPlayerProfile(), "Spam", null, "Konsole");
        bans.addBan(Bukkit.getOfflinePlayer("Steve").getPlayerProfile(), "Griefing", expiry, "Konsole");
        JSONArray banned = new JSONArray(get("/banned").body());
        JSONObject alex = banned.getJSONObject(0);
        assertEquals("Alex", alex.getString("name"));
        assertEquals("Spam", alex.getString("reason"));
        assertEquals("Konsole", alex.getString("source"));
        assertTrue(alex.getLong("created") > 0);
        assertTrue(alex.isNull("expires"));
        // Steve's timed ban comes back as epoch milliseconds; the test also relies on entries
        // keeping the order in which they were added.
        assertEquals(expiry.toEpochMilli(), banned.getJSONObject(1).getLong("expires"));
    }

    @Test
    void opsListsTheOperators() throws Exception {
        start("geheim");
        // Notch is not online, so the ops route must list offline operators by name too.
        Bukkit.getOfflinePlayer("Notch").setOp(true);
        assertEquals("[\"Notch\"]", get("/ops").body());
    }

    @Test
    void logsGathersLoggerConsoleAndLogFile() throws Exception {
        start("geheim");
        plugin.getLogger().info("vom Logger");
        // The non-ASCII text checks that what is printed to System.out reaches /logs with its
        // characters unchanged.
        System.out.println("von stdout: Grüße");
        Files.writeString(logFile, "aus der Datei\n", StandardOpenOption.APPEND);
        // The file line arrives later through the tailer, so the test waits for it; the logger and
        // stdout lines, written earlier, must be there by then.
        await(() -> logLines().stream().anyMatch(line -> line.matches(STAMP + "aus der Datei")));
        List<String> lines = logLines();
        // Logger lines carry their level in brackets after the stamp, while stdout and file lines
        // do not.
        assertTrue(lines.stream().anyMatch(line -> line.matches(STAMP + "\\[INFO\\] vom Logger")));
        assertTrue(lines.stream().anyMatch(line -> line.matches(STAMP + "von stdout: Grüße")));
    }

    @Test
    void logsDropRepeatsKeepStampsRereadATruncatedFileAndHold2000Lines() throws Exception {
        start("geheim");
        // Four lines carry their own stamp and one has none: a repeat right after the same line is
        // dropped, a repeat after another line is kept, stamped lines keep their stamp, and the
        // stampless line gets one added.
        Files.writeString(logFile, "[10:00:00] a\n[10:00:00] a\n[10:00:00] b\n[10:00:00] a\nohne Zeit\n", StandardOpenOption.APPEND);
        await(() -> logLines().stream().anyMatch(line -> line.matches(STAMP + "ohne Zeit")));
        List<String> lines = logLines();
        int first = lines.indexOf("[10:00:00] a");
        // From a, a, b, a the list keeps a, b, a, so only the immediate repeat is gone.
        assertEquals(List.of("[10:00:00] a", "[10:00:00] b", "[10:00:00] a"), lines.subList(first, first + 3));

        // Without APPEND, writeString truncates the file to one shorter line, and the tailer must
        // notice this and read from the start.
        Files.writeString(logFile, "[10:00:01] neu\n");
        await(() -> logLines().contains("[10:00:01] neu"));

        StringBuilder many = new StringBuilder();
        // 2100 lines, 100 more than the 2000 that /logs keeps.
        for (int i = 0; i < 2100; i++) many.append("[10:00:02] Zeile ").append(i).append('\n');
        Files.writeString(logFile, many, StandardOpenOption.APPEND);
        await(() -> logLines().contains("[10:00:02] Zeile 2099"));
        lines = logLines();
        assertEquals(2000, lines.size());
        // The oldest lines go first: Zeile 0 to 99 of this batch are gone, and so are all earlier
        // lines.
        assertFalse(lines.contains("[10:00:02] Zeile 99"));
    }

    @Test
    void kickTakesThePlayerOfflineWithTheReason() throws Exception {
        start("geheim", "Alex", "Steve");
        // kick takes only POST, and a body without a name gives 400.
        assertEquals(405, get("/kick").statusCode());
        assertEquals(400, post("/kick", "{\"reason\":\"Spam\"}").statusCode());
        assertEquals(200, post("/kick", "{\"name\":\"Alex\",\"reason\":\"Spam\"}").statusCode());
        // Without a reason the player gets the plug-in's own default kick message.
        post("/kick", "{\"name\":\"Steve\"}");
        // Kicks run on the main thread, so their log lines appear later under the thread name
        // Server thread.
        await(() -> hostLog.contains("Server thread: Steve lost connection: Du wurdest gekickt."));
        assertTrue(hostLog.contains("Server thread: Alex lost connection: Spam"));
        assertTrue(Bukkit.getOnlinePlayers().isEmpty());
    }

    @Test
    void banAddsAPermanentDashboardBanAndKicks() throws Exception {
        start("geheim", "Alex");
        // A dashboard ban is permanent, has the source Dashboard and kicks the player if online.
        post("/ban", "{\"name\":\"Alex\",\"reason\":\"Griefing\"}");
        // Steve is offline and is still banned, with the plug-in's default reason.
        post("/ban", "{\"name\":\"Steve\"}");
        // Two entries mean both bans have run on the main thread; Alex's entry is first because it
        // was added first.
        await(() -> new JSONArray(get("/banned").body()).length() == 2);
        JSONArray banned = new JSONArray(get("/banned").body());
        assertEquals("Griefing", banned.getJSONObject(0).getString("reason"));
        assertEquals("Dashboard", banned.getJSONObject(0).getString("source"));
        assertTrue(banned.getJSONObject(0).isNull("expires"));
        assertEquals("Gebannt über Dashboard", banned.getJSONObject(1).getString("reason"));
        assertNull(Bukkit.getPlayerExact("Alex"));
        assertTrue(hostLog.contains("Server thread: Alex lost connection: Du wurdest gebannt."));
    }

    @Test
    void unbanRemovesTheBan() throws Exception {
        start("geheim");
        post("/ban", "{\"name\":\"Alex\"}");
        await(() -> get("/banned").body().contains("Alex"));
        post("/unban", "{\"name\":\"Alex\"}");
        // The list turns into an empty JSON array once the ban is gone.
        await(() -> get("/banned").body().equals("[]"));
    }

    @Test
    void opByFormFieldAndDeopByQueryString() throws Exception {
        start("geheim", "Alex");
        // The name comes from a url-encoded form body here, not from JSON.
        send("POST", "/op", TOKEN, FORM, "name=Alex");
        await(() -> get("/ops").body().equals("[\"Alex\"]"));
        assertTrue(new JSONArray(get("/players").body()).getJSONObject(0).getBoolean("op"));
        // Here the name is only in the query string, with no body and no content type.
        send("POST", "/deop?name=Alex", TOKEN, null, null);
        await(() -> get("/ops").body().equals("[]"));
        assertFalse(new JSONArray(get("/players").body()).getJSONObject(0).getBoolean("op"));
    }

    @Test
    void commandRunsAsTheConsoleOnTheMainThread() throws Exception {
        start("geheim");
        // An empty plain-text body carries no command, which gives 400.
        assertEquals(400, send("POST", "/command", TOKEN, "text/plain", "").statusCode());
        post("/command", "{\"cmd\":\"say hi\"}");
        // A plain-text body is taken as the command line itself.
        send("POST", "/command", TOKEN, "text/plain", "time set day");
        await(() -> hostLog.contains("Server thread: CONSOLE issued server command: time set day"));
        // Both commands are logged as issued by CONSOLE from the main thread.
        assertTrue(hostLog.contains("Server thread: CONSOLE issued server command: say hi"));
    }

    @Test
    void stopShutsTheServerDown() throws Exception {
        start("geheim");
        // The reply comes before the shutdown, which runs a tick later on the main thread.
        assertEquals("Server wird gestoppt...", get("/stop").body());
        assertTrue(StandInServer.awaitShutdown(10));
        assertFalse(plugin.isEnabled());
        // After the stop the web server is gone, so connecting fails.
        assertThrows(ConnectException.class, () -> get("/ops"));
    }

    @Test
    void restartDisablesAndEnablesThePlugin() throws Exception {
        start("geheim");
        assertEquals("Server wird neu gestartet...", get("/restart").body());
        // The port line is logged on each enable, so a count of two means the plug-in was enabled
        // again after the restart.
        await(() -> hostLog.stream().filter(line -> line.endsWith("Webserver läuft auf Port " + port)).count() == 2);
        assertTrue(hostLog.contains("Server thread: Disabling TheDashboard v1.0"));
        // The re-enabled plug-in serves on the same port and still accepts the same token.
        assertEquals(200, get("/ops").statusCode());
    }
}
