/*
 * Routes a player's use of a held special item to its registered handler. The first overload reads
 * the item id from the item meta and looks it up in the special-item registry. The second fires a
 * cancellable PlayerUseSpecialItemEvent, opens a handler session, tracks active sessions in the
 * arena and notifies the event's session listeners. Both return whether the normal interaction
 * should be cancelled.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SpecialItemUseHandler2 {
    
    public static boolean useSpecialItem(final Player p, final Arena2 a, @Nullable Block block, @Nullable BlockFace blockFace, final ItemMeta meta, final ItemStack itemHand, final boolean rightClick, final boolean currentResult){
        final String itemId = (String) ServerVersion.getNms().getMetaData(meta, "id").getValue();
        
        final Optional<Registries.RegistryEntry<SpecialItem>> entryOptional = Registries.specialItems.find(itemId);
        
        // Items without a registered special-item id leave the caller's result unchanged.
        if(!entryOptional.isPresent())
            return currentResult;
        
        return useSpecialItem(entryOptional.get().get(), p, a, block, blockFace, itemHand, rightClick);
    }
    
    public static boolean useSpecialItem(SpecialItem item, final Player player, final Arena2 arena, @Nullable Block block, @Nullable BlockFace blockFace, final ItemStack itemHand, final boolean rightClick){
        // The final argument is true for every game mode except creative.
        PlayerUseSpecialItemEvent event = new PlayerUseSpecialItemEvent(player, item, arena.getApi(), itemHand, rightClick, block, blockFace, player.getGameMode() != GameMode.CREATIVE);
        
        // call event
        Bukkit.getPluginManager().callEvent(event);
        
        // A cancelled event opens no session, but its natural-interaction flag still decides the
        // result.
        if(event.isCancelled())
            return event.isNaturalInteractionCancelled(); // return specified value
        
        SpecialItemUseSession session = null;
        
        // handle the events
        try {
            // A handler exception is only printed. session then stays null and no listener is
            // called.
            session = item.getHandler().openSession(event);

            // Only active sessions are tracked by the arena, but listeners below also receive
            // inactive ones.
            if (session != null && session.isActive())
                arena.getSpecialItemSessions().add(session);
            
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (session != null) {
            for (Consumer<SpecialItemUseSession> h: event.getSessionListeners()) {
                try {
                    h.accept(session);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        
        return event.isNaturalInteractionCancelled();
    }
}
