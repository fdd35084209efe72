// Stand-in for the CloudSystem plug-in (not served here): the plug-in, through which the cloud pings this server
// once a second; the answer is the ping set through the PingAPI (or the plain "PING" one), and the stand-in logs
// each answer that differs from the one before.
package de.devcubehd.cloudsystem;

import de.devcubehd.cloudsystem.api.Ping;

import java.lang.reflect.Method;

import org.bukkit.plugin.java.JavaPlugin;

public class CloudSystemPlugin extends JavaPlugin {

    private static CloudSystemPlugin instance;

    private String serverName;
    private volatile Ping ping;
    private String lastAnswer;

    @Override
    public void onEnable() {
        serverName = getConfig().getString("server", "BedWars-1");
        instance = this;
        getServer().getScheduler().runTaskTimer(this, this::ping, 20L, 20L);
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static CloudSystemPlugin getInstance() {
        return instance;
    }

    public String getServerName() {
        return serverName;
    }

    public void setPing(Ping ping) {
        this.ping = ping;
    }

    /** The answer of this server to the cloud's ping, as JSON text. */
    public String answerPing() {
        final Ping current = ping;
        if (current == null)
            return "{\"message\":\"PING\"}";
        try {
            // the ping's one method without parameters gives the answer
            for (Method method : current.getClass().getDeclaredMethods()) {
                if (method.getParameterCount() == 0 && !method.isSynthetic()) {
                    method.setAccessible(true);
                    return String.valueOf(method.invoke(current));
                }
            }
            throw new IllegalStateException("The ping " + current.getClass().getName() + " has no answer method");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void ping() {
        final String answer = answerPing();
        if (!answer.equals(lastAnswer))
            getLogger().info("Server " + serverName + " answered the cloud's ping: " + answer);
        lastAnswer = answer;
    }
}
