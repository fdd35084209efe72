/*
 * Replaces the instances behind two of the API's default upgrade-buy problems with ones that send
 * a message and play a sound to the buyer. registerProblems writes them into each default
 * problem's private instance field by reflection. The change therefore applies only to problems
 * read after it runs.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerBuyUpgradeEvent;

import java.lang.reflect.Field;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class UpgradeBuyProblem extends PlayerBuyUpgradeEvent.Problem {

	private final UpgradeMessage message;
	private final SoundMapping failMessage;

	public UpgradeBuyProblem(UpgradeMessage message, SoundMapping failMessage){
		this.message = message;
		this.failMessage = failMessage;
	}

	@Override
	public Plugin getPlugin(){
		return MBedwars.plugin;
	}

	@Override
	public void handleNotification(PlayerBuyUpgradeEvent event){
		// With no message, nothing is sent and no sound is played.
		if(this.message == null)
			return;

		final Player player = event.getPlayer();

		IdBuilder.of(this.message).send(player);
		this.failMessage.play(player);
	}

	public static void registerProblems(){
		injectProblem(PlayerBuyUpgradeEvent.DefaultProblem.NOT_ENOUGH_ITEMS, UpgradeMessage.UpgradeShop_TooFew_Materials, SoundMapping.VILLAGERSHOP_BUYFAIL_TOOFEWMATERIALS);
		injectProblem(PlayerBuyUpgradeEvent.DefaultProblem.MAX_UPGRADE_VALUE, UpgradeMessage.UpgradeShop_Max_Upgrade, SoundMapping.VILLAGERSHOP_BUYFAIL_INSUFFICIENT_PERMISSIONS);
	}

	// replaces the problem instance of an API default problem via reflection
	public static void injectProblem(PlayerBuyUpgradeEvent.DefaultProblem problem, UpgradeMessage message, SoundMapping failMessage){
		try{
			final Field field = PlayerBuyUpgradeEvent.DefaultProblem.class.getDeclaredField("instance");

			field.setAccessible(true);
			field.set(problem, new UpgradeBuyProblem(message, failMessage));
		}catch(Exception ex){
			// A failed injection is only printed, leaving that default problem's instance as it
			// was.
			ex.printStackTrace();
		}
	}
}
