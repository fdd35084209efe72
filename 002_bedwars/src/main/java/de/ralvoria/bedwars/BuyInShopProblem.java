/*
 * Binds each default buy-failure problem of the shop event to a notifier that sends a configured
 * message and plays a failure sound to the buying player. registerProblems writes one instance
 * into each listed DefaultProblem constant's private "instance" field through reflection. SILENT
 * receives null for both values, so its notification does nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerBuyInShopEvent;
import de.ralvoria.bedwars.tools.VarSound;

import java.lang.reflect.Field;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BuyInShopProblem extends PlayerBuyInShopEvent.Problem {

    private final Message messageKey;
    private final VarSound failureSound;

    public BuyInShopProblem(final Message messageKey, final VarSound failureSound) {
        this.messageKey = messageKey;
        this.failureSound = failureSound;
    }

    @Override
    public Plugin getPlugin() {
        // Every problem created here reports the main plugin instance as its owner.
        return MBedwars.instance;
    }

    @Override
    public void handleNotification(final PlayerBuyInShopEvent event) {
        // A null message key, as registered for SILENT, skips both the message and the sound.
        if (this.messageKey == null)
            return;

        final Player player = event.getPlayer();

        // The message is sent before the sound is played.
        MessageBuilder.ofConfig(this.messageKey).send(player);
        // failureSound must be non-null whenever messageKey is set.
        this.failureSound.play(player);
    }

    // #############
    // ## STATIC

    public static void registerProblems() {
        inject(PlayerBuyInShopEvent.DefaultProblem.NOT_ENOUGH_ITEMS, Message.TooFew_Materials, SoundEffects.VILLAGERSHOP_BUYFAIL_TOOFEWMATERIALS);
        inject(PlayerBuyInShopEvent.DefaultProblem.INSUFFICIENT_PERMISSIONS, Message.No_Permissions, SoundEffects.VILLAGERSHOP_BUYFAIL_INSUFFICIENT_PERMISSIONS);
        inject(PlayerBuyInShopEvent.DefaultProblem.ONETIMEPURCHASE, Message.OneTimePurchase, SoundEffects.VILLAGERSHOP_BUYFAIL_ONETIMEPURCHASE);
        inject(PlayerBuyInShopEvent.DefaultProblem.BUYGROUP, Message.Shop_BuyGroup_Buy_LowerTier, SoundEffects.VILLAGERSHOP_BUYFAIL_BUYGROUP);

        inject(PlayerBuyInShopEvent.DefaultProblem.SILENT, null, null);
    }

    // IMPORTANT!! injects new BuyInShopProblem object to enum

    public static void inject(final PlayerBuyInShopEvent.DefaultProblem problem, final Message messageKey, final VarSound failureSound) {
        try {
            // A failed lookup or write is only printed, leaving that constant's previous instance
            // in place while later calls still run.
            final Field field = PlayerBuyInShopEvent.DefaultProblem.class.getDeclaredField("instance");

            field.setAccessible(true);
            field.set(problem, new BuyInShopProblem(messageKey, failureSound));

        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }

}
