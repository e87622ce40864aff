/*
 * Checks start-up: the config file is written, the enable line reports the defaults, every console
 * command gives its status on an empty server, and players who try the commands get a refusal
 * line.
 */
package ttmc.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import ttmc.PluginTest;

class StartTest extends PluginTest {

    @Test
    void enablesWithItsConfigAndEveryCommandAnswersTheConsole() {
        assertTrue(new File(dir, "plugins/TTDragon/config.yml").isFile());
        // These defaults come from the config written on first start.
        assertTrue(server.getLog().contains("[TTDragon] TTDragon enabled (ring-scale 0.6, break-blocks false)"));
        assertTrue(run("ttwarden status").startsWith("WARDEN mode="));
        assertEquals("POOL active=world main=world loaded=world players=", run("ttworld status"));
        assertEquals("BLOCKS enabled=0 pack=off jobs=0 lucky=0", run("ttblocks status"));
        assertEquals("LUCKY n=0", run("ttlucky list"));
        assertEquals("NUKE busy=0", run("ttnuke status"));
        assertEquals("KITSTATUS darkness_suppressed=0 darkness_cleared=0", run("ttkit -status"));
        assertEquals("BOSSES", run("ttboss list"));
        // Bob has never joined, so his status reads off and offline.
        assertEquals("BRIGHT Bob off applied=no world=offline", run("ttbright Bob status"));
        assertEquals("GODPICK area=on", run("ttgodpick area"));
        assertTrue(run("ttmobs").startsWith("TTMOBS tracked=0"));
        // ttnuke with an unknown player name is refused by name.
        assertEquals("ERR no player Bob", run("ttnuke Bob"));
    }

    @Test
    void playersGetTheConsoleOnlyLine() {
        CraftPlayer alice = server.join("Alice");
        // Each of these commands sends a player the same refusal line and nothing else.
        for (String command : List.of("ttwarden status", "ttbright Alice on", "ttnuke status", "ttblocks status",
                "ttlucky list", "ttboss list", "ttgodpick area", "ttmobs")) {
            server.dispatchCommand(alice, command);
            assertEquals("Console / RCON only.", alice.getMessages().getLast(), command);
        }
        // ttkit uses its own refusal text.
        server.dispatchCommand(alice, "ttkit -status");
        assertEquals("Only the console can use this.", alice.getMessages().getLast());
    }
}
