/*
 * Gathers recent server log lines into a bounded in-memory buffer from three sources: a
 * java.util.logging handler on the root and plugin loggers, tees on System.out and System.err, and
 * a daemon thread that polls the server's log file. Every source ends in appendLogLine, which
 * drops a line equal to the one just stored and evicts the oldest line once 2000 are held. Console
 * and file lines go through appendRawLine first, which adds an "[HH:mm:ss] " prefix unless one is
 * already there. start attaches the sources in one order and stop removes them in the reverse
 * order, and readers take copies through getLogLinesSnapshot.
 */
package de.fendator.theDashboard.web;

import de.fendator.theDashboard.TheDashboard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public class LogService {
    private final TheDashboard plugin;
    /**
     * Oldest line first. Its own monitor guards it and lastLogLine, because the logging callers,
     * the console writers and the tail thread all append at once.
     */
    private final Deque<String> logBuffer = new ArrayDeque<>();
    private Handler logHandler;
    private Logger rootLogger;
    private Logger bukkitLogger;
    /**
     * Set only while null, so a second start never records a tee as the original. stopConsoleTee
     * puts these streams back.
     */
    private PrintStream originalOut;
    private PrintStream originalErr;
    private PrintStream teeOut;
    private PrintStream teeErr;
    /**
     * Only an immediate repeat is skipped: the sequence "A", "A" stores one line, but "A", "B",
     * "A" stores three.
     */
    private String lastLogLine = null;

    private static final int MAX_LOG_LINES = 2000;

    private Thread logTailThread;
    /**
     * Volatile so the tail thread sees the false written by stopLogFileTail without locking. The
     * loop checks it once per pass.
     */
    private volatile boolean logTailRunning;
    /**
     * Also rewritten by the tail thread while the file does not exist.
     */
    private File logFile;

    public LogService(TheDashboard plugin) {
        this.plugin = plugin;
    }

    public void start() {
        attachLogHandler();
        startConsoleTee();
        startLogFileTail();
    }

    /**
     * The tailer stops first, with a wait of up to 1.5 s, then the console streams are restored
     * and then the handler is removed. One catch around the whole sequence discards any exception.
     */
    public void stop() {
        try {
            stopLogFileTail();
            stopConsoleTee();
            detachLogHandler();
        } catch (Exception ignored) {
        }
    }

    /**
     * The copy is made under the lock, so callers can iterate it while appends go on.
     */
    public List<String> getLogLinesSnapshot() {
        synchronized (logBuffer) {
            return new ArrayList<>(logBuffer);
        }
    }

    private void attachLogHandler() {
        // While a handler is attached, a repeated call does nothing.
        if (logHandler != null) return;
        logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                appendLogLine(formatRecord(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Attach to root and Bukkit logger for broader capture
        rootLogger = Logger.getLogger("");
        bukkitLogger = plugin.getLogger();
        // Each logger gets its own try, so a failure on one still leaves the handler on the other.
        try {
            if (rootLogger != null) rootLogger.addHandler(logHandler);
        } catch (Exception ignored) {}
        try {
            if (bukkitLogger != null) bukkitLogger.addHandler(logHandler);
        } catch (Exception ignored) {}
    }

    private void detachLogHandler() {
        if (logHandler != null) {
            try {
                if (rootLogger != null) rootLogger.removeHandler(logHandler);
            } catch (Exception ignored) {}
            try {
                if (bukkitLogger != null) bukkitLogger.removeHandler(logHandler);
            } catch (Exception ignored) {}
            // Clearing the field lets a later attachLogHandler build and attach a new handler.
            logHandler = null;
        }
    }

    private void appendLogLine(String msg) {
        if (msg == null) return;
        synchronized (logBuffer) {
            if (msg.equals(lastLogLine)) return;
            // With 2000 lines held, the next distinct line removes the oldest, so the size stays
            // at 2000.
            if (logBuffer.size() >= MAX_LOG_LINES) {
                logBuffer.removeFirst();
            }
            logBuffer.addLast(msg);
            lastLogLine = msg;
        }
    }

    private void startConsoleTee() {
        try {
            if (originalOut == null) originalOut = System.out;
            if (originalErr == null) originalErr = System.err;

            if (teeOut == null) {
                // Every byte still reaches the original stream, and each finished line also goes
                // to appendRawLine. stdout and stderr feed the same buffer.
                teeOut = new PrintStream(new TeeOutputStream(originalOut, this::appendRawLine), true, StandardCharsets.UTF_8);
                System.setOut(teeOut);
            }
            if (teeErr == null) {
                teeErr = new PrintStream(new TeeOutputStream(originalErr, this::appendRawLine), true, StandardCharsets.UTF_8);
                System.setErr(teeErr);
            }
        } catch (Exception ignored) {}
    }

    private void stopConsoleTee() {
        try {
            if (originalOut != null) System.setOut(originalOut);
            if (originalErr != null) System.setErr(originalErr);
        } catch (Exception ignored) {}
        // Clearing these lets a later startConsoleTee install new tees over the kept originals.
        teeOut = null;
        teeErr = null;
    }

    private void appendRawLine(String line) {
        if (line == null) return;
        String out = line;
        // For example, "Hello" written at 14:03:07 becomes "[14:03:07] Hello", while "[14:03:07]
        // Hello" is stored unchanged.
        if (!hasLeadingTimestamp(out)) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
            // uses the default time zone.
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            out = "[" + time + "] " + out;
        }
        appendLogLine(out);
    }

    /**
     * Checks only the shape "[dd:dd:dd]" in the first ten chars, so "[99:99:99]" passes. A space
     * after the bracket is not required.
     */
    private boolean hasLeadingTimestamp(String s) {
        if (s == null || s.length() < 10) return false;
        if (s.charAt(0) != '[' || s.charAt(9) != ']') return false;
        if (s.charAt(3) != ':' || s.charAt(6) != ':') return false;
        return Character.isDigit(s.charAt(1)) && Character.isDigit(s.charAt(2)) &&
                Character.isDigit(s.charAt(4)) && Character.isDigit(s.charAt(5)) &&
                Character.isDigit(s.charAt(7)) && Character.isDigit(s.charAt(8));
    }

    private void startLogFileTail() {
        // While the tailer is alive, a repeated start returns here, so only one tailer runs.
        if (logTailThread != null && logTailThread.isAlive()) return;
        logFile = resolveLatestLogFile();
        logTailRunning = true;
        logTailThread = new Thread(() -> {
            RandomAccessFile raf = null;
            // pointer is the file offset of the next unread byte. partial holds the decoded text
            // after the last newline and carries it into the next read.
            long pointer = 0L;
            StringBuilder partial = new StringBuilder();
            while (logTailRunning) {
                try {
                    if (raf == null) {
                        if (!logFile.exists()) {
                            Thread.sleep(1000);
                            logFile = resolveLatestLogFile();
                            continue;
                        }
                        raf = new RandomAccessFile(logFile, "r");
                        // A newly opened file is read from byte 0, so its existing contents enter
                        // the buffer, where only the last 2000 lines remain.
                        pointer = 0L;
                    }
                    long len = raf.length();
                    // A file now shorter than pointer was truncated or replaced. It is reopened
                    // from the start and the unfinished line is dropped.
                    if (len < pointer) {
                        try { raf.close(); } catch (Exception ignored) {}
                        raf = null;
                        pointer = 0L;
                        partial.setLength(0);
                        continue;
                    }
                    if (len > pointer) {
                        raf.seek(pointer);
                        long remaining = len - pointer;
                        // At most 8192 bytes, so the int cast cannot overflow.
                        byte[] buf = new byte[(int) Math.min(8192, remaining)];
                        int read;
                        while ((read = raf.read(buf)) > 0) {
                            // A UTF-8 character cut at the buffer's end is left for the next read.
                            int end = read, lead = read - 1;
                            while (lead > 0 && lead > read - 4 && (buf[lead] & 0xC0) == 0x80) lead--;
                            // The lead scan steps back over at most three continuation bytes
                            // (10xxxxxx). The lead byte then gives the sequence length. Example:
                            // read = 8192 and the bytes E2 82 at 8190 and 8191 give lead = 8190
                            // and size = 3. Because 8193 > 8192, end becomes 8190.
                            int size = (buf[lead] & 0xE0) == 0xC0 ? 2 : (buf[lead] & 0xF0) == 0xE0 ? 3
                                    : (buf[lead] & 0xF8) == 0xF0 ? 4 : 1;
                            if (lead + size > read) {
                                end = lead;
                                // read already moved past the cut bytes, so this seek sets the
                                // file back to let the next read start at the lead byte.
                                raf.seek(pointer + end);
                            }
                            partial.append(new String(buf, 0, end, StandardCharsets.UTF_8));
                            int idx;
                            while ((idx = indexOfNewline(partial)) >= 0) {
                                String linePart = partial.substring(0, idx);
                                // Removes the CR of a CRLF ending.
                                if (!linePart.isEmpty() && linePart.charAt(linePart.length() - 1) == '\r') {
                                    linePart = linePart.substring(0, linePart.length() - 1);
                                }
                                appendRawLine(linePart);
                                // Deletes the line and its '\n'. Any text after it stays for the
                                // next chunk.
                                partial.delete(0, idx + 1);
                            }
                            pointer += end;
                            remaining = len - pointer;
                            // Stops at the length seen before reading, or at a character not yet
                            // complete. Bytes appended later are read on the next poll.
                            if (remaining <= 0 || end == 0) break;
                            // Shrinks the buffer so the next read stops at len. Example: 10000
                            // bytes remaining gives a first read of 8192, leaving 1808, so buf
                            // becomes 1808 bytes.
                            if (buf.length > remaining) buf = new byte[(int) remaining];
                        }
                    }
                    // Poll interval between checks of the file length.
                    Thread.sleep(500);
                } catch (Exception ex) {
                    try {
                        if (raf != null) raf.close();
                    } catch (Exception ignored) {}
                    // After an error the file is reopened after a one-second pause, and the reopen
                    // starts from byte 0 again.
                    raf = null;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {}
                }
            }
            try {
                if (raf != null) raf.close();
            } catch (Exception ignored) {}
        }, "TheDashboard-LogTailer");
        // A daemon thread does not keep the JVM alive if stop never runs.
        logTailThread.setDaemon(true);
        logTailThread.start();
    }

    private void stopLogFileTail() {
        logTailRunning = false;
        if (logTailThread != null) {
            // The tailer sees the flag on its next pass, after a sleep of up to 1 s. The reference
            // is dropped after 1.5 s whether or not the thread has ended.
            try { logTailThread.join(1500); } catch (InterruptedException ignored) {}
            logTailThread = null;
        }
    }

    /**
     * Tries the "webserver.logFile" config path if it names an existing file. Then it tries
     * logs/latest.log under the working directory, under the Bukkit world container, and two
     * levels above the data folder. If none exists it returns the first candidate, and the tailer
     * waits for that file to appear.
     */
    private File resolveLatestLogFile() {
        try {
            String cfg = plugin.getConfig().getString("webserver.logFile", null);
            if (cfg != null && !cfg.trim().isEmpty()) {
                File f = new File(cfg.trim());
                if (f.exists() && f.isFile()) return f;
            }
        } catch (Exception ignored) {}
        File candidate1 = new File(new File("").getAbsoluteFile(), "logs/latest.log");
        if (candidate1.exists()) return candidate1;
        File base = Bukkit.getWorldContainer();
        File candidate2 = new File(new File(base, "logs"), "latest.log");
        if (candidate2.exists()) return candidate2;
        File pluginDir = plugin.getDataFolder();
        File pluginsDir = pluginDir.getParentFile();
        if (pluginsDir != null) {
            File serverRoot = pluginsDir.getParentFile();
            if (serverRoot != null) {
                File candidate3 = new File(new File(serverRoot, "logs"), "latest.log");
                if (candidate3.exists()) return candidate3;
            }
        }
        return candidate1;
    }

    private static int indexOfNewline(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) if (sb.charAt(i) == '\n') return i;
        return -1;
    }

    private String formatRecord(LogRecord r) {
        // Example: a WARNING record "Disk low" at 09:15:00 gives "[09:15:00] [WARNING] Disk low".
        // A thrown exception adds " | " and its toString. The raw message is used without
        // parameter substitution.
        String level = r.getLevel() != null ? r.getLevel().getName() : "INFO";
        String msg = r.getMessage() != null ? r.getMessage() : "";
        Throwable t = r.getThrown();
        if (t != null) msg = msg + " | " + t;
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis()));
        return "[" + time + "] [" + level + "] " + msg;
    }

    /**
     * Sends every byte unchanged to the delegate and splits a copy into lines at '\n', dropping
     * '\r'. The write methods are synchronized so the line buffer does not mix bytes from
     * concurrent writers.
     */
    private static class TeeOutputStream extends OutputStream {
        private final OutputStream delegate;
        private final Consumer<String> lineConsumer;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        TeeOutputStream(OutputStream delegate, Consumer<String> lineConsumer) {
            this.delegate = delegate;
            this.lineConsumer = lineConsumer;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            // The delegate is written first, so console output does not wait on line handling.
            delegate.write(b);
            processByte(b);
        }

        @Override
        public synchronized void write(byte @NotNull [] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
            // Non-ASCII bytes arrive sign-extended as negative ints. They never match '\n' or
            // '\r', and ByteArrayOutputStream.write keeps only the low eight bits, so the UTF-8
            // bytes stay intact.
            for (int i = off; i < off + len; i++) processByte(b[i]);
        }

        private void processByte(int b) {
            // The bytes of a line are kept and decoded as UTF-8 at its end.
            if (b == '\n') {
                flushBufferAsLine();
            } else if (b != '\r') {
                buffer.write(b);
            }
        }

        /**
         * Forwards the flush only. An unfinished line stays buffered until its newline arrives.
         */
        @Override
        public void flush() throws IOException { delegate.flush(); }

        @Override
        public void close() throws IOException { delegate.close(); }

        private void flushBufferAsLine() {
            // An empty line is still passed on as "", and appendRawLine then stores it as a bare
            // timestamp.
            if (buffer.size() == 0) { lineConsumer.accept(""); return; }
            String line = buffer.toString(StandardCharsets.UTF_8);
            buffer.reset();
            lineConsumer.accept(line);
        }
    }
}
