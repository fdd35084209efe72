/*
 * Resolves the packet classes and the CraftMetaItem unhandledTags field into public static fields
 * that other code reads after initialize has run. The version number picks between the flat
 * net.minecraft.network.protocol.game package (17 and up) and the versioned net.minecraft.server
 * package built from the CraftBukkit package suffix. Any lookup failure is rethrown unchanged and
 * leaves the fields not yet assigned as they were.
 */
package de.ralvoria.bedwars;

import java.lang.reflect.Field;

import org.bukkit.Bukkit;

public class PacketClassRegistry {

    public static Class<?> useEntityPacketClass, entityPacketClass, mapChunkPacketClass, mapChunkBulkPacketClass, entityTeleportPacketClass, respawnPacketClass, positionPacketClass;
    public static Field unhandledTagsField;

    public static void initialize(int version, int min, int max) {
        try{
            final String rawPackageName = Bukkit.getServer().getClass().getPackage().getName();

            unhandledTagsField = Class.forName(rawPackageName + ".inventory.CraftMetaItem").getDeclaredField("unhandledTags");
            // getDeclaredField also returns non-public fields, but reading one reflectively needs
            // setAccessible first.
            unhandledTagsField.setAccessible(true);

            if(version >= 17) {
                entityTeleportPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport");
                entityPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntity");
                respawnPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutRespawn");
                positionPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutPosition");
                useEntityPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity");

                // Loaded only for exactly 17; for later versions mapChunkPacketClass stays null.
                if(version == 17)
                    mapChunkPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutMapChunk");
            }else{
                // Keeps the last dot-separated segment of the server's package, e.g. v1_17_R1 from
                // org.bukkit.craftbukkit.v1_17_R1.
                final String packageName = rawPackageName.substring(rawPackageName.lastIndexOf(".") + 1);

                entityTeleportPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntityTeleport");
                mapChunkPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutMapChunk");
                entityPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntity");
                respawnPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutRespawn");
                positionPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutPosition");
                useEntityPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayInUseEntity");

                // Only 8 and below load the bulk chunk class; otherwise it stays null.
                if(version <= 8)
                    mapChunkBulkPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutMapChunkBulk");
            }
         } catch (Throwable error){
            // Because of rethrow, checked errors such as ClassNotFoundException leave initialize
            // as themselves, not wrapped.
            throw rethrow(error);
        }
    }

    // rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
