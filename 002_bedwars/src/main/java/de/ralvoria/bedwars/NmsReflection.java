/*
 * Resolves version-specific packet classes and the CraftMetaItem unhandledTags field by
 * reflection, and stores them in public static fields for other code to read. initReflection has
 * to run before those fields are used, and fields that do not apply to the running API version
 * stay null. From API 17 on, classes come from the flat net.minecraft.network.protocol.game
 * package; before that, from a package named by the server's version segment.
 */
package de.ralvoria.bedwars;

import java.lang.reflect.Field;

import org.bukkit.Bukkit;

public class NmsReflection {

    public static Class<?> useEntityPacketClass;
    public static Class<?> entityPacketClass;
    public static Class<?> mapChunkPacketClass;
    public static Class<?> mapChunkBulkPacketClass;
    public static Class<?> entityTeleportPacketClass;
    public static Class<?> respawnPacketClass;
    public static Class<?> positionPacketClass;

    public static Field unhandledTagsField;

    public static void initReflection(final int apiVersion,
                                      @SuppressWarnings("unused") final int releaseVersion,
                                      @SuppressWarnings("unused") final int patchVersion) throws Exception {

        final String serverVersion = Bukkit.getServer().getClass().getPackage().getName();
        // Takes the text after the last dot of the server class's package name, the version
        // segment that legacy CraftBukkit and server class paths embed.
        final String packageRef = serverVersion.substring(serverVersion.lastIndexOf(".") + 1);

        // CraftMetaItem
        unhandledTagsField = Class.forName("org.bukkit.craftbukkit." + packageRef + ".inventory.CraftMetaItem").getDeclaredField("unhandledTags");
        // getDeclaredField also finds non-public fields, and setAccessible lets later code read
        // and write the field despite its access modifier.
        unhandledTagsField.setAccessible(true);

        // PacketPlayOutEntityTeleport
        if (apiVersion >= 17)
            entityTeleportPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport");
        else
            entityTeleportPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntityTeleport");

        // remaining packet classes, incl. PacketPlayOutMapChunk and PacketPlayOutMapChunkBulk
        if (apiVersion >= 17) {
            entityPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntity");
            respawnPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutRespawn");
            positionPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutPosition");
            useEntityPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity");

            // Only API 17 resolves the chunk packet on the new path; from 18 on,
            // mapChunkPacketClass stays null.
            if (apiVersion == 17)
                mapChunkPacketClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutMapChunk");
        } else {
            mapChunkPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutMapChunk");
            entityPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntity");
            respawnPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutRespawn");
            positionPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutPosition");
            useEntityPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayInUseEntity");

            // The bulk chunk packet is resolved only up to API 8 and is null otherwise.
            if (apiVersion <= 8)
                mapChunkBulkPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutMapChunkBulk");
        }
    }
}
