/*
 * Bridges the plugin's version-neutral WorldAdapter calls to Bukkit 1.14 R1 server internals:
 * Bukkit objects are unwrapped into their CraftBukkit and NMS handles, raw packets are built and
 * sent, and private fields and methods are reached through reflection where no public API exists.
 * The recursive converters convertFromNbt and convertToNbt translate between the server's NBT tags
 * and the plugin's own NbtValue tree, and the entity-save, item, block-save, ability and item-tag
 * methods all route through them. Block snapshots from saveBlockNbt use the keys type, hologram
 * and state, which loadBlockNbt reads back from a native compound. Reflection failures are mostly
 * printed and turned into a null, false or no-op result instead of being thrown.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_14_R1.AttributeInstance;
import net.minecraft.server.v1_14_R1.AttributeModifier;
import net.minecraft.server.v1_14_R1.BlockPosition;
import net.minecraft.server.v1_14_R1.BlockStateList;
import net.minecraft.server.v1_14_R1.ChatComponentText;
import net.minecraft.server.v1_14_R1.ChatMessage;
import net.minecraft.server.v1_14_R1.Chunk;
import net.minecraft.server.v1_14_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_14_R1.ChunkSection;
import net.minecraft.server.v1_14_R1.ContainerAccess;
import net.minecraft.server.v1_14_R1.ContainerAnvil;
import net.minecraft.server.v1_14_R1.Containers;
import net.minecraft.server.v1_14_R1.DamageSource;
import net.minecraft.server.v1_14_R1.DataWatcherObject;
import net.minecraft.server.v1_14_R1.DedicatedServer;
import net.minecraft.server.v1_14_R1.DimensionManager;
import net.minecraft.server.v1_14_R1.EnchantmentManager;
import net.minecraft.server.v1_14_R1.EntityFireball;
import net.minecraft.server.v1_14_R1.EntityHuman;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EntityTypes;
import net.minecraft.server.v1_14_R1.EnumGamemode;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.EnumMonsterType;
import net.minecraft.server.v1_14_R1.GenericAttributes;
import net.minecraft.server.v1_14_R1.IBlockData;
import net.minecraft.server.v1_14_R1.IBlockState;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.MinecraftKey;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.MobEffects;
import net.minecraft.server.v1_14_R1.MojangsonParser;
import net.minecraft.server.v1_14_R1.NBTBase;
import net.minecraft.server.v1_14_R1.NBTTagByte;
import net.minecraft.server.v1_14_R1.NBTTagByteArray;
import net.minecraft.server.v1_14_R1.NBTTagCompound;
import net.minecraft.server.v1_14_R1.NBTTagDouble;
import net.minecraft.server.v1_14_R1.NBTTagFloat;
import net.minecraft.server.v1_14_R1.NBTTagInt;
import net.minecraft.server.v1_14_R1.NBTTagIntArray;
import net.minecraft.server.v1_14_R1.NBTTagList;
import net.minecraft.server.v1_14_R1.NBTTagLong;
import net.minecraft.server.v1_14_R1.NBTTagLongArray;
import net.minecraft.server.v1_14_R1.NBTTagShort;
import net.minecraft.server.v1_14_R1.NBTTagString;
import net.minecraft.server.v1_14_R1.NavigationAbstract;
import net.minecraft.server.v1_14_R1.NextTickListEntry;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_14_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_14_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_14_R1.PathfinderGoalSit;
import net.minecraft.server.v1_14_R1.PlayerChunk;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;
import net.minecraft.server.v1_14_R1.PropertyManager;
import net.minecraft.server.v1_14_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_14_R1.SoundEffect;
import net.minecraft.server.v1_14_R1.TickListServer;
import net.minecraft.server.v1_14_R1.TileEntity;
import net.minecraft.server.v1_14_R1.TileEntityEnderChest;
import net.minecraft.server.v1_14_R1.TileEntityLootable;
import net.minecraft.server.v1_14_R1.TileEntitySkull;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.World;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_14_R1.CraftServer;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_14_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_14_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

/**
 * Each override casts its Bukkit arguments to the CraftBukkit 1.14 R1 classes, so passing objects
 * from another server implementation fails with a ClassCastException.
 */
public class NmsAdapter1_14R1 extends WorldAdapter {
	
	public NmsAdapter1_14R1(final int v){
		super(v);
	}

	/**
	 * The entity's data is written into a fresh compound by c, the flag is stored as int 1 or 0
	 * under nbtTag, and the whole compound goes back through f, so every other saved key is passed
	 * along unchanged with it.
	 */
	public void setEntityNbtFlag(final Entity entity, final String nbtTag, final boolean b){
		final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		
		nmsEntity.c(compound);
		compound.setInt(nbtTag, b ? 1 : 0);
		nmsEntity.f(compound);
	}

	/**
	 * The PERFORM_RESPAWN client command is handed straight to the server-side connection handler,
	 * as though the player's client had sent it.
	 */
	@Override
	public void respawnPlayer(final Player p){
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void navigateTo(final Entity entity, final Location loc){
		// The handle must be an EntityInsentient; entities without a navigation, such as players,
		// make this cast throw.
		final NavigationAbstract navigation = ((EntityInsentient) ((CraftEntity) entity).getHandle()).getNavigation();
	
		// A null location takes the o branch instead of a path request; otherwise the target
		// coordinates are passed to a with the fixed factor 1.0.
		if(loc == null)
			navigation.o();
		else
			navigation.a(loc.getX(), loc.getY(), loc.getZ(), 1.0D);
	}

	@Override
	public void sendWorldTimePacket(final Player p, final long time){
		// The player's own current time is passed as the first value and the requested time as the
		// second, so only this player's client receives the change.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);
	
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(final Player p, final int change, final float f){
		// The change code and float value are passed to the packet without any check, so the
		// caller must use codes the client understands.
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(change, f);
	
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Team creation runs before the early return, so recipients get the colour team even when
	 * there are no users to add to it.
	 */
	@Override
	public void sendTeamColor(final Collection<Player> users, final Collection<Player> recipients, final ChatColor color){
		// create team
		createColorTeams(recipients, color);
		
		if(users.isEmpty())
			return;
		
		// set team settings
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		// The packet's private fields are set by name: a holds the team name, c a text component
		// of the colour code, h the members and i the mode value 0.
		Field f;
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a");
		ReflectionUtil.setFieldValue(f, packet, getColorTeamName(color));
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c");
		ReflectionUtil.setFieldValue(f, packet, new ChatComponentText(color.toString()));
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h");
		// Members are matched by display name with every colour code stripped, so display names
		// must equal the names the client uses for these players.
		ReflectionUtil.setFieldValue(f, packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(users)));
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i");
		ReflectionUtil.setFieldValue(f, packet, Integer.valueOf(0));
		
		// The same packet instance is sent to every recipient, so it is built once and never
		// changed inside the loop.
		for(Player u:recipients)
			((CraftPlayer) u).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Works like sendTeamColor, but against the single hide-name-tag team and with field e set to
	 * the string of the NEVER visibility value.
	 */
	@Override
	public void sendTeamHideNameTags(final Collection<Player> users, final Collection<Player> recipients){
		// create teams
		createHideNameTagTeam(recipients);
		
		if(users.isEmpty())
			return;
		
		// set team settings
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		Field f;
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a");
		ReflectionUtil.setFieldValue(f, packet, getHideNameTagTeamName());
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e");
		// Field e takes the visibility's string form, read from the enum constant's field e, not
		// the enum constant itself.
		ReflectionUtil.setFieldValue(f, packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h");
		ReflectionUtil.setFieldValue(f, packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(users)));
		
		f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i");
		ReflectionUtil.setFieldValue(f, packet, Integer.valueOf(0));
		
		for(Player u:recipients)
			((CraftPlayer) u).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void removeTeam(final Collection<Player> players, final String teamName){
		// Only the team name and the mode value 1 are set; sendTeamColor and sendTeamHideNameTags
		// use 0 in the same field i.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		final Field f = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a");
		
		ReflectionUtil.setFieldValue(f, packet, teamName);
		
		final Field f2 = ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i");
		ReflectionUtil.setFieldValue(f2, packet, Integer.valueOf(1));
		
		for(Player p:players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameModeChange(final Player p, final int gamemodeId){
		// Reason code 3 is sent with the game mode id converted to the packet's float value; the
		// server-side game mode of the player is not changed.
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(3, gamemodeId);
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The info packet is built from the player's real state and then altered, so viewers see
	 * gamemodeId while the server keeps the player's actual mode.
	 */
	@Override
	public void updatePlayerGameMode(final Player player, final List<Player> toNotify, final int gamemodeId){
		final EntityPlayer entityPlayer = (EntityPlayer) ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entityPlayer);
		
		// Set the gamemode in the player info data
		
		try{
			Object data = null;
			// Field b holds the packet's per-player entries; their class is not public, so its
			// fields are searched by type rather than by name.
			Field f = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			f.setAccessible(true);
			final List<Object> players = (List<Object>) f.get(packet);
			
			for(Object obj:players){
				// Find field of type EnumGamemode
				for(Field field:obj.getClass().getDeclaredFields()){
					// Only the first field of type EnumGamemode in each entry is overwritten, then
					// the inner loop stops.
					if(field.getType() == EnumGamemode.class){
						field.setAccessible(true);
						field.set(obj, EnumGamemode.getById(gamemodeId));
						break;
					}
				}
			}
		}catch(Exception e){
			// On a reflection failure the error is printed and the unmodified packet, carrying the
			// real game mode, is still sent below.
			e.printStackTrace();
		}
		
		// Apply to given players
		
		for(Player p:toNotify)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// The location is cloned once at open time, so the container access below keeps reporting
		// where the player stood when the GUI opened, even after they move.
		final Location location = player.getLocation().clone();
	
		// AnvilGUI Code
		final int containerCounter = nmsPlayer.nextContainerCounter();
	
		// canUse always returns true, so the container stays open with no anvil block near the
		// player; b is overridden with an empty body, so its inherited behaviour does not run.
		final ContainerAnvil anvilContainer = new ContainerAnvil(containerCounter, nmsPlayer.inventory){
			
			@Override
			public boolean canUse(final EntityHuman entityhuman){
				return true;
			}
				
			@Override
			public void b(final EntityHuman entityhuman){
			}
		};
	
		try{
			// The private containerAccess field is replaced because the container is not tied to a
			// real anvil block in the world.
			final Field field = ContainerAnvil.class.getDeclaredField("containerAccess");
			field.setAccessible(true);
			field.set(anvilContainer, new ContainerAccess(){
				
				@Override
				public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> function){
					return Optional.empty();
				}
					
				@Override
				public World getWorld(){
					return ((CraftWorld) location.getWorld()).getHandle();
				}
					
				@Override
				public BlockPosition getPosition(){
					return new BlockPosition(location.getX(), location.getY(), location.getZ());
				}
			});
		}catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			// If the field cannot be replaced, the error is printed and the container keeps its
			// default access, and the GUI is still opened.
			e.printStackTrace();
		}
	
		// The top inventory returned here is what the caller uses to read the item slots of the
		// anvil view.
		final Inventory top = anvilContainer.getBukkitView().getTopInventory();
	
		// Add default item (paper)
		top.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
	
		// The window packet goes out first, then the container becomes the player's active one and
		// the player is registered as its slot listener; all three steps are needed for the client
		// window and the server container to stay in sync.
		final PacketPlayOutOpenWindow nmsTitle = new PacketPlayOutOpenWindow(containerCounter, Containers.ANVIL, new ChatMessage(gui.getTitle(), new Object[0]));
		nmsPlayer.playerConnection.sendPacket(nmsTitle);
		nmsPlayer.activeContainer = anvilContainer;
		anvilContainer.addSlotListener(nmsPlayer);
	
		return top;
	}

	@Override
	public String getServerProperty(final String property){
		
		// getString on PropertyManager is not public, so it is called through reflection on the
		// dedicated server's property object with null as its second argument.
		try{
			final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			method.setAccessible(true);
		
			// The cast to DedicatedServer assumes a dedicated server; any failure here, including
			// that cast, is printed and gives null.
			return (String) method.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), property, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void teleportWithoutEvent(final Entity entity, final Location loc){
		// The target dimension is taken from the destination world before either branch, since
		// only the cross-world paths use it.
		final DimensionManager dimension = ((CraftWorld) loc.getWorld()).getHandle().getWorldProvider().getDimensionManager();
		
		if(entity instanceof CraftPlayer){
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();

			// Within one world the player is moved through the connection's teleport, which also
			// updates the client; across worlds the player list moves them to the other world.
			if(entity.getWorld().equals(loc.getWorld()))
				handle.playerConnection.teleport(loc);
			else{
				// This will perform the teleport bypassing the event!
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(handle, dimension, true, loc, true);
			}
		}else{
			final net.minecraft.server.v1_14_R1.Entity handle = ((CraftEntity) entity).getHandle();
			
			// Same-world moves set position, rotation and head yaw directly, and chunkCheck then
			// updates which chunk holds the entity.
			if(loc.getWorld().equals(entity.getWorld())){
				handle.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				handle.setHeadRotation(loc.getYaw());
				((WorldServer) handle.world).chunkCheck(handle);
			}else{
				// Cross-world moves pass a block position, so the fractional part of the
				// coordinates and the yaw and pitch of loc are not carried over.
				handle.teleportTo(dimension, new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
			}
		}
	}
	
	@Override
	public void sendPacket(final Player player, final Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(final Skull skull, final String texture){
		final CraftSkull listenerSkull = (CraftSkull) skull;
		
		// A random UUID and a null name build a profile that carries only the texture property.
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", texture));
		
		// The profile is written into the CraftSkull object through its private field, so it
		// changes the skull state object, not the block in the world.
		final Field profileField = ReflectionUtil.getAccessibleField(CraftSkull.class, "profile");
		ReflectionUtil.setFieldValue(profileField, listenerSkull, profile);
	}
	
	@Override
	@Nullable
	public String getSkullTexture(final Skull skull){
		// The texture is read from the tile entity currently in the world at the skull's position,
		// not from the Skull object passed, so changes not yet applied to the world are not seen.
		final Block block = skull.getBlock();
		final TileEntitySkull tile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		
		if(tile.gameProfile == null)
			return null;
		
		final Collection<Property> properties = tile.gameProfile.getProperties().get("textures");
		
		// Only the first textures property is returned; an empty property collection gives null.
		return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
	}
	
	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String texture){
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		// The property is given a null signature, so only the texture value is stored.
		profile.getProperties().put("textures", new Property("textures", texture, null));
		
		try{
			// getDeclaredField only sees fields declared by the meta's runtime class itself, so
			// profile must be declared there; otherwise the error is printed and nothing changes.
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors getSkullMetaTexture's field lookup: a missing profile, no textures property or a
	 * reflection failure all give null.
	 */
	@Override
	@Nullable
	public String getSkullMetaTexture(final SkullMeta meta){
		String id = null;
		
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			
			final GameProfile profile = (GameProfile) profileField.get(meta);
			
			if(profile == null)
				return null;
			
			final Collection<Property> properties = profile.getProperties().get("textures");
			
			id = properties.size() >= 1 ? properties.iterator().next().getValue() : null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
		
		return id;
	}

	@Override
	public CompoundNbtValue saveEntityNbt(final Entity bukkitEntity){
		// The entity is saved into a fresh compound, and the root of that result is a compound
		// tag, which is why the cast to CompoundNbtValue holds.
		final net.minecraft.server.v1_14_R1.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		
		compound = entity.save(compound);
		
		return (CompoundNbtValue) convertFromNbt(compound);
	}
	
	/**
	 * Dispatches on the tag's numeric type id and casts to the matching tag class; ids without a
	 * case, such as 0, give null, and list and compound cases recurse and silently drop such null
	 * children.
	 */
	private NbtValue<?> convertFromNbt(final NBTBase base){
		switch(base.getTypeId()){
			case 1:
				return new ByteNbtValue(((NBTTagByte) base).asByte());
				
			case 2:
				return new ShortNbtValue(((NBTTagShort) base).asShort());
				
			case 3:
				return new IntNbtValue(((NBTTagInt) base).asInt());
				
			case 4:
				return new LongNbtValue(((NBTTagLong) base).asLong());
				
			case 5:
				return new FloatNbtValue(((NBTTagFloat) base).asFloat());
				
			case 6:
				return new DoubleNbtValue(((NBTTagDouble) base).asDouble());
				
			case 7:
				// The byte array is passed to the new value as returned by getBytes; no copy is
				// made here.
				return new ByteArrayNbtValue(((NBTTagByteArray) base).getBytes());
				
			case 8:
				return new StringNbtValue(base.asString());
				
			case 9:
				final NBTTagList list = (NBTTagList) base;
				// The initial capacity equals the list size, so every converted element fits
				// without growing the list.
				final NbtList collectionNbt = new NbtList(new ArrayList<NbtValue<?>>(list.size()));
				NbtValue<?> item;
				
				for(int i=0; i<list.size(); i++){
					item = convertFromNbt(list.get(i));
					
					if(item != null)
						collectionNbt.getValue().add(item);
				}
				
				return collectionNbt;
				
			case 10:
				final NBTTagCompound compoundTag = (NBTTagCompound) base;
				// d's result is used only as the ArrayDeque's initial capacity; entries are still
				// added one by one below.
				final CompoundNbtValue compound = new CompoundNbtValue(new ArrayDeque(compoundTag.d()));
				
				// Each compound entry becomes an EnchantTag holding the key and its converted
				// value, in the order getKeys yields them.
				for(final String key:compoundTag.getKeys()){
					final NbtValue<?> compoundItem = convertFromNbt(compoundTag.get(key));
					
					if(compoundItem != null)
						compound.getValue().add(new EnchantTag(key, compoundItem));
				}
				return compound;
				
			case 11:
				return new IntArrayNbtValue(((NBTTagIntArray) base).getInts());
				
			case 12:
				return new LongArrayNbtValue(((NBTTagLongArray) base).getLongs());
		}
		
		return null;
	}
	
	/**
	 * Inverse of convertFromNbt, chosen by the NbtValue's type instead of a numeric id; types
	 * without a case give null and list or compound children that convert to null are dropped.
	 */
	@Override
	public NBTBase convertToNbt(final NbtValue<?> nbtInternal){
		
		switch(nbtInternal.getType()){
			case BYTE:
				return new NBTTagByte(((ByteNbtValue) nbtInternal).getValue());
				
			case SHORT:
				return new NBTTagShort(((ShortNbtValue) nbtInternal).getValue());
				
			case INTEGER:
				return new NBTTagInt(((IntNbtValue) nbtInternal).getValue());
				
			case LONG:
				return new NBTTagLong(((LongNbtValue) nbtInternal).getValue());
			
			case FLOAT:
				return new NBTTagFloat(((FloatNbtValue) nbtInternal).getValue());
				
			case DOUBLE:
				return new NBTTagDouble(((DoubleNbtValue) nbtInternal).getValue());
				
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayNbtValue) nbtInternal).getValue());
				
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayNbtValue) nbtInternal).getValue());
				
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayNbtValue) nbtInternal).getValue());
				
			case STRING:
				return new NBTTagString(((StringNbtValue) nbtInternal).getValue());
				
			case BOOLEAN:
				// A boolean is stored as byte 1 or 0, and convertFromNbt has no boolean case, so
				// reading it back gives a ByteNbtValue, not an NbtBoolean.
				return new NBTTagByte((byte) (((NbtBoolean) nbtInternal).getValue() ? 1 : 0));
				
			case COLLECTION:
				final NbtList collectionNbt = (NbtList) nbtInternal;
				final NBTTagList list = new NBTTagList();
				NBTBase itemNbt;
				
				for(final NbtValue<?> item:collectionNbt.getValue()){
					itemNbt = convertToNbt(item);
					
					if(itemNbt != null)
						list.add(itemNbt);
				}
				
				return list;
				
			// COLLECTION_FLAGS values become compound tags keyed by each EnchantTag's key; a
			// repeated key keeps the last value set.
			case COLLECTION_FLAGS:
				final CompoundNbtValue compoundNbt = (CompoundNbtValue) nbtInternal;
				final NBTTagCompound compound = new NBTTagCompound();
	
				for(final EnchantTag flag:compoundNbt.getValue()){
					final NBTBase internalValue = convertToNbt((NbtValue<?>) flag.getNbtValue());
					
					if(internalValue != null)
						compound.set(flag.getKey(), internalValue);
				}
				
				return compound;
		}
		
		return null;
	}
	
	@Override
	@Nullable
	public CompoundNbtValue saveBlockNbt(final Location loc){
		// The result uses the keys type, hologram and state, and loadBlockNbt reads these same
		// keys.
		final CompoundNbtValue nbt = new CompoundNbtValue();
		
		final org.bukkit.craftbukkit.v1_14_R1.CraftWorld craftWorld = (org.bukkit.craftbukkit.v1_14_R1.CraftWorld) loc.getWorld();
		final net.minecraft.server.v1_14_R1.World world = craftWorld.getHandle();
		final BlockPosition nativeLoc = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
	
		/*
		 nbt = {
			type=<type>,
			hologram={...hologram tile entity nbt data...},
			state={...blockstate...}
		}
		*/
		
		// get type
		nbt.add(new EnchantTag("type", new StringNbtValue(IRegistry.BLOCK.getKey(world.getType(nativeLoc).getBlock()).getKey())));
	
		// get tile nbt
		final TileEntity te = world.getTileEntity(nativeLoc);
		
		if(te != null){
			
			NBTTagCompound teNbt = new NBTTagCompound();
			
			teNbt = te.save(teNbt);
			
			// Tile data is kept only when d reports 5 or more for the saved compound; smaller
			// compounds are not stored under hologram.
			if(teNbt.d() >= 5){
				
				final CompoundNbtValue teNbtInternal = (CompoundNbtValue) convertFromNbt(teNbt);
				
				// remove data we dont need
				teNbtInternal.remove("id");
				// Position keys are removed because loadBlockNbt writes the target location's x, y
				// and z back before loading, so a snapshot can be restored at any position.
				teNbtInternal.remove("x");
				teNbtInternal.remove("y");
				teNbtInternal.remove("z");
				
				nbt.getValue().add(new EnchantTag("hologram", teNbtInternal));
			}
		}
	
		// get state nbt
		final CompoundNbtValue stateNbt = new CompoundNbtValue();
		
		// Every block state property is stored as a string keyed by the property's name from a, so
		// loadBlockNbt can parse it back per property.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> entry:world.getType(nativeLoc).getStateMap().entrySet()){
			final IBlockState<?> key = entry.getKey();
			
			stateNbt.add(new EnchantTag(key.a(), new StringNbtValue(propertyToString(key, entry.getValue()))));
		}
		
		if(stateNbt.getValue().size() >= 1)
			nbt.add(new EnchantTag("state", stateNbt));
	
		return nbt.getValue().size() >= 1 ? nbt : null;
	}
	
	/**
	 * The unchecked cast lets a value typed only as Comparable be passed to the property's typed
	 * method a; it holds because the value came from the same property's entry.
	 */
	private static <T extends Comparable<T>> String propertyToString(final IBlockState<T> property, final Comparable<?> value){
		return property.a((T) value);
	}
	
	/**
	 * Like propertyToString, this bridges the wildcard types from the state map to data.set;
	 * property and value must belong to each other or set fails at run time.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withProperty(final IBlockData data, final Object property, final Object value){
		return data.set((IBlockState<T>) property, (V) value);
	}

	@Override
	public void loadBlockNbt(final Location loc, final Object nbt){
		// The argument must already be a native NBTTagCompound, for example one produced by
		// convertToNbt from a saveBlockNbt result; each of the three keys may be absent.
		final NBTTagCompound nbtCompound = (NBTTagCompound) nbt;
		final NBTTagCompound hologramNbt = (NBTTagCompound) nbtCompound.get("hologram");
		final NBTTagCompound stateNbt = (NBTTagCompound) nbtCompound.get("state");
		final NBTTagString typeNbt = (NBTTagString) nbtCompound.get("type");
	
		final org.bukkit.craftbukkit.v1_14_R1.CraftWorld craftWorld = (org.bukkit.craftbukkit.v1_14_R1.CraftWorld) loc.getWorld();
		final net.minecraft.server.v1_14_R1.World world = craftWorld.getHandle();
		final BlockPosition nativeLoc = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
	
		// apply type and state
		if(typeNbt != null){
			// The block type comes only from the registry key; state entries are applied only when
			// type is present.
			IBlockData change = ((net.minecraft.server.v1_14_R1.Block) IRegistry.BLOCK.get(new MinecraftKey(typeNbt.asString()))).getBlockData();
			
			// apply blockstates
			if(stateNbt != null){
				
				final BlockStateList<net.minecraft.server.v1_14_R1.Block, IBlockData> states = change.getBlock().getStates();
				
				for(String key:stateNbt.getKeys()){
					final NBTBase base = stateNbt.get(key);
					
					// Only string tags are applied, type id 8, which is the id convertFromNbt maps
					// to StringNbtValue; other tag types are skipped.
					if(base.getTypeId() != 8)
						continue;
					
					// Property names that the new block does not have, and values that do not
					// parse for the property, are skipped rather than raising an error.
					final IBlockState<?> property = states.a(key);
					
					if(property == null)
						continue;
					
					final Optional<?> optValue = property.b(base.asString());
					
					// apply state
					if(optValue.isPresent())
						change = withProperty(change, property, optValue.get());
				}
			}
			
			// force apply
			final IBlockData old = world.getType(nativeLoc);
			
			// The old tile entity is removed before the type changes, so any tile data at the
			// target comes from the new block and the hologram compound.
			world.removeTileEntity(nativeLoc);
			
			// The flag value 1042 is passed to setTypeAndData; notify runs with value 3 only when
			// the call reports a change.
			if(world.setTypeAndData(nativeLoc, change, 1042))
				world.getMinecraftWorld().notify(nativeLoc, old, change, 3);
		}
		
		// apply to tile
		if(hologramNbt != null){
			// Tile data is loaded only after the block is set, so it goes into the tile entity of
			// the new block; if the new block has none, the hologram data is ignored.
			final TileEntity te = world.getTileEntity(nativeLoc);
			
			// found tile
			if(te != null){
				// x, y and z are written into the caller's compound itself, so the passed NBT is
				// changed by this call.
				hologramNbt.setInt("x", loc.getBlockX());
				hologramNbt.setInt("y", loc.getBlockY());
				hologramNbt.setInt("z", loc.getBlockZ());
				
				te.load(hologramNbt);
			}
	
		}
			
	}

	@Override
	public org.bukkit.entity.Entity spawnEntityFromNbt(final org.bukkit.World world, final org.bukkit.entity.EntityType type, final Object nbt){
		final WorldServer mcWorld = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle();
		// The entity type is looked up by the Bukkit type's name as a MinecraftKey and created
		// with a in the target world.
		final net.minecraft.server.v1_14_R1.Entity entity = ((EntityTypes) IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName()))).a(mcWorld);
		
		// The NBT is applied through f before addEntity, so the entity enters the world already
		// carrying the loaded data.
		entity.f((NBTTagCompound) nbt);
		mcWorld.addEntity(entity);
		
		return entity.getBukkitEntity();
	}

	@Override
	public void setBedFacing(final Block headBed, final BlockFace face, final boolean head){
		final org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock craftBlock = (org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock) headBed;
		// The block must currently be a bed, since its data is cast to CraftBed.
		final org.bukkit.craftbukkit.v1_14_R1.block.impl.CraftBed blockData = (org.bukkit.craftbukkit.v1_14_R1.block.impl.CraftBed) craftBlock.getBlockData();
	
		blockData.setFacing(face);
		blockData.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);
		// physics is false, so neighbouring blocks, including the bed's other half, are not
		// updated when this half changes.
		craftBlock.setBlockData(blockData, false);
	}

	@Override
	public void preventSitting(final org.bukkit.entity.Entity entity){
		// The entity must be a tameable animal; other entities make this cast throw.
		final net.minecraft.server.v1_14_R1.EntityTameableAnimal wolf = (net.minecraft.server.v1_14_R1.EntityTameableAnimal) ((org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity) entity).getHandle();
		// The replacement goal's a always returns false, and that is all it changes from
		// PathfinderGoalSit.
		final PathfinderGoalSit weSit = new PathfinderGoalSit(wolf){

			@Override
			public boolean a() {
				return false;
			}
		};
	
		// The old goal is taken out of the goal selector, the replacement is added at priority 2,
		// and the goalSit field is pointed at it, so code that reads goalSit gets the replacement.
		try {
			final Field goalSit = ReflectionUtil.getAccessibleField(net.minecraft.server.v1_14_R1.EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit gs = (PathfinderGoalSit) goalSit.get(wolf);
			wolf.goalSelector.a(gs);
			wolf.goalSelector.a(2, weSit);
			goalSit.set(wolf, weSit);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerProfile getTextures(final Player player){
		// A profile with no properties, or no textures property, gives null.
		final GameProfile gp = ((CraftPlayer) player).getHandle().getProfile();
		
		if(gp.getProperties().isEmpty())
			return null;
		
		final Collection<Property> textures = gp.getProperties().get("textures");
		
		if(textures.isEmpty())
			return null;
		
		final Property texture = textures.iterator().next();
		
		// The texture value and its signature are turned into bytes with the platform default
		// charset.
		return new PlayerProfile(texture.getValue().getBytes(), texture.getSignature().getBytes());
	}

	@Override
	@Nullable
	public List<Player> getPlayersInChunk(final org.bukkit.World world, final int chunkX, final int chunkZ){
		try{
			final PlayerChunkMap chunkMap = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;
			final ArrayList<Player> players = new ArrayList<>();
			// a with the chunk coordinates and false yields a stream of NMS players, each mapped
			// to its Bukkit player.
			final Stream<EntityPlayer> chunkPlayers = chunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false);
			
			chunkPlayers.forEach(chunkPlayer -> players.add(chunkPlayer.getBukkitEntity()));
			
			return players;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// null is returned only when an exception was thrown; a chunk with no players gives an
		// empty list.
		return null;
	}

	@Override
	public List<AttributeData> getAttributes(final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		
		Collection<AttributeInstance> attributes = entityPlayer.getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(attributes.size());
		List<AttributeData.Modifier2> modifiers;
		
		for(AttributeInstance ai:attributes){
			final String name = ai.getAttribute().getName();
			double value = ai.getBaseValue();
			
			// get modifiers
			Collection<AttributeModifier> mods = null;
	
			// From patch version 4 on, modifiers are read through the public getter; older patches
			// call c through reflection instead.
			if(ItemTags.getServerInfo().getPatchVersion() >= 4)
				mods = ai.getModifiers();
			else{
				try{
					Method method = ai.getClass().getMethod("c");
					mods = (Collection) method.invoke(ai);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			modifiers = new ArrayList<>(mods.size());
			
			for(AttributeModifier m:mods){
				UUID uuid = null;
				String name2 = null;
				// amount -1 and op -1 stay only when the reflective calls fail.
				double amount = -1;
				int op = -1;
				
				if(ItemTags.getServerInfo().getPatchVersion() >= 4){
					uuid = m.getUniqueId();
					name2 = m.getName();
					amount = m.getAmount();
					op = m.getOperation().a();
				}else{
					try{
						Method method = m.getClass().getMethod("a");
						uuid = (UUID) method.invoke(m);
						
						method = m.getClass().getMethod("b");
						name2 = (String) method.invoke(m);
						
						method = m.getClass().getMethod("d");
						amount = (double) method.invoke(m);
						
						method = m.getClass().getMethod("c");
						op = ((AttributeModifier.Operation) method.invoke(m)).a();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// add
				final AttributeData.Modifier2 modifier = new AttributeData.Modifier2(uuid, name2, amount, AttributeData.Modifier2.Operation.values()[op]);
				
				modifiers.add(modifier);
			}
			
			// The stored value is the attribute's base value; the modifiers are kept separately in
			// the list, not added into it.
			list.add(new AttributeData(name, value, modifiers));
		}
		
		return list;
	}

	@Override
	public CompoundNbtValue itemStackToNbt(final ItemStack item){
		// asNMSCopy can give null, and then no NBT is built and null is returned.
		final net.minecraft.server.v1_14_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		
		final NBTTagCompound itemCompound = new NBTTagCompound();
		
		return nmsItem != null ? (CompoundNbtValue) convertFromNbt(nmsItem.save(itemCompound)) : null;
	}

	@Override
	public ItemStack nbtToItemStack(final CompoundNbtValue itemCompound){
		// The compound is converted back to a native compound, read into an NMS stack by a, and
		// copied into a Bukkit stack.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_14_R1.ItemStack.a((NBTTagCompound) convertToNbt(itemCompound)));
	}

	@Override
	public CompoundNbtValue getAbilitiesNbt(final Player player){
		final EntityPlayer handle = (EntityPlayer) ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		
		// abilities.a writes into the compound and the code reads its abilities child, so the
		// returned value is that child compound and not the wrapper.
		handle.abilities.a(compound);
		
		return ((CompoundNbtValue) convertFromNbt(compound)).get("abilities").cast(CompoundNbtValue.class);
	}

	@Override
	public void setAbilitiesNbt(final Player player, final CompoundNbtValue nbt){
		final EntityPlayer handle = (EntityPlayer) ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		
		// The nbt is wrapped under the same abilities key that getAbilitiesNbt reads, so b
		// receives the layout a wrote; updateAbilities then sends the new abilities to the client.
		compound.set("abilities", convertToNbt(nbt));
		handle.abilities.b(compound);
		handle.updateAbilities();
	}

	@Override
	public String getDeathMessage(final Player player){
		// The message comes from the combat tracker's current state, converted to plain text with
		// getString.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	@Override
	public void respawnPlayerUnused(final Player bukkitPlayer){
		final WorldServer mcWorld = ((CraftPlayer) bukkitPlayer).getHandle().getWorldServer();
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		
		// untrack player, untrack chunks
		final double x = player.locX;
		final double y = player.locY;
		final double z = player.locZ;
		
		player.setPosition(x + 1000, y, z + 1000);
		mcWorld.getChunkProvider().playerChunkMap.movePlayer(player);
		
		// track player, track chunks
		player.setPosition(x, y, z);
		mcWorld.getChunkProvider().playerChunkMap.movePlayer(player);
	}

	@Override
	public BlockData getBlockData3(final Block block){
		return ((org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock) block).getBlockData();
	}

	@Override
	public Material getLegacyMaterial(final Material type, final byte dataValue){
		// The type is turned into its legacy material, paired with the data byte, and mapped back
		// to a modern material.
		final CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		return numbers.fromLegacy(new MaterialData(numbers.toLegacy(type), dataValue));
	}

	@Override
	public void openChest(final org.bukkit.World world, final int x, final int y, final int z){
		final net.minecraft.server.v1_14_R1.World w = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle();
		final TileEntity tileEntity = w.getTileEntity(new BlockPosition(x, y, z));
		
		if(tileEntity == null)
			return;
		
		// Ender chests are checked first and use d; other lootable tile entities are opened with a
		// viewer from findChestViewer.
		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).d();
		else if(tileEntity instanceof TileEntityLootable)
			((TileEntityLootable) tileEntity).startOpen(findChestViewer(tileEntity.getWorld()));
	}

	/**
	 * Mirrors openChest: ender chests use f, lootable containers call closeContainer with a
	 * viewer, and a missing tile entity does nothing.
	 */
	@Override
	public void closeChest(final org.bukkit.World world, final int x, final int y, final int z){
		final org.bukkit.craftbukkit.v1_14_R1.CraftWorld craftBukkitWorld = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world);
		final TileEntity tileEntity = craftBukkitWorld.getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).f();
		else if(tileEntity instanceof TileEntityLootable)
			((TileEntityLootable) tileEntity).closeContainer(findChestViewer(tileEntity.getWorld()));
	}
	
	/**
	 * The first online player who is not a spectator is returned, from any world, since the loop
	 * does not check which world the player is in.
	 */
	private EntityHuman findChestViewer(final net.minecraft.server.v1_14_R1.World world){
		
		// get first non spectator
		for(Player player:Bukkit.getOnlinePlayers()){
			
			if(player.getGameMode() != GameMode.SPECTATOR){
				final EntityPlayer nmsPlayer = ((org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer) player).getHandle();
				
				return nmsPlayer;
			}
		}
		
		// create custom (software) player
		return new EntityHuman(world, new GameProfile(UUID.randomUUID(), "asd")){
			
			@Override
			public boolean isSpectator(){
				return false;
			}
			
			@Override
			public boolean isCreative(){
				return false;
			}
		};
	}

	@Override
	public void setBlockData3(final Block block, final BlockData data, final boolean physics){
		((org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock) block).setBlockData(data, physics);
	}

	/**
	 * A string that CraftServer rejects with IllegalArgumentException gives null instead of an
	 * exception.
	 */
	@Override
	public BlockData createBlockDataFromString(final String str){
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(str);
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData createBlockDataFromMaterial(final Material m){
		return ((CraftServer) Bukkit.getServer()).createBlockData(m);
	}
	
	@Override
	public BlockData createBlockDataWithState(final Material m, final String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(m, state);
	}

	/**
	 * Only the block's registry key is returned, so the data's state properties are not in the
	 * string.
	 */
	@Override
	public String getBlockDataString(final BlockData d){
		return IRegistry.BLOCK.getKey(((CraftBlockData) d).getState().getBlock()).toString();
	}

	@Override
	public void setFullInvisibilityFlags(final Object player){
		
		try{
			// bt is read as a static field, hence get(null); the byte 0x7F is then written into
			// the player's data watcher under that key.
			final Field f1 = ReflectionUtil.getAccessibleField(net.minecraft.server.v1_14_R1.EntityHuman.class, "bt");
			final DataWatcherObject<Byte> obj = (DataWatcherObject<Byte>) f1.get(null);
			
			((EntityHuman) player).getDataWatcher().set(obj, (byte) 0x7F);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * getNbtTagMap returns the meta's map of unhandled tags; the custom compound is created on
	 * first use under getCustomTagKey and the converted value is set inside it.
	 */
	@Override
	public void setItemNbtTag(final ItemMeta itemMeta, final String key, final NbtValue<?> value){
		
		try{
			((net.minecraft.server.v1_14_R1.NBTTagCompound) getNbtTagMap(itemMeta).computeIfAbsent(getCustomTagKey(), s -> new net.minecraft.server.v1_14_R1.NBTTagCompound()))
			.set(key, convertToNbt(value));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public NbtValue<?> getItemNbtTag(final ItemMeta itemMeta, final String key){
		
		try{
			// A missing custom compound, a missing key or any reflection failure gives null.
			final NBTTagCompound tag = (net.minecraft.server.v1_14_R1.NBTTagCompound) getNbtTagMap(itemMeta).get(getCustomTagKey());
			
			if(tag == null)
				return null;
			
			final NBTBase base = tag.get(key);
			
			if(base == null)
				return null;
			
			return convertFromNbt(base);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads the meta's unhandled tag map through the shared reflection field; callers change this
	 * live map, not a copy.
	 */
	private Map<String, NBTBase> getNbtTagMap(final ItemMeta itemMeta) throws Exception{
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(itemMeta);
	}

	@Override
	public void collectItem(final org.bukkit.entity.Entity collector, final org.bukkit.entity.Entity item, final int amount){
		net.minecraft.server.v1_14_R1.EntityLiving livingEntity = (net.minecraft.server.v1_14_R1.EntityLiving) ((org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity) collector).getHandle();
		livingEntity.receive(((org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity) item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionY){
		final Chunk chunk = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ);
		// sectionY is used directly as the index into the chunk's section array, so callers pass
		// the section index, not a block y coordinate.
		final ChunkSection section = chunk.getSections()[sectionY];
		
		// A section that was never created counts as empty; otherwise the result of c decides.
		return section == null || section.c();
	}

	@Override
	public NbtValue<?> parseNbtString(final String nbt){
		
		try{
			// A syntax error becomes an InvalidParameterException carrying the parser's message,
			// and a null parse result gives an empty compound.
			final NBTTagCompound tag = MojangsonParser.parse(nbt);
			
			return tag != null ? convertFromNbt(tag) : new CompoundNbtValue();
		}catch(CommandSyntaxException ex){
			throw new InvalidParameterException(ex.getMessage());
		}
	}

	@Override
	public ItemStack applyNbtString(final ItemStack stack, final String nbt){
		
		try{
			// The tag is parsed after the stack is copied; a syntax error is rethrown as
			// InvalidParameterException.
			final net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound nbtTag = MojangsonParser.parse(nbt);
			
			if(nbtTag == null)
				return stack;
			
			// An existing tag has the parsed compound passed to its a; a stack with no tag takes
			// the parsed compound as its tag.
			if(nmsStack.getTag() != null)
				nmsStack.getTag().a(nbtTag);
			else
				nmsStack.setTag(nbtTag);
			
			// The result is a Bukkit mirror of the changed NMS copy, so callers must use the
			// returned stack.
			return CraftItemStack.asCraftMirror(nmsStack);
		}catch(CommandSyntaxException ex){
			throw new InvalidParameterException(ex.getMessage());
		}
	}

	@Override
	public String getNbtString(final ItemStack stack){
		final net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		// null is returned when the copy is null or the stack has no tag.
		return nmsStack != null && nmsStack.getTag() != null ? nmsStack.getTag().toString() : null;
	}
	
	@Override
	public String nbtToString(final CompoundNbtValue nbtInternal){
		// null comes back only when convertToNbt finds no case for the value's type.
		final NBTBase tag = convertToNbt(nbtInternal);
		
		return tag != null ? tag.toString() : null;
	}
	
	@Override
	public void setFireballDirection(final org.bukkit.entity.Entity entity, final Vector direction, final double speed){
		// Each component is scaled by 10, and the length d3 is taken from these scaled values, so
		// the factor cancels on division: direction (1, 0, 0) with speed 2 gives d0 10, d3 10 and
		// dirX 10 / 10 * 2 * 0.1 = 0.2.
		EntityFireball fireball = ((org.bukkit.craftbukkit.v1_14_R1.entity.CraftFireball) entity).getHandle();
		double d0 = direction.getX() * 10.0d;
		double d1 = direction.getY() * 10.0d;
		double d2 = direction.getZ() * 10.0d;
		double d3 = Math.sqrt((d0 * d0) + (d1 * d1) + (d2 * d2));
		
		fireball.dirX = d0 / d3 * speed * 0.1d;
		fireball.dirY = d1 / d3 * speed * 0.1d;
		fireball.dirZ = d2 / d3 * speed * 0.1d;
	}

	/**
	 * Delegates to CraftWorld, which keys the ticket by plugin; removeChunkTicket must use the
	 * same plugin to take it away.
	 */
	@Override
	public boolean addChunkTicket(final org.bukkit.World world, final int chunkX, final int chunkZ, final org.bukkit.plugin.Plugin plugin){
		return ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).addPluginChunkTicket(chunkX, chunkZ, plugin);
	}

	@Override
	public boolean removeChunkTicket(final org.bukkit.World world, final int chunkX, final int chunkZ, final org.bukkit.plugin.Plugin plugin){
		return ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).removePluginChunkTicket(chunkX, chunkZ, plugin);
	}
	
	@Override
	public void setMotd7(final String motd){
		// The MOTD is set on the running server object; no check is made on its length or content.
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(final Player bukkitPlayer){
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		// f is the value from s(0.5F); it scales both the attribute damage and the value from
		// EnchantmentManager.a.
		final float f = ((EntityHuman) player).s(0.5F);
		float f1 = (float) ((EntityHuman) player).getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float f2 = 0.0F;
		
		f2 += EnchantmentManager.a(player.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		// With f 1 the factor is 0.2 + 0.8 = 1; with f 0.5 it is 0.2 + 0.25 * 0.8 = 0.4, so
		// attribute damage 7 becomes 2.8.
		f1 *= 0.2F + f * f * 0.8F;
		f2 *= f;
		
		if(f1 > 0.0F || f2 > 0.0F){
			// The 1.5 multiplier applies only when f is above 0.9 and the player is falling, off
			// ground, not climbing, not in water, not blind, not riding and not sprinting; e.g. 7
			// becomes 10.5 before the value from EnchantmentManager.a is added.
			final boolean flag = f > 0.9F;
			
			// critical hit
			if(flag && player.fallDistance > 0.0F && !player.onGround && !player.isClimbing() && !player.isInWater() && !player.hasEffect(MobEffects.BLINDNESS) && !player.isPassenger() && !((EntityHuman) player).isSprinting())
					f1 *= 1.5F;

			f1 += f2;
			
			return f1;
		}
		
		// 0 is returned when neither damage part is positive.
		return 0;
	}

	@Override
	@Nullable
	public org.bukkit.entity.Entity getEntityById(final org.bukkit.World world, final int id){
		// Looks up the entity by its numeric id in that world only; no match gives null.
		final net.minecraft.server.v1_14_R1.Entity entity = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle().getEntity(id);
		
		return entity != null ? entity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(final int id, final Map<HologramEquipment.Slot, ItemStack> equipment){
		// The array has one packet per map entry, in the map's iteration order.
		final Object[] packets = new Object[equipment.size()];
		int i = 0;
		
		// The slot's getInternalIdV9 string must equal an EnumItemSlot constant name, or valueOf
		// throws IllegalArgumentException.
		for(Map.Entry<HologramEquipment.Slot, ItemStack> e:equipment.entrySet())
			packets[i++] = new PacketPlayOutEntityEquipment(id, EnumItemSlot.valueOf(e.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(e.getValue()));
		
		return packets;
	}
	
	
	@Override
	public boolean canSeeEntityAt(final Player player, final org.bukkit.World world, final org.bukkit.entity.EntityType entityType, final double x, final double y, final double z){
		
		try{
			// The cast binds before the shift, so x 33.7 gives 33 and then chunk 2, and x -1.5
			// gives -1 and then chunk -1.
			final int chunkX = (int) x >> 4;
			final int chunkZ = (int) z >> 4;
			final WorldServer nmsWorld = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle();
			final PlayerChunkMap chunkMap = nmsWorld.getChunkProvider().playerChunkMap;
			final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
			final EntityTypes nmsEntityType = (EntityTypes) EntityTypes.a(entityType.getKey().toString()).get();
			// vec3 is the result of d on the player and target positions, and its x and z are
			// tested below against plus or minus rangeCheck.
			final Vec3D vec3 = (new Vec3D(nmsPlayer.locX, nmsPlayer.locY, nmsPlayer.locZ)).d(new Vec3D(x, y, z));
			int visibleRange = nmsEntityType.getChunkRange() * 16;
			int viewDistance = nmsWorld.spigotConfig.viewDistance;
			// The range is the smaller of the entity type's chunk range in blocks and one chunk
			// less than the view distance; chunk range 10 and view distance 10 give min(160, 144)
			// = 144.
			int rangeCheck = Math.min(visibleRange, (viewDistance - 1) * 16);
			
			if(vec3.x >= (double) -rangeCheck && vec3.x <= (double) rangeCheck && vec3.z >= (double) -rangeCheck && vec3.z <= (double) rangeCheck){
				final ChunkCoordIntPair coords = new ChunkCoordIntPair(chunkX, chunkZ);
				// getVisibleChunk is private and takes the packed chunk key from pair; a missing
				// holder or an unloaded chunk means the entity cannot be seen.
				final PlayerChunk chunk = (PlayerChunk) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "getVisibleChunk", long.class).invoke(chunkMap, coords.pair());
				
				if(chunk == null || chunk.getChunk() == null)
					return false;
				
				// The distance that b reports for the chunk and player must not exceed the
				// configured view distance.
				final int realViewDistance = (int) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", ChunkCoordIntPair.class, EntityPlayer.class, boolean.class).invoke(chunkMap, coords, nmsPlayer, false);
				
				return realViewDistance <= viewDistance;
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Outside the range, and after any printed exception, the answer is false.
		return false;
	}

	@Override
	public double getItemDamage(final ItemStack bukkitStack){
		final net.minecraft.server.v1_14_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitStack);
		// Only attack damage modifiers for the main hand slot are read.
		final Collection<AttributeModifier> modifiers = nmsStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		// Without modifiers base stays 1.0 and only the value from EnchantmentManager.a is added.
		double base = 1.0d;
		
		if(!modifiers.isEmpty()){
			// Worked example: ADDITION +6 gives advancedBase 7. MULTIPLY_BASE 0.5 gives 7 + 3.5 =
			// 10.5. MULTIPLY_TOTAL 0.1 gives 10.5 * (1 + 0.1) = 11.55.
			double advancedBase = 1.0d;
			
			// get advancedBase
			for(AttributeModifier m:modifiers)
				if(m.getOperation() == AttributeModifier.Operation.ADDITION)
					advancedBase += m.getAmount();

			base = advancedBase;
			
			// get MULTIPLY_SCALAR_1
			for(AttributeModifier m:modifiers)
				if(m.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
					base += advancedBase * m.getAmount();
			
			// get MULTIPLY_SCALAR_2
			for(AttributeModifier m:modifiers)
				if(m.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
					base *= 1.0d + m.getAmount();
			
			// The combined value is passed through the attribute's a before the enchantment value
			// is added.
			base = GenericAttributes.ATTACK_DAMAGE.a(base);
		}
		
		// apply enchantments
		base += EnchantmentManager.a(nmsStack, EnumMonsterType.UNDEFINED);
		
		return base;
	}

	@Override
	public void registerCommand(final String label, final Command command){
		final org.bukkit.craftbukkit.v1_14_R1.CraftServer server = ((org.bukkit.craftbukkit.v1_14_R1.CraftServer) Bukkit.getServer());
		final SimpleCommandMap commandMap = server.getCommandMap();
		// The command is put straight into the private knownCommands map under label, replacing
		// any entry already there; no other labels or aliases are added.
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);
		
		knownCommands.put(label, command);
	}

	@Override
	public HelpMap wrapHelpMap(final HelpMap map, final Runnable callback){
		// A new SimpleHelpMap is built for the server and returned; its initializeGeneralTopics
		// runs the callback after the inherited setup.
		final SimpleHelpMap original = (SimpleHelpMap) map;
		
		return new SimpleHelpMap((org.bukkit.craftbukkit.v1_14_R1.CraftServer) Bukkit.getServer()){
			
			@Override
			public synchronized void initializeGeneralTopics(){
				// The general topics are built first. A failing callback is printed so that help
				// setup still completes.
				super.initializeGeneralTopics();
				
				try{
					callback.run();
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		};
	}
	
	@Override
	public void setHelpMap(final HelpMap map){
		
		try{
			// The private helpMap field of CraftServer is replaced with the given map; a failure
			// is printed and the old map stays.
			final Field f = ReflectionUtil.getAccessibleField(org.bukkit.craftbukkit.v1_14_R1.CraftServer.class, "helpMap");
			
			f.set(Bukkit.getServer(), map);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public Object createEntity(final EntityType type, final org.bukkit.World world){
		// The entity is only created for the world, not added to it; spawnEntityFromNbt is the
		// path that calls addEntity.
		return ((EntityTypes) IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName()))).a(((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) world).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSound(final org.bukkit.entity.Entity bukkitEntity){
		final EntityLiving entity = (EntityLiving) ((org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity) bukkitEntity).getHandle();
		
		try{
			// getSoundHurt is not public and is invoked with the generic damage source; a null
			// sound gives null, otherwise its sound registry key as a string.
			final Method getHurtSound = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundHurt", DamageSource.class);
			final SoundEffect sound = (SoundEffect) getHurtSound.invoke(entity, DamageSource.GENERIC);
			
			return sound == null ? null : IRegistry.SOUND_EVENT.getKey(sound).toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}

	@Override
	@Nullable
	public String getDeathSound(final org.bukkit.entity.Entity bukkitEntity){
		final EntityLiving entity = (EntityLiving) ((org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity) bukkitEntity).getHandle();
		
		try{
			// Works like getHurtSound but invokes the no-argument getSoundDeath.
			final Method getDeathSound = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundDeath");
			final SoundEffect sound = (SoundEffect) getDeathSound.invoke(entity);
			
			return sound == null ? null : IRegistry.SOUND_EVENT.getKey(sound).toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean removeScheduledTick(final org.bukkit.World bukkitWorld, final int x, final int y, final int z){
		final WorldServer world = ((org.bukkit.craftbukkit.v1_14_R1.CraftWorld) bukkitWorld).getHandle();
		
		try{
			final Field f = ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickList");
			// The private nextTickList of the block tick list is walked, and only the first entry
			// at the given block position is removed.
			final Iterator<NextTickListEntry> ticks = ((Iterable<NextTickListEntry>) f.get(world.getBlockTickList())).iterator();
			
			while(ticks.hasNext()){
				final NextTickListEntry entry = ticks.next();
				
				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
					// The entry is removed from nextTickList and from nextTickListHash together,
					// so the two collections keep the same entries.
					ticks.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickListHash").get(world.getBlockTickList())).remove(entry);
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// false means no tick was scheduled at that position or the reflection failed.
		return false;
	}
}
