// Stand-in server (no Minecraft server can be had here): the console; it prints what it receives (colour
// codes removed) and keeps it; it is op and has every permission.
package standin.server;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;

public class StandInConsoleSender implements ConsoleCommandSender {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile PrintStream out = System.out;

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        if (message == null)
            return;
        messages.add(message);
        final PrintStream stream = out;
        if (stream != null)
            stream.println(message.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", ""));
    }

    /** Where the console prints (null: nowhere). */
    public void setOutput(PrintStream out) {
        this.out = out;
    }

    /** The messages the console received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return true;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return true;
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return true;
    }
}
