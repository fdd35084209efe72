/*
 * Resolves the CraftBukkit, server-internal and netty classes that other code reaches by
 * reflection, plus one field and two enum constants, and keeps them in public static fields. The
 * static block reads the version suffix from the running CraftServer's package and the number from
 * Version.getCurrent(), so Version must be initialized before this class is first touched. Fields
 * whose branch does not match the running version stay null. Two helpers build on these lookups:
 * one sets an entity's head rotation, the other checks a player handle for a playerConnection
 * field.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.VersionException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@SuppressWarnings("rawtypes")
public class NMSClass {

	public static Class<?> CraftServerClass;
	public static Class<?> CraftWorldClass;
	public static Class<?> CraftPlayerClass;
	public static Class<?> WorldClass;
	public static Class<?> MinecraftServerClass;
	public static Class<?> PlayerInteractManagerClass;
	public static Class<?> EntityClass;
	public static Class<?> EntityPlayerClass;
	public static Class<?> EntityHumanClass;
	public static Class<?> EntityLivingClass;
	public static Class<?> PlayerInfoActionClass;
	public static Class<?> PacketClass;
	public static Class<?> PacketPlayOutPlayerInfoClass;
	public static Class<?> PacketPlayOutNamedEntitySpawnClass;
	public static Class<?> PacketPlayOutEntityDestroyClass;
	public static Class<?> PacketPlayOutEntityStatusClass;
	public static Class<?> EntityArmorStandClass;
	public static Class<?> PacketPlayOutSpawnEntityLivingClass;
	public static Class<?> EntityVillagerClass;
	public static Class<?> CraftItemStackClass;
	public static Class<?> PacketPlayOutEntityEquipmentClass;
	public static Class<?> ItemStackClass;
	public static Class<?> EnumItemSlotClass;
	public static Class<?> PacketPlayInUseEntityClass;
	public static Class<?> EntityInsentientClass;
	public static Class<?> ChannelHandlerClass;
	public static Class<?> PacketPlayOutEntityTeleportClass;
	public static Class<?> PacketPlayOutEntityHeadRotationClass;
	public static Class<?> PacketPlayOutEntityMetadataClass;
	public static Class<?> DataWatcherClass;
	public static Class<?> PacketPlayOutTabCompleteClass;
	public static Class<?> PacketPlayInTabCompleteClass;
	public static Class<?> PacketPlayOutUpdateTimeClass;
	public static Class<?> PacketPlayInCustomPayloadClass;
	public static Class<?> PacketPlayOutKeepAliveClass;
	public static Class<?> PacketPlayOutUpdateHealthClass;
	public static Class<?> ChatComponentTextClass;
	public static Class<?> IChatBaseComponentClass;
	public static Class<?> EntityTypesClass;
	public static Class<?> PacketPlayOutMapChunkClass;
	public static Class<?> PacketPlayOutMapChunkBulkClass;
	public static Class<?> EntityAgeableClass;
	public static Class<?> PacketPlayOutEntityLookClass;
	public static Class<?> PacketPlayOutEntityClass;
	public static Class<?> WorldServerClass;
	public static Class<?> PacketPlayOutRespawnClass;
	public static Class<?> PacketPlayOutPositionClass;
	public static Class<?> PacketPlayOutRelEntityMoveLookClass;
	public static Class<?> PlayerConnectionClass;
	public static Class<?> CraftHumanEntityClass;
	public static Class<?> NetworkManagerClass;
	public static Class<?> PacketPlayOutGameStateChangeClass;
	public static Class<?> PairClass;
	public static Field unhandledTagsField;
	/**
	 * Constants ADD_PLAYER and REMOVE_PLAYER of the player-info action enum, looked up by name;
	 * both stay null unless the nested-name branch ran.
	 */
	public static Object addPlayerAction;
	public static Object removePlayerAction;
	/**
	 * Parameter type of a one-argument public constructor of PacketPlayOutKeepAlive, found by
	 * scanning constructors; it stays null if no constructor takes exactly one parameter.
	 */
	public static Class<?> KeepAliveParamClass;
	
	static {
		final String packageVersion = Bukkit.getServer().getClass().getPackage().getName();
		// Keeps the text after the last dot, e.g. org.bukkit.craftbukkit.v1_8_R3 gives v1_8_R3,
		// which is spliced into every class name below.
		final String version = packageVersion.substring(packageVersion.lastIndexOf(".") + 1, packageVersion.length());
		final int versionNumber = Version.getCurrent().getVersionNumber();
		
		// The lookups run in order inside one try, so the first missing class or field prints a
		// stack trace and leaves every later field in the block null, while the class itself still
		// loads.
		try {
			CraftServerClass = Class.forName("org.bukkit.craftbukkit." + version + ".CraftServer");
			CraftWorldClass = Class.forName("org.bukkit.craftbukkit." + version + ".CraftWorld");
			CraftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
			WorldClass = Class.forName("net.minecraft.server." + version + ".World");
			MinecraftServerClass = Class.forName("net.minecraft.server." + version + ".MinecraftServer");
			PlayerInteractManagerClass = Class.forName("net.minecraft.server." + version + ".PlayerInteractManager");
			EntityClass = Class.forName("net.minecraft.server." + version + ".Entity");
			EntityPlayerClass = Class.forName("net.minecraft.server." + version + ".EntityPlayer");
			EntityHumanClass = Class.forName("net.minecraft.server." + version + ".EntityHuman");
			EntityLivingClass = Class.forName("net.minecraft.server." + version + ".EntityLiving");
			PacketClass = Class.forName("net.minecraft.server." + version + ".Packet");
			PacketPlayOutPlayerInfoClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutPlayerInfo");
			PacketPlayOutNamedEntitySpawnClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutNamedEntitySpawn");
			PacketPlayOutEntityDestroyClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityDestroy");
			PacketPlayOutEntityStatusClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityStatus");
			PacketPlayOutSpawnEntityLivingClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutSpawnEntityLiving");
			EntityVillagerClass = Class.forName("net.minecraft.server." + version + ".EntityVillager");
			CraftItemStackClass = Class.forName("org.bukkit.craftbukkit." + version + ".inventory.CraftItemStack");
			PacketPlayOutEntityEquipmentClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityEquipment");
			ItemStackClass = Class.forName("net.minecraft.server." + version + ".ItemStack");
			PacketPlayInUseEntityClass = Class.forName("net.minecraft.server." + version + ".PacketPlayInUseEntity");
			PacketPlayOutEntityTeleportClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityTeleport");
			PacketPlayOutEntityHeadRotationClass  = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityHeadRotation");
			PacketPlayOutEntityMetadataClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityMetadata");
			DataWatcherClass = Class.forName("net.minecraft.server." + version + ".DataWatcher");
			PacketPlayOutTabCompleteClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutTabComplete");
			PacketPlayInTabCompleteClass = Class.forName("net.minecraft.server." + version + ".PacketPlayInTabComplete");
			PacketPlayOutUpdateTimeClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutUpdateTime");
			PacketPlayInCustomPayloadClass = Class.forName("net.minecraft.server." + version + ".PacketPlayInCustomPayload");
			PacketPlayOutKeepAliveClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutKeepAlive");
			PacketPlayOutUpdateHealthClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutUpdateHealth");
			ChatComponentTextClass = Class.forName("net.minecraft.server." + version + ".ChatComponentText");
			IChatBaseComponentClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent");
			PacketPlayOutMapChunkClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutMapChunk");
			EntityAgeableClass = Class.forName("net.minecraft.server." + version + ".EntityAgeable");
			PacketPlayOutEntityClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntity");
			WorldServerClass = Class.forName("net.minecraft.server." + version + ".WorldServer");
			PacketPlayOutRespawnClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutRespawn");
			PacketPlayOutPositionClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutPosition");
			PlayerConnectionClass = Class.forName("net.minecraft.server." + version + ".PlayerConnection");
			CraftHumanEntityClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftHumanEntity");
			NetworkManagerClass = Class.forName("net.minecraft.server." + version + ".NetworkManager");
			PacketPlayOutGameStateChangeClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutGameStateChange");
			unhandledTagsField = Class.forName("org.bukkit.craftbukkit." + version + ".inventory.CraftMetaItem").getDeclaredField("unhandledTags");
			
			// setAccessible(true) lets later get and set calls on this declared field skip Java
			// access checks.
			unhandledTagsField.setAccessible(true);
			
			// From version 8 on, netty is loaded from io.netty and EntityArmorStand is resolved;
			// below 8, netty comes from net.minecraft.util.io.netty and EntityInsentient is
			// resolved instead.
			if(versionNumber >= 8) {
				
				if(versionNumber >= 13)
					PairClass = Class.forName("com.mojang.datafixers.util.Pair");
				
				// Nested class names with $ are used when the minor version is at least 2 or the
				// version is at least 9. For example, version 8 with minor 1 takes the else branch
				// and loads top-level PacketPlayOutEntityLook, while minor 3 loads
				// PacketPlayOutEntity$PacketPlayOutEntityLook.
				if(Version.getCurrent().getMinorVersion() >= 2 || versionNumber >= 9) {
					PlayerInfoActionClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutPlayerInfo$EnumPlayerInfoAction");
					// valueOf is static, so it is invoked with a null receiver and returns the
					// named constant; an unknown name arrives as an InvocationTargetException and
					// is printed by the block's catch.
					addPlayerAction = PlayerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "ADD_PLAYER");
					removePlayerAction = PlayerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "REMOVE_PLAYER");
					PacketPlayOutEntityLookClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntity$PacketPlayOutEntityLook");
					PacketPlayOutRelEntityMoveLookClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntity$PacketPlayOutRelEntityMoveLook");
				
				} else {
					PacketPlayOutEntityLookClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityLook");
					PacketPlayOutRelEntityMoveLookClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutRelEntityMoveLook");
				}
				
				EntityArmorStandClass = Class.forName("net.minecraft.server." + version + ".EntityArmorStand");
				ChannelHandlerClass = Class.forName("io.netty.channel.ChannelHandler");
			
			} else {
				EntityInsentientClass = Class.forName("net.minecraft.server." + version + ".EntityInsentient");
				ChannelHandlerClass = Class.forName("net.minecraft.util.io.netty.channel.ChannelHandler");
				PacketPlayOutEntityLookClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutEntityLook");
				PacketPlayOutRelEntityMoveLookClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutRelEntityMoveLook");
			}
			
			// Version 9 and up resolve EnumItemSlot and older versions resolve
			// PacketPlayOutMapChunkBulk, so only one of these two fields is filled.
			if(versionNumber >= 9)
				EnumItemSlotClass = EntityInsentientClass = Class.forName("net.minecraft.server." + version + ".EnumItemSlot");
			else
				PacketPlayOutMapChunkBulkClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutMapChunkBulk");
			
			// EntityTypes is only resolved from version 13 on, as is the datafixers Pair class
			// above.
			if(versionNumber >= 13)
				EntityTypesClass = Class.forName("net.minecraft.server." + version + ".EntityTypes");
			
			// If several public constructors take one parameter, the last one returned wins, and
			// getConstructors does not specify an order.
			for(Constructor<?> con : PacketPlayOutKeepAliveClass.getConstructors())
				if(con.getParameterTypes().length == 1)
					KeepAliveParamClass = con.getParameterTypes()[0];
			
			// The exception is only printed, not thrown, so startup continues with
			// KeepAliveParamClass null.
			if(KeepAliveParamClass == null)
				new VersionException("Your version of spigot isn't support.").printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets an entity's head rotation reflectively. Versions 7 and 8 write a float field whose name
	 * depends on the minor version, 9 to 11 call h(float), and any other number calls
	 * setHeadRotation(float). Example: version 8 with minor 1 writes field aI, any other minor
	 * writes aK, and version 7 with minor 1 writes aP.
	 */
	public static void setEntityHeadRotation(Object entity, float rotation) {
		try {
			final int versionNumber = Version.getCurrent().getVersionNumber();
			String method = null;
			String field = null;
			
			switch(versionNumber) {
			case 7:
				field = Version.getCurrent().getMinorVersion() == 1 ? "aP" : "aO";
				break;
			case 8:
				field = Version.getCurrent().getMinorVersion() == 1 ? "aI" : "aK";
				break;
			case 9:
			case 10:
			case 11:
				method = "h";
				break;
			default:
				method = "setHeadRotation";
			}
			
			// getField and getMethod only see public members, inherited ones included, on
			// EntityLivingClass; an entity that is not an instance of it makes set or invoke throw
			// IllegalArgumentException, which is caught below.
			if(field != null)
				EntityLivingClass.getField(field).set(entity, rotation);
			else
				EntityLivingClass.getMethod(method, float.class).invoke(entity, rotation);
			
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | NoSuchFieldException e) {
		    // Failures are printed and swallowed, so the caller gets no sign that the rotation was
		    // not applied.
		    e.printStackTrace();
		}
	}
	
	/**
	 * Reports whether the player's handle declares a field named playerConnection;
	 * getDeclaredField checks only the handle's own runtime class, not its superclasses, and the
	 * field's value is never read.
	 */
	public static boolean hasPlayerConnection(Player player) {
		try {
			// A player that is not a CraftPlayer makes cast throw ClassCastException, which is not
			// in this catch list and propagates to the caller.
			Object craftPlayer = NMSClass.CraftPlayerClass.cast(player);
			Object nmsPlayer = craftPlayer.getClass().getMethod("getHandle").invoke(craftPlayer);
			
			nmsPlayer.getClass().getDeclaredField("playerConnection");
			return true;
			
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | NoSuchFieldException e) {
			// Any listed reflective failure, such as a missing getHandle method or a missing
			// field, is reported as false.
			return false;
		}
	}
}
