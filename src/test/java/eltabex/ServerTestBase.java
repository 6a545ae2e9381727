/*
 * Shared base for tests that run the whole mod. Each test gets a fresh temporary folder as the
 * server root and one console buffer that collects everything the server prints. Tests start and
 * stop the server, feed it console lines, advance ticks, and read or edit the config and data
 * files. run and ticks return only the text printed during their own call, because they remember
 * the buffer size before they begin. The host multiplier is reset before each test, and any
 * running server is stopped after it.
 */
package eltabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import eltabex.config.XPEventsConfig;

import narutodestination.Mathioks.Config.NarutoEXPConfig;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the mod through the stand-in server in a temporary folder and drives it with console lines and ticks.
 */
public abstract class ServerTestBase {
    /**
     * Day list accepted by the automatic subcommand; it enables every day of the week.
     */
    protected static final String ALL_DAYS = "monday,tuesday,wednesday,thursday,friday,saturday,sunday";

    /**
     * A new root for each test, so config and data files never leak from one test into the next.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * One buffer per test instance that survives restarts; it only grows, so byte offsets taken
     * from its size stay valid.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private DedicatedServer server;

    @Before
    public void resetHostMultiplier() {
        // The field is static and lives for the whole JVM, so each test starts from 1.0 whatever
        // an earlier test left behind.
        NarutoEXPConfig.generalMultiplier = 1.0;
    }

    @After
    public void stopServer() throws Exception {
        // A test may have stopped the server itself, in which case stop left the field null, or it
        // may never have started one.
        if (server != null) {
            stop();
        }
    }

    /** Starts the server as a new process would; config lines, if given, are written to XPEvents.cfg first. */
    protected void start(String... configLines) throws Exception {
        // Without lines the existing file is left as it is, which is what restart relies on to
        // keep the current config.
        if (configLines.length > 0) {
            write(configFile(), String.join("\n", configLines));
        }
        // Clears XPEventsConfig's static config field so the next start does not reuse the object
        // held from an earlier start in this JVM.
        Field config = XPEventsConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        // Auto-flush is on so each printed line is in the buffer before run or ticks slices it.
        server = new DedicatedServer(folder.getRoot(), new PrintStream(console, true, "UTF-8"));
        server.start("eltabex.EltaBex");
    }

    protected void stop() throws Exception {
        server.stop();
        // Cleared so that stopServer skips a server that was already stopped.
        server = null;
    }

    protected void restart() throws Exception {
        stop();
        start();
    }

    /** Runs console lines; returns what the console and the players received, colour codes removed. */
    protected String run(String... lines) {
        // Offset of the first byte this call will print; received returns only the bytes from here
        // on.
        int from = console.size();
        for (String line : lines) {
            server.handle(line);
        }
        return received(from);
    }

    protected String ticks(int count) {
        int from = console.size();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return received(from);
    }

    private String received(int from) {
        byte[] bytes = console.toByteArray();
        return new String(Arrays.copyOfRange(bytes, from, bytes.length), StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
    }

    protected File configFile() {
        return new File(folder.getRoot(), "config/EltaBex/XPEvents.cfg");
    }

    protected File dataFile() {
        return new File(folder.getRoot(), "config/EltaBex/data/xpevents_data.json");
    }

    /** Edits one key of XPEvents.cfg by hand. */
    protected void setConfig(String key, String value) throws Exception {
        // (?m) makes ^ and $ match at each line, so the whole line key=... is replaced; if the key
        // is absent the file is rewritten unchanged.
        write(configFile(), read(configFile()).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static void write(File file, String text) throws Exception {
        // Creates config/EltaBex/data first, so a data file can be written before the mod has ever
        // run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
