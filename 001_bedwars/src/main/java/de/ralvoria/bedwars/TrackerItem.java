/*
 * Points the user's compass at the nearest enemy. It is guarded by a one-second anti-spam window
 * and a configured reuse delay, both kept as timestamps in player metadata. From R3_21 up, the
 * item's compass meta gets a lodestone at the target's location and is written to its slot. Below
 * that, the player's compass target is set instead. The session is stopped before the compass is
 * updated.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;

public class TrackerItem extends ItemUseSession {

    public TrackerItem(PlayerUseSpecialItemEvent event){
        super(event);
    }

    @Override
    public void useItem(PlayerUseSpecialItemEvent event) {
        final Player player = event.getPlayer();
        final Arena2 arena = (Arena2) event.getArena().getNative();
        final long lastUse = ServiceRegistry.playerMetadata.getOrDefault(player, PlayerAction.MetadataKey.SPECIALITEM_TRACKER_LAST_USE, Long.valueOf(0));

        {
            // anti spam
            final long lastSpam = ServiceRegistry.playerMetadata.getOrDefault(player, PlayerAction.MetadataKey.SHORT_ANTI_SPAM_TIME, Long.valueOf(0));

            // Within 1000 ms of the last attempt nothing happens, not even a message. The
            // timestamp is refreshed on every attempt that passes, including ones later refused by
            // the reuse delay.
            if(System.currentTimeMillis() - lastSpam <= 1000){
                stop();
                return;
            }

            ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.SHORT_ANTI_SPAM_TIME, Long.valueOf(System.currentTimeMillis()));
        }

        // Example: with a delay of 10 s and the last use 3.4 s ago, 3400 <= 10000, so the use is
        // refused. The message shows 10 - 3 = 7, because integer division drops the fraction.
        if(System.currentTimeMillis() - lastUse <= (int) (Config2.tracker_delay * 1000)){
            MessageBuilder.ofConfig(Message.Tracker_ReuseDelay)
                    .setPlaceholder("time", "" + (int) (Config2.tracker_delay - (System.currentTimeMillis() - lastUse) / 1000))
                    .send(player);
            stop();
            return;
        }

        // Stored before searching, so a use that finds no enemy still starts the delay.
        ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.SPECIALITEM_TRACKER_LAST_USE, Long.valueOf(System.currentTimeMillis()));

        PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.USE_TRACKER));

        final Player target = BukkitLookup.getNearestEnemy(arena, player);

        stop();

        if(target != null){
            if (ServerVersion.getCurrentHandler().isAtLeast(ServerVersion.R3_21)) {
                final ItemStack item = event.getItem();
                final CompassMeta compassMeta = (CompassMeta) item.getItemMeta();

                // Untracked means the compass does not need a lodestone block at that position.
                compassMeta.setLodestoneTracked(false);
                compassMeta.setLodestone(target.getLocation());

                item.setItemMeta(compassMeta);

                // Writes the updated stack into the slot the item was used from.
                player.getInventory().setItem(event.getInventorySlot(), item);
            } else {
                player.setCompassTarget(target.getLocation());
            }

            MessageBuilder.ofConfig(Message.Tracker_TrackedPlayer)
                    .send(player);
        }else{
            MessageBuilder.ofConfig(Message.Tracker_Failed_OnlyOne)
                    .send(player);
        }
    }

    @Override
    public void handleStop() {
        // nothing
    }
}
