// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the players of the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.level.World;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;

public class PlayerList {

    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The online players' entities. */
    public List<EntityPlayer> players() {
        // A new list is built on each call, so adding to or removing from it changes nothing. The
        // server returns its own player list.
        final List<EntityPlayer> players = new ArrayList<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player instanceof CraftPlayer)
                players.add(((CraftPlayer) player).getHandle());
        }

        return players;
    }

    /** Moves the player into the world of the location. */
    public EntityPlayer respawn(EntityPlayer player, boolean keepInventory, Entity.RemovalReason reason, PlayerRespawnEvent.RespawnReason respawnReason, Location location) {
        if (location != null && location.getWorld() instanceof CraftWorld) {
            player.setLevel(((CraftWorld) location.getWorld()).getHandle());
            player.g.teleport(location);
        }

        return player;
    }

    /** Moves the player into that world at the location (as older versions call it). */
    public EntityPlayer respawn(EntityPlayer player, WorldServer level, boolean flag, Location location, boolean avoidSuffocation) {
        player.setLevel(level);
        player.g.teleport(location);
        return player;
    }

    /** Sends the packet to the players in that world within range of the position, except the one given. */
    public void a(EntityHuman except, double x, double y, double z, double range, ResourceKey<World> dimension, Packet<?> packet) {
        for (EntityPlayer player : players()) {
            if (player == except || player.y() == null || !player.y().aj().equals(dimension))
                continue;

            final double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();

            if (dx * dx + dy * dy + dz * dz < range * range && player.g != null)
                player.g.b(packet);
        }
    }

    public static <T> T moveToWorld(Object... args) {
        return null;
    }

    public static <T> T respawn(Object... args) {
        return null;
    }
}
