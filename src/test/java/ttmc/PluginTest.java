/*
 * JUnit base class: each test gets a fresh temporary folder, a StandinServer started in it and the
 * plug-in loaded from the test class loader, plus a helper that runs a console command.
 */
package ttmc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Starts the stand-in server in a new folder with the plug-in of the test class path, and stops it after. */
public abstract class PluginTest {

    /**
     * JUnit gives each test a new folder, so files the plug-in writes do not carry over between
     * tests.
     */
    @TempDir
    protected File dir;
    protected StandinServer server;
    protected JavaPlugin plugin;

    @BeforeEach
    void startServer() {
        server = StandinServer.start(dir);
        plugin = server.loadPlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs a console command and returns its one reply. */
    protected String run(String command) {
        List<String> replies = server.console(command);
        // Fails when there are zero replies or several, and shows all the replies as the message.
        assertEquals(1, replies.size(), replies::toString);
        return replies.get(0);
    }
}
