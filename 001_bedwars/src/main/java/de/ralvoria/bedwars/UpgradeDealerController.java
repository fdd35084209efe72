/*
 * Controls a hologram that works as the upgrade dealer: interacting opens the upgrade shop for the
 * player's team, and the display name comes from the configured title. It stores no data of its
 * own, so serializing and deserializing do nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public class UpgradeDealerController extends HologramControllerBase {
    
    @Override
    public HologramControllerType getType(){
        return HologramControllerType.UPGRADE_DEALER;
    }
    
    @Override
    public void handleInteract(Player p){
        final Arena2 a = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
        
        // Only players in a running arena who aren't spectating get through; everyone else gets
        // the not-in-game message.
        if(a == null || a.getStatus() != ArenaStatus.RUNNING || SpectatorManager.isSpectating(p)){
            MessageBuilder.ofConfig(Message.Not_Ingame).send(p);
            return;
        }
        
        final Team team = a.getTeamHandler().getPlayerTeam(p);
        
        // A player without a team gets neither a shop nor a message.
        if(team != null)
            UpgradeShopOpener.openUpgradeShopForTeam(p, a, team, UpgradeShopOpenCause.UPGRADE_DEALER);
    }
    
    @Override
    public void applyProperties(){
        getHologramEntity().setDisplayName(Config2.upgradedealer_title);
    }
    
    @Override
    public void serialize(JsonObject json){}
    
    @Override
    public void deserialize(JsonObject json){}
    
}
