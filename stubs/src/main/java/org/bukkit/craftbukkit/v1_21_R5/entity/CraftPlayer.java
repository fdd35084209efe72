// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): a player as CraftBukkit 1.21.6-1.21.8 presents it (with its Minecraft player and connection).
package org.bukkit.craftbukkit.v1_21_R5.entity;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R5.CraftServer;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;

import standin.server.StandInPlayer;

public class CraftPlayer extends StandInPlayer implements CraftEntity {

    private final EntityPlayer handle;

    /** A player who joins: gets a Minecraft player with a connection. */
    public CraftPlayer(String name, Location location) {
        super(name, location);

        final MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final GameProfile profile = new GameProfile(getUniqueId(), name);

        // Here the Bukkit player builds its Minecraft player; in CraftBukkit the Minecraft player
        // exists first and makes its Bukkit side.
        this.handle = new EntityPlayer(server, ((CraftWorld) location.getWorld()).getHandle(), profile, ClientInformation.a());
        this.handle.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        this.handle.setId(getEntityId());
        this.handle.setBukkitEntity(this);
        ((CraftWorld) location.getWorld()).getHandle().track(handle);
        new PlayerConnection(server, new NetworkManager(EnumProtocolDirection.a), handle, CommonListenerCookie.a(profile, false));
    }

    /** The Bukkit side of a Minecraft player made by a plug-in (e.g. an NPC). */
    public CraftPlayer(EntityPlayer handle) {
        super(handle.getProfile().getName(), handle.getProfile().getId(),
                new Location(handle.y() != null ? handle.y().getWorld() : null, handle.getX(), handle.getY(), handle.getZ(), handle.getYaw(), handle.getPitch()));
        this.handle = handle;
        this.handle.setId(getEntityId());
    }

    @Override
    public EntityPlayer getHandle() {
        return handle;
    }

    public GameProfile getProfile() {
        return handle.getProfile();
    }

    /** The packets sent to this player, oldest first. */
    public List<Packet<?>> getSentPackets() {
        return handle.getSentPackets();
    }
}
