/*
 * Launches a fireball from the player and applies the configured explosion yield, optional
 * straight flight and speed. The fireball is kept so cleanup can remove it. onUse never calls
 * done, so the action stays registered until it is stopped.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;

public class FireballExtraItem extends ExtraItemAction {
	
	private Fireball fireball = null;
	
	@Override
	protected void onUse(PlayerUseExtraItemEvent event){
		final Player player = event.getPlayer();
		
		PlayerAchievements.update(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_FIREBALL));
		SoundEffects.EXTRAITEM_FIREBALL_USE.play(player);
        consumeItem();
        
        this.fireball = (Fireball) player.launchProjectile(Fireball.class);
        this.fireball.setYield(ConfigValue.fireball_yield);
        
        // Straight flight goes through the version adapter, and only up to version 15.
        if(ConfigValue.fireball_fly_straight && Version.getCurrent().getVersionNumber() <= 15)
        	Version.getCurrent().setStraightFlight(this.fireball, player);
        // The speed scales the direction vector; for example, 1.5 makes it 1.5 times as long, and
        // 1.0 leaves it untouched.
        if(ConfigValue.fireball_fly_speed != 1.0)
        	this.fireball.setDirection(this.fireball.getDirection().multiply(ConfigValue.fireball_fly_speed));
	}
	
	@Override
	public void cleanup(){
		if(!this.fireball.isDead())
			this.fireball.remove();
	}
}
