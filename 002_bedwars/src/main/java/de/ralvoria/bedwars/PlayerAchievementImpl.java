/*
 * Defines the built-in achievements. Each one pairs a namespaced id with two config message keys,
 * and registerAchievements puts every entry into Registries.achievements. Names and descriptions
 * are not stored as text; they are built through MessageBuilder for the given sender each time
 * they are asked for.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerAchievement;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class PlayerAchievementImpl implements PlayerAchievement {
	
	/**
	 * Full registry id including the "bedwars:" prefix, as built by registerAchievement; lookups
	 * must use this form, not the bare name.
	 */
	private final String id;
	/**
	 * Config message keys are kept instead of strings, so the text is resolved on every getName or
	 * getDescription call.
	 */
	private final MessageKey nameKey;
	private final MessageKey descriptionKey;
	
	public PlayerAchievementImpl(String id, MessageKey nameKey, MessageKey descriptionKey){
		this.id = id;
		this.nameKey = nameKey;
		this.descriptionKey = descriptionKey;
	}
	
	@Override
	public String getId(){
		return this.id;
	}
	
	@Override
	public Plugin getPlugin(){
		// Every built-in achievement reports the plugin's shared instance as its owner.
		return MBedwars.instance;
	}
	
	@Override
	public String getName(CommandSender player){
		// The sender is passed to done, so the message is built for that recipient on each call;
		// nothing is cached between calls.
		return MessageBuilder.ofConfig(this.nameKey).done(player);
	}
	
	@Override
	public String getDescription(CommandSender player){
		return MessageBuilder.ofConfig(this.descriptionKey).done(player);
	}
	
	/**
	 * Must run before anything looks these achievements up in Registries.achievements. Each line
	 * adds one entry, and a bare name such as "rage_quit" becomes the id "bedwars:rage_quit".
	 * Calling this a second time would register the same ids again, with the outcome decided by
	 * the registry.
	 */
	public static void registerAchievements(){
		registerAchievement("rage_quit", MessageKey.Achievements_name_rageQuit, MessageKey.Achievements_text_rageQuit);
		registerAchievement("win_round", MessageKey.Achievements_name_winRound, MessageKey.Achievements_text_winRound);
		registerAchievement("lose_round", MessageKey.Achievements_name_loseRound, MessageKey.Achievements_text_loseRound);
		registerAchievement("own_bed_destroyed", MessageKey.Achievements_name_ownBedDestroyed, MessageKey.Achievements_text_ownBedDestroyed);
		registerAchievement("op_bow", MessageKey.Achievements_name_bestBow, MessageKey.Achievements_text_bestBow);
		registerAchievement("use_rescue_platform", MessageKey.Achievements_name_useRescuePlatform, MessageKey.Achievements_text_useRescuePlatform);
		registerAchievement("use_enderpearl", MessageKey.Achievements_name_useEndepearl, MessageKey.Achievements_text_useEndepearl);
		registerAchievement("use_minishop", MessageKey.Achievements_name_useMinishop, MessageKey.Achievements_text_useMinishop);
		registerAchievement("use_fireball", MessageKey.Achievements_name_useFireball, MessageKey.Achievements_text_useFireball);
		registerAchievement("use_invis_potion", MessageKey.Achievements_name_useInvisPotion, MessageKey.Achievements_text_useInvisPotion);
		registerAchievement("use_guarddog", MessageKey.Achievements_name_useGuardDog, MessageKey.Achievements_text_useGuardDog);
		registerAchievement("kill_with_bow", MessageKey.Achievements_name_killSomeoneWithBow, MessageKey.Achievements_text_killSomeoneWithBow);
		registerAchievement("win_within_time", MessageKey.Achievements_name_winIn3Minutes, MessageKey.Achievements_text_winIn3Minutes);
		registerAchievement("kill_with_half_heart", MessageKey.Achievements_name_killSomeoneWithHalfAHeart, MessageKey.Achievements_text_killSomeoneWithHalfAHeart);
		registerAchievement("win_100_rounds", MessageKey.Achievements_name_win100Rounds, MessageKey.Achievements_text_win100Rounds);
		registerAchievement("use_bridge", MessageKey.Achievements_name_useBridge, MessageKey.Achievements_text_useBridge);
		registerAchievement("use_magnet_shoes", MessageKey.Achievements_name_effectMagnetShoes, MessageKey.Achievements_text_effectMagnetShoes);
		registerAchievement("use_teleporter", MessageKey.Achievements_name_useTeleporter, MessageKey.Achievements_text_useTeleporter);
		registerAchievement("use_tntsheep", MessageKey.Achievements_name_useTNTSheep, MessageKey.Achievements_text_useTNTSheep);
		registerAchievement("use_tracker", MessageKey.Achievements_name_useTracker, MessageKey.Achievements_text_useTracker);
		registerAchievement("place_trap", MessageKey.Achievements_name_placeTrap, MessageKey.Achievements_text_placeTrap);
		registerAchievement("walk_over_trap", MessageKey.Achievements_name_runOverTrap, MessageKey.Achievements_text_runOverTrap);
		registerAchievement("spend_200_resources", MessageKey.Achievements_name_spend200Resources, MessageKey.Achievements_text_spend200Resources);
		registerAchievement("ranking_top_3", MessageKey.Achievements_name_rankingInTop3, MessageKey.Achievements_text_rankingInTop3);
		registerAchievement("good_kd", MessageKey.Achievements_name_goodKD, MessageKey.Achievements_text_goodKD);
		registerAchievement("high_play_time", MessageKey.Achievements_name_highPlayTime, MessageKey.Achievements_text_highPlayTime);
		registerAchievement("write_gg_endlobby", MessageKey.Achievements_name_writeGGAtEnd, MessageKey.Achievements_text_writeGGAtEnd);
		registerAchievement("win_without_bed", MessageKey.Achievements_name_winWithoutBed, MessageKey.Achievements_text_winWithoutBed);
		registerAchievement("die_10secs_bed_destructed", MessageKey.Achievements_name_die10SecsAfterBedDestruction, MessageKey.Achievements_text_die10SecsAfterBedDestruction);
		registerAchievement("obtain_every_achievement", MessageKey.Achievements_name_optainEveryAchievement, MessageKey.Achievements_text_optainEveryAchievement);
	}

	/**
	 * Adds the "bedwars:" prefix and uses the same string both as the registry key and as the
	 * achievement's own id, so getId() equals the key it is stored under.
	 */
	private static void registerAchievement(String name, MessageKey nameKey, MessageKey descriptionKey){
		final String id = "bedwars:" + name;

		Registries.achievements.register(id, new PlayerAchievementImpl(id, nameKey, descriptionKey));
	}
}
