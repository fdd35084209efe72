/*
 * Gives an adapter custom-sound playback and event filters that let interactions and entity
 * interactions through only for the main hand, and item consumption only when the consumed item
 * matches the main-hand stack.
 */
package de.ralvoria.bedwars;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;

public abstract class InteractionVersionAdapter extends VersionAdapterBase {

    public InteractionVersionAdapter(int version){
        super(version);
    }

    public void playCustomSound(Location loc, String key, float volume, float pitch){
        // The sound plays for listeners in the location's world, while the overload below plays it
        // only to the given player.
        loc.getWorld().playSound(loc, key, volume, pitch);
    }

    public void playCustomSound(Player player, Location loc, String key, float volume, float pitch){
        player.playSound(loc, key, volume, pitch);
    }

    @Override
    public boolean allowInteraction(PlayerInteractEvent e){
        return e.getHand() == EquipmentSlot.HAND;
    }

    @Override
    public boolean allowEntityInteraction(PlayerInteractEntityEvent e){
        return e.getHand() == EquipmentSlot.HAND;
    }

    @Override
    public boolean allowItemConsume(PlayerItemConsumeEvent e){
        // isSimilar ignores stack size, so a matching stack held in both hands still passes.
        return e.getItem().isSimilar( e.getPlayer().getInventory().getItemInMainHand() );
    }

}
