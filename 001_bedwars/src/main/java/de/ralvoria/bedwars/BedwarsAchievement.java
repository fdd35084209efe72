/*
 * Defines a fixed catalogue of player achievements and puts them into the shared achievement
 * registry. Each instance holds only an id and two message keys. It turns those keys into text for
 * the asking sender whenever a name or description is requested, so the wording follows the
 * message configuration at read time. registerAll must run before anything looks achievements up
 * by id. It builds every entry through register, which adds the "bedwars:" namespace so that the
 * registry key and getId agree.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerAchievement;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class BedwarsAchievement implements PlayerAchievement {

    /**
     * When built through register, this already carries the namespace, e.g. "bedwars:rage_quit".
     */
    private final String achievementId;
    /**
     * These are configuration message keys, not finished text; they are resolved again on every
     * getName and getDescription call.
     */
    private final Message nameKey, descriptionKey;
    /**
     * Starts true for every new instance and can be changed later through the generated accessors.
     */
    @Getter @Setter private boolean enabled = true;

    public BedwarsAchievement(String id, Message nameKey, Message descriptionKey){
        this.achievementId = id;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    @Override
    public String getId(){
        return this.achievementId;
    }

    /**
     * Every instance reports MBedwars.instance as its owning plugin, whatever its id.
     */
    @Override
    public Plugin getPlugin(){
        return MBedwars.instance;
    }

    /**
     * Looks up the configured message for nameKey and finishes it for the given sender on each
     * call; no resolved text is cached here.
     */
    @Override
    public String getName(CommandSender with){
        return MessageBuilder.ofConfig(this.nameKey)
                .done(with);
    }

    /**
     * Resolved the same way as getName, but from the description key.
     */
    @Override
    public String getDescription(CommandSender with){
        return MessageBuilder.ofConfig(this.descriptionKey)
                .done(with);
    }

    /**
     * Each line pairs a short id with its name and description message keys; the short id only
     * becomes the registry key after register prefixes it.
     */
    public static void registerAll(){
        register("rage_quit", Message.Achievements_name_rageQuit, Message.Achievements_text_rageQuit);
        register("win_round", Message.Achievements_name_winRound, Message.Achievements_text_winRound);
        register("lose_round", Message.Achievements_name_loseRound, Message.Achievements_text_loseRound);
        register("own_bed_destroyed", Message.Achievements_name_ownBedDestroyed, Message.Achievements_text_ownBedDestroyed);
        register("op_bow", Message.Achievements_name_bestBow, Message.Achievements_text_bestBow);
        register("use_rescue_platform", Message.Achievements_name_useRescuePlatform, Message.Achievements_text_useRescuePlatform);
        register("use_enderpearl", Message.Achievements_name_useEndepearl, Message.Achievements_text_useEndepearl);
        register("use_minishop", Message.Achievements_name_useMinishop, Message.Achievements_text_useMinishop);
        register("use_fireball", Message.Achievements_name_useFireball, Message.Achievements_text_useFireball);
        register("use_invis_potion", Message.Achievements_name_useInvisPotion, Message.Achievements_text_useInvisPotion);
        register("use_guarddog", Message.Achievements_name_useGuardDog, Message.Achievements_text_useGuardDog);
        register("kill_with_bow", Message.Achievements_name_killSomeoneWithBow, Message.Achievements_text_killSomeoneWithBow);
        register("win_within_time", Message.Achievements_name_winIn3Minutes, Message.Achievements_text_winIn3Minutes);
        register("kill_with_half_heart", Message.Achievements_name_killSomeoneWithHalfAHeart, Message.Achievements_text_killSomeoneWithHalfAHeart);
        register("win_100_rounds", Message.Achievements_name_win100Rounds, Message.Achievements_text_win100Rounds);
        register("use_bridge", Message.Achievements_name_useBridge, Message.Achievements_text_useBridge);
        register("use_magnet_shoes", Message.Achievements_name_effectMagnetShoes, Message.Achievements_text_effectMagnetShoes);
        register("use_teleporter", Message.Achievements_name_useTeleporter, Message.Achievements_text_useTeleporter);
        register("use_tntsheep", Message.Achievements_name_useTNTSheep, Message.Achievements_text_useTNTSheep);
        register("use_tracker", Message.Achievements_name_useTracker, Message.Achievements_text_useTracker);
        register("place_trap", Message.Achievements_name_placeTrap, Message.Achievements_text_placeTrap);
        register("walk_over_trap", Message.Achievements_name_runOverTrap, Message.Achievements_text_runOverTrap);
        register("spend_200_resources", Message.Achievements_name_spend200Resources, Message.Achievements_text_spend200Resources);
        register("ranking_top_3", Message.Achievements_name_rankingInTop3, Message.Achievements_text_rankingInTop3);
        register("good_kd", Message.Achievements_name_goodKD, Message.Achievements_text_goodKD);
        register("high_play_time", Message.Achievements_name_highPlayTime, Message.Achievements_text_highPlayTime);
        register("write_gg_endlobby", Message.Achievements_name_writeGGAtEnd, Message.Achievements_text_writeGGAtEnd);
        register("win_without_bed", Message.Achievements_name_winWithoutBed, Message.Achievements_text_winWithoutBed);
        register("die_10secs_bed_destructed", Message.Achievements_name_die10SecsAfterBedDestruction, Message.Achievements_text_die10SecsAfterBedDestruction);
        register("obtain_every_achievement", Message.Achievements_name_optainEveryAchievement, Message.Achievements_text_optainEveryAchievement);
    }

    /**
     * Reassigns the parameter so that the registry key and the achievement's own id both use the
     * namespaced form: "win_round" becomes "bedwars:win_round" in both places.
     */
    private static void register(String id, Message nameKey, Message descriptionKey){
        id = "bedwars:" + id;

        Registries.achievements
                .store(id, new BedwarsAchievement(id, nameKey, descriptionKey));
    }
}
