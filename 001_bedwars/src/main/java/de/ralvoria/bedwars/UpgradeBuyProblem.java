/*
 * Replaces how two default upgrade-purchase problems notify the player, using configured messages
 * and sounds. registerProblems uses reflection to write a new instance into the private instance
 * field of each DefaultProblem. handleNotification then sends the message, fills the
 * missing-material placeholders for the too-few-materials case, and plays the sound.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerBuyUpgradeEvent;
import de.ralvoria.bedwars.tools.VarSound;

import java.lang.reflect.Field;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class UpgradeBuyProblem extends PlayerBuyUpgradeEvent.Problem {

    private final Message problemType;
    private final VarSound sound;

    public UpgradeBuyProblem(final Message problemType, final VarSound sound) {
        this.problemType = problemType;
        this.sound = sound;
    }

    @Override
    public Plugin getPlugin() { return MBedwars.instance; }

    @Override
    public void handleNotification(final PlayerBuyUpgradeEvent event) {
        // Without a message, nothing is sent and no sound plays.
        if (this.problemType == null)
            return;

        final Player player = event.getPlayer();
        final MessageBuilder messageBuilder = MessageBuilder.ofConfig(this.problemType);

        if (this.problemType == Message.UpgradeShop_TooFew_Materials) {
            // The price drop type is cast to Spawner2 to read its name and the amount the player
            // holds.
            final Spawner2 priceSpawner = (Spawner2) event.getUpgradeLevel().getPriceDropType();
            final String missingName = ChatColor.stripColor(priceSpawner.getName(player));
            // The shortfall is the price minus the amount held, never below zero: a price of 4
            // with 1 held gives 3.
            final int missingAmount = Math.max(0, event.getUpgradeLevel().getPriceAmount(player) - priceSpawner.getHoldingAmount(player));

            messageBuilder
                    .placeholder("missing-name", ChatColor.stripColor(missingName))
                    .numberPlaceholder("missing-amount", missingAmount);
        }

        messageBuilder.send(player);
        this.sound.play(player);
    }

    public static void registerProblems() {
        overrideDefaultProblem(PlayerBuyUpgradeEvent.DefaultProblem.NOT_ENOUGH_ITEMS, Message.UpgradeShop_TooFew_Materials, SoundEffects.UPGRADESHOP_BUYFAIL_TOOFEWMATERIALS);
        overrideDefaultProblem(PlayerBuyUpgradeEvent.DefaultProblem.MAX_UPGRADE_VALUE, Message.UpgradeShop_Max_Upgrade, SoundEffects.UPGRADESHOP_BUYFAIL_MAXLEVEL);
    }

    public static void overrideDefaultProblem(final PlayerBuyUpgradeEvent.DefaultProblem sourceProblem, final Message problemType, final VarSound sound) {
        // Any reflection failure is printed and ignored, leaving that problem's existing instance
        // in place.
        try {
            final Field field = PlayerBuyUpgradeEvent.DefaultProblem.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(sourceProblem, new UpgradeBuyProblem(problemType, sound));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
