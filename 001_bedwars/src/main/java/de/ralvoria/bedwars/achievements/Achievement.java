package de.ralvoria.bedwars.achievements;

import de.ralvoria.bedwars.Registries;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * The achievements of the old storage formats (achievement config, SQL table and serialized
 * player files), under their old identifiers, each with the id of the achievement it became.
 */
@Deprecated
public enum Achievement {

	/**
	 * Both ids are matched against stored data and registered achievements, so neither may change.
	 * The legacy ids are kept exactly as written.
	 */
	RAGE_QUIT("rageQuit", "rage_quit"),
	WIN_ROUND("winRound", "win_round"),
	LOSE_ROUND("loseRound", "lose_round"),
	OWN_BED_DESTROYED("ownBedDestroyed", "own_bed_destroyed"),
	BEST_BOW("bestBow", "op_bow"),
	USE_RESCUE_PLATFORM("useRescuePlatform", "use_rescue_platform"),
	USE_ENDERPEARL("useEndepearl", "use_enderpearl"),
	USE_MINISHOP("useMinishop", "use_minishop"),
	USE_FIREBALL("useFireball", "use_fireball"),
	USE_INVIS_POTION("useInvisPotion", "use_invis_potion"),
	USE_GUARD_DOG("useGuardDog", "use_guarddog"),
	KILL_SOMEONE_WITH_BOW("killSomeoneWithBow", "kill_with_bow"),
	WIN_IN_3_MINUTES("winIn3Minutes", "win_within_time"),
	KILL_SOMEONE_WITH_HALF_A_HEART("killSomeoneWithHalfAHeart", "kill_with_half_heart"),
	WIN_100_ROUNDS("win100Rounds", "win_100_rounds"),
	USE_BRIDGE("useBridge", "use_bridge"),
	EFFECT_MAGNET_SHOES("effectMagnetShoes", "use_magnet_shoes"),
	USE_TELEPORTER("useTeleporter", "use_teleporter"),
	USE_TNT_SHEEP("useTNTSheep", "use_tntsheep"),
	USE_TRACKER("useTracker", "use_tracker"),
	PLACE_TRAP("placeTrap", "place_trap"),
	RUN_OVER_TRAP("runOverTrap", "walk_over_trap"),
	SPEND_200_RESOURCES("spend200Resources", "spend_200_resources"),
	RANKING_IN_TOP_3("rankingInTop3", "ranking_top_3"),
	GOOD_KD("goodKD", "good_kd"),
	HIGH_PLAY_TIME("highPlayTime", "high_play_time"),
	WRITE_GG_AT_END("writeGGAtEnd", "write_gg_endlobby"),
	WIN_WITHOUT_BED("winWithoutBed", "win_without_bed"),
	DIE_10_SECS_AFTER_BED_DESTRUCTION("die10SecsAfterBedDestruction", "die_10secs_bed_destructed"),
	OBTAIN_EVERY_ACHIEVEMENT("optainEveryAchievement", "obtain_every_achievement");

	private final String legacyId;
	private final String modernId;

	Achievement(String legacyId, String modernId){
		this.legacyId = legacyId;
		this.modernId = modernId;
	}

	/**
	 * The identifier in the old formats.
	 */
	public String getId(){
		return this.legacyId;
	}

	/**
	 * The id of the registered achievement this one became.
	 */
	public String getModernId(){
		return this.modernId;
	}

	/**
	 * The registered achievement this one became; null when none is registered under its id.
	 */
	public @Nullable PlayerAchievement getModern(){
		// Looked up on each call, so it reflects what is registered at that moment.
		return Registries.achievements.find(this.modernId).orElse(null);
	}

	/**
	 * Looks the achievement up by its old identifier (or the name of the constant), ignoring the
	 * case; null when there is none.
	 */
	public static @Nullable Achievement fromId(@Nullable String id){
		// A null id and an unknown id both give null.
		if(id == null)
			return null;

		for(Achievement achievement : values()){
			// The first match in declaration order wins. The constant's name is accepted too, so
			// "WIN_ROUND" and "winround" both give WIN_ROUND.
			if(achievement.legacyId.equalsIgnoreCase(id) || achievement.name().equalsIgnoreCase(id))
				return achievement;
		}

		return null;
	}
}
