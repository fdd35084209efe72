/*
 * Bridges the plugin's version-neutral server API to the CraftBukkit and server internals of the
 * v1_16_R2 build. Each override unwraps Bukkit objects into their server handles, then works
 * directly on them: it sends hand-built packets, edits private fields and methods through
 * reflection, or calls internal world, entity and item code. A shared pair of converters, fromNbt
 * and toNbt, translates between the server's NBT classes and the plugin's own Tag types. Entity,
 * block, item, ability and item-meta methods all route through these two converters, so a change
 * to one tag mapping affects every one of them.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.server.v1_16_R2.AttributeModifiable;
import net.minecraft.server.v1_16_R2.AttributeModifier;
import net.minecraft.server.v1_16_R2.BlockPosition;
import net.minecraft.server.v1_16_R2.BlockStateList;
import net.minecraft.server.v1_16_R2.ChatComponentText;
import net.minecraft.server.v1_16_R2.ChatMessage;
import net.minecraft.server.v1_16_R2.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R2.ChunkSection;
import net.minecraft.server.v1_16_R2.ContainerAccess;
import net.minecraft.server.v1_16_R2.ContainerAnvil;
import net.minecraft.server.v1_16_R2.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R2.Containers;
import net.minecraft.server.v1_16_R2.DamageSource;
import net.minecraft.server.v1_16_R2.DataWatcherObject;
import net.minecraft.server.v1_16_R2.DedicatedServer;
import net.minecraft.server.v1_16_R2.EnchantmentManager;
import net.minecraft.server.v1_16_R2.EntityFireball;
import net.minecraft.server.v1_16_R2.EntityHuman;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.EntityTameableAnimal;
import net.minecraft.server.v1_16_R2.EntityTypes;
import net.minecraft.server.v1_16_R2.EnumChatFormat;
import net.minecraft.server.v1_16_R2.EnumGamemode;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.EnumMonsterType;
import net.minecraft.server.v1_16_R2.GenericAttributes;
import net.minecraft.server.v1_16_R2.IBlockData;
import net.minecraft.server.v1_16_R2.IBlockState;
import net.minecraft.server.v1_16_R2.IChunkLoader;
import net.minecraft.server.v1_16_R2.IOWorker;
import net.minecraft.server.v1_16_R2.IRegistry;
import net.minecraft.server.v1_16_R2.MinecraftKey;
import net.minecraft.server.v1_16_R2.MinecraftServer;
import net.minecraft.server.v1_16_R2.MobEffects;
import net.minecraft.server.v1_16_R2.MojangsonParser;
import net.minecraft.server.v1_16_R2.NBTBase;
import net.minecraft.server.v1_16_R2.NBTTagByte;
import net.minecraft.server.v1_16_R2.NBTTagByteArray;
import net.minecraft.server.v1_16_R2.NBTTagCompound;
import net.minecraft.server.v1_16_R2.NBTTagDouble;
import net.minecraft.server.v1_16_R2.NBTTagFloat;
import net.minecraft.server.v1_16_R2.NBTTagInt;
import net.minecraft.server.v1_16_R2.NBTTagIntArray;
import net.minecraft.server.v1_16_R2.NBTTagList;
import net.minecraft.server.v1_16_R2.NBTTagLong;
import net.minecraft.server.v1_16_R2.NBTTagLongArray;
import net.minecraft.server.v1_16_R2.NBTTagShort;
import net.minecraft.server.v1_16_R2.NBTTagString;
import net.minecraft.server.v1_16_R2.NavigationAbstract;
import net.minecraft.server.v1_16_R2.NextTickListEntry;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R2.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R2.PathfinderGoalSit;
import net.minecraft.server.v1_16_R2.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R2.PlayerChunkMap;
import net.minecraft.server.v1_16_R2.PropertyManager;
import net.minecraft.server.v1_16_R2.RegionFileCache;
import net.minecraft.server.v1_16_R2.ScoreboardTeamBase;
import net.minecraft.server.v1_16_R2.SoundEffect;
import net.minecraft.server.v1_16_R2.TickListServer;
import net.minecraft.server.v1_16_R2.TileEntity;
import net.minecraft.server.v1_16_R2.TileEntitySkull;
import net.minecraft.server.v1_16_R2.World;
import net.minecraft.server.v1_16_R2.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_16_R2.CraftServer;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_16_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R2.block.CraftSkull;
import org.bukkit.craftbukkit.v1_16_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R2.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R2.util.CraftMagicNumbers;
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
 * Each method casts its Bukkit arguments to CraftBukkit classes, so every object passed in must
 * come from this server implementation. Many reflective steps catch their exceptions, print them,
 * and then do nothing or return null. A few, such as parseSnbt, withItemData and the biome
 * methods, rethrow instead.
 */
@SuppressWarnings({"RedundantCast", "RedundantSuppression"})
public class NmsAdapter1_16R2 extends ServerAdapter {

	// Passes the version number straight to the superclass; this class keeps no state of its own.
	public NmsAdapter1_16R2(final int nmsVersion){
		super(nmsVersion);
	}

	// Does a full save-modify-load round trip: the entity is written into an empty compound, one
	// int key is overwritten, and the whole compound is loaded back. Every other saved field is
	// therefore reapplied unchanged. For example, key "Silent" with value true stores Silent:1 and
	// false stores 0.
	public void setNbtFlag(final Entity bukkitEntity, final String key, final boolean value){
		final net.minecraft.server.v1_16_R2.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

		final NBTTagCompound tag = new NBTTagCompound();
		entity.a_(tag); // save
		tag.setInt(key, value ? 1 : 0);
		entity.load(tag);
	}

	// Hands the player's own connection handler a PERFORM_RESPAWN client command, as though the
	// client had sent it. This goes through the same path a real respawn request would take.
	@Override
	public void respawnPlayer(final Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	// Only works for entities whose handle is an EntityInsentient; any other entity fails the
	// cast.
	@Override
	public void navigateTo(final Entity entity, final Location loc){
		final NavigationAbstract nc = ((EntityInsentient) ((CraftEntity) entity).getHandle()).getNavigation();

		// A null location takes the o() path instead of setting a target. Otherwise the navigation
		// is aimed at the exact, non-rounded coordinates with a factor of 1.0.
		if(loc == null){
			nc.o();
		}else{
			nc.a(loc.getX(), loc.getY(), loc.getZ(), 1.0);
		}
	}

	// Only this player receives the packet; the world's real time is not changed. The player's
	// current time is sent along with the given diff, and the flag is false.
	@Override
	public void sendWorldTimePacket(final Player player, final long diff){
		final PacketPlayOutUpdateTime e = new PacketPlayOutUpdateTime(player.getPlayerTime(), diff, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(e);
	}

	// Game-state kinds are looked up by numeric id in a static Int2ObjectMap held in field "a" of
	// the nested class. That map is reached through reflection on every call.
	@Override
	public void sendGameStateChange(final Player player, final int id, final float value){
		try{
			final Field m = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
			m.setAccessible(true);

			//noinspection unchecked
			final PacketPlayOutGameStateChange.a message = ((Int2ObjectMap<PacketPlayOutGameStateChange.a>) m.get(null)).get(id);
			// An id with no registered kind is silently ignored, so nothing is sent.
			if(message == null)
				return;

			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(message, value));
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	// Builds a full team packet by writing its private fields through reflection. Enum values are
	// picked by index, so getId() of the visibility and collision values, and ordinal() of the
	// color, must line up with the order of the server's enum constants. For example, an id of 0
	// selects the first EnumNameTagVisibility constant.
	@Override
	public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 team){
		// A removal for the same name goes out first, so each viewer gets the team's definition
		// afresh rather than on top of an earlier one.
		sendTeamRemoval(players, team.getName());

		try{
			// Mode field "i" is left at 0 here, while sendTeamRemoval writes 1. The entries
			// collection is stored by reference, not copied.
			final PacketPlayOutScoreboardTeam e = new PacketPlayOutScoreboardTeam();

			// a
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(e, team.getName());
			// c
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(e, new ChatComponentText(team.getPrefix()));
			// d
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(e, new ChatComponentText(team.getSuffix()));
			// e
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(e, ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			// f
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(e, ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			// h
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(e, team.getEntries());
			// i
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(e, 0);

			// With no color, field "g" keeps whatever the packet's no-argument constructor put
			// there.
			if(team.getColor() != null)
				// g
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(e, EnumChatFormat.values()[team.getColor().ordinal()]);

			// The same packet instance is sent to every viewer. Any exception, including one from
			// a missing field, stops the loop and is only printed.
			for(final Player player : players)
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(e);
		}catch(final Throwable e){
			e.printStackTrace();
		}
	}

	// Sets just the name and mode fields, and does this outside a try block. Reflection failures
	// here therefore reach the caller, whereas sendTeam catches them after calling this.
	@Override
	public void sendTeamRemoval(final Collection<Player> players, final String teamName){

		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// a (name)
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		// i (mode)
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(final Player player : players){
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
		}
	}

	// Passes the int on to sendGameStateChange as the float value of kind 3.
	@Override
	public void setGameModeValue(final Player player, final int value){
		// Delegates to sendGameStateChange with id 3, and the int value is widened to float.
		sendGameStateChange(player, 3, value);
	}

	// Changes only what the viewers see. The packet is built from the player's real state and then
	// edited, while the server-side game mode stays untouched.
	@Override
	public void setGameModeForPlayers(final Player npc, final List<Player> viewers, final int gamemode){
		final EntityPlayer entityPlayer = ((CraftPlayer) npc).getHandle();
		// The packet's constructor fills its "b" list with one data entry per given player, taken
		// from the current game mode.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entityPlayer);

		try{
			@SuppressWarnings("unused") final Object unused = null;
			// b (players)
			final Field players = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			players.setAccessible(true);

			// The entry type is never named directly. Its first declared field of type
			// EnumGamemode is found and overwritten, then the search stops.
			for(final Object pd : (List<?>) players.get(packet)){
				for(final Field field : pd.getClass().getDeclaredFields()){
					if(field.getType() == EnumGamemode.class){
						field.setAccessible(true);
						field.set(pd, EnumGamemode.getById(gamemode));
						break;
					}
				}
			}
		}catch(final Exception e){
			e.printStackTrace();
		}

		// This runs even when the reflection above failed. In that case viewers get the player's
		// unmodified game mode.
		for(final Player viewer : viewers)
			((CraftPlayer) viewer).getHandle().playerConnection.sendPacket(packet);
	}

	// Opens an anvil window that is not tied to a real anvil block. The container, the open-window
	// packet and the player's active container all share one window id from nextContainerCounter,
	// so the client and the server refer to the same window.
	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final Location loc = player.getLocation().clone();
		final int containerCounter = entity.nextContainerCounter();

		// canUse always returns true, so the server's usual container validity check never closes
		// this window. b is overridden with an empty body, so the base container's behaviour for
		// that call does not run for this window.
		final ContainerAnvil inventory = new ContainerAnvil(containerCounter, entity.inventory){

			@Override
			public boolean canUse(final EntityHuman entityhuman){
				return true;
			}

			@Override
			public void b(final EntityHuman entityhuman){
			}
		};

		// The private containerAccess field is swapped for a stub through reflection. If this
		// fails, the error is printed and the anvil keeps the access its constructor gave it.
		try{
			final Field f = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");
			f.setAccessible(true);
			f.set(inventory, new ContainerAccess(){

				// Returning empty means any lookup the anvil runs through this access yields no
				// result.
				@Override
				public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> arg0){
					return Optional.empty();
				}

				// Uses the player's location as cloned when the window opened, so later movement
				// does not change these answers.
				@Override
				public World getWorld(){
					return ((CraftWorld) loc.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition(){
					return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
				}
			});
		}catch(final IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}

		// Slot 0 is filled through the Bukkit view before the open packet goes out.
		final Inventory bukkitInventory = inventory.getBukkitView().getTopInventory();

		bukkitInventory.setItem(0, createAnvilInputItem(gui));

		// send packet
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerCounter, Containers.ANVIL, new ChatMessage(gui.getTitle()));
		// The title is sent as a ChatMessage built from the GUI title string.
		entity.playerConnection.sendPacket(packet);

		// apply inventory as window inventory
		entity.activeContainer = inventory;

		// add the slot listener
		inventory.addSlotListener(entity);

		// Returns the Bukkit top inventory of this container, so the caller's edits act on the
		// open anvil.
		return bukkitInventory;
	}

	// Reads a raw value from the dedicated server's properties. The private getString(key,
	// default) is called with a null default, so a missing key yields whatever that method returns
	// for null. Any reflective failure, or a server that is not a DedicatedServer, returns null
	// after printing.
	@Override
	public String getServerProperty(final String key){
		try{
			// getString is not accessible
			final Method m = PropertyManager.class.getDeclaredMethod("getString", new Class<?>[]{String.class, String.class});
			m.setAccessible(true);

			return (String) m.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), key, null);
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// Moves an entity without going through the Bukkit teleport API. Players and other entities
	// take different internal paths depending on whether the world changes.
	@Override
	public void teleportWithoutEvent(final Entity entity, final Location target){
		final WorldServer mcTargetWorld = ((CraftWorld) target.getWorld()).getHandle();

		if(entity instanceof CraftPlayer){
			final EntityPlayer mcPlayer = ((CraftPlayer) entity).getHandle();

			// Within one world the player connection's own teleport is used. Across worlds, the
			// player list's moveToWorld is called with the target location.
			if(entity.getWorld().equals(target.getWorld())){
				mcPlayer.playerConnection.teleport(target);
			}else{
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(mcPlayer, mcTargetWorld, true, target, true);
			}
		}else{
			final net.minecraft.server.v1_16_R2.Entity mcEntity = ((CraftEntity) entity).getHandle();

			// When a non-player entity changes world, teleportTo only receives a BlockPosition.
			// The target is therefore reduced to block coordinates, and yaw and pitch are not
			// passed.
			if(!target.getWorld().equals(entity.getWorld())){
				mcEntity.teleportTo(mcTargetWorld, new BlockPosition(target.getX(), target.getY(), target.getZ()));
			}else{
				// In the same world, position, body rotation and head rotation are set directly.
				// chunkCheck then refiles the entity under the chunk of its new position.
				mcEntity.setLocation(target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
				mcEntity.setHeadRotation(target.getYaw());
				((WorldServer) mcEntity.world).chunkCheck(mcEntity);
			}
		}
	}

	// The object must be a server Packet; anything else fails the cast.
	@Override
	public void sendPacket(final Player player, final Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	// Writes a GameProfile with a null name and a single unsigned "textures" property into the
	// CraftSkull's private profile field. Only this Bukkit skull object is edited here.
	@Override
	public void setSkullTexture(final Skull skull, final String texture, final UUID uuid){
		final CraftSkull craftSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(uuid, null);

		// texture becomes the property value, and the property signature itself is null.
		profile.getProperties().put("textures", new Property("textures", texture, null));

		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	// Reads the live tile entity at the skull's block rather than the Skull object passed in. That
	// block must hold a skull tile entity, otherwise the cast fails.
	@Override
	@Nullable
	public String getSkullTexture(final Skull skull){
		final Block block = skull.getBlock();

		final World world = ((CraftWorld) block.getWorld()).getHandle();
		final TileEntity tileEntity = world.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));

		final TileEntitySkull entitySkull = (TileEntitySkull) tileEntity;

		if(entitySkull.gameProfile == null)
			return null;

		final PropertyMap properties = ((GameProfile) entitySkull.gameProfile).getProperties();
		final Collection<Property> value = properties.get("textures");

		// When several "textures" properties exist, only the first value from the iterator is
		// returned. An empty collection gives null.
		return !value.isEmpty() ? value.iterator().next().getValue() : null;
	}

	// Unlike setSkullTexture, the property here is built without a signature argument. It is
	// applied through CraftMetaSkull's declared setProfile method, which is loaded by name for
	// this exact package version.
	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String texture, final UUID uuid){
		final GameProfile profile = new GameProfile(uuid, null);
		profile.getProperties().put("textures", new Property("textures", texture));

		try{
			final Class<?> clazz = Class.forName("org.bukkit.craftbukkit.v1_16_R2.inventory.CraftMetaSkull");

			final Method m = ReflectionUtil.findDeclaredMethod(clazz, "setProfile", GameProfile.class);
			m.invoke(meta, profile);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	// The "profile" field is looked up on the meta's runtime class. A meta of another class ends
	// in NoSuchFieldException, which is printed and gives null.
	@Override
	@Nullable
	public String getSkullMetaTexture(final SkullMeta meta){
		try{
			final Field f = meta.getClass().getDeclaredField("profile");
			f.setAccessible(true);

			final GameProfile profile = (GameProfile) f.get(meta);

			if(profile == null)
				return null;

			final PropertyMap properties = profile.getProperties();
			final Collection<Property> value = properties.get("textures");

			return !value.isEmpty() ? value.iterator().next().getValue() : null;
		}catch(final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
			return null;
		}
	}

	// Saves the entity into a fresh compound and converts it. The top-level result is always a
	// compound, so the cast holds.
	@Override
	public CompoundTag2 getEntityNbt(final Entity bukkitEntity){
		return (CompoundTag2) fromNbt(((CraftEntity) bukkitEntity).getHandle().save(new NBTTagCompound()));
	}

	// Maps server NBT to the plugin's Tag types by the standard NBT type id. Ids 1 to 12 each get
	// a matching wrapper, and every other id, including 0, gives null. List and compound children
	// that convert to null are left out instead of stored.
	private Tag<?> fromNbt(final NBTBase nbt){
		switch(nbt.getTypeId()){
			// Ids 1 to 6 are the numeric types, each unwrapped with its matching as... accessor.
			case 1:
				return new ByteTag2(((NBTTagByte) nbt).asByte());
			case 2:
				return new NBTShortValue(((NBTTagShort) nbt).asShort());
			case 3:
				return new IntTag2(((NBTTagInt) nbt).asInt());
			case 4:
				return new LongTagValue(((NBTTagLong) nbt).asLong());
			case 5:
				return new FloatTag2(((NBTTagFloat) nbt).asFloat());
			case 6:
				return new DoubleTag2(((NBTTagDouble) nbt).asDouble());
			case 7:
				return new ByteArrayTag2(((NBTTagByteArray) nbt).getBytes());
			case 8:
				return new ItemIdTag(nbt.asString());
			// Each list element is converted recursively in index order, so the output keeps the
			// list's element order.
			case 9: {
				final NBTTagList list = (NBTTagList) nbt;
				final ListTag out = new ListTag(new ArrayList<>(list.size()));

				for(int i = 0; i < list.size(); i++){
					final Tag<?> converted = fromNbt(list.get(i));
					if(converted != null)
						out.getValue().add(converted);
				}

				return out;
			}
			// The size from e() only sets the initial ArrayList capacity. Entries are added in
			// whatever order getKeys() yields.
			case 10: {
				final NBTTagCompound nbtCompound = (NBTTagCompound) nbt;
				final CompoundTag2 tag = new CompoundTag2(new ArrayList<>(nbtCompound.e()));

				for(final String key : nbtCompound.getKeys()){
					final Tag<?> converted = fromNbt(nbtCompound.get(key));

					if(converted != null)
						tag.getValue().add(new CompoundEntry(key, converted));
				}
				return tag;
			}

			case 11:
				return new IntArrayTag2(((NBTTagIntArray) nbt).getInts());

			case 12:
				return new LongArrayTagValue(((NBTTagLongArray) nbt).getLongs());

			default:
				return null;
		}
	}

	// Inverse of fromNbt, switching on the plugin tag's type. BOOLEAN has no NBT type of its own
	// and is written as a byte 1 or 0, so a round trip through fromNbt comes back as a ByteTag2,
	// not a BooleanTag.
	public NBTBase toNbt(final Tag<?> v){
		switch(v.getType()){
			case BYTE:
				return NBTTagByte.a(((ByteTag2) v).getValue().byteValue());

			case SHORT:
				return NBTTagShort.a(((NBTShortValue) v).getValue().shortValue());

			case INTEGER:
				return NBTTagInt.a(((IntTag2) v).getValue().intValue());

			case LONG:
				return NBTTagLong.a(((LongTagValue) v).getValue().longValue());

			case FLOAT:
				return NBTTagFloat.a(((FloatTag2) v).getValue().floatValue());

			case DOUBLE:
				return NBTTagDouble.a(((DoubleTag2) v).getValue().doubleValue());

			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) v).getValue());

			case STRING:
				return NBTTagString.a(((ItemIdTag) v).getValue());

			case BOOLEAN:
				return NBTTagByte.a((byte) (((BooleanTag) v).getValue() ? 1 : 0));

			case COLLECTION: {
				final ListTag list = (ListTag) v;
				final NBTTagList nbtList = new NBTTagList();

				for(final Tag<?> v2 : list.getValue()){
					final NBTBase c = toNbt(v2);

					if(c != null)
						nbtList.add(c);
				}

				return nbtList;
			}

			// COLLECTION_FLAGS is the plugin's compound type. A child that converts to null is
			// skipped, so its key is absent from the result.
			case COLLECTION_FLAGS: {
				final CompoundTag2 tag = (CompoundTag2) v;
				final NBTTagCompound nbtCompound = new NBTTagCompound();

				for(final CompoundEntry entry : tag.getValue()){
					final NBTBase c = toNbt(entry.getValue());

					if(c != null)
						nbtCompound.set(entry.getKey(), c);
				}

				return nbtCompound;
			}

			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) v).getValue());

			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) v).getValue());
		}

		// Any type without a case falls through to null, which the collection branches above treat
		// as "skip".
		return null;
	}

	// Captures a block as a compound with a "type" key holding the registry key path, plus
	// optional "hologram" and "state" keys. setBlockNbt reads exactly these three keys back.
	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(final Location loc){
		final CompoundTag2 out = new CompoundTag2();
		final World mcWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition mcPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// store type
		out.addEntry(new CompoundEntry("type", new ItemIdTag(IRegistry.BLOCK.getKey(mcWorld.getType(mcPos).getBlock()).getKey())));

		// store hologram
		final TileEntity tile = mcWorld.getTileEntity(mcPos);

		// Only blocks with a tile entity can produce a "hologram" entry.
		if(tile != null){
			final NBTTagCompound holoNbt = tile.save(new NBTTagCompound());

			// Saved tile compounds that pass the e() >= 5 check are kept. The id and position keys
			// are removed because setBlockNbt writes x, y and z again from the target location.
			if(holoNbt.e() >= 5){
				final CompoundTag2 holoTag = (CompoundTag2) fromNbt(holoNbt);

				// remove unnecessary values
				holoTag.removeEntry("id");
				holoTag.removeEntry("x");
				holoTag.removeEntry("y");
				holoTag.removeEntry("z");

				// store
				out.getValue().add(new CompoundEntry("hologram", holoTag));
			}
		}

		// store state
		final CompoundTag2 stateTag = new CompoundTag2();

		// Each block-state property is stored as name to value name, both as strings. A bed might
		// give facing to north and part to head, for example.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> entry : mcWorld.getType(mcPos).getStateMap().entrySet()){
			final IBlockState<?> state = entry.getKey();

			// the helper binds the state's generic type for the value lookup
			stateTag.addEntry(new CompoundEntry(state.getName(), new ItemIdTag(stateValueName(state, entry.getValue()))));
		}
		if(!stateTag.getValue().isEmpty())
			out.addEntry(new CompoundEntry("state", stateTag));

		return !out.getValue().isEmpty() ? out : null;
	}

	// Binds the property's type parameter so that the wildcard value can be cast and passed to
	// state.a, which turns the value into its name. The unchecked cast is safe only because the
	// value came from that same property's entry.
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String stateValueName(final IBlockState<T> state, final Comparable<?> value){
		return state.a((T) value);
	}

	// The nbt must be a server NBTTagCompound with a string "type" entry; "state" and "hologram"
	// are optional. Returns false only when no block type can be resolved. Otherwise the block is
	// placed and true is returned, even if some state values were skipped.
	@Override
	public boolean setBlockNbt(final Location loc, final Object _nbt, final Function<String, Collection<String>> typeAlternativeResolver){
		final NBTTagCompound nbt = (NBTTagCompound) _nbt;

		// read tags
		final NBTTagCompound holoTag = (NBTTagCompound) nbt.get("hologram");
		final NBTTagCompound stateTag = (NBTTagCompound) nbt.get("state");
		final NBTTagString typeTag = (NBTTagString) nbt.get("type");

		// get mcAttrs
		final World mcWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition mcPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		// The stored value is a key path without a namespace, as getBlockNbt writes it, and
		// MinecraftKey applies its default namespace to it.
		final MinecraftKey mcKey = new MinecraftKey(typeTag.asString());

		// get type
		Optional<net.minecraft.server.v1_16_R2.Block> optType = IRegistry.BLOCK.getOptional(mcKey);

		// When the stored type is unknown, the resolver's alternatives are tried in order and the
		// first one found in the block registry wins.
		if(!optType.isPresent()){
			// find alternative
			for(final String altKey : typeAlternativeResolver.apply(mcKey.getKey())){
				optType = IRegistry.BLOCK.getOptional(new MinecraftKey(altKey));

				if(optType.isPresent())
					break;
			}
		}

		if(!optType.isPresent())
			return false;

		// apply state
		IBlockData mcState = optType.get().getBlockData();

		// Each state starts from the block's default data. Entries that are not strings (type id
		// 8), names the block does not have, and values that fail to parse are each skipped
		// quietly, leaving that property at its default.
		if(stateTag != null){
			final BlockStateList<net.minecraft.server.v1_16_R2.Block, IBlockData> mcStates = optType.get().getStates();

			// initialize the block state with values
			for(final String stateName : stateTag.getKeys()){
				final NBTBase stateValue = stateTag.get(stateName);

				if(stateValue.getTypeId() != 8)
					continue;

				final IBlockState<?> state = mcStates.a(stateName);

				if(state == null)
					continue;

				final Optional<?> optValue = state.b(stateValue.asString());

				if(optValue.isPresent())
					mcState = withBlockState(mcState, state, optValue.get());
			}
		}

		// applying state and type
		final IBlockData oldState = mcWorld.getType(mcPos);

		// Removal comes before setTypeAndData so that a new tile entity is created for the new
		// type instead of the old one being reused.
		mcWorld.removeTileEntity(mcPos); // the type might change, so the old tile entity has to be removed

		// place the block
		if(mcWorld.setTypeAndData(mcPos, mcState, 1042)){
			// update the block itself
			mcWorld.getMinecraftWorld().notify(mcPos, oldState, mcState, 3);
		}

		// check hologram again
		if(holoTag != null){
			// Hologram data is only applied if the newly placed block has created a tile entity.
			// The loaded compound gets the target coordinates, so a capture from one place can be
			// pasted at another.
			final TileEntity tile = mcWorld.getTileEntity(mcPos);

			if(tile != null){
				// apply new NBT
				holoTag.setInt("x", loc.getBlockX());
				holoTag.setInt("y", loc.getBlockY());
				holoTag.setInt("z", loc.getBlockZ());
				tile.load(tile.getBlock(), holoTag);
			}
		}

		return true;
	}

	// Same generic binding as stateValueName, for writing. It relies on the value having come from
	// state.b, which parsed it for this exact property.
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData data, final Object state, final Object value){
		return data.set((IBlockState<T>) state, (V) value);
	}

	// The entity type is found by the Bukkit type's name as a registry key. An unregistered name
	// would leave mcEntityType null.
	@Override
	public Entity spawnEntity(final org.bukkit.World bukkitWorld, final EntityType bukkitEntityType, final Object _tag){
		final WorldServer mcWorld = ((CraftWorld) bukkitWorld).getHandle();
		final NBTTagCompound nbt = (NBTTagCompound) _tag;

		// create entity
		final EntityTypes<?> mcEntityType = IRegistry.ENTITY_TYPE.get(new MinecraftKey(bukkitEntityType.getName()));
		// The NBT is loaded before addEntity, so the entity joins the world already carrying its
		// loaded position and data.
		final net.minecraft.server.v1_16_R2.Entity mcEntity = (net.minecraft.server.v1_16_R2.Entity) mcEntityType.a(mcWorld);

		// apply nbt
		mcEntity.load(nbt);

		// add to world
		mcWorld.addEntity(mcEntity);

		return mcEntity.getBukkitEntity();
	}

	// Changes facing and part on one bed block only.
	@Override
	public void setBedOrientation(final Block bukkitBlock, final BlockFace direction, final boolean headPart){
		final CraftBlock craftBlock = (CraftBlock) bukkitBlock;
		final CraftBed bed = (CraftBed) craftBlock.getBlockData();

		bed.setFacing(direction);
		bed.setPart(headPart ? Bed.Part.HEAD : Bed.Part.FOOT);

		// Physics is off, so neighbouring blocks get no update from this change.
		craftBlock.setBlockData(bed, false);
	}

	@Override
	public void disableSitting(final Entity bukkitEntity){
		// replaces the sit goals with one that never starts

		final EntityTameableAnimal entity = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();

		// One shared instance replaces every sit goal. Its a() returns false, so the goal is never
		// allowed to start.
		final PathfinderGoalSit newGoal = new PathfinderGoalSit(entity){

			@Override
			public boolean a(){
				return false;
			}
		};

		try{
			final PathfinderGoalSelector selector = entity.goalSelector;

			//noinspection unchecked
			final Set<PathfinderGoalWrapped> set = (Set<PathfinderGoalWrapped>) ReflectionUtil.findField(PathfinderGoalSelector.class, "d").get(selector);
			// Goals are edited through the selector's private set "d". Replacements are collected
			// first and added after the loop, because adding during iteration would break the
			// iterator.
			final Iterator<PathfinderGoalWrapped> iterator = set.iterator();
			final List<PathfinderGoalWrapped> addGoals = new ArrayList<>();

			while(iterator.hasNext()){
				final PathfinderGoalWrapped goal = iterator.next();

				if(goal.j() instanceof PathfinderGoalSit){
					iterator.remove();
					// The new wrapper keeps the value of h() from the goal it replaces.
					addGoals.add(new PathfinderGoalWrapped(goal.h(), newGoal));
				}
			}

			set.addAll(addGoals);

		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	// Returns null when the profile has no properties or no "textures" entry. Otherwise it returns
	// the value and signature of the first "textures" property.
	@Override
	public PlayerSkin getPlayerSkin(final Player player){
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> values = profile.getProperties().get("textures");

		if(values.isEmpty())
			return null;

		final Property prop = values.iterator().next();
		return new PlayerSkin(prop.getValue(), prop.getSignature());
	}

	// Returns null, not an empty list, when the chunk map is missing or the lookup throws. An
	// empty list means nobody is tracking that chunk.
	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int x, final int z){
		try{
			final WorldServer mcWorld = ((CraftWorld) world).getHandle();
			final PlayerChunkMap m = mcWorld.getChunkProvider().playerChunkMap;

			if(m == null)
				return null;

			final List<Player> players = new ArrayList<>();
			// The false argument is passed through to the chunk map's a method unchanged.
			m.a(new ChunkCoordIntPair(x, z), false).forEach(p -> players.add(p.getBukkitEntity()));

			return players;
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// A null server stack from asNMSCopy gives null. Otherwise the full saved stack compound is
	// returned.
	@Override
	public CompoundTag2 getItemNbt(final ItemStack bukkitItem){
		final net.minecraft.server.v1_16_R2.ItemStack mcStack = CraftItemStack.asNMSCopy(bukkitItem);
		return mcStack != null ? (CompoundTag2) fromNbt(mcStack.save(new NBTTagCompound())) : null;
	}

	// The tag must convert to a server compound; the static ItemStack.a builds the stack from it,
	// and the result is handed back as a Bukkit copy.
	@Override
	public ItemStack createItemFromNbt(final CompoundTag2 stack){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R2.ItemStack.a((NBTTagCompound) toNbt(stack)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();
		entityPlayer.abilities.a(nbt);
		// abilities.a writes its data under the "abilities" key, and only that inner compound is
		// returned. setPlayerAbilities wraps it the same way before reading.
		return (CompoundTag2) ((CompoundTag2) fromNbt(nbt)).getEntry("abilities").getValue();
	}

	// The tag must have the shape getPlayerAbilities returns, without the outer "abilities"
	// wrapper.
	@Override
	public void setPlayerAbilities(final Player player, final CompoundTag2 _tag){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		// set it
		nbt.set("abilities", toNbt(_tag));
		// b reads the abilities back from the wrapped compound. updateAbilities then applies the
		// result for the player.
		entityPlayer.abilities.b(nbt);

		// refresh
		entityPlayer.updateAbilities();
	}

	// Reads the text the combat tracker would produce right now, as plain text from getString.
	@Override
	public String getDeathMessage(final Player player){
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	@Override
	public BlockData getBlockDataOf(final Block block){
		return ((CraftBlock) block).getBlockData();
	}

	// Follows two private fields: first field "a" of IChunkLoader, read from the world's
	// PlayerChunkMap, and then field "e" of that IOWorker. A failure at either step gives null
	// after printing.
	private RegionFileCache getRegionFileCache(final WorldServer mcWorld){
		try{
			final IOWorker iow = (IOWorker) ReflectionUtil.findField(IChunkLoader.class, "a").get(mcWorld.getChunkProvider().playerChunkMap);
			return (RegionFileCache) ReflectionUtil.findField(IOWorker.class, "e").get(iow);
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// Goes through the legacy material-and-data form. The material is first turned into its legacy
	// form, paired with the data byte, and then mapped back to a modern material.
	@Override
	public Material getMaterialByData(final Material material, final byte data){
		final CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		return numbers.fromLegacy(new MaterialData(numbers.toLegacy(material), data));
	}

	@Override
	public void setBlockDataSafe(final Block block, final BlockData data, final boolean applyPhysics){
		((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	// An unparsable string gives null instead of an exception.
	@Override
	public BlockData parseBlockData(final String data){
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);
		}catch(final IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData getDefaultBlockData(final Material material){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(final Material material, final String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, state);
	}

	// Returns the full namespaced registry key of the data's block, for example "minecraft:stone".
	@Override
	public String getBlockDataName(final BlockData data){
		return IRegistry.BLOCK.getKey(((CraftBlockData) data).getState().getBlock()).toString();
	}

	// The argument must be a server EntityHuman. The watcher key is read from EntityHuman's static
	// field "bi", so null is passed as the receiver.
	@Override
	public void enableSkinLayers(final Object _entity){
		try{
			//noinspection unchecked
			final DataWatcherObject<Byte> dataWatcherObject = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bi").get(null);
			final EntityHuman entity = (EntityHuman) _entity;
			// Writes the byte 0b01111111 into that watcher entry.
			entity.getDataWatcher().set(dataWatcherObject, (byte) 0b01111111);
		}catch(final IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	// All slots go into one equipment packet. Each slot's getInternalIdV9 name must match an
	// EnumItemSlot constant, or valueOf throws.
	@Override
	public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> stacks){
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>> list = new ArrayList<>(stacks.size());

		for(final Map.Entry<HologramEquipment.Slot, ItemStack> entry : stacks.entrySet())
			list.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue())));

		return new Object[]{ new PacketPlayOutEntityEquipment(entityId, list) };
	}

	// Stores plugin data inside the meta's unhandled-tags map, under one compound named after the
	// plugin. Passing null for data deletes the key instead of storing it.
	@Override
	public void setMetaData(final ItemMeta meta, final String key, @Nullable final Tag<?> data){
		try{
			final Map<String, NBTBase> unhandledTags = getItemMetaTags(meta);

			if(data == null){
				// Returning null from computeIfPresent removes the plugin's compound from the map
				// once its last key is gone, so no empty compound is left behind.
				unhandledTags.computeIfPresent(getPluginName(), (namespace, tag) -> {
					((NBTTagCompound) tag).remove(key);
					return !((NBTTagCompound) tag).isEmpty() ? tag : null;
				});

			}else{
				NBTTagCompound tag = (NBTTagCompound) unhandledTags.get(getPluginName());

				if(tag == null){
					// replace the tag map with a mutable copy
					final Map<String, NBTBase> copy;
					// The meta's field is pointed at a new HashMap copy before the insert. Edits
					// to an existing plugin compound, by contrast, happen in place.
					PacketClassRegistry.unhandledTagsField.set(meta, copy = new HashMap<>(unhandledTags));
					copy.put(getPluginName(), tag = new NBTTagCompound());
				}

				tag.set(key, toNbt(data));
			}

		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	// Returns null when either the plugin's compound or the key is absent. Otherwise the value
	// goes through fromNbt, so types it does not map also come back as null.
	@Override
	public Tag<?> getMetaData(final ItemMeta meta, final String key){
		try{
			final NBTTagCompound tag = (NBTTagCompound) getItemMetaTags(meta).get(getPluginName());

			if(tag == null)
				return null;

			final NBTBase value = tag.get(key);

			if(value == null)
				return null;

			return fromNbt(value);
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// Any reflective failure is rethrown unchanged through sneakyRethrow, so callers see the
	// original exception without declaring it.
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getItemMetaTags(final ItemMeta meta){
		try{
			return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
		}catch(final Throwable t){
			throw sneakyRethrow(t);
		}
	}

	// Calls the collector's receive with the item entity and amount.
	@Override
	public void playPickupAnimation(final Entity collector, final Entity item, final int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) item).getHandle(), amount);
	}

	// i indexes the chunk's section array directly. A null section counts as empty; otherwise the
	// section's c() decides.
	@Override
	public boolean isSectionEmpty(final org.bukkit.World bukkitWorld, final int cx, final int cz, final int i){
		final ChunkSection c = ((CraftWorld) bukkitWorld).getHandle().getChunkAt(cx, cz).getSections()[i];
		return c == null || c.c();
	}

	// Parse errors become InvalidParameterException carrying the parser's message. A null parse
	// result gives an empty CompoundTag2.
	@Override
	public Tag<?> parseSnbt(final String tagData){
		try{
			final NBTTagCompound compound = MojangsonParser.parse(tagData);
			return compound != null ? fromNbt(compound) : new CompoundTag2();
		}catch(final CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	// The SNBT is merged into a server copy of the item. Existing keys are handled by the tag's a
	// method, or the parsed compound becomes the whole tag when there was none. A mirror of that
	// copy is returned, and a null copy or parse result returns the input item unchanged.
	@Override
	public ItemStack withItemData(final ItemStack bukkitItem, final String _data){
		try{
			final net.minecraft.server.v1_16_R2.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
			final NBTTagCompound nbt = MojangsonParser.parse(_data);

			if(nbt == null || item == null)
				return bukkitItem;

			if(item.getTag() != null)
				item.getTag().a(nbt);
			else
				item.setTag(nbt);

			return CraftItemStack.asCraftMirror(item);
		}catch(final CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	// Returns null for items with no server stack or no tag.
	@Override
	public String getItemData(final ItemStack bukkitItem){
		final net.minecraft.server.v1_16_R2.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
		return item != null && item.getTag() != null ? item.getTag().toString() : null;
	}

	// Returns null when the tag's type has no NBT mapping in toNbt.
	@Override
	public String toSnbt(final CompoundTag2 _tag){
		final NBTBase base = toNbt(_tag);
		return base != null ? base.toString() : null;
	}

	// setDirection sets the fireball's dir fields from the vector, and the motion is those fields
	// multiplied by speed. For example, dir fields (0.1, 0, 0) with speed 2 give motion (0.2, 0,
	// 0).
	@Override
	public void setFireballDirection(final Entity bukkitEntity, final Vector vector, final double speed){
		final EntityFireball fireball = ((CraftFireball) bukkitEntity).getHandle();
		fireball.setDirection(vector.getX(), vector.getY(), vector.getZ());
		// velocityChanged is set after the motion, so the new motion is flagged as changed.
		fireball.setMot(fireball.dirX * speed, fireball.dirY * speed, fireball.dirZ * speed);
		fireball.velocityChanged = true;
	}

	@Override
	public void setMotd(final String motd){
		MinecraftServer.getServer().setMotd(motd);
	}

	// Estimates a player's melee damage from the current attack cooldown, attribute damage,
	// enchantment bonus and the critical-hit conditions. The entity is neither hit nor changed.
	@Override
	public float getAttackDamage(final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		// The cooldown is sampled with 0.5F as the argument passed to getAttackCooldown.
		final float cooldown = entityPlayer.getAttackCooldown(0.5F);
		float damage = (float) entityPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float enchantmentDamage = EnchantmentManager.a(entityPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		// apply cooldown
		damage *= (0.2F + cooldown * cooldown * 0.8F);

		// apply cooldown to enchantment damage
		final float enchantmentTotalDamage = enchantmentDamage * cooldown;

		// Both parts zero or below means no damage at all.
		if(damage <= 0.0F && enchantmentTotalDamage <= 0.0F)
			return 0.0F;

		// apply critical
		boolean critical = cooldown > 0.9F;
		// A critical needs more than 0.9 cooldown, a positive fall distance, and the player to be
		// airborne, not climbing, not in water, not blind, not riding and not sprinting.
		critical &= entityPlayer.fallDistance > 0.0F && !entityPlayer.isOnGround() && !entityPlayer.isClimbing() && !entityPlayer.isInWater() && !entityPlayer.hasEffect(MobEffects.BLINDNESS) && !entityPlayer.isPassenger();
		critical &= !entityPlayer.isSprinting();

		// Worked example: attribute damage 7 with cooldown 1.0 gives 7 × (0.2 + 0.8) = 7. A
		// critical makes that 10.5, and a 1.25 enchantment bonus adds 1.25 for a total of 11.75.
		// At cooldown 0.5 the factor is 0.2 + 0.25 × 0.8 = 0.4, giving 2.8 plus 0.625, with no
		// critical.
		if(critical){
			damage *= 1.5F;
		}

		return damage + enchantmentTotalDamage; // take total damage
	}

	@Override
	@Nullable
	public Entity getEntityById(final org.bukkit.World world, final int entityId){
		final net.minecraft.server.v1_16_R2.Entity entity = ((CraftWorld) world).getHandle().getEntity(entityId);
		return entity != null ? entity.getBukkitEntity() : null;
	}

	// Computes the main-hand damage from the item's own attack-damage modifiers only, without a
	// player. The enchantment bonus against undefined creature types is added at the end.
	@Override
	public double getItemDamage(final ItemStack bukkitItem){
		final net.minecraft.server.v1_16_R2.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);

		Collection<AttributeModifier> collection = item.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE);
		// Without any attack-damage modifier the base stays at 1, so a plain item returns 1 plus
		// its enchantment bonus.
		double damage = 1;

		// Additions are summed onto a base of 1 first, then MULTIPLY_BASE, then MULTIPLY_TOTAL.
		// For example, one ADDITION of 6 gives d1 = 7; with no multipliers d0 = 7, which is passed
		// to the attribute's a method.
		if(!collection.isEmpty()){
			double d1 = 1;

			for(final AttributeModifier attributemodifier1 : collection){
				if(attributemodifier1.getOperation() == AttributeModifier.Operation.ADDITION){
					d1 += attributemodifier1.getAmount();
				}
			}

			// MULTIPLY_BASE adds d1 times its amount to d0. MULTIPLY_TOTAL then multiplies d0 by
			// (1 + amount).
			double d0;
			d0 = d1;

			for(final AttributeModifier attributemodifier2 : collection){
				if(attributemodifier2.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE){
					d0 += d1 * attributemodifier2.getAmount();
				}
			}

			for(final AttributeModifier attributemodifier3 : collection){
				if(attributemodifier3.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL){
					d0 *= 1 + attributemodifier3.getAmount();
				}
			}

			damage = GenericAttributes.ATTACK_DAMAGE.a(d0);
		}

		return damage + EnchantmentManager.a(item, EnumMonsterType.UNDEFINED);
	}

	// Writes straight into the command map's private knownCommands map. An existing command under
	// the same key is replaced.
	@Override
	public void registerCommand(final String key, final Command command){
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		knownCommands.put(key, command);
	}

	// Sends game-state kind l with value 1 when flight is on and 0 when it is off, to this player
	// only.
	@Override
	public void setFlightAllowed(final Player player, final boolean flight){
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, flight ? 1f : 0f));
	}

	// getBiome(int, int, int) is called through reflection. Any failure is wrapped in a
	// RuntimeException rather than printed.
	@Override
	public String getBiomeName(final org.bukkit.World world, final int x, final int y, final int z){
		try{
			final Keyed biome = (Keyed) org.bukkit.World.class.getMethod("getBiome", int.class, int.class, int.class).invoke(world, x, y, z);
			return biome.getKey().toString();
		}catch(final Exception e){
			throw new RuntimeException(e);
		}
	}

	// Expects "namespace:key", such as "minecraft:plains", which splits into two parts. Anything
	// with no colon or more than one colon, or a key not in the biome registry, returns without
	// changing anything.
	@Override
	public void setBiomeByName(final org.bukkit.World world, final int x, final int y, final int z, final String biomeName){
		final String[] parts = biomeName.split(":");

		if(parts.length != 2)
			return;

		final Biome biome = Registry.BIOME.get(new NamespacedKey(parts[0], parts[1]));

		if(biome == null)
			return;

		try{
			org.bukkit.World.class.getMethod("setBiome", int.class, int.class, int.class, Biome.class)
					.invoke(world, x, y, z, biome);
		}catch(final Exception e){
			throw new RuntimeException(e);
		}
	}

	// Only initializeGeneralTopics is overridden. It first fills the original map's topics, then
	// runs the callback, whose errors are printed and not propagated. Every other call acts on the
	// new SimpleHelpMap's own state, not the original's.
	@Override
	public HelpMap wrapHelpMap(final HelpMap original, final Runnable runnable){
		final SimpleHelpMap originalCopy = (SimpleHelpMap) original;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

			@Override
			public synchronized void initializeGeneralTopics(){
				originalCopy.initializeGeneralTopics();

				try{
					runnable.run();
				}catch(final Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	// Replaces the server's private helpMap field. Failures are printed and the old map stays.
	@Override
	public void setHelpMap(final HelpMap map){
		try{
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	// Creates the server entity from its registry key, like spawnEntity, but loads no NBT and does
	// not add it to the world.
	@Override
	public Object createNmsEntity(final EntityType type, final org.bukkit.World world){
		final EntityTypes<?> mcEntityType = IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName()));
		return mcEntityType.a(((CraftWorld) world).getHandle());
	}

	// Calls the entity's declared getSoundHurt with DamageSource.GENERIC and returns the sound's
	// registry key. A null sound or any reflective failure gives null.
	@Override
	@Nullable
	public String getHurtSoundName(final Entity bukkitEntity){
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();
		SoundEffect soundEffect;

		try{
			final Method m = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundHurt", DamageSource.class);
			soundEffect = (SoundEffect) m.invoke(entity, DamageSource.GENERIC);

			if(soundEffect == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(soundEffect).toString();
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// Same approach as getHurtSoundName, with the no-argument getSoundDeath.
	@Override
	@Nullable
	public String getDeathSoundName(final Entity bukkitEntity){
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();
		SoundEffect soundEffect;

		try{
			final Method m = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundDeath");
			soundEffect = (SoundEffect) m.invoke(entity);

			if(soundEffect == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(soundEffect).toString();
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// Removes only the first scheduled block tick found at the exact coordinates. It deletes the
	// entry from both the tick list and its companion hash set, so the two stay consistent, and
	// returns true. Returns false when nothing matches or reflection fails.
	@Override
	public boolean removeScheduledTick(final org.bukkit.World world, final int x, final int y, final int z){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();

		try{
			// nextTickList
			final Field f = ReflectionUtil.findField(TickListServer.class, "nextTickList");
			//noinspection unchecked
			final Iterable<NextTickListEntry<?>> list = (Iterable<NextTickListEntry<?>>) f.get(worldServer.getBlockTickList());
			final Set<?> hashSet = (Set<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash").get(worldServer.getBlockTickList());

			for(final Iterator<NextTickListEntry<?>> it = list.iterator(); it.hasNext(); ){
				final NextTickListEntry<?> entry = it.next();

				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
					it.remove();
					hashSet.remove(entry);
					return true;
				}
			}
		}catch(final Exception e){
			e.printStackTrace();
		}

		return false;
	}

	// Reads the server modifiers behind a Bukkit attribute instance via its "handle" field and
	// that object's set "d". Each modifier's UUID is collected into a set.
	@Override
	public Set<Object> getModifierTargets(final AttributeInstance attributeInstance){
		final Object _handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attributeInstance);
		final Set<AttributeModifier> mcModifiers = (Set<AttributeModifier>) ReflectionUtil.getFieldValue(AttributeModifiable.class, "d", _handle);

		return mcModifiers.stream()
				.map(mcModifier -> mcModifier.getUniqueId())
				.collect(Collectors.toSet());
	}

	// Exposes toNbt with an untyped result.
	@Override
	public Object toNbtValue(final Tag<?> v){
		return toNbt(v);
	}

	// The type parameter T is inferred as RuntimeException at the call site, and the cast is
	// erased, so the original Throwable is thrown unchanged without a checked declaration. The
	// RuntimeException return type lets callers write throw sneakyRethrow(t).
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
