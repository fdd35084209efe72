/*
 * Holds each built-in achievement as a constant, resolved by its short id through the init API
 * layer while the class is statically initialized. Other code reads the constants directly instead
 * of looking achievements up. If any lookup throws, class initialization fails, and later uses of
 * the class get NoClassDefFoundError.
 */
package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.api.unsafe.InitBedwarsAPILayer;

/**
 * The achievements that the plug-in itself registers. They are looked up when this class is first
 * used, so the plug-in must have registered them by then.
 */
public class DefaultPlayerAchievement {
	
	/**
	 * Ids here are the short part without the namespace, e.g. "rage_quit" for the achievement
	 * whose getId() is "bedwars:rage_quit".
	 */
	public static final PlayerAchievement RAGE_QUIT = get("rage_quit");
	public static final PlayerAchievement WIN_ROUND = get("win_round");
	public static final PlayerAchievement LOSE_ROUND = get("lose_round");
	public static final PlayerAchievement OWN_BED_DESTROYED = get("own_bed_destroyed");
	public static final PlayerAchievement OP_BOW = get("op_bow");
	public static final PlayerAchievement USE_RESCUE_PLATFORM = get("use_rescue_platform");
	public static final PlayerAchievement USE_ENDERPEARL = get("use_enderpearl");
	public static final PlayerAchievement USE_MINISHOP = get("use_minishop");
	public static final PlayerAchievement USE_FIREBALL = get("use_fireball");
	public static final PlayerAchievement USE_INVIS_POTION = get("use_invis_potion");
	public static final PlayerAchievement KILL_WITH_BOW = get("kill_with_bow");
	public static final PlayerAchievement WIN_WITHIN_TIME = get("win_within_time");
	public static final PlayerAchievement KILL_WITH_HALF_HEART = get("kill_with_half_heart");
	public static final PlayerAchievement WIN_100_ROUNDS = get("win_100_rounds");
	public static final PlayerAchievement USE_BRIDGE = get("use_bridge");
	public static final PlayerAchievement USE_MAGNET_SHOES = get("use_magnet_shoes");
	public static final PlayerAchievement USE_TELEPORTER = get("use_teleporter");
	/**
	 * The id string is "use_tntsheep", not derived from the constant name; the string must match
	 * the registered id.
	 */
	public static final PlayerAchievement USE_TNT_SHEEP = get("use_tntsheep");
	public static final PlayerAchievement USE_TRACKER = get("use_tracker");
	public static final PlayerAchievement PLACE_TRAP = get("place_trap");
	public static final PlayerAchievement WALK_OVER_TRAP = get("walk_over_trap");
	public static final PlayerAchievement SPEND_200_RESOURCES = get("spend_200_resources");
	public static final PlayerAchievement RANKING_TOP_3 = get("ranking_top_3");
	public static final PlayerAchievement WRITE_GG_ENDLOBBY = get("write_gg_endlobby");
	public static final PlayerAchievement WIN_WITHOUT_BED = get("win_without_bed");
	/**
	 * Same here: the id "die_10secs_bed_destructed" is spelled differently from the field name.
	 */
	public static final PlayerAchievement DIE_10_SECONDS_AFTER_BED_DESTRUCTION = get("die_10secs_bed_destructed");
	public static final PlayerAchievement OBTAIN_EVERY_ACHIEVEMENT = get("obtain_every_achievement");
	
	/**
	 * No instances; the class only holds constants.
	 */
	private DefaultPlayerAchievement(){ }
	
	private static PlayerAchievement get(String id){
		// Called once per constant, in declaration order, during static initialization.
		return InitBedwarsAPILayer.INSTANCE.getDefaultAchievement(id);
	}
}
