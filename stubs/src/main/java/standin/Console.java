// Part of the stand-in for the Minecraft server.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

/** The server console: replies are printed on standard output and kept in order. */
public class Console implements ConsoleCommandSender {

    private final List<String> replies = new ArrayList<>();

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }

    @Override
    public void sendMessage(final String message) {
        // Also kept in order; the server's console only logs it.
        replies.add(message);
        System.out.println(message);
    }

    public List<String> replies() {
        return replies;
    }
}
