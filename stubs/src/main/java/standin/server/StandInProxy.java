// Stand-in for a BungeeCord proxy in front of the server (none can be had here): with -Dstandin.proxy=NAME the server
// runs behind it under NAME. The players' clients then listen on the "BungeeCord" channel; each message sent on it is
// shown to the player that carried it ("plugin message BungeeCord: " and its strings), GetServer is answered with NAME,
// and Connect / ConnectOther move the player to that server: he leaves this one.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class StandInProxy {

    private StandInProxy() {
    }

    /** This server's name on the proxy, or null when there is none. */
    public static String serverName() {
        return System.getProperty("standin.proxy");
    }

    /** The player's client sent data on the BungeeCord channel. */
    static void receive(StandInPlayer carrier, byte[] data) {
        final List<String> strings = new ArrayList<>();
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (in.available() > 0)
                strings.add(in.readUTF());
        } catch (IOException e) {
            // the rest is no string (a forwarded packet's length and bytes)
        }
        // BungeeCord shows the player none of these messages; the echo happens only here.
        carrier.sendMessage("plugin message BungeeCord: " + String.join(" ", strings));
        if (serverName() == null || strings.isEmpty() || !(Bukkit.getServer() instanceof StandInServer))
            return;
        final StandInServer server = (StandInServer) Bukkit.getServer();
        // the proxy answers later, as over the network: on a coming tick
        switch (strings.get(0)) {
        case "GetServer":
            server.getScheduler().addMainThreadJob(() -> server.getMessenger().dispatchIncomingMessage(carrier, "BungeeCord",
                    utf("GetServer", serverName())));
            break;
        case "Connect":
        case "ConnectOther": {
            final Player player = strings.get(0).equals("Connect") ? carrier : Bukkit.getPlayerExact(strings.size() > 1 ? strings.get(1) : "");
            if (player != null && !serverName().equals(strings.get(strings.size() - 1)))
                server.getScheduler().addMainThreadJob(() -> server.quit(player, null));
            break;
        }
        // Other subchannels, such as PlayerCount or GetServers, get no answer here; BungeeCord
        // answers them.
        default:
        }
    }

    private static byte[] utf(String... strings) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (String s : strings)
                out.writeUTF(s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
