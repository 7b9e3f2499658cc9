/*
 * Serves the dashboard as one HTML page, with inline CSS, the markup for the player, ban,
 * operator, server and console panels, and the script that drives them. At load the script first
 * asks /auth/status. If the default password is flagged, it shows the setup overlay. Otherwise it
 * starts polling with the token kept in localStorage, or shows the login overlay when there is no
 * token. Polling fetches /players, /banned and /ops every 2000 ms and /logs every 1000 ms, each
 * with a Bearer header, and redraws every list from scratch on each response. Player actions POST
 * a JSON body holding the name, then refresh all three lists 300 ms later.
 */
package de.fendator.theDashboard.web;

/**
 * Holds only the static page text, so callers read it through get() and never create an instance.
 */
public final class FrontendPage {
    /**
     * Private so that the class cannot be instantiated; the page is reached only through the
     * static accessor.
     */
    private FrontendPage() {}

    /**
     * Returns the same text block on each call, with no templating. Inside it, a doubled backslash
     * becomes one backslash in the served script. For example, classify's /\\[(SEVERE|ERROR)\\]/
     * reaches the browser as /\[(SEVERE|ERROR)\]/, and join('\\n') becomes join('\n'), so console
     * lines split on real newlines. Each \s line keeps one space so that blank line survives. The
     * closing delimiter sits at column zero, so no leading indentation is stripped from the page.
     */
    public static String get() {
        // Script rules to keep when editing: toggleOffline hides the offline overlay whenever the
        // login or setup overlay is visible. Only fetchPlayers reacts to 401 (logout) and to
        // network failure (offline overlay); fetchBanned, fetchOps and fetchLogs drop errors
        // silently. renderPlayers joins names with '|', so ["A","B"] gives "A|B", and a differing
        // string triggers a 180 ms flash. Names go URI-encoded into onclick attributes and
        // callPlayerEndpoint decodes them, so addOpDialog encodes first. fetchLogs re-pins the
        // console to the bottom only when it was within 12 px of the end.
        return """
<!DOCTYPE html>
<html lang="de">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1" />
    <title>TheDashboard</title>
    <link rel="icon" href="/favicon.ico" type="image/x-icon" sizes="any">
    <style>
        :root {
            --bg: #0f1221;
            --panel: #161a31;
            --panel-2: #1c2140;
            --accent: #6c8cff;
            --accent-2: #4caf50;
            --text: #eef2ff;
            --muted: #9aa3b2;
            --danger: #ff6b6b;
            --warning: #ffcc66;
            --shadow: 0 10px 30px rgba(0,0,0,.35);
            --radius: 14px;
        }
        * { box-sizing: border-box; }
        html, body { height: 100%; }
        body {
            margin: 0;
            font-family: ui-sans-serif, system-ui, -apple-system, Segoe UI, Roboto, Ubuntu, Cantarell, Noto Sans, Helvetica, Arial, "Apple Color Emoji", "Segoe UI Emoji";
            color: var(--text);
            background:
                radial-gradient(1200px 600px at 10% -10%, rgba(108, 140, 255, .12), transparent 60%),
                radial-gradient(1000px 800px at 120% 10%, rgba(76, 175, 80, .10), transparent 50%),
                linear-gradient(180deg, #0b0e1a 0%, #0f1221 60%, #0f1221 100%);
        }
        .container { max-width: 1100px; margin: 0 auto; padding: 24px; }
        header { display:flex; align-items:center; justify-content:space-between; margin-bottom: 20px; }
        .brand { display:flex; align-items:center; gap:12px; }
        .logo { width: 40px; height: 40px; border-radius: 10px; background: none; box-shadow: var(--shadow); display:grid; place-items:center; font-weight:800; color:#0b0e1a; overflow:hidden; }
        .logo img { width: 100%; height: 100%; display:block; border-radius: 10px; }
        h1 { margin: 0; font-size: 22px; letter-spacing:.3px; }
        .pill { padding: 6px 10px; border-radius: 999px; background: #12162a; color: var(--muted); border: 1px solid #232847; font-size: 12px; }

        .grid { display:grid; grid-template-columns: repeat(12, 1fr); gap: 16px; }
        .card { grid-column: span 12; background: linear-gradient(180deg, var(--panel), var(--panel-2)); border: 1px solid rgba(255,255,255,.06); border-radius: var(--radius); box-shadow: var(--shadow); padding: 18px; }
        @media (min-width: 780px) {
            .card.sm-4 { grid-column: span 4; }
            .card.sm-8 { grid-column: span 8; }
        }

        .card h3 { margin: 0 0 10px; font-size: 16px; font-weight: 700; letter-spacing: .2px; color: #dce3ff; }
        .muted { color: var(--muted); font-size: 13px; }
        .row { display:flex; align-items:center; gap:12px; flex-wrap: wrap; }

        .actions { display:flex; gap:10px; }
        button, input[type="password"], input[type="text"] {
            padding: 10px 12px;
            border: 1px solid #2a3057;
            background: #131735;
            color: var(--text);
            border-radius: 10px;
            outline: none;
            transition: transform .06s ease, background .2s ease, border-color .2s ease;
        }
        button { cursor: pointer; }
        button.primary { background: linear-gradient(180deg, var(--accent), #5274ff); border-color: #5274ff; color: #0b0e1a; font-weight: 700; }
        button.success { background: linear-gradient(180deg, var(--accent-2), #3f8f45); border-color: #3f8f45; color: #08120a; font-weight: 700; }
        button.danger { background: linear-gradient(180deg, #ff7a7a, #ff5959); border-color: #ff5959; color: #190909; font-weight: 800; }
        button:hover { transform: translateY(-1px); }
        button:active { transform: translateY(0); }

        .players { display:flex; flex-direction: column; gap:8px; max-height: 380px; overflow:auto; padding-right: 4px; }
        .player { display:flex; align-items:center; gap:12px; padding: 10px; border: 1px solid #252b4a; border-radius: 12px; background: #12162a; justify-content: space-between; }
        .player-info { display:flex; align-items:center; gap:12px; }
        .avatar { width: 28px; height: 28px; border-radius: 6px; background:#0b0e1a; overflow:hidden; flex: 0 0 auto; }
        .avatar img { width: 100%; height: 100%; object-fit: cover; display:block; }
        .player-actions { display:flex; gap:8px; }
        .icon-btn { width: 34px; height: 34px; display:grid; place-items:center; border-radius: 10px; }
        .icon-btn.small { width: 30px; height: 30px; border-radius: 8px; padding: 0; }

        .stats { display:grid; grid-template-columns: repeat(2, 1fr); gap: 10px; }
        .stat { background: #12162a; border: 1px solid #242a49; border-radius: 12px; padding: 12px; text-align: center; }
        .stat .value { font-size: 22px; font-weight: 800; }

        .indicator { display:inline-flex; align-items:center; gap:8px; }
        .dot { width: 10px; height: 10px; border-radius: 999px; background: #888; box-shadow: 0 0 0 0 rgba(108,140,255,0.7); animation: pulse 2s infinite; }
        .dot.ok { background: #51d37e; }
        .dot.warn { background: var(--warning); }
        @keyframes pulse { 0% { box-shadow: 0 0 0 0 rgba(108,140,255,0.7);} 70% { box-shadow: 0 0 0 10px rgba(108,140,255,0);} 100% { box-shadow: 0 0 0 0 rgba(108,140,255,0);} }

        .toolbar { display:flex; align-items:center; justify-content:space-between; gap: 12px; margin-bottom: 10px; }

        /* Login-/Setup-Overlay */
        .overlay { position: fixed; inset: 0; background: rgba(5,8,20,.65); backdrop-filter: blur(6px); -webkit-backdrop-filter: blur(6px); display: none; align-items: center; justify-content: center; padding: 16px; z-index: 1000; }
        .overlay.visible { display:flex; }
        .login-card { width: 100%; max-width: 420px; background: linear-gradient(180deg, var(--panel), var(--panel-2)); border: 1px solid rgba(255,255,255,.08); border-radius: 16px; box-shadow: var(--shadow); padding: 20px; }
        .login-card h2 { margin: 0 0 8px; }
        .small { font-size: 12px; color: var(--muted); }
        .footer { display:flex; justify-content: space-between; align-items:center; gap: 10px; margin-top: 10px; }
        .error { color: var(--danger); font-weight: 600; display:none; }

        .empty { text-align:center; color: var(--muted); padding: 18px; border: 1px dashed #2a3057; border-radius: 12px; }

        /* Konsole */
        .console { background: #0d1126; border: 1px solid #242a49; border-radius: 12px; padding: 12px; max-height: 420px; overflow: auto; font-family: ui-monospace, SFMono-Regular, Menlo, Monaco, Consolas, 'Liberation Mono', 'Courier New', monospace; font-size: 12px; line-height: 1.35; white-space: pre-wrap; }
        .console-input { display:flex; gap:10px; align-items:center; margin-top: 10px; }
        .console-input input { flex: 1 1 auto; min-width: 0; }
        .log-info { color: #c8e6c9; }
        .log-warn { color: #ffcc66; }
        .log-err  { color: #ff6b6b; }
        .log-debug{ color: #9aa3b2; }

        /* Offline Overlay */
        .offline-card { width: 100%; max-width: 520px; background: linear-gradient(180deg, var(--panel), var(--panel-2)); border: 1px solid rgba(255,255,255,.12); border-radius: 16px; box-shadow: var(--shadow); padding: 22px; text-align: center; }
        .offline-title { font-size: 20px; margin: 0 0 6px; }
        .offline-desc { color: var(--muted); margin-bottom: 14px; }
    </style>
</head>
<body>
    <div class="container">
                <header>
                    <div class="brand">
                        <div class="logo"><img src="/favicon.ico" alt="Logo" /></div>
                        <div>
                            <h1>TheDashboard</h1>
                            <div class="pill">Leichtes Web-Panel für deinen Minecraft-Server</div>
                        </div>
                    </div>
                    <div class="row">
                        <div class="indicator"><span id="liveDot" class="dot"></span><span class="muted" id="liveText">Warte auf Daten…</span></div>
                        <button id="logoutBtn" class="pill" onclick="logout()">Logout</button>
                    </div>
                </header>
   \s
                <div class="grid">
                    <section class="card sm-8">
                        <div class="toolbar">
                            <h3>Online-Spieler</h3>
                            <div class="row">
                                <button class="pill" onclick="manualRefresh()">Manuell aktualisieren</button>
                                <span class="pill muted" id="lastUpdated">–</span>
                            </div>
                        </div>
                        <div id="players" class="players"></div>
                        <div id="playersEmpty" class="empty" style="display:none;">Keine Spieler online</div>
                    </section>
                    <aside class="card sm-4">
                        <h3>Server</h3>
                        <div class="stats" style="margin-top:6px;">
                            <div class="stat">
                                <div class="muted">Spieler</div>
                                <div id="count" class="value">0</div>
                            </div>
                            <div class="stat">
                                <div class="muted">Status</div>
                                <div id="statusText" class="value">—</div>
                            </div>
                        </div>
                        <div class="actions" style="margin-top:12px;">
                            <button class="success" onclick="confirmRestart()">Server neustarten</button>
                            <button class="danger" onclick="confirmStop()">Server stoppen</button>
                        </div>
                    </aside>
   \s
                    <section class="card sm-8">
                        <div class="toolbar">
                            <h3>Gebannte Spieler</h3>
                        </div>
                        <div id="banned" class="players"></div>
                        <div id="bannedEmpty" class="empty">Keine gebannten Spieler</div>
                    </section>

                <aside class="card sm-4">
                        <div class="toolbar">
                            <h3>Operatoren</h3>
                            <button class="icon-btn small" title="Operator hinzufügen" onclick="addOpDialog()">➕</button>
                        </div>
                        <div id="ops" class="players"></div>
                        <div id="opsEmpty" class="empty">Keine Operatoren</div>
                    </aside>
   \s
                    <section class="card">
                        <div class="toolbar">
                            <h3>Konsole</h3>
                        </div>
                        <pre id="console" class="console"></pre>
                        <div class="console-input">
                            <input id="cmdInput" type="text" placeholder="Befehl eingeben und Enter drücken…" onkeydown="if(event.key==='Enter'){sendCommand();}">
                            <button class="primary" onclick="sendCommand()">Senden</button>
                        </div>
                    </section>
                </div>
            </div>
   \s
            <!-- Login Overlay -->
        <div id="loginOverlay" class="overlay" aria-hidden="true">
            <div class="login-card">
                <h2>Anmelden</h2>
                <div class="small">Gib dein Dashboard-Passwort ein.</div>
                <div class="row" style="margin-top:12px;">
                    <input type="password" id="password" placeholder="Passwort">
                    <button class="primary" onclick="login()">Login</button>
                </div>
                <div id="loginError" class="error">Falsches Passwort</div>
                <div class="footer">
                        <div class="small">Tipp: Der Token bleibt lokal gespeichert.</div>
                    </div>
            </div>
        </div>

        <!-- Setup Overlay (Passwort setzen, wenn Default) -->
        <div id="setupOverlay" class="overlay" aria-hidden="true">
            <div class="login-card">
                <h2>Erstes Setup</h2>
                <div class="small">Das Standardpasswort ist aktiv. Bitte setze ein neues Passwort (nicht "YOUR_SECURE_PASSWORD").</div>
                <div class="row" style="margin-top:12px;">
                        <input type="password" id="newPassword" placeholder="Neues Passwort">
                        <input type="password" id="newPassword2" placeholder="Wiederholen">
                        <button class="primary" onclick="setNewPassword()">Speichern</button>
                    </div>
                <div id="setupError" class="error"></div>
                <div class="footer">
                        <div class="small">Hinweis: Das Passwort wird in der config.yml gespeichert.</div>
                    </div>
            </div>
        </div>

    <!-- Offline/Verbindungsfehler Overlay -->
    <div id="offlineOverlay" class="overlay" aria-live="assertive" aria-hidden="true">
            <div class="offline-card">
                    <h2 class="offline-title">Verbindung unterbrochen</h2>
                    <div class="offline-desc">Wir können den Server aktuell nicht erreichen. Prüfe die Verbindung oder versuche es erneut.</div>
                    <div class="row" style="justify-content:center;">
                        <button class="pill" onclick="retryConnect()">Erneut versuchen</button>
                    </div>
                </div>
            </div>

        <script>
        const POLL_INTERVAL_MS = 2000;
        const LOG_POLL_MS = 1000;
        let pollTimer = null;
        let logTimer = null;
        let lastPlayersHash = "";

        function toggleOverlay(show) {
            const o = document.getElementById('loginOverlay');
            if (show) o.classList.add('visible'); else o.classList.remove('visible');
        }

        function toggleSetup(show) {
            const o = document.getElementById('setupOverlay');
            if (show) o.classList.add('visible'); else o.classList.remove('visible');
        }

        function toggleOffline(show) {
            const lo = document.getElementById('loginOverlay');
            const so = document.getElementById('setupOverlay');
            const oo = document.getElementById('offlineOverlay');
            // Wenn Login oder Setup sichtbar ist, Offline-Overlay verstecken
            if (lo.classList.contains('visible') || so.classList.contains('visible')) {
                oo.classList.remove('visible');
                return;
            }
            if (show) oo.classList.add('visible'); else oo.classList.remove('visible');
        }

        function setLiveState(state, text) {
            const dot = document.getElementById('liveDot');
            const t = document.getElementById('liveText');
            dot.classList.remove('ok','warn');
            if (state === 'ok') dot.classList.add('ok');
            if (state === 'warn') dot.classList.add('warn');
            t.textContent = text || '';
        }

        function login() {
            const token = document.getElementById('password').value.trim();
            if (!token) return;
            localStorage.setItem('dashboardToken', token);
            document.getElementById('password').value = '';
            document.getElementById('loginError').style.display = 'none';
            toggleOverlay(false);
            toggleOffline(false);
            startPolling();
        }

        function logout() {
            localStorage.removeItem('dashboardToken');
            stopPolling();
            setLiveState('warn', 'Abgemeldet');
            toggleOffline(false);
            toggleOverlay(true);
        }

        function manualRefresh() { fetchPlayers(true); fetchBanned(true); fetchOps(true); }

        function startPolling() {
            stopPolling();
            setLiveState('ok', 'Live');
            fetchPlayers();
            fetchBanned();
            fetchOps();
            fetchLogs();
            pollTimer = setInterval(() => { fetchPlayers(); fetchBanned(); fetchOps(); }, POLL_INTERVAL_MS);
            logTimer = setInterval(fetchLogs, LOG_POLL_MS);
        }

        function stopPolling() {
            if (pollTimer) { clearInterval(pollTimer); pollTimer = null; }
            if (logTimer) { clearInterval(logTimer); logTimer = null; }
        }

        async function fetchPlayers(isManual) {
            const token = localStorage.getItem('dashboardToken');
            if (!token) { stopPolling(); toggleOverlay(true); return; }
            try {
                const res = await fetch('/players', { headers: { 'Authorization': 'Bearer ' + token } });
                if (res.status === 401) {
                    document.getElementById('loginError').style.display = 'block';
                    logout();
                    return;
                }
                if (!res.ok) {
                    // Server erreichbar, aber Fehler -> kein Offline-Overlay, nur Hinweis
                    setLiveState('warn', 'Server-Fehler');
                    document.getElementById('statusText').textContent = 'Fehler';
                    return;
                }
                const players = await res.json();
                renderPlayers(players);
                document.getElementById('statusText').textContent = 'Online';
                setLiveState('ok', 'Live');
                document.getElementById('lastUpdated').textContent = new Date().toLocaleTimeString();
                toggleOffline(false);
            } catch (e) {
                setLiveState('warn', 'Verbindung unterbrochen');
                document.getElementById('statusText').textContent = 'Fehler';
                toggleOffline(true);
            }
        }

        async function fetchBanned() {
            const token = localStorage.getItem('dashboardToken');
            if (!token) { return; }
            try {
                const res = await fetch('/banned', { headers: { 'Authorization': 'Bearer ' + token } });
                if (!res.ok) return;
                const list = await res.json();
                renderBanned(list);
            } catch (_) { /* ignore */ }
        }

        async function fetchOps() {
            const token = localStorage.getItem('dashboardToken');
            if (!token) { return; }
            try {
                const res = await fetch('/ops', { headers: { 'Authorization': 'Bearer ' + token } });
                if (!res.ok) return;
                const list = await res.json();
                renderOps(list);
            } catch (_) { /* ignore */ }
        }

        function hashList(arr) { return arr.map(p => typeof p === 'string' ? p : p.name).join('|'); }

        function renderPlayers(players) {
            const wrap = document.getElementById('players');
            const empty = document.getElementById('playersEmpty');
            wrap.innerHTML = '';
            if (!players || players.length === 0) {
                empty.style.display = 'block';
                document.getElementById('count').textContent = '0';
                return;
            }
            empty.style.display = 'none';
            document.getElementById('count').textContent = String(players.length);
            const currentHash = hashList(players);
            const changed = currentHash !== lastPlayersHash;
            lastPlayersHash = currentHash;

            players.forEach(p => {
                const name = typeof p === 'string' ? p : p.name;
                const isOp = typeof p === 'object' && !!p.op;
                const row = document.createElement('div');
                row.className = 'player';
                row.innerHTML = `
                    <div class="player-info">
                            <div class="avatar"><img alt="" src="https://mineskin.eu/helm/${encodeURIComponent(name)}/32.png" onerror="this.src='data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///ywAAAAAAQABAAACAUwAOw=='"></div>
                            <div>
                                <div style="font-weight:700; display:flex; align-items:center; gap:8px;">
                                    ${escapeHtml(String(name))}
                                    ${isOp ? '<span class="pill" title="Operator">OP</span>' : ''}
                                </div>
                                <div class="muted">Spieler</div>
                            </div>
                        </div>
                        <div class="player-actions">
                            <button class="icon-btn small" title="Kick" onclick="doKick('${encodeURIComponent(name)}')">⚡</button>
                            <button class="icon-btn small danger" title="Ban" onclick="doBan('${encodeURIComponent(name)}')">🔨</button>
                            ${isOp ? `<button class="icon-btn small" title="Deop" onclick="doDeop('${encodeURIComponent(name)}')">🚫</button>` : `<button class="icon-btn small" title="Op geben" onclick="doOp('${encodeURIComponent(name)}')">⭐</button>`}
                    </div>
                `;
                wrap.appendChild(row);
            });

            if (changed) {
                wrap.style.transition = 'filter .2s ease, transform .2s ease';
                wrap.style.filter = 'brightness(1.1)';
                wrap.style.transform = 'scale(1.01)';
                setTimeout(() => { wrap.style.filter=''; wrap.style.transform=''; }, 180);
            }
        }

        function renderBanned(list) {
            const wrap = document.getElementById('banned');
            const empty = document.getElementById('bannedEmpty');
            wrap.innerHTML = '';
            if (!list || list.length === 0) { empty.style.display = 'block'; return; }
            empty.style.display = 'none';
            list.forEach(item => {
                const name = item && item.name ? item.name : String(item);
                const reason = item && item.reason ? item.reason : '';
                const expiresMs = (item && typeof item.expires === 'number') ? item.expires : null;
                const expiresTxt = expiresMs ? new Date(expiresMs).toLocaleString() : 'permanent';
                const title = `Grund: ${reason || '—'}
    Ablauf: ${expiresTxt}`;
                const row = document.createElement('div');
                row.className = 'player';
                row.title = title;
                row.innerHTML = `
                    <div class="player-info">
                            <div class="avatar"><img alt="" src="https://mineskin.eu/helm/${encodeURIComponent(name)}/32.png" onerror="this.src='data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///ywAAAAAAQABAAACAUwAOw=='"></div>
                            <div>
                                <div style="font-weight:700; display:flex; gap:8px; align-items:center;">
                                    ${escapeHtml(String(name))}
                                    <span class="pill" title="Ablauf">${expiresMs ? new Date(expiresMs).toLocaleDateString() : 'perma'}</span>
                                </div>
                                <div class="muted" style="max-width:520px; overflow:hidden; text-overflow:ellipsis; white-space:nowrap;" title="${reason ? reason.replace(/\\"/g,'&quot;') : ''}">${escapeHtml(String(reason)) || '—'}</div>
                            </div>
                        </div>
                        <div class="player-actions">
                            <button class="icon-btn small" title="Entbannen" onclick="doUnban('${encodeURIComponent(name)}')">♻️</button>
                        </div>
                `;
                wrap.appendChild(row);
            });
        }

        function renderOps(list) {
            const wrap = document.getElementById('ops');
            const empty = document.getElementById('opsEmpty');
            wrap.innerHTML = '';
            if (!list || list.length === 0) { empty.style.display = 'block'; return; }
            empty.style.display = 'none';
            list.forEach(nameRaw => {
                const name = String(nameRaw);
                const row = document.createElement('div');
                row.className = 'player';
                row.innerHTML = `
                    <div class="player-info">
                            <div class="avatar"><img alt="" src="https://mineskin.eu/helm/${encodeURIComponent(name)}/32.png" onerror="this.src='data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///ywAAAAAAQABAAACAUwAOw=='"></div>
                            <div>
                                <div style="font-weight:700; display:flex; gap:8px; align-items:center;">
                                    ${escapeHtml(name)}
                                    <span class="pill" title="Operator">OP</span>
                                </div>
                                <div class="muted">Operator</div>
                            </div>
                        </div>
                        <div class="player-actions">
                            <button class="icon-btn small" title="Deop" onclick="doDeop('${encodeURIComponent(name)}')">🚫</button>
                        </div>
                `;
                wrap.appendChild(row);
            });
        }

        function escapeHtml(s){
            return (s||'').replace(/[&<>"']/g, function(ch){
                switch(ch){
                    case '&': return '&amp;';
                    case '<': return '&lt;';
                    case '>': return '&gt;';
                    case '"': return '&quot;';
                    case "'": return '&#39;';
                    default: return ch;
                }
            });
        }
        function classify(line){
            if(/\\[(SEVERE|ERROR)\\]/.test(line)) return 'log-err';
            if(/\\bWARN(ING)?\\b|\\[WARN\\]/.test(line)) return 'log-warn';
            if(/\\bDEBUG\\b|\\[DEBUG\\]/.test(line)) return 'log-debug';
            return 'log-info';
        }
        async function fetchLogs() {
            const token = localStorage.getItem('dashboardToken');
            if (!token) { return; }
            try {
                const res = await fetch('/logs', { headers: { 'Authorization': 'Bearer ' + token } });
                if (!res.ok) return;
                const data = await res.json();
                const el = document.getElementById('console');
                const atBottom = Math.abs(el.scrollHeight - el.scrollTop - el.clientHeight) < 12;
                const lines = (data.lines || []);
                const html = lines.map(l=>`<span class="${classify(l)}">${escapeHtml(l)}</span>`).join('\\n');
                el.innerHTML = html;
                if (atBottom) el.scrollTop = el.scrollHeight;
            } catch (_) { /* ignore */ }
        }

        async function sendCommand() {
            const token = localStorage.getItem('dashboardToken');
            const input = document.getElementById('cmdInput');
            const cmd = (input.value || '').trim();
            if (!token || !cmd) return;
            try {
                await fetch('/command', {
                    method: 'POST',
                    headers: { 'Authorization': 'Bearer ' + token, 'Content-Type': 'application/json' },
                    body: JSON.stringify({ cmd })
                });
                input.value = '';
                setTimeout(fetchLogs, 200);
            } catch (_) { toggleOffline(true); }
        }

        async function callPlayerEndpoint(path, name, extra) {
            const token = localStorage.getItem('dashboardToken');
            if (!token) { toggleOverlay(true); return; }
            name = decodeURIComponent(name);
            try {
                const params = Object.assign({ name }, extra || {});
                await fetch(path, {
                    method: 'POST',
                    headers: { 'Authorization': 'Bearer ' + token, 'Content-Type': 'application/json' },
                    body: JSON.stringify(params)
                });
                setTimeout(() => { fetchPlayers(); fetchBanned(); fetchOps(); }, 300);
            } catch (_) { toggleOffline(true); }
        }

        function doKick(name){
            const r = prompt('Kick-Grund (optional):', '');
            callPlayerEndpoint('/kick', name, r ? { reason: r } : {});
        }
        function doBan(name){
            const ok = confirm('Spieler wirklich bannen?');
            if (!ok) return;
            const r = prompt('Ban-Grund (optional):', '');
            callPlayerEndpoint('/ban', name, r ? { reason: r } : {});
        }
        function doUnban(name){
            const ok = confirm('Spieler wirklich entbannen?');
            if (!ok) return;
            callPlayerEndpoint('/unban', name);
        }
        function doOp(name){
            const ok = confirm('Diesem Spieler OP-Rechte geben?');
            if (!ok) return;
            callPlayerEndpoint('/op', name);
        }
        function doDeop(name){
            const ok = confirm('Diesem Spieler OP-Rechte entziehen?');
            if (!ok) return;
            callPlayerEndpoint('/deop', name);
        }

        // Dialog zum Hinzufügen eines Operators per Prompt
        function addOpDialog(){
            const name = (prompt('Spielername für OP:', '') || '').trim();
            if (!name) return;
            callPlayerEndpoint('/op', encodeURIComponent(name));
        }

        async function confirmStop() {
            const ok = confirm('Bist du sicher? Der Server wird heruntergefahren.');
            if (!ok) return;
            const token = localStorage.getItem('dashboardToken');
            if (!token) { toggleOverlay(true); return; }
            try {
                const res = await fetch('/stop', { headers: { 'Authorization': 'Bearer ' + token } });
                if (res.status === 200) alert('Server wird gestoppt…'); else alert('Fehler beim Stoppen');
            } catch (e) { toggleOffline(true); }
        }

        // Neustart bestätigen und Endpoint aufrufen
        async function confirmRestart() {
            const ok = confirm('Bist du sicher? Der Server wird neu gestartet.');
            if (!ok) return;
            const token = localStorage.getItem('dashboardToken');
            if (!token) { toggleOverlay(true); return; }
            try {
                const res = await fetch('/restart', { headers: { 'Authorization': 'Bearer ' + token } });
                if (res.status === 200) alert('Server wird neu gestartet…'); else alert('Fehler beim Neustart');
            } catch (e) { toggleOffline(true); }
        }

        function retryConnect(){
            // Sofort versuchen, Daten zu laden; Polling versucht es ohnehin weiter
            fetchPlayers(true);
            fetchBanned(true);
            fetchOps(true);
            fetchLogs();
        }

        async function checkAuthSetup(){
            try {
                const res = await fetch('/auth/status');
                if (!res.ok) return false;
                const data = await res.json();
                if (data && data.default) {
                    // Setup erforderlich
                    toggleSetup(true);
                    toggleOverlay(false);
                    setLiveState('warn', 'Setup erforderlich');
                    return true;
                }
            } catch (_) { /* ignore, offline-Overlay kümmert sich wo nötig */ }
            return false;
        }

        async function setNewPassword(){
            const p1 = document.getElementById('newPassword').value.trim();
            const p2 = document.getElementById('newPassword2').value.trim();
            const err = document.getElementById('setupError');
            err.style.display = 'none';
            err.textContent = '';
            if (!p1 || !p2) { err.textContent = 'Bitte beide Felder ausfüllen.'; err.style.display = 'block'; return; }
            if (p1 !== p2) { err.textContent = 'Passwörter stimmen nicht überein.'; err.style.display = 'block'; return; }
            if (p1 === 'YOUR_SECURE_PASSWORD') { err.textContent = 'Neues Passwort darf nicht das Standardpasswort sein.'; err.style.display = 'block'; return; }
            try {
                const res = await fetch('/auth/set-password', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ newPassword: p1 })
                });
                if (res.ok) {
                    // Auto-Login mit neuem Passwort
                    localStorage.setItem('dashboardToken', p1);
                    document.getElementById('newPassword').value = '';
                    document.getElementById('newPassword2').value = '';
                    toggleSetup(false);
                    toggleOverlay(false);
                    toggleOffline(false);
                    startPolling();
                } else {
                    const txt = await res.text();
                    err.textContent = txt || 'Fehler beim Setzen des Passworts.';
                    err.style.display = 'block';
                }
            } catch (e) {
                err.textContent = 'Netzwerkfehler. Bitte später erneut versuchen.';
                err.style.display = 'block';
                toggleOffline(true);
            }
        }

        // Init
        (async function init(){
            const setupNeeded = await checkAuthSetup();
            if (setupNeeded) return; // Setup-Overlay wird angezeigt
            const token = localStorage.getItem('dashboardToken');
            if (token) { toggleOverlay(false); startPolling(); }
            else { toggleOverlay(true); setLiveState('warn', 'Nicht angemeldet'); }
        })();
    </script>
</body>
</html>
""";
    }
}
