/*
 * Connects the plugin's version-neutral calls to the v1_15_R1 CraftBukkit and server internals.
 * Each method casts Bukkit objects to their Craft types to reach the server-side handles, then
 * sends packets or edits entities, blocks, items and server registries directly. Private members
 * are reached through ReflectionUtil or java.lang.reflect, and many of those methods catch
 * failures, print the stack trace and fall back to null, false or doing nothing. wrapNbt and
 * unwrapNbt convert between server NBT tags and the plugin's NbtValue tree, and the block, item,
 * entity, meta and ability methods route their data through that pair. The scoreboard-team methods
 * build one packet and reuse it for every viewer.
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

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_15_R1.AttributeInstance;
import net.minecraft.server.v1_15_R1.AttributeModifier;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.BlockStateList;
import net.minecraft.server.v1_15_R1.ChatComponentText;
import net.minecraft.server.v1_15_R1.ChatMessage;
import net.minecraft.server.v1_15_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_15_R1.ChunkSection;
import net.minecraft.server.v1_15_R1.ContainerAccess;
import net.minecraft.server.v1_15_R1.ContainerAnvil;
import net.minecraft.server.v1_15_R1.Containers;
import net.minecraft.server.v1_15_R1.DamageSource;
import net.minecraft.server.v1_15_R1.DataWatcherObject;
import net.minecraft.server.v1_15_R1.DedicatedServer;
import net.minecraft.server.v1_15_R1.DimensionManager;
import net.minecraft.server.v1_15_R1.EnchantmentManager;
import net.minecraft.server.v1_15_R1.EntityFireball;
import net.minecraft.server.v1_15_R1.EntityHuman;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.EntityTameableAnimal;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.EnumGamemode;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.EnumMonsterType;
import net.minecraft.server.v1_15_R1.GenericAttributes;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.IBlockState;
import net.minecraft.server.v1_15_R1.IChunkLoader;
import net.minecraft.server.v1_15_R1.IOWorker;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.MinecraftKey;
import net.minecraft.server.v1_15_R1.MinecraftServer;
import net.minecraft.server.v1_15_R1.MobEffects;
import net.minecraft.server.v1_15_R1.MojangsonParser;
import net.minecraft.server.v1_15_R1.NBTBase;
import net.minecraft.server.v1_15_R1.NBTTagByte;
import net.minecraft.server.v1_15_R1.NBTTagByteArray;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NBTTagDouble;
import net.minecraft.server.v1_15_R1.NBTTagFloat;
import net.minecraft.server.v1_15_R1.NBTTagInt;
import net.minecraft.server.v1_15_R1.NBTTagIntArray;
import net.minecraft.server.v1_15_R1.NBTTagList;
import net.minecraft.server.v1_15_R1.NBTTagLong;
import net.minecraft.server.v1_15_R1.NBTTagLongArray;
import net.minecraft.server.v1_15_R1.NBTTagShort;
import net.minecraft.server.v1_15_R1.NBTTagString;
import net.minecraft.server.v1_15_R1.NavigationAbstract;
import net.minecraft.server.v1_15_R1.NextTickListEntry;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_15_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_15_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_15_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_15_R1.PathfinderGoalSit;
import net.minecraft.server.v1_15_R1.PlayerChunk;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;
import net.minecraft.server.v1_15_R1.PropertyManager;
import net.minecraft.server.v1_15_R1.RegionFileCache;
import net.minecraft.server.v1_15_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_15_R1.SoundEffect;
import net.minecraft.server.v1_15_R1.TickListServer;
import net.minecraft.server.v1_15_R1.TileEntity;
import net.minecraft.server.v1_15_R1.TileEntityEnderChest;
import net.minecraft.server.v1_15_R1.TileEntityLootable;
import net.minecraft.server.v1_15_R1.TileEntitySkull;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.World;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_15_R1.CraftServer;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_15_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftMagicNumbers;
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
 * Passes core straight to the ChunkAdapter constructor and keeps no fields of its own, so every
 * call works on the live objects passed in or reached through Bukkit.
 */
public class NMSAdapter extends ChunkAdapter {

	public NMSAdapter(int core){
		super(core);
	}

	/**
	 * Round-trips the entity's NBT: the handle's c fills a fresh compound, the tag is overwritten
	 * as an int 1 or 0 (never a byte), and that same compound, with the other keys c wrote, is
	 * handed to f.
	 */
	public void setNbtFlag(final Entity entity, final String tag, final boolean value){
		final net.minecraft.server.v1_15_R1.Entity handle = ((CraftEntity) entity).getHandle();

		// get tag
		final NBTTagCompound nbt = new NBTTagCompound();
		handle.c(nbt);

		// set value
		nbt.setInt(tag, value ? 1 : 0);

		// update entity
		handle.f(nbt);
	}

	/**
	 * Feeds a respawn client-command packet into the player's own connection handler as if the
	 * client had sent it, so the respawn needs no action from the client.
	 */
	@Override
	public void respawnPlayer(Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		entityPlayer.playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * Only mob handles work here: the cast to EntityInsentient throws ClassCastException for
	 * players and other non-mob entities.
	 */
	@Override
	public void moveEntityTo(Entity entity, Location to){
		final EntityInsentient entityInsentient = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final NavigationAbstract navigation = entityInsentient.getNavigation();

		// A null target calls the navigation's o(); any other target passes its x, y and z to
		// a(...) with 1.0 as the last argument.
		if(to == null)
			navigation.o();
		else
			navigation.a(to.getX(), to.getY(), to.getZ(), 1.0D);
	}

	/**
	 * Builds the packet from the player's current getPlayerTime value, the given time and false,
	 * and sends it to this player only; the world's own time is not touched here.
	 */
	@Override
	public void sendWorldTimePacket(Player player, long time){
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
				player.getPlayerTime(),
				time,
				false
		);
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		entityPlayer.playerConnection.sendPacket(packet);
	}

	/**
	 * Raw game-state packet with the caller's reason and value, sent to one player; sendGameMode
	 * and setFlyMode are fixed-reason uses of the same packet type.
	 */
	@Override
	public void sendGameStateChange(Player player, int reason, float value){
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(reason, value);
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		entityPlayer.playerConnection.sendPacket(packet);
	}

	@Override
	public void setTeamColor(final Collection<Player> players, final Collection<Player> viewers,
							 final ChatColor color){
		// Runs before the empty check, so viewers get the colour team prepared even when no member
		// packet follows.
		prepareColorTeam(viewers, color);

		if(players.isEmpty())
			return;

		// create packet
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// The packet's fields are set by name: a receives the team name, c a text component of the
		// colour code string, h the colour-stripped display names, and i the value 0; removeTeam
		// writes 1 into the same i field.
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getColorTeamName(color));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(color.toString()));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, NumberUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		// send packet
		for(Player viewer:viewers){
			// The one packet instance is sent unchanged to every viewer; an empty viewers
			// collection sends nothing.
			final EntityPlayer entityPlayer = ((CraftPlayer) viewer).getHandle();

			entityPlayer.playerConnection.sendPacket(packet);
		}
	}

	/**
	 * Same flow as setTeamColor for the hidden-name-tag team: prepareHiddenNameTagTeam always runs
	 * first, and when players is non-empty the packet carries NEVER's e value in field e instead
	 * of a colour.
	 */
	@Override
	public void hideTeamNameTags(final Collection<Player> players, final Collection<Player> viewers){
		prepareHiddenNameTagTeam(viewers);

		if(players.isEmpty())
			return;

		// create packet
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getHiddenNameTagTeamName());
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, NumberUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		// send packet
		for(Player viewer:viewers){
			final EntityPlayer entityPlayer = ((CraftPlayer) viewer).getHandle();

			entityPlayer.playerConnection.sendPacket(packet);
		}
	}

	/**
	 * Carries only the team name and the value 1 in field i, with no member list, and goes to each
	 * viewer.
	 */
	@Override
	public void removeTeam(final Collection<Player> viewers, final String team){
		// create packet
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, team);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		// send packet
		for(Player viewer:viewers){
			final EntityPlayer entityPlayer = ((CraftPlayer) viewer).getHandle();

			entityPlayer.playerConnection.sendPacket(packet);
		}
	}

	/**
	 * Only this player's client receives reason 3 with the mode number; the server-side game mode
	 * of the player is not changed.
	 */
	@Override
	public void sendGameMode(Player player, int gameMode){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(3, gameMode);

		entityPlayer.playerConnection.sendPacket(packet);
	}

	/**
	 * Shows target to the players in to with a different game mode while the server keeps the real
	 * one. The packet is first built from target's actual state and then rewritten in place.
	 */
	@Override
	public void updateGameMode(Player target, List<Player> to, int gameMode){
		final EntityPlayer entityTarget = ((CraftPlayer) target).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entityTarget);

		try{
			// overwrite the game mode inside the packet's entries
			final Field f = PacketPlayOutPlayerInfo.class.getDeclaredField("b"); // The "b" field is where the PlayerInfoData instances are stored
			f.setAccessible(true);

			for(Object playerInfo:(List) f.get(packet)){
				// Each entry's fields are searched by type, not name; only the first field of type
				// EnumGamemode is replaced with getById(gameMode), then the break moves on to the
				// next entry.
				for(Field infoF:playerInfo.getClass().getDeclaredFields())
					if(infoF.getType() == EnumGamemode.class){
						infoF.setAccessible(true);
						infoF.set(playerInfo, EnumGamemode.getById(gameMode));
						break;
					}
			}

		}catch(Exception e){
			// A reflection failure is only printed, and the loop below still sends the packet, now
			// holding target's real game mode.
			e.printStackTrace();
		}

		for(Player player:to){
			final EntityPlayer entity = ((CraftPlayer) player).getHandle();

			entity.playerConnection.sendPacket(packet);
		}
	}

	/**
	 * Opens an anvil window tied to no real block and returns its top inventory. Order matters:
	 * allocate the window id, build the container, swap its access object, seed slot 0, send the
	 * open packet, then make it the active container and register the player as slot listener.
	 */
	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final Location location = player.getLocation().clone();

		// create and set player's container
		final int windowID = entityPlayer.nextContainerCounter();
		// The anonymous subclass answers true from canUse for any player and replaces b with an
		// empty body.
		final ContainerAnvil container = new ContainerAnvil(windowID, entityPlayer.inventory) {

			@Override
			public boolean canUse(EntityHuman entityHuman){
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman){
			}
		};

		try{
			// The containerAccess field is replaced reflectively with an object pinned to where
			// the player stood at opening time, whose a(...) always yields Optional.empty(); on
			// failure the error is printed and the container keeps the access its constructor gave
			// it.
			final Field f = ContainerAnvil.class.getDeclaredField("containerAccess");
			f.setAccessible(true);

			f.set(container, new ContainerAccess() {

				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg0) {
					return Optional.empty();
				}

				@Override
				public World getWorld(){
					// World and position stay fixed even if the player moves, because location is
					// a clone taken when the GUI opened.
					return ((CraftWorld) location.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition(){
					return new BlockPosition(location.getX(), location.getY(), location.getZ());
				}
			});

		}catch( IllegalArgumentException|IllegalAccessException|NoSuchFieldException|SecurityException e){
			e.printStackTrace();
		}

		// set container window
		final Inventory topInv = container.getBukkitView().getTopInventory();

		// Slot 0 is seeded with a paper item whose display name is the GUI's default message
		// before the window reaches the client.
		topInv.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// send packet open container
		final PacketPlayOutOpenWindow packet = new net.minecraft.server.v1_15_R1.PacketPlayOutOpenWindow(windowID, Containers.ANVIL, new ChatMessage(gui.getTitle()));
		// windowID came from this player's nextContainerCounter, so the open packet and the
		// container share one id.
		entityPlayer.playerConnection.sendPacket(packet);

		// Only after the open packet does the container become the player's active container and
		// get the player as slot listener.
		entityPlayer.activeContainer = container;
		container.addSlotListener(entityPlayer);

		return topInv;
	}

	/**
	 * Calls PropertyManager.getString(String, String) reflectively on the dedicated server's
	 * properties with null as the second argument. Any failure, including a server that is not a
	 * DedicatedServer (the cast sits inside the try), prints the trace and returns null.
	 */
	@Override
	public String getServerProperty(final String key){
		try{
			final Method m = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			m.setAccessible(true);

			return (String) m.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), key, null);

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves an entity without calling Bukkit's teleport; dimension is read from the target world
	 * up front and used only for cross-world moves.
	 */
	@Override
	public void teleportWithoutEvent(final Entity entity, final Location location){
		final net.minecraft.server.v1_15_R1.DimensionManager dimension = ((CraftWorld) location.getWorld()).getHandle().getWorldProvider().getDimensionManager();

		if(entity instanceof CraftPlayer){
			final EntityPlayer entityPlayer = ((CraftPlayer) entity).getHandle();

			// Players in the same world use the connection's teleport; players in another world go
			// through the player list's moveToWorld with the target dimension and location.
			if(entity.getWorld().equals(location.getWorld()))
				entityPlayer.playerConnection.teleport(location);
			else
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(entityPlayer, dimension, true, location, true);

		}else{
			final net.minecraft.server.v1_15_R1.Entity entityFor = ((CraftEntity) entity).getHandle();

			// Same-world entities get position, yaw, pitch and head yaw set directly, then the
			// world's chunkCheck is run on them.
			if(location.getWorld().equals(entity.getWorld())){
				entityFor.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
				entityFor.setHeadRotation(location.getYaw());

				((WorldServer) entityFor.world).chunkCheck(entityFor);

			}else
				entityFor.teleportTo(dimension, new BlockPosition(location.getX(), location.getY(), location.getZ()));
		}
	}

	/**
	 * Takes Object so callers need no server types; a non-Packet argument fails with
	 * ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		entityPlayer.playerConnection.sendPacket((Packet<?>) packet);
	}

	/**
	 * Writes a new GameProfile with a random UUID, no name and a single "textures" property built
	 * without a signature into CraftSkull's profile field.
	 */
	@Override
	public void setSkullTexture(Skull skull, String texture){
		final CraftSkull craftSkull = (CraftSkull) skull;

		// make game profile
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
				profile.getProperties().put("textures", new Property("textures", texture));

		// set profile
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	/**
	 * Reads the server-side skull tile entity at the block's position rather than the Skull object
	 * itself. Null when the profile is null or has no textures; with several, the first in the
	 * collection's iteration order wins.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		final Block block = skull.getBlock();
		final TileEntitySkull nmsSkull = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));

		if(nmsSkull.gameProfile == null)
			return null;

		final Collection<Property> textures = nmsSkull.gameProfile.getProperties().get("textures");
		return textures.size() >= 1 ? textures.iterator().next().getValue() : null;
	}

	/**
	 * Same profile shape as setSkullTexture but with an explicit null signature, installed through
	 * CraftMetaSkull.setProfile found by class name; failures are printed and the meta is left as
	 * it was.
	 */
	@Override
	public void setSkullMetaTexture(SkullMeta meta, String texture){
		// make game profile
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
				profile.getProperties().put("textures", new Property("textures", texture, null));

		// set profile
		try{
			final Class<?> CLASS_CRAFTMETASKULL = Class.forName("org.bukkit.craftbukkit.v1_15_R1.inventory.CraftMetaSkull");
			final Method method_setProfile = ReflectionUtil.getAccessibleMethod(CLASS_CRAFTMETASKULL, "setProfile", GameProfile.class);

			method_setProfile.invoke(meta, profile);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			// getDeclaredField searches only meta's own runtime class, not its superclasses; a
			// missing field or access error is printed and null returned.
			final Field f_profile = meta.getClass().getDeclaredField("profile");
			f_profile.setAccessible(true);

			final GameProfile gameProfile = (GameProfile) f_profile.get(meta);

			if(gameProfile == null)
				return null;

			final Collection<Property> textures = gameProfile.getProperties().get("textures");

			return textures.size() >= 1 ? textures.iterator().next().getValue() : null;

		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Saves the full entity NBT into a fresh compound; the cast holds because wrapNbt turns a
	 * type-10 compound into a CompoundNbtValue.
	 */
	@Override
	public CompoundNbtValue saveEntityNbt(final Entity entity){
		final net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		return (CompoundNbtValue) wrapNbt(nmsEntity.save(new NBTTagCompound()));
	}

	/**
	 * Recursively converts a server tag into the plugin's NbtValue tree, picking the wrapper by
	 * type id and the matching cast per case. Ids without a case, such as 0, return null. Example:
	 * a compound holding a byte Count and a string id becomes a CompoundNbtValue with two
	 * EnchantTag entries, a ByteNbtValue and a StringNbtValue.
	 */
	private NbtValue<?> wrapNbt(NBTBase base){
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
				return new ByteArrayNbtValue(((NBTTagByteArray) base).getBytes());

			case 8:
				return new StringNbtValue(base.asString());

			case 9:{
				final NBTTagList nbtList = (NBTTagList) base;

				// Presized to the tag list's size, but children that wrap to null are dropped, so
				// the result can be shorter.
				final NbtList list = new NbtList(new ArrayList<>(nbtList.size()));

				for(int i=0; i<nbtList.size(); i++){
					final NbtValue<?> value = wrapNbt(nbtList.get(i));

					if(value != null)
						list.getValue().add(value);
				}

				return list;
			}

			case 10:{
				final NBTTagCompound nbtTag = (NBTTagCompound) base;

				// The deque gets e() as initial capacity; entries are added in getKeys() order as
				// EnchantTag pairs, skipping null results.
				final CompoundNbtValue result = new CompoundNbtValue(new ArrayDeque<>(nbtTag.e()));

				for(String key:nbtTag.getKeys()){
					final NbtValue<?> value = wrapNbt(nbtTag.get(key));

					if(value != null)
						result.getValue().add(new EnchantTag(key, value));
				}

				return result;
			}

			case 11:{
				final NBTTagIntArray nbtList = (NBTTagIntArray) base;

				return new IntArrayNbtValue(nbtList.getInts());
			}

			case 12:{
				final NBTTagLongArray nbtList = (NBTTagLongArray) base;

				return new LongArrayNbtValue(nbtList.getLongs());
			}
		}

		return null;
	}

	/**
	 * Inverse of wrapNbt, chosen by the plugin-side type enum; an unhandled type returns null and
	 * null children are skipped.
	 */
	@Override
	public NBTBase unwrapNbt(final NbtValue<?> nbt){
		switch(nbt.getType()){
			case BYTE:
				return NBTTagByte.a(((ByteNbtValue) nbt).getValue());

			case SHORT:
				return NBTTagShort.a(((ShortNbtValue) nbt).getValue());

			case INTEGER:
				return NBTTagInt.a(((IntNbtValue) nbt).getValue());

			case LONG:
				return NBTTagLong.a(((LongNbtValue) nbt).getValue());

			case FLOAT:
				return NBTTagFloat.a(((FloatNbtValue) nbt).getValue());

			case DOUBLE:
				return NBTTagDouble.a(((DoubleNbtValue) nbt).getValue());

			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayNbtValue) nbt).getValue());

			case STRING:
				return NBTTagString.a( ((StringNbtValue) nbt).getValue() );

			case BOOLEAN:
				// BOOLEAN has no server counterpart and is written as byte 1 or 0, so wrapping it
				// again yields a ByteNbtValue, not a boolean.
				return NBTTagByte.a(((NbtBoolean) nbt).getValue() ? (byte) 1 : (byte) 0);

			case COLLECTION:{
				final NbtList list = (NbtList) nbt;
				final NBTTagList result = new NBTTagList();

				for(NbtValue<?> entry:list.getValue()){
					final NBTBase base = unwrapNbt(entry);

					if(base != null)
						result.add(base);
				}

				return result;
			}

			case COLLECTION_FLAGS:{
				final CompoundNbtValue compound = (CompoundNbtValue) nbt;
				final NBTTagCompound result = new NBTTagCompound();

				for(EnchantTag entry:compound.getValue()){
					final NBTBase base = unwrapNbt(entry.getValue());

					if(base != null)
						result.set(entry.getKey(), base);
				}

				return result;
			}

			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayNbtValue) nbt).getValue());

			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayNbtValue) nbt).getValue());
		}

		return null;
	}

	/**
	 * Captures one block as up to three entries: "type" is the key part of the block's registry
	 * key, "hologram" the tile entity data, and "state" each block-state property name mapped to
	 * its value name as a string. applyBlockNbt reads the same three keys once this result is
	 * unwrapped to a server compound.
	 */
	@Override
	@Nullable
	public CompoundNbtValue serializeBlock(final Location location){
		final CompoundNbtValue result = new CompoundNbtValue();

		final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition blockPosition = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

		// store block type
		result.add(new EnchantTag("type", new StringNbtValue(IRegistry.BLOCK.getKey(nmsWorld.getType(blockPosition).getBlock()).getKey())));

		// store hologram data
		final TileEntity tileEntity = nmsWorld.getTileEntity(blockPosition);

		if(tileEntity != null){
			final NBTTagCompound nbt = tileEntity.save(new NBTTagCompound());

			// only store data if there is more than the x, y, z and id tags
			if(nbt.e() >= 5){ // the "e" method returns the size/count of the tag list
				// id and coordinates are stripped so the stored data is independent of position;
				// applyBlockNbt writes the target x, y and z back before loading.
				final CompoundNbtValue componentData = (CompoundNbtValue) wrapNbt(nbt);
					componentData.remove("id");
					componentData.remove("x");
					componentData.remove("y");
					componentData.remove("z");

				result.getValue().add(new EnchantTag("hologram", componentData));
			}
		}

		// store block data
		final CompoundNbtValue states = new CompoundNbtValue();

		// Each property's value goes through getStateValueName, so every state entry is stored as
		// a string and applyBlockNbt can parse it back.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> entry:nmsWorld.getType(blockPosition).getStateMap().entrySet()){
			final IBlockState key = entry.getKey();

			states.add(new EnchantTag(key.a(), new StringNbtValue(getStateValueName(key, entry.getValue()))));
		}

		if(states.getValue().size() >= 1)
			result.add(new EnchantTag("state", states));

		if(result.getValue().size() >= 1)
			return result;
		else
			return null;
	}

	/**
	 * The unchecked cast binds the wildcard value to the state's own type parameter so a(T)
	 * accepts it; the value always comes from the same entry of that state's map.
	 */
	private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> key, final Comparable<?> value){
		return key.a( (T) value );
	}

	/**
	 * Restores a block from the server-compound form of serializeBlock's output: nbt_ must be an
	 * NBTTagCompound whose "hologram", "state" and "type" entries, when present, are compound,
	 * compound and string. Without "type" the block stays and only tile entity data is applied.
	 */
	@Override
	public void applyBlockNbt(final Location location, final Object nbt_){
		final NBTTagCompound nbt = (NBTTagCompound) nbt_;
		final NBTTagCompound componentData = (NBTTagCompound) nbt.get("hologram");
		final NBTTagCompound blockData = (NBTTagCompound) nbt.get("state");
		final NBTTagString type = (NBTTagString) nbt.get("type");

		final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition blockPosition = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

		// set block & data
		if(type != null){
			final net.minecraft.server.v1_15_R1.Block block = IRegistry.BLOCK.get(new MinecraftKey(type.asString()));
			// Starts from the block's default data, so any state the stored data does not name
			// keeps its default.
			IBlockData blockState = block.getBlockData();

			if(blockData != null){
				final BlockStateList states = blockState.getBlock().getStates();

				// Only string tags (type id 8) are used; a null from states.a(key) or an empty
				// Optional from b skips the entry, so a stored property the block lacks is
				// ignored.
				for(final String key:blockData.getKeys()){
					final NBTBase nbtValue = blockData.get(key);
					if(nbtValue.getTypeId() != 8)
						continue;

					final IBlockState state = states.a(key);

					if(state != null){
						final Optional<Comparable<?>> value = state.b( nbtValue.asString() );

						if(value.isPresent())
							blockState = withBlockState(blockState, state, value.get());
					}
				}
			}

			final IBlockData oldData = nmsWorld.getType(blockPosition);

			// The old tile entity is removed first so the new block starts without it; notify runs
			// only when setTypeAndData returns true, using oldData captured before the write and
			// the flag values 1042 and 3.
			nmsWorld.removeTileEntity(blockPosition);

			if(nmsWorld.setTypeAndData(blockPosition, blockState, 1042))
				nmsWorld.getMinecraftWorld().notify(blockPosition, oldData, blockState, 3);
		}

		// set hologram data
		if(componentData != null){
			// Looks up the tile entity present after the block was set; if there is none, the data
			// is dropped. componentData is modified in place with the target coordinates before
			// loading.
			final TileEntity tileEntity = nmsWorld.getTileEntity(blockPosition);

			if(tileEntity != null){
				componentData.setInt("x", location.getBlockX());
				componentData.setInt("y", location.getBlockY());
				componentData.setInt("z", location.getBlockZ());

				tileEntity.load(componentData);
			}
		}
	}

	/**
	 * Binds key and value to one type T so IBlockData.set accepts them; the caller passes a value
	 * that state.b produced for that same state.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData data, final Object key, final Object value){
		return data.set((IBlockState<T>) key, (T) value);
	}

	/**
	 * Builds the entity from the registry key given by type.getName(), applies the NBT through f
	 * before addEntity, and returns its Bukkit view; nbtCompound must be an NBTTagCompound.
	 * createEntity stops before addEntity.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object nbtCompound){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();

		final net.minecraft.server.v1_15_R1.EntityTypes<?> nmsType = IRegistry.ENTITY_TYPE.get( new MinecraftKey(type.getName()) );
		final net.minecraft.server.v1_15_R1.Entity nmsEntity = nmsType.a(worldServer);

		nmsEntity.f((NBTTagCompound) nbtCompound);
		worldServer.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	/**
	 * Sets facing and head or foot part on this one block only; the other bed half is not touched.
	 * false is passed as setBlockData's second argument, the physics flag.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setBedFacing(Block block, BlockFace direction, boolean headPart){
		final CraftBlock craftBlock = (CraftBlock) block;

		// get block data
		final CraftBed data = (CraftBed) craftBlock.getBlockData();
		data.setFacing(direction);
		data.setPart(headPart ? Bed.Part.HEAD : Bed.Part.FOOT);

		// set
		craftBlock.setBlockData(data, false);
	}

	/**
	 * Swaps the pet's sit goal for a subclass whose a() returns false: the old goal is passed to
	 * goalSelector.a, the new one added with a(2, betterSit), and goalSit is pointed at it.
	 * Failures are printed.
	 */
	@Override
	public void setPetSitting(Entity entity){
		final EntityTameableAnimal craftEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit betterSit = new PathfinderGoalSit(craftEntity) {

			@Override
			public boolean a(){
				return false;
			}
		};

		// remove old sit goal & add new custom sit goal
		try{
			final Field f = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit vanillaSit = (PathfinderGoalSit) f.get(craftEntity);

			craftEntity.goalSelector.a(vanillaSit);
			craftEntity.goalSelector.a(2, betterSit);

			// let the entity refer to the custom sit goal
			f.set(craftEntity, betterSit);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null when the profile has no properties or no "textures"; otherwise the first textures
	 * property's value and signature, each turned into bytes with String.getBytes() and the
	 * platform default charset.
	 */
	@Override
	public SkinData2 getSkinTextures(final Player player){
		final CraftPlayer player0 = (CraftPlayer) player;
		final GameProfile profile = player0.getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;
		else{
			final Property property = textures.iterator().next();

			return new SkinData2(property.getValue().getBytes(), property.getSignature().getBytes());
		}
	}

	/**
	 * x and z are chunk coordinates since they go straight into ChunkCoordIntPair. The players
	 * that the chunk map's a(pair, false) yields are turned into Bukkit players; any exception
	 * prints and returns null rather than an empty list.
	 */
	@Override
	@Nullable
	public List<Player> getChunkViewers(final org.bukkit.World world, final int x, final int z){
		try{
			final CraftWorld craftWorld = (CraftWorld) world;
			final PlayerChunkMap holder = craftWorld.getHandle().getChunkProvider().playerChunkMap;

			final ArrayList<Player> result = new ArrayList<>();
			holder.a(new ChunkCoordIntPair(x, z), false).forEach(e -> result.add(e.getBukkitEntity()));
			return result;

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Snapshots every attribute instance in the map's a() collection with name, base value and
	 * each modifier's uuid, name, amount and operation.
	 */
	@Override
	public List<AttributeData> getAttributeSnapshots(final Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();

		final Collection<AttributeInstance> attributes = entity.getAttributeMap().a();
		final List<AttributeData> result = new ArrayList<>(attributes.size());

		for(AttributeInstance attribute:attributes){
			final String key = attribute.getAttribute().getName();
			final double base = attribute.getBaseValue();
			final Collection<AttributeModifier> modifiers = attribute.getModifiers();

			final List<AttributeData.Modifier2> resultModifiers = new ArrayList<>(modifiers.size());

			for(AttributeModifier modifier:modifiers){
				final UUID modifierUuid = modifier.getUniqueId();
				final String modifierKey = modifier.getName();
				final double modifierAmount = modifier.getAmount();
				final int modifierOperation = modifier.getOperation().a();

				// The operation index from a() picks Modifier2.Operation.values() by position, so
				// both enums must list operations in the same order; e.g. index 2 maps to the
				// third constant.
				resultModifiers.add(new AttributeData.Modifier2(modifierUuid, modifierKey, modifierAmount, AttributeData.Modifier2.Operation.values()[modifierOperation]));
			}

			result.add(new AttributeData(key,base, resultModifiers));
		}

		return result;
	}

	/**
	 * Null when asNMSCopy gives null; otherwise the saved item compound, wrapped, with the cast
	 * holding as in saveEntityNbt.
	 */
	@Override
	public CompoundNbtValue itemToNbt(ItemStack item){
		final net.minecraft.server.v1_15_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item);

		return nmsCopy != null ?
				(CompoundNbtValue) wrapNbt(nmsCopy.save(new NBTTagCompound())) :
				null;
	}

	/**
	 * Reverse of itemToNbt: the value is unwrapped to a server compound, read by the server
	 * ItemStack's static a, and converted to a Bukkit copy.
	 */
	@Override
	public ItemStack nbtToItem(CompoundNbtValue nbt){
		return CraftItemStack.asBukkitCopy( net.minecraft.server.v1_15_R1.ItemStack
				.a( (NBTTagCompound) unwrapNbt(nbt) ) );
	}

	/**
	 * The abilities object writes itself under a nested "abilities" key of a fresh compound
	 * through a(nbt); only that inner compound is returned.
	 */
	@Override
	public CompoundNbtValue getAbilities(Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();

		final NBTTagCompound nbt = new NBTTagCompound();
		entity.abilities.a(nbt);

		return ((CompoundNbtValue) wrapNbt(nbt))
				.get("abilities")
				.as(CompoundNbtValue.class);
	}

	/**
	 * Wraps the given compound back under "abilities" to rebuild the shape getAbilities read,
	 * hands it to b, then calls updateAbilities on the player.
	 */
	@Override
	public void setAbilities(Player player, CompoundNbtValue abilities){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();

		final NBTTagCompound nbt = new NBTTagCompound();
			nbt.set("abilities", unwrapNbt(abilities));

		entity.abilities.b(nbt);

		entity.updateAbilities();
	}

	/**
	 * The combat tracker's current death message as a plain string.
	 */
	@Override
	public String getDeathMessage(Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		return entity.combatTracker.getDeathMessage().getString();
	}

	/**
	 * Calls movePlayer on the chunk map twice: once with the raw position shifted 1000 blocks on x
	 * and z, once with it restored; y never changes. Example: at (10, 64, -20) the player is
	 * briefly placed at (1010, 64, 980).
	 */
	@Override
	public void refreshChunks(final Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();

		final WorldServer worldServer = ((CraftPlayer) player).getHandle().getWorldServer();

		// move player out of view range
		final double oldX = handle.locX(), oldY = handle.locY(), oldZ = handle.locZ();
		final double newX = oldX + 1000D, newZ = oldZ + 1000D;

		handle.setPositionRaw(newX, oldY, newZ);

		worldServer.getChunkProvider().playerChunkMap.movePlayer(handle);

		// move player back
		handle.setPositionRaw(oldX, oldY, oldZ);

		worldServer.getChunkProvider().playerChunkMap.movePlayer(handle);
	}

	@Override
	public BlockData getBlockData3(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	/**
	 * Two reflective reads: field a of IChunkLoader on the chunk map, then field e of IOWorker on
	 * the object found there; any failure prints and returns null.
	 */
	private RegionFileCache getRegionFileCache(final WorldServer world){
		try{
			// get chunk loader
			final Field playerChunkMap_loader_f = ReflectionUtil.getAccessibleField(IChunkLoader.class, "a");
			final Object loader = playerChunkMap_loader_f.get(world.getChunkProvider().playerChunkMap);

			// get cached region files
			final Field iworker_e_f = ReflectionUtil.getAccessibleField(IOWorker.class, "e");
			return (RegionFileCache) iworker_e_f.get(loader);

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts type to its legacy material, pairs it with the data byte, and converts back, so the
	 * result depends on both inputs.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Material getLegacyMaterial(final Material type, final byte data){
		return CraftMagicNumbers.INSTANCE.fromLegacy( new MaterialData( CraftMagicNumbers.INSTANCE.toLegacy(type), data ) );
	}

	/**
	 * Drives the container's open path at (x, y, z) with no real player: ender chests get d(),
	 * other lootable containers startOpen with a viewer from findViewer. A missing tile entity or
	 * another tile type does nothing. closeChest mirrors this with f() and closeContainer.
	 */
	@Override
	public void openChest(final org.bukkit.World world_, final int x, final int y, final int z){
		final World world = ((CraftWorld) world_).getHandle();
		final TileEntity tileEntity =  world.getTileEntity(new BlockPosition(x, y, z));

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).d();

		else if(tileEntity instanceof TileEntityLootable)
			((TileEntityLootable) tileEntity).startOpen(findViewer(tileEntity.getWorld()));
	}

	@Override
	public void closeChest(final org.bukkit.World world_, final int x, final int y, final int z){
		final World world = ((CraftWorld) world_).getHandle();
		final TileEntity tileEntity =  world.getTileEntity(new BlockPosition(x, y, z));

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).f();

		else if(tileEntity instanceof TileEntityLootable)
			((TileEntityLootable) tileEntity).closeContainer(findViewer(tileEntity.getWorld()));
	}

	/**
	 * The first online player not in spectator mode, from any world; with none, a throwaway
	 * EntityHuman in the given world with a random UUID that reports neither spectator nor
	 * creative.
	 */
	private EntityHuman findViewer(final World world){
		for(Player player:Bukkit.getOnlinePlayers()){
			if(player.getGameMode() == GameMode.SPECTATOR)
				continue;

			return ((CraftPlayer) player).getHandle();
		}

		return new EntityHuman(world, new GameProfile(UUID.randomUUID(), "asd")){

			@Override
			public boolean isSpectator(){ return false; }

			@Override
			public boolean isCreative(){ return false; }
		};
	}

	/**
	 * lightUpdate goes to CraftBlock.setBlockData as its second argument.
	 */
	@Override
	public void setBlockData3(Block block, BlockData blockData, boolean lightUpdate){
		((CraftBlock) block).setBlockData(blockData, lightUpdate);
	}

	/**
	 * Strings the server rejects with IllegalArgumentException return null instead of throwing.
	 */
	@Override
	public BlockData createBlockDataFromString(final String blockData){
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(blockData);

		}catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData createBlockDataFromMaterial(final Material type){
		return ((CraftServer) Bukkit.getServer()).createBlockData(type);

	}

	@Override
	public BlockData createBlockDataWithState(final Material type, final String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(type, state);
	}

	/**
	 * Returns only the block's namespaced registry key, so state properties are not in the string;
	 * two stairs with different facings give the same result.
	 */
	@Override
	public String getBlockDataString(final BlockData block){
		final net.minecraft.server.v1_15_R1.Block nmsBlock = ((CraftBlockData) block).getState().getBlock();

		return IRegistry.BLOCK.getKey(nmsBlock).toString();
	}

	/**
	 * entity must be an EntityHuman. The static DataWatcherObject in EntityHuman's field bq is
	 * read with get(null), and the entity's byte for it is set to 0b01111111, the low seven bits
	 * on.
	 */
	@Override
	public void setAllEntityFlags(final Object entity){
		try{
			final Field f = ReflectionUtil.getAccessibleField(EntityHuman.class, "bq");
			final DataWatcherObject<Byte> obj = (DataWatcherObject<Byte>) f.get(null);

			((EntityHuman) entity).getDataWatcher().set(obj, (byte) 0b01111111);

		}catch(IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Stores the value in a sub-compound of the meta's unhandled-tag map, keyed by
	 * getCustomNbtKey(), which computeIfAbsent creates on first write. The cast fails if that key
	 * already holds another tag type; all failures are printed.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setMetaNbt(ItemMeta meta, String key, NbtValue<?> nbt){
		try{
			final Map<String, NBTBase> tagMap = getMetaTagMap(meta);
			final NBTTagCompound compound_ = (NBTTagCompound) tagMap.computeIfAbsent(getCustomNbtKey(), m -> new NBTTagCompound());

			compound_.set(key, unwrapNbt(nbt));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null when the meta has no custom sub-compound, when key is absent, or when reading fails;
	 * otherwise the wrapped value.
	 */
	@Override
	public NbtValue<?> getMetaNbt(ItemMeta meta, String key){
		try{
			final Map<String, NBTBase> tagMap = getMetaTagMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) tagMap.get(getCustomNbtKey());

			if(compound == null)
				return null;

			final NBTBase base = compound.get(key);

			if(base == null)
				return null;
			else
				return wrapNbt(base);

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The field value is the meta's own map, so writes through it change the meta directly.
	 */
	private Map<String, NBTBase> getMetaTagMap(final ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	/**
	 * receipt must be a living entity; receive gets the item handle and count.
	 */
	@Override
	public void pickUpEntity(Entity receipt, Entity item, int count){
		((EntityLiving) ((CraftEntity) receipt).getHandle()).receive(((CraftEntity) item).getHandle(), count);
	}

	/**
	 * section indexes the chunk's section array directly, so an index outside it throws. A null
	 * section counts as empty; otherwise c() decides.
	 */
	@Override
	public boolean isSectionEmpty(org.bukkit.World world_, int x, int z, int section){
		final World world = ((CraftWorld) world_).getHandle();
		final net.minecraft.server.v1_15_R1.Chunk chunk = world.getChunkAt(x, z);
		final ChunkSection chunkSec = chunk.getSections()[section];

		return chunkSec == null || chunkSec.c();
	}

	/**
	 * Syntax errors become InvalidParameterException with the parser's message; a null parse
	 * result gives an empty CompoundNbtValue.
	 */
	@Override
	public NbtValue<?> parseNbtString(String nbt){
		try{
			final NBTTagCompound tag = MojangsonParser.parse(nbt);

			return tag != null ? wrapNbt(tag) : new CompoundNbtValue();

		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack mergeItemNbt(final org.bukkit.inventory.ItemStack item, final String nbt){
		try{
			// get nmsItem
			final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

			// parse & merge nbt string
			final NBTTagCompound tag = MojangsonParser.parse(nbt);

			if(tag == null)
				return item;

			// Merges into the item's existing tag through a(tag), or installs the parsed tag whole
			// when the item has none; the return is a Craft mirror around nmsItem, and a null
			// parse returns the input item.
			if(nmsItem.getTag() != null)
				nmsItem.getTag().a(tag);
			else
				nmsItem.setTag( tag );

			// return modified item
			return CraftItemStack.asCraftMirror(nmsItem);

		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Null for items without a tag or when asNMSCopy yields null; otherwise the tag's toString
	 * form.
	 */
	@Override
	public String getItemNbtString(ItemStack item){
		// get nmsItem
		final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		if(nmsItem == null)
			return null;

		if(nmsItem.getTag() != null)
			return nmsItem.getTag().toString();
		else
			return null;
	}

	@Override
	public String nbtToString(CompoundNbtValue nbt){
		final NBTBase tag = unwrapNbt(nbt);
		return tag != null ? tag.toString() : null;
	}

	/**
	 * Sets the fireball's dir fields to the unit direction times power times 0.1; the factor 10
	 * cancels in the normalization. Example: direction (0, 3, 4), power 2: components 0, 30, 40,
	 * d3 = 50, so dirX, dirY, dirZ = 0, 0.12, 0.16. A zero direction makes d3 zero and the
	 * divisions give NaN.
	 */
	@Override
	public void setFireballDirection(Entity entity, Vector direction, double power){
		final EntityFireball craftPlayer = ((CraftFireball) entity).getHandle();
		final double acceleration = 0.1D;

		double d0 = direction.getX() * 10;
		double d1 = direction.getY() * 10;
		double d2 = direction.getZ() * 10;
		double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
		craftPlayer.dirX = d0 / d3 * power * acceleration;
		craftPlayer.dirY = d1 / d3 * power * acceleration;
		craftPlayer.dirZ = d2 / d3 * power * acceleration;
	}

	@Override
	public void setMotd8(String motd){
		MinecraftServer.getServer().setMotd(motd);
	}

	/**
	 * Estimates the main-hand hit against an undefined creature type from the charge s(0.5F)
	 * returns, the attack-damage attribute and the enchantment bonus. The base part scales by 0.2
	 * + 0.8·charge², the enchantment part linearly. Example: base 7, enchant 1.25, charge 0.5: 7 ×
	 * 0.4 = 2.8 plus 0.625 = 3.425.
	 */
	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer craftPlayer = ((CraftPlayer) player).getHandle();
		final float charge = craftPlayer.s(0.5F);
		final float baseDamage = (float) craftPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float enchantDamage = EnchantmentManager.a(craftPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		final float baseDamageMultiplied = baseDamage * (0.2F + charge * charge * 0.8F);
		final float enchantDamageMultiplied = enchantDamage * charge;

		// Zero when both parts are non-positive. A critical hit needs charge above 0.9, a positive
		// fall distance, not on ground, and not climbing, in water, blinded, a passenger or
		// sprinting; it multiplies only the base part by 1.5, e.g. charge 1, base 7, enchant 1.25
		// gives 10.5 + 1.25 = 11.75.
		if(baseDamageMultiplied <= 0.0F && enchantDamageMultiplied <= 0.0F)
			return 0.0F;

		// critical hit
		if(charge > 0.9F && craftPlayer.fallDistance > 0.0F
				&& !craftPlayer.onGround && !craftPlayer.isClimbing() && !craftPlayer.isInWater()
				&& !craftPlayer.hasEffect(MobEffects.BLINDNESS) && !craftPlayer.isPassenger() && !craftPlayer.isSprinting())
			return baseDamageMultiplied * 1.5F + enchantDamageMultiplied;

		else
			return baseDamageMultiplied + enchantDamageMultiplied;
	}

	/**
	 * Null when the world has no entity with that id.
	 */
	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int entityId){
		final net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(entityId);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	/**
	 * One equipment packet per map entry, in the map's iteration order, returned as Object so
	 * callers need no server types.
	 */
	@Override
	public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> items){
		final Object[] result = new Object[items.size()];

		int i = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:items.entrySet()){
			// The slot maps by the name getInternalIdV9 returns; valueOf throws
			// IllegalArgumentException when no EnumItemSlot has that name.
			final EnumItemSlot nmsSlot = EnumItemSlot.valueOf(entry.getKey().getInternalIdV9());
			final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(entry.getValue());

			result[i++] = new PacketPlayOutEntityEquipment(entityId, nmsSlot, nmsItem);
		}

		return result;
	}

	/**
	 * True only when all three checks pass; any exception prints and returns false. The int cast
	 * truncates toward zero before the shift: x = 37.9 gives 37 >> 4 = 2, while x = -0.5 gives 0,
	 * chunk 0 rather than -1.
	 */
	@Override
	public boolean isSpawnVisible(final Player player, final org.bukkit.World world_, final EntityType entityType, final double x, final double y, final double z){
		try{
			final int chunkX = ((int) x) >> 4;
			final int chunkZ = ((int) z) >> 4;

			final WorldServer world = ((CraftWorld) world_).getHandle();
			final PlayerChunkMap holder = world.getChunkProvider().playerChunkMap;

			final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

			final EntityTypes<?> nmsEntityType = EntityTypes.a(entityType.getKey().toString()).get();
			// dist is what d returns for the player's position and the spawn point; only its x and
			// z are compared below.
			final Vec3D dist = new Vec3D(nmsPlayer.locX(), nmsPlayer.locY(), nmsPlayer.locZ())
					.d( new Vec3D(x, y, z) );

			// 1. check if within range
			final int range = nmsEntityType.getChunkRange() * 16;
			final int viewDistance = world.spigotConfig.viewDistance;
			// limit is the smaller of the type's chunk range in blocks and one chunk less than the
			// view distance; chunk range 10 and view distance 8 give min(160, 112) = 112.
			final int limit = Math.min(range, (viewDistance - 1) * 16);

			if(!(dist.x >= -limit && dist.x <= limit && dist.z >= -limit && dist.z <= limit))
				return false;

			// 2. get chunk status for the chunk in which the spawn event is within
			final ChunkCoordIntPair chunkPair = new ChunkCoordIntPair(chunkX, chunkZ);
			// getVisibleChunk(long) is called with chunkPair.pair(); no holder, or a holder
			// without a chunk, means not visible.
			final PlayerChunk chunkHolder = (PlayerChunk) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "getVisibleChunk", long.class)
					.invoke(holder, chunkPair.pair());

			if(chunkHolder == null || chunkHolder.getChunk() == null)
				return false;

			// 3. check if the chunk is within the player's view distance
			final int chunkDist = (int) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", ChunkCoordIntPair.class, EntityPlayer.class, boolean.class)
				.invoke(holder, chunkPair, nmsPlayer, false);

			// The chunk distance from the map's b(pair, player, false) is compared with the full
			// view distance, while the range check used viewDistance - 1.
			if(chunkDist > viewDistance)
				return false;

			return true;

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Main-hand damage from the item's own ATTACK_DAMAGE modifiers in three passes from 1.0:
	 * additions, then MULTIPLY_BASE on that sum, then MULTIPLY_TOTAL; the total goes through
	 * ATTACK_DAMAGE.a, then enchantment damage is added. Example: +6, base 0.5, total 0.1 give 7,
	 * 10.5, then 11.55. No modifiers keeps 1.0 plus enchantment damage.
	 */
	@Override
	public double getItemDamage(ItemStack item){
		final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final Collection<AttributeModifier> attributeModifiers = nmsItem.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		double baseDamage = 1.0D;

		if(!attributeModifiers.isEmpty()){
			double addedDamage = 1.0D;

			for(AttributeModifier modifier:attributeModifiers)
				if(modifier.getOperation() == AttributeModifier.Operation.ADDITION)
					addedDamage += modifier.getAmount();

			double value = addedDamage;

			for(AttributeModifier modifier:attributeModifiers)
				if(modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
					value += addedDamage * modifier.getAmount();

			for(AttributeModifier modifier:attributeModifiers)
				if(modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
					value *= 1D + modifier.getAmount();

			baseDamage = GenericAttributes.ATTACK_DAMAGE.a(value);
		}

		baseDamage += EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);

		return baseDamage;
	}

	/**
	 * Writes command straight into SimpleCommandMap's knownCommands, replacing any command already
	 * under name; only name itself is mapped, with no aliases.
	 */
	@Override
	public void registerCommand(final String name, final Command command){
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);
			knownCommands.put(name, command);
	}

	/**
	 * Game-state reason 11 with value 1 or 0, sent to this player only.
	 */
	@Override
	public void setFlyMode(Player player, boolean enable){
		sendPacket(player, new PacketPlayOutGameStateChange(11, enable ? 1.f : 0f));
	}

	/**
	 * World.getBiome(int, int, int) is looked up reflectively at call time and its result treated
	 * as Keyed; any failure, a missing method included, is rethrown inside a RuntimeException.
	 */
	@Override
	public String getBiomeKey(final org.bukkit.World world, final int x, final int y, final int z){
		try{
			final Keyed biomeKeyed = (Keyed) org.bukkit.World.class.getMethod("getBiome", int.class, int.class, int.class)
					.invoke(world, x, y, z);

			return biomeKeyed.getKey().toString();

		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * key must split on ':' into exactly two parts, e.g. "minecraft:plains" gives namespace
	 * "minecraft" and key "plains"; one part, three parts or a key the biome registry lacks
	 * returns with no change. Reflective setter failures are rethrown as RuntimeException.
	 */
	@Override
	public void setBiomeByKey(final org.bukkit.World world, final int x, final int y, final int z, final String key){
		final String[] parts = key.split(":");

		if(parts.length != 2)
			return;

		final Biome biome = Registry.BIOME.get(new NamespacedKey(parts[0], parts[1]));

		if(biome == null)
			return;

		try{
			org.bukkit.World.class.getMethod("setBiome", int.class, int.class, int.class, Biome.class)
					.invoke(world, x, y, z, biome);

		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a fresh SimpleHelpMap for the current server; it has no effect until installed with
	 * setHelpMap.
	 */
	@Override
	public HelpMap wrapHelpMap(final HelpMap map_, final Runnable callback){
		final SimpleHelpMap map = (SimpleHelpMap) map_;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

			// The new map builds its own general topics, then the callback runs. A failing callback is printed, so topic initialisation still finishes.
			@Override
			public synchronized void initializeGeneralTopics(){
				super.initializeGeneralTopics();

				try{
					callback.run();

				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Replaces the server's helpMap field with newMap by reflection; on failure the error is
	 * printed and the old map stays.
	 */
	@Override
	public void setHelpMap(HelpMap newMap){
		try{
			final Field craftServerHelpMapField = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");

			craftServerHelpMapField.set(Bukkit.getServer(), newMap);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates the server entity for type's registry name without adding it to the world and
	 * returns the raw server object.
	 */
	@Override
	public Object createEntity(final EntityType type, final org.bukkit.World world){
		final net.minecraft.server.v1_15_R1.EntityTypes<?> nmsType = IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName()));
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		return nmsType.a(nmsWorld);
	}

	/**
	 * Calls getSoundHurt with a generic damage source and returns the sound's registry key string;
	 * null when there is no sound or reflection fails, the latter printed.
	 */
	@Override
	@Nullable
	public String getHurtSound(final Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			final Method m = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundHurt", DamageSource.class);
			final SoundEffect sound = (SoundEffect) m.invoke(nmsEntity, DamageSource.GENERIC);

			if(sound == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(sound).toString();

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same as getHurtSound, using the argument-less getSoundDeath.
	 */
	@Override
	@Nullable
	public String getDeathSound(final Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			final Method m = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundDeath");
			final SoundEffect sound = (SoundEffect) m.invoke(nmsEntity);

			if(sound == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(sound).toString();

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes the first scheduled block tick whose entry.a coordinates equal (x, y, z) and returns
	 * true; false when none matches or reflection fails.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean removeScheduledTick(final org.bukkit.World bukkitWorld, final int x, final int y, final int z){
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();

		try{
			final Field f = ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickList");
			final Iterable<NextTickListEntry<?>> list = (Iterable<NextTickListEntry<?>>) f.get(nmsWorld.getBlockTickList());

			for(Iterator<NextTickListEntry<?>> it=list.iterator(); it.hasNext();){
				final NextTickListEntry<?> entry = it.next();

				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
					// The entry leaves nextTickList through the iterator and is also removed from
					// nextTickListHash, keeping the two collections in step; later entries at the
					// same position stay scheduled.
					it.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickListHash").get(nmsWorld.getBlockTickList())).remove(entry);
					return true;
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}
}
