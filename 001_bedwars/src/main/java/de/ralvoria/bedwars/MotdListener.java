/*
 * Keeps the server list message in step with one configured arena. The ping handler builds it
 * afresh for each request, and registerMotd adds an arena-manager listener that pushes a new
 * message when that arena changes. Both do nothing while the MOTD option is off, and each reads
 * the arena name from config at the time it runs.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class MotdListener implements Listener {

    public static void registerMotd(){
        ServiceRegistry.arenaManager.addListener((arena, ignore) -> {
            if(!Config2.motd_enabled)
                return;

            Arena2 selArena = ServiceRegistry.arenaManager.getLocalArenaByName(Config2.motd_arena);

            // The message is pushed when the configured arena isn't found or is the arena that
            // changed, and changes to other arenas are ignored.
            if(selArena == null || selArena == arena)
                ServerVersion.getNms().setMotd(buildMotd(selArena));
        });
    }

    @EventHandler
    public void onServerListPing(ServerListPingEvent e){
        if(!Config2.motd_enabled)
            return;

        e.setMotd(buildMotd(ServiceRegistry.arenaManager.getLocalArenaByName(Config2.motd_arena)));
    }

    /**
     * With no arena every placeholder stays "??", except the name, which shows the loading message
     * while arenas are still loading.
     */
    private static String buildMotd(@Nullable Arena2 arena){
        String arenaDisplayName = "??"; // arena name
        String arenaState = "??";
        String arenaStateCode = "??";
        String arenaPlayers = "??";
        String arenaMaxPlayers = "??";

        if(arena != null){
            arenaDisplayName = arena.getDisplayName();
            arenaState = arena.getStatus().getSignName();
            arenaStateCode = arena.getStatus().name();
            arenaPlayers = NumberFormatter.formatNumber(arena.getPlayersCount());
            arenaMaxPlayers = NumberFormatter.formatNumber(arena.getMaxPlayers());
        }else if(ArenaStorage2.hasLoadingArenas())
            arenaDisplayName = MessageBuilder.ofConfig(Message.Motd_Loading)
                    .done();

        final StringBuilder builder = new StringBuilder();

        builder.append(Config2.motd_line1);

        // An empty second line leaves a single-line message with no trailing newline.
        if(!Config2.motd_line2.isEmpty())
            builder.append("\n" + Config2.motd_line2);

        // Replacements run in order over the whole text, so a value inserted earlier that contains
        // a later placeholder, such as an arena name with {players}, is replaced too.
        return builder.toString()
                .replace("{arena}", arenaDisplayName)
                .replace("{status}", arenaState)
                .replace("{statusname}", arenaStateCode)
                .replace("{players}", arenaPlayers)
                .replace("{maxplayers}", arenaMaxPlayers);
    }
}
