/*
 * Shows how many achievement ids a player has earned, formatted by NumberUtil. When the player's
 * achievements are not available yet, it calls withAchievements with a no-op callback and returns
 * the configured loading text instead, or null if that text is empty.
 */
package de.ralvoria.bedwars;

import java.util.Optional;

import org.bukkit.entity.Player;

public class AchievementsEarnedCountPlaceholder extends Placeholder {

    public AchievementsEarnedCountPlaceholder(){
        super("achievements-earned-count");
    }

    @Override
    public boolean isArenaIndependent(){
        return true;
    }

    @Override
    public String evaluate(Player player){
        final Optional<PlayerAchievementsData> optional = PlayerAchievementsData.getAchievements(player);

        if(!optional.isPresent()){
            PlayerAchievementsData.withAchievements(player, achievements -> {});

            String str = MessageBuilder.ofConfig(Message.PlaceholderAPI_Stats_Loading).done(player);

            return str.isEmpty() ? null: str;
        }

        return NumberUtil.formatNumber(optional.get().getEarnedIds().size());
    }
}
