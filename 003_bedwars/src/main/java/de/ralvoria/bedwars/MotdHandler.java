/*
 * Builds the server-list message of the day from two configured template lines, filling their
 * placeholders with live data from the single arena named in the config. When the feature is off
 * it returns early and leaves the event's message unchanged.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.event.server.ServerListPingEvent;

public class MotdHandler {
   public static void buildMotd(ServerListPingEvent event) {
      if(!ConfigValue.motd_enabled)
         return;
      
      // Placeholders keep "??" when no arena has the configured name; while arenas load, only the
      // arena name is replaced, by the loading message.
      String arenaName = "??";
      String statusText = "??";
      String statusName = "??";
      String playerCount = "??";
      String maxPlayers = "??";
      
      if(!ArenaFiles.isLoading()) {
         Arena2 arena = BedwarsUtil.getArenaByName(ConfigValue.motd_arena);
         
         if(arena != null) {
            arenaName = arena.getDisplayName();
            statusText = arena.getStatus().getDisplay(arena);
            statusName = arena.getStatus().name();
            playerCount = arena.getPlayers().size() + "";
            // Capacity is players per team times team count, so 4 per team and 8 teams give 32.
            maxPlayers = (arena.getTeamPlayers() * arena.getArenaTeams().getTeams().size()) + "";
         }
      } else
         arenaName = MessageBuilder.fromMessages(Message.Motd_Loading).done(null);
      
      String motd = ConfigValue.motd_line1
            .replace("{arena}", arenaName)
            .replace("{status}", statusText)
            .replace("{statusname}", statusName)
            .replace("{players}", playerCount)
            .replace("{maxplayers}", maxPlayers);
      
      // The second line is added after a newline only when its template has at least two
      // characters.
      if(ConfigValue.motd_line2.length() >= 2)
         motd += '\n' + ConfigValue.motd_line2
               .replace("{arena}", arenaName)
               .replace("{status}", statusText)
               .replace("{statusname}", statusName)
               .replace("{players}", playerCount)
               .replace("{maxplayers}", maxPlayers);
      
      event.setMotd(motd);
   }
}
