/*
 * Declares the operations needed to create a fake player entity and to build the server-internal
 * packets that show, move, animate and remove it. Arguments and results are typed as Object, so
 * callers need no compile-time link to version-specific server classes. Each concrete subclass
 * supplies the builders for its server versions.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class NmsPacketAdapter {

    public abstract Object createFakePlayer(final Object profile, final World world) throws Exception;

    public abstract Entity getBukkitEntity2(final Object nmsEntity) throws Exception;

    public abstract Object getNetworkChannel(final Player player) throws Exception;

    public abstract void moveEntity(final Object entity, final Location loc) throws InvocationTargetException, IllegalAccessException;

    public abstract Object[] buildPlayerInfoPackets(final Object craftPlayer, final Object recorder) throws Exception;

    public abstract Object buildRelMoveLookPacket(final int entityId, final Location loc);

    public abstract Object buildSpawnLivingPacket(final Object cEntityPlayer) throws Exception;

    public abstract Object buildHeadRotationPacket(final Object cEntityPlayer, final float yaw);

    public abstract Object buildTeleportPacket(final Object entityPlayer);

    public abstract Object buildAnimationPacket(final Object cEntityPlayer, final int id);

    public abstract Object buildEntityStatusPacket(final Object cEntityPlayer, final byte id);

    public abstract Object buildMetadataPacket(final Object cEntityPlayer, final int entityId);

    public abstract Object buildDestroyPacket(final int entityId);

    /**
     * The only non-abstract builder: it returns null for any action unless a subclass overrides
     * it, so callers must handle null.
     */
    @Nullable
    public Object buildOptionalPacket(int action) {
        return null;
    }
}
