// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a player's connection while playing; sent packets stay on the player.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Location;

public class PlayerConnection extends ServerCommonPacketListenerImpl {

    private final EntityPlayer player;
    /** The connection (older names). */
    public NetworkManager a, b;

    public PlayerConnection(MinecraftServer server, NetworkManager connection, EntityPlayer player, CommonListenerCookie cookie) {
        super(server, connection);
        this.player = player;
        this.a = connection;
        this.b = connection;
        player.f = this;
        player.g = this;
    }

    public EntityPlayer getPlayer() {
        return player;
    }

    /** Sends a packet: the stand-in keeps it in the player's list of sent packets. */
    public void b(Packet<?> packet) {
        player.getSentPackets().add(packet);
    }

    /** Teleports the player. */
    public void teleport(Location to) {
        // Moves the entity at once and adds nothing to the sent packets. The server sends a
        // position packet and waits for the client to confirm it.
        player.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());

        if (player.getBukkitEntity() != null && !player.getBukkitEntity().getLocation().equals(to))
            player.getBukkitEntity().teleport(to);
    }

    public static <T> T sendPacket(Object... args) {
        return null;
    }
    public static <T> T a(Object... args) {
        return null;
    }

}
