/*
 * Hides a player's armor from other clients by sending equipment packets that put AIR in all four
 * armor slots, and shows it again by resending the real equipment. The player's own client is
 * always skipped. A shared concurrent set tracks who currently has hidden armor. Whenever that set
 * really changes, the whole set is pushed to the same viewers as a scoreboard team whose name tags
 * are never shown. showArmor and hideArmor pick the viewers: the arena's viewers plus anyone the
 * server reports as seeing the player's chunk.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Sets;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class HiddenArmorManager {

    /**
     * Players currently shown without armor. The set is concurrent so any thread can read and
     * change it. Entries leave only through showArmorTo or untrack.
     */
    private static final Collection<Player> hiddenArmorPlayers = Sets.newConcurrentHashSet();

    /**
     * Both sources go into one HashSet, so a player who is both an arena viewer and near the chunk
     * gets each packet once.
     */
    private static Collection<Player> collectViewers(Player player, Arena2 arena) {
        final Location loc = player.getLocation();
        Set<Player> viewers = new HashSet<Player>();

        arena.getViewers().forEach(viewers::add);

        // Shifting block coordinates right by 4 gives chunk coordinates. The arithmetic shift
        // floors, so x = -17 gives chunk -2. A null result counts as no nearby players.
        final Collection<Player> nearPlayers = ServerVersion.getNms().getPlayersSeeingChunk(loc.getWorld(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        if (nearPlayers != null)
            viewers.addAll(nearPlayers);

        return viewers;
    }

    public static void showArmor(final Player player, Arena2 arena) {
        showArmorTo(player, collectViewers(player, arena));

        final Team team = arena.getPlayerManager().getPlayerTeam(player);

        if (team != null)
            arena.handleEmptyTeam(team);
    }

    public static void hideArmor(final Player player, Arena2 arena) {
        hideArmorFrom(player, collectViewers(player, arena));
    }

    // shows the armor of "player" to "viewers"
    public static void showArmorTo(final Player player, final Collection<Player> viewers) {
        // Returns early when the only viewer is the player, because the loop would skip them
        // anyway. The team update below is skipped too, so the tracked set keeps the player.
        if (viewers == null || viewers.size() == 1 && viewers.iterator().next() == player)
            return;

        final EntityEquipment equip = player.getEquipment();
        final Map<HologramEquipment.Slot, ItemStack> armor = new EnumMap<>(HologramEquipment.Slot.class);

        // add armor
        armor.put(HologramEquipment.Slot.HELMET, equip.getHelmet());
        armor.put(HologramEquipment.Slot.CHESTPLATE, equip.getChestplate());
        armor.put(HologramEquipment.Slot.LEGGINGS, equip.getLeggings());
        armor.put(HologramEquipment.Slot.BOOTS, equip.getBoots());

        // The equipment may come back as several packets, and every packet is sent to every
        // viewer.
        final Object[] packets = ServerVersion.getNms().createEquipmentPackets(player.getEntityId(), armor);

        for (final Player v : viewers) {
            if (v == player)
                continue;

            for (final Object p : packets)
                ServerVersion.getNms().sendPacket(v, p);
        }

        // update team
        if (hiddenArmorPlayers.remove(player))
            sendHiddenArmorTeam(viewers, hiddenArmorPlayers);
    }

    // hides the armor of "player" to "viewers"
    public static void hideArmorFrom(final Player player, final Collection<Player> viewers) {
        if (viewers == null || viewers.size() == 1 && viewers.iterator().next() == player)
            return;

        // One AIR stack is reused for all four slots; it is only read while the packets are built.
        final ItemStack emptyItem = new ItemStack(Material.AIR);
        final Map<HologramEquipment.Slot, ItemStack> armor = new EnumMap<>(HologramEquipment.Slot.class);

        // add armor
        armor.put(HologramEquipment.Slot.HELMET, emptyItem);
        armor.put(HologramEquipment.Slot.CHESTPLATE, emptyItem);
        armor.put(HologramEquipment.Slot.LEGGINGS, emptyItem);
        armor.put(HologramEquipment.Slot.BOOTS, emptyItem);

        final Object[] packets = ServerVersion.getNms().createEquipmentPackets(player.getEntityId(), armor);

        for (final Player v : viewers) {
            if (v == player)
                continue;

            for (final Object p : packets)
                ServerVersion.getNms().sendPacket(v, p);
        }

        // update team
        if (hiddenArmorPlayers.add(player))
            sendHiddenArmorTeam(viewers, hiddenArmorPlayers);
    }

    /**
     * Forgets the player without sending any packets, so the next hide counts as a change and
     * resends the team.
     */
    public static void untrack(Player player) {
        hiddenArmorPlayers.remove(player);
    }

    public static boolean isActive() {
        return Config2.invisibility_hides_armor;
    }

    /**
     * Builds a fresh team object from the whole hidden set and sends it only to the given viewers.
     * A player who left the set is therefore no longer listed for them.
     */
    private static void sendHiddenArmorTeam(Collection<Player> viewers, Collection<Player> hiddenPlayers) {
        final ScoreboardTeam2 team = new ScoreboardTeam2();

        team.setName(ScoreboardTeam2.prefixName("pv"));
        team.setNameTagVisibility(ScoreboardTeam2.NameVisibility.NEVER);
        team.updateEntries(hiddenPlayers);

        ServerVersion.getNms().sendTeam(viewers, team);
    }
}
