/*
 * Bridges the plugin's version-neutral adapter calls to the Minecraft server internals and
 * CraftBukkit classes imported below, so callers never touch those types directly. Most methods
 * unwrap a Bukkit object to its server handle, then either build and send a packet or read and
 * write that object's data. Private fields and methods that the server does not expose are reached
 * by reflection, and most of those failures are printed rather than thrown. NBT data moves through
 * the private convertFromNbt and the public convertToNbt, which translate between the server's tag
 * classes and the plugin's own NbtBase values. Block, item, entity, ability and item-meta storage
 * all use that one conversion pair.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_16_R2.AttributeModifier;
import net.minecraft.server.v1_16_R2.BlockPosition;
import net.minecraft.server.v1_16_R2.BlockStateList;
import net.minecraft.server.v1_16_R2.ChatComponentText;
import net.minecraft.server.v1_16_R2.ChatMessage;
import net.minecraft.server.v1_16_R2.Chunk;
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
import net.minecraft.server.v1_16_R2.EntityHuman;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.EntityTameableAnimal;
import net.minecraft.server.v1_16_R2.EntityTypes;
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
import net.minecraft.server.v1_16_R2.PathfinderGoal;
import net.minecraft.server.v1_16_R2.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R2.PathfinderGoalSit;
import net.minecraft.server.v1_16_R2.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R2.PlayerChunk;
import net.minecraft.server.v1_16_R2.PlayerChunkMap;
import net.minecraft.server.v1_16_R2.PropertyManager;
import net.minecraft.server.v1_16_R2.RegionFileCache;
import net.minecraft.server.v1_16_R2.ScoreboardTeamBase;
import net.minecraft.server.v1_16_R2.SoundEffect;
import net.minecraft.server.v1_16_R2.TickListServer;
import net.minecraft.server.v1_16_R2.TileEntity;
import net.minecraft.server.v1_16_R2.TileEntitySkull;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.World;
import net.minecraft.server.v1_16_R2.WorldServer;

import org.bukkit.Bukkit;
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
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_16_R2.CraftServer;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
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
 * Each override casts its Bukkit arguments to the matching CraftBukkit class, so it only works
 * when those objects come from this server implementation.
 */
public class NmsAdapter extends VersionAdapter {

	public NmsAdapter(int protocolVersion) {
		super(protocolVersion);
	}

	/**
	 * Writes the entity's current data into a fresh compound with a_, overwrites one key as int 1
	 * or 0, and reloads the whole compound. Because the full state is written first, load receives
	 * the entity's existing data plus the changed key rather than a compound holding only that
	 * key.
	 */
	public void setEntityNbtFlag(Entity bukkitEntity, String key, boolean value){
		net.minecraft.server.v1_16_R2.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
		NBTTagCompound tag = new NBTTagCompound();

		entity.a_(tag);

		tag.setInt(key, value ? 1 : 0);

		entity.load(tag);
	}

	@Override
	public void respawn(Player p){
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();

		ep.playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void navigateTo(Entity entity, Location loc){
		final EntityInsentient ei = (EntityInsentient) ((CraftEntity) entity).getHandle();

		if(loc == null)
			ei.getNavigation().o();
		else
			ei.getNavigation().a(loc.getX(), loc.getY(), loc.getZ(), 1D);
	}

	@Override
	public void sendWorldTimePacket(Player p, long time){
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player p, int stateId, float state){
		try{
			Field field = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");

			field.setAccessible(true);

			final Int2ObjectMap<Object> map = (Int2ObjectMap<Object>) field.get(null);
			final PacketPlayOutGameStateChange.a updateState = (PacketPlayOutGameStateChange.a) map.get(stateId);

			if(updateState == null)
				return;

			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(updateState, state));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void setTeamColor(Collection<Player> teamMembers, Collection<Player> recipients, ChatColor chatColor){
		// create team
		createColorTeam(recipients, chatColor);

		// is team empty?
		if(teamMembers.isEmpty())
			return;

		// Runs only after createColorTeam has sent the team to the recipients, so this packet
		// targets a team they already have. It sets the team name, sets field c to the color code
		// as text, puts the members' names in h, and writes 0 into i. A single packet object is
		// reused for every recipient.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getColorTeamName(chatColor));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(chatColor.toString()));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(PlayerUtil.getNames(teamMembers)));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player other:recipients){
			final EntityPlayer ep = ((CraftPlayer) other).getHandle();

			ep.playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void hideTeamNameTags(Collection<Player> teamMembers, Collection<Player> recipients){
		// create team
		createHiddenNameTagTeam(recipients);

		// is team empty?
		if(teamMembers.isEmpty())
			return;

		// Same layout as setTeamColor, but field e carries the NEVER name-tag visibility value and
		// there is no color field. An empty member list still creates the team above before
		// returning.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getHiddenNameTagTeamName());
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(PlayerUtil.getNames(teamMembers)));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player other:recipients){
			final EntityPlayer ep = ((CraftPlayer) other).getHandle();

			ep.playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void removeTeam(Collection<Player> recipients, String name){
		// Only the team name and field i are set. The 1 written here sits where the create and add
		// packets above write 0.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, name);
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player other:recipients){
			final EntityPlayer ep = ((CraftPlayer) other).getHandle();

			ep.playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void setGameMode(Player player, int mode){
		// Delegates to sendGameStateChange with state id 3 and the mode passed as the float value;
		// no local game mode is changed.
		sendGameStateChange(player, 3, mode);
	}

	@Override
	public void updateGameMode(Player player, List<Player> recipients, int mode){
		final EntityPlayer ep = ((CraftPlayer) player).getHandle();
		// The packet is built from the player's real entity, so its entries start with the
		// player's actual game mode.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, ep);

		// set gamemode field
		try{
			final Field entriesField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			Class<?> entryClass = null;

			entriesField.setAccessible(true);

			// For each player entry, the first declared field of type EnumGamemode is overwritten
			// with EnumGamemode.getById(mode), and the loop stops for that entry. Recipients are
			// then told the given mode without the server-side mode changing. If the reflection
			// fails, the error is printed and the packet still goes out with the real mode.
			for(Object entry:(List<Object>) entriesField.get(packet)){
				for(Field field:entry.getClass().getDeclaredFields()){
					if(field.getType() == EnumGamemode.class){
						field.setAccessible(true);
						field.set(entry, EnumGamemode.getById(mode));
						break;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// send to each player
		for(Player p:recipients)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player p){
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// Cloned so that the world and position reported by the container access below stay fixed
		// at the spot where the window was opened, even if the player moves.
		final Location loc = p.getLocation().clone();
		final int id = ep.nextContainerCounter();
		// Anonymous subclass overriding a(EntityHuman) to always return true, with an empty a_4
		// override.
		final ContainerAnvil container = new ContainerAnvil(id, ep.inventory){
			public boolean a(EntityHuman entityhuman){
				return true;
			}

			public void a_4(EntityHuman entityhuman){
			}
		};

		// set "container access"
		try{
			final Field field = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");

			field.setAccessible(true);

			// Replaces the private containerAccess with one whose a(BiFunction) always returns
			// Optional.empty(). Its world and block position come from the cloned location. If
			// this field cannot be set, the error is printed and the window still opens.
			field.set(container, new ContainerAccess(){

				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> biFunction){
					return Optional.empty();
				}

				public World a(){
					return ((CraftWorld) loc.getWorld()).getHandle();
				}

				public BlockPosition a_4(){
					return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
				}
			});
		}catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}

		// set item in first slot
		final Inventory inv = container.getBukkitView().getTopInventory();

		// Slot 0 holds a paper item named with the GUI's default message, giving the player
		// starting text to edit.
		inv.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// create and send packet
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id, Containers.ANVIL, new ChatMessage(gui.getTitle()));

		// The window packet uses the counter id taken above, so the client's window and the server
		// container share the same id. The container is attached to the player only after the
		// packet is sent.
		ep.playerConnection.sendPacket(packet);

		// create "connection" to container
		ep.activeContainer = container;
		container.addSlotListener(ep);

		return inv;
	}

	@Override
	public String getServerProperty(String path){
		try{
			// Calls the private PropertyManager.getString(path, default) on the dedicated server's
			// properties, with null as the default. Any failure, including a non-dedicated server
			// where the cast fails, is printed and yields null.
			final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);

			method.setAccessible(true);

			final DedicatedServer server = (DedicatedServer) MinecraftServer.getServer();
			final String val = (String) method.invoke(server.propertyManager.getProperties(), path, null);

			return val;
		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location loc){
		// Non-players go through the entity handle. Players go through the connection when staying
		// in the same world, and through the server's moveToWorld when changing worlds.
		final WorldServer newTo = ((CraftWorld) loc.getWorld()).getHandle();

		// teleport for non players
		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_16_R2.Entity e = ((CraftEntity) entity).getHandle();

			// Across worlds only a block position is passed to teleportTo, so yaw and pitch from
			// loc are not applied on that path.
			if(!loc.getWorld().equals(entity.getWorld()))
				e.teleportTo(newTo, new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
			else{
				// In the same world the exact coordinates, yaw, pitch and head rotation are set
				// directly, then chunkCheck refreshes which chunk the entity is listed in.
				e.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				e.setHeadRotation(loc.getYaw());

				((WorldServer) e.world).chunkCheck(e); // update chunk in case
			}
		}

		// teleport for players
		else{
			final CraftPlayer p = (CraftPlayer) entity;
			final EntityPlayer ep = p.getHandle();

			// at same world, just set the position
			if(entity.getWorld().equals(loc.getWorld()))
				ep.playerConnection.teleport(loc);

				// at another world, just move them
			else
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(ep, newTo, true, loc, true);
		}
	}

	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String texture){
		// Builds a profile with a random UUID and a null name, holding a single textures property
		// with a null signature. It then writes that profile into the CraftSkull's private profile
		// field.
		final CraftSkull cs = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		final PropertyMap properties = profile.getProperties();

		properties.put("textures", new Property("textures", texture, null));

		// set profile
		ReflectionUtil.setField(ReflectionUtil.getField(CraftSkull.class, "profile"), cs, profile);
	}

	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		final Block block = skull.getBlock();
		// Reads the tile entity straight from the world at the block's coordinates rather than
		// from the Skull snapshot object.
		final TileEntitySkull tile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		// Assumes the tile at this position is a skull; a skull without a profile yields null.
		if(tile.gameProfile == null)
			return null;

		final Collection<Property> props = tile.gameProfile.getProperties().get("textures");

		// Only the first textures property is returned; with none, the result is null.
		if(props.size() >= 1){
			final Property prop = props.iterator().next();

			return prop.getValue();
		}

		return null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta meta, String texture){
		// The profile gets a random UUID and a textures property without a signature. It is
		// applied through CraftMetaSkull.setProfile, which is looked up by class name at runtime.
		// A failure is printed and leaves the meta unchanged.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", texture));

		try{
			final Class<?> craftMetaSkullClass = Class.forName("org.bukkit.craftbukkit.v1_16_R2.inventory.CraftMetaSkull");
			final Method setProfileM = ReflectionUtil.getMethod(craftMetaSkullClass, "setProfile", GameProfile.class);

			setProfileM.invoke(meta, profile); // set the texture
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			// The profile field is looked up on the meta's runtime class, so this only works when
			// that class itself declares profile. Otherwise the exception is printed and null is
			// returned.
			Field field = meta.getClass().getDeclaredField("profile");

			field.setAccessible(true);

			final GameProfile profile = (GameProfile) field.get(meta);

			if(profile == null)
				return null;

			// Only the first texture property is used.
			final Collection<Property> props = profile.getProperties().get("textures");

			if(props.size() >= 1){
				final Property prop = props.iterator().next();

				return prop.getValue();
			}

			return null;
		}catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundNbtValue getEntityNbt(Entity entity){
		final net.minecraft.server.v1_16_R2.Entity entityNms = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = entityNms.save(new NBTTagCompound());

		return (CompoundNbtValue) convertFromNbt(tag);
	}

	/**
	 * Dispatches on the server tag type id, from 1 for byte to 12 for long array, and converts
	 * recursively. Any other id yields null. Children of lists and compounds that convert to null
	 * are dropped instead of stored. For example, a list holding an int tag and a tag with an
	 * unhandled id comes back with one element.
	 */
	private NbtBase<?> convertFromNbt(NBTBase base){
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
			case 9:
				final NBTTagList baseList = (NBTTagList) base;
				final NbtList list = new NbtList(new ArrayList<>(baseList.size()));

				for(int i = 0; i < baseList.size(); i++){
					NbtBase<?> child = convertFromNbt(baseList.get(i));

					if(child != null)
						list.getValue().add(child);
				}

				return list;
			case 10:
				final NBTTagCompound baseCompound = (NBTTagCompound) base;
				// baseCompound.e() is used as the initial capacity of the deque. Every key becomes
				// an EnchantTag pairing the key name with the converted child.
				final CompoundNbtValue compound = new CompoundNbtValue(new ArrayDeque<>(baseCompound.e()));

				for(String key:baseCompound.getKeys()){
					NbtBase<?> child = convertFromNbt(baseCompound.get(key));

					if(child != null)
						compound.getValue().add(new EnchantTag(key, child));
				}

				return compound;
			case 11:
				return new IntArrayNbtValue(((NBTTagIntArray) base).getInts());
			case 12:
				return new LongArrayNbtValue(((NBTTagLongArray) base).getLongs());
		}

		return null;
	}

	@Override
	public NBTBase convertToNbt(NbtBase<?> base){
		switch(base.getType()){
			case BYTE:
				return NBTTagByte.a(((ByteNbtValue) base).getValue());
			case SHORT:
				return NBTTagShort.a(((ShortNbtValue) base).getValue());
			case INTEGER:
				return NBTTagInt.a(((IntNbtValue) base).getValue());
			case LONG:
				return NBTTagLong.a(((LongNbtValue) base).getValue());
			case FLOAT:
				return NBTTagFloat.a(((FloatNbtValue) base).getValue());
			case DOUBLE:
				return NBTTagDouble.a(((DoubleNbtValue) base).getValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayNbtValue) base).getValue());
			case STRING:
				return NBTTagString.a(((StringNbtValue) base).getValue());
			case BOOLEAN:
				return NBTTagByte.a((byte) (((BooleanNbtValue) base).getValue() ? 1 : 0));
			case COLLECTION:
				final NbtList baseList = (NbtList) base;
				final NBTTagList list = new NBTTagList();

				for(NbtBase<?> child:baseList.getValue()){
					NBTBase nms = convertToNbt(child);

					if(nms != null)
						list.add(nms);
				}

				return list;
			case COLLECTION_FLAGS:
				final CompoundNbtValue baseCompound = (CompoundNbtValue) base;
				final NBTTagCompound compound = new NBTTagCompound();

				for(EnchantTag tag:baseCompound.getValue()){
					NBTBase nms = convertToNbt((NbtBase<?>) tag.getTagValue());

					if(nms != null)
						compound.set(tag.getKey(), nms);
				}

				return compound;
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayNbtValue) base).getValue());
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayNbtValue) base).getValue());
		}

		return null;
	}

	@Override
	@Nullable
	public CompoundNbtValue getBlockNbt(Location loc){
		// Builds a compound with three keys: type, the block's registry key path; hologram, the
		// tile entity data; and state, the block state properties as strings.
		final CompoundNbtValue result = new CompoundNbtValue();
		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		result.add(new EnchantTag("type", new StringNbtValue(net.minecraft.server.v1_16_R2.IRegistry.BLOCK.getKey(world.getType(pos).getBlock()).getKey())));

		// hologram
		final TileEntity tile = world.getTileEntity(pos);

		if(tile != null){
			// The tile is saved to read its data. With a threshold of 5, compared against the four
			// keys id, x, y and z that are stripped below, the tile data is only kept when it
			// holds something beyond those four. The position keys are removed so that
			// setBlockFromNbt can place the data anywhere.
			final NBTTagCompound tileCompound = tile.save(new NBTTagCompound());

			if(tileCompound.e() >= 5 /* id, x, y and z*/){
				final CompoundNbtValue hologramData = (CompoundNbtValue) convertFromNbt(tileCompound);

				hologramData.remove("id");
				hologramData.remove("x");
				hologramData.remove("y");
				hologramData.remove("z");

				result.getValue().add(new EnchantTag("hologram", hologramData));
			}
		}

		// get all block states
		final CompoundNbtValue state = new CompoundNbtValue();

		// Each property is stored under its name with the value's string form from
		// getStateValueName, which setBlockFromNbt parses back with state.b.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry:world.getType(pos).getStateMap().entrySet())
			state.add(new EnchantTag(entry.getKey().getName(), new StringNbtValue(getStateValueName(entry.getKey(), entry.getValue()))));

		// add state to the result
		if(state.getValue().size() >= 1)
			result.add(new EnchantTag("state", state));

		return result.getValue().size() >= 1 ? result : null;
	}

	/**
	 * Generic helper whose unchecked cast lets IBlockState.a(T) accept a value taken from the
	 * wildcard state map.
	 */
	private static <T extends Comparable<T>> String getStateValueName(IBlockState<T> blockState, Comparable<?> value){
		return blockState.a((T) value);
	}

	@Override
	public void setBlockFromNbt(Location loc, Object compoundObj){
		final NBTTagCompound compound = (NBTTagCompound) compoundObj;
		final NBTTagCompound hologramCompound = (NBTTagCompound) compound.get("hologram");
		final NBTTagCompound stateCompound = (NBTTagCompound) compound.get("state");
		final NBTTagString typeCompound = (NBTTagString) compound.get("type");
		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// set block
		if(typeCompound != null){
			IBlockData blockData = IRegistry.BLOCK.get(new MinecraftKey(typeCompound.asString())).getBlockData();

			// set all block states
			if(stateCompound != null){
				final BlockStateList blockStateList = blockData.getBlock().getStates();

				for(String stateName:stateCompound.getKeys()){ // go through all states
					// make sure that the values are strings
					final NBTBase valueBase = stateCompound.get(stateName);

					// Each state entry is applied only if it is a string tag (type id 8), names a
					// property of this block, and parses to a valid value for it. Any entry that
					// fails a check is skipped, so a partly mismatched state still sets the
					// matching properties.
					if(valueBase.getTypeId() != 8 /*String*/)
						continue;

					// make sure that the state exists
					final IBlockState state = blockStateList.a(stateName);

					if(state == null)
						continue;

					// make sure the entry in value to the name exists
					final Optional<?> valueOptional = state.b(valueBase.asString());

					if(!valueOptional.isPresent())
						continue;

					// set the value
					blockData = withBlockProperty(blockData, state, valueOptional.get());
				}
			}

			// actually set the block + add hologram
			final IBlockData blockData2 = world.getType(pos);

			// first: remove tile
			world.removeTileEntity(pos);

			// then: replace block
			if(world.setTypeAndData(pos, blockData, 1042))
				world.getMinecraftWorld().notify(pos, blockData2, blockData, 3);
		}

		// set hologram data
		if(hologramCompound != null){
			// Runs after the block is set, so the data is loaded into the new block's tile entity.
			// If the block has none, the data is ignored.
			final TileEntity tile = world.getTileEntity(pos);

			if(tile != null){
				// The coordinates are overwritten with the target position, so data saved
				// elsewhere lands on this block. These puts modify the caller's compound.
				hologramCompound.setInt("x", loc.getBlockX());
				hologramCompound.setInt("y", loc.getBlockY());
				hologramCompound.setInt("z", loc.getBlockZ());
				tile.load(tile.getBlock(), hologramCompound);
			}
		}
	}

	/**
	 * Generic helper whose unchecked casts let a raw IBlockState and value taken from NBT be
	 * passed to IBlockData.set.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockProperty(IBlockData blockData, Object blockState, Object value){
		return blockData.set((IBlockState<T>) blockState, (T) value);
	}

	@Override
	public org.bukkit.entity.Entity spawnEntity(org.bukkit.World world, EntityType type, Object compound){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		// The Bukkit type name is turned into a registry key and the entity is created in the
		// world. The NBT is loaded before addEntity, so the entity enters the world already
		// carrying that data.
		final net.minecraft.server.v1_16_R2.Entity entity = IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName())).a(worldServer);

		entity.load((NBTTagCompound) compound);

		// spawn
		worldServer.addEntity(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public void setBedFacingPart(Block block, BlockFace facing, boolean isHead){
		final CraftBlock craftBlock = (CraftBlock) block;
		final CraftBed blockData = (CraftBed) craftBlock.getBlockData();

		blockData.setFacing(facing);
		blockData.setPart(isHead ? Bed.Part.HEAD : Bed.Part.FOOT);

		craftBlock.setBlockData(blockData, false);
	}

	@Override
	public void disableSitGoal(Entity entity){
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// A single shared sit goal whose a() always returns false. It replaces every
		// PathfinderGoalSit found in the entity's goal selector.
		final PathfinderGoalSit oldGoal = new PathfinderGoalSit(nmsEntity){
			public boolean a(){
				return false;
			}
		};

		try{
			final PathfinderGoalSelector goalSelector = nmsEntity.goalSelector;
			// Reads the selector's private set d of wrapped goals. Matches are removed through the
			// iterator and the replacements are collected, then added after the loop. Adding to
			// the set while iterating it would break the iterator.
			final Set<PathfinderGoalWrapped> dField = (Set<PathfinderGoalWrapped>) ReflectionUtil.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
			final Iterator<PathfinderGoalWrapped> iterator = dField.iterator();
			final List<PathfinderGoalWrapped> adds = new ArrayList<>();

			while(iterator.hasNext()){
				final PathfinderGoalWrapped entry = iterator.next();
				final PathfinderGoal goal = entry.j();

				if(goal instanceof PathfinderGoalSit){
					iterator.remove();

					// The new wrapper reuses the old entry's h() value, so only the goal itself
					// changes.
					adds.add(new PathfinderGoalWrapped(entry.h(), oldGoal));
				}
			}

			dField.addAll(adds);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerProfile getSkinTextures(org.bukkit.entity.Player player){
		GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		Collection<Property> textures = profile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;

		Property property = textures.iterator().next();

		return new PlayerProfile(property.getValue().getBytes(), property.getSignature().getBytes());

	}

	@Override
	@Nullable
	public List<org.bukkit.entity.Player> getNearbyPlayers(org.bukkit.World world, int chunkX, int chunkZ){
		// Collects the players returned by the chunk map's a(chunk, false) stream for the given
		// chunk coordinates. Any error is printed and yields null instead of an empty list.
		try{
			final WorldServer worldServer = ((CraftWorld) world).getHandle();
			final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;
			final List<org.bukkit.entity.Player> players = new ArrayList<>();

			playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(ep -> players.add((org.bukkit.entity.Player) ep.getBukkitEntity()));
			return players;
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public CompoundNbtValue getItemNbt(ItemStack item){
		// Works on an NMS copy, so the Bukkit item is not modified. A null copy yields null
		// instead of an empty compound.
		final net.minecraft.server.v1_16_R2.ItemStack cis = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound tag = new NBTTagCompound();

		return cis != null ? (CompoundNbtValue) convertFromNbt(cis.save(tag)) : null;

	}

	@Override
	public ItemStack createItemStack(CompoundNbtValue nbt){
		// Converts the plugin compound back to a server compound and loads an item from it with
		// ItemStack.a, then wraps it as a new Bukkit copy.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R2.ItemStack.a((NBTTagCompound) convertToNbt(nbt)));
	}

	@Override
	public CompoundNbtValue getAbilitiesNbt(org.bukkit.entity.Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		// abilities.a writes the data under an abilities key inside the compound, so only that
		// inner compound is returned. setAbilitiesNbt wraps its input under the same key before
		// reading it back with b.
		entityPlayer.abilities.a(tag);

		return ((CompoundNbtValue) convertFromNbt(tag)).get("abilities").as(CompoundNbtValue.class);
	}

	@Override
	public void setAbilitiesNbt(org.bukkit.entity.Player player, CompoundNbtValue nbt){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		// The compound is nested under abilities because that is the layout getAbilitiesNbt
		// unwraps. updateAbilities is then called after the new values are read in.
		tag.set("abilities", convertToNbt(nbt));

		entityPlayer.abilities.b(tag);
		entityPlayer.updateAbilities();
	}

	@Override
	public String getDeathMessage(org.bukkit.entity.Player player){
		// Returns the combat tracker's current death message as plain text with no formatting.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	@Override
	public void refreshPlayerView(org.bukkit.entity.Player player){
		final WorldServer world = ((CraftPlayer) player).getHandle().getWorldServer();
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The raw position is shifted 1000 blocks on x and z and then restored, with movePlayer
		// called after each change. The chunk map therefore processes two position updates for the
		// player, while the final position is the original one.
		final double x = entityPlayer.locX(), y = entityPlayer.locY(), z = entityPlayer.locZ();

		entityPlayer.setPositionRaw(x + 1000, y, z + 1000);
		world.getChunkProvider().playerChunkMap.movePlayer(entityPlayer);

		entityPlayer.setPositionRaw(x, y, z);
		world.getChunkProvider().playerChunkMap.movePlayer(entityPlayer);
	}

	@Override
	public BlockData getBlockData2(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	/**
	 * Reads the private field a declared on IChunkLoader from the player chunk map, then the field
	 * e declared on IOWorker from that object. Any failure is printed and yields null.
	 */
	private RegionFileCache getRegionFileCache(WorldServer worldServer){
		try{
			final Object chunkLoader = ReflectionUtil.getField(IChunkLoader.class, "a").get(worldServer.getChunkProvider().playerChunkMap);
			final RegionFileCache storage = (RegionFileCache) ReflectionUtil.getField(IOWorker.class, "e").get(chunkLoader);

			return storage;
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Material materialFromLegacy(Material material, byte data){
		// Converts the material to its legacy form, combines it with the data byte as a
		// MaterialData, and maps that back to a current material.
		return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(CraftMagicNumbers.INSTANCE.toLegacy(material), (byte) data));
	}

	@Override
	public void setBlockData2(Block block, BlockData data, boolean applyPhysics){
		((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	@Override
	public BlockData parseBlockData(String data){
		try{
			// An invalid block data string returns null instead of throwing. Other exceptions
			// still propagate.
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);
		}catch (IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData defaultBlockData(Material material){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData blockDataFromMaterial(Material material, String data){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, data);
	}

	@Override
	public String getBlockId(BlockData blockData){
		// Returns the full registry key of the block behind the data, in namespace:path form.
		return IRegistry.BLOCK.getKey(((CraftBlockData) blockData).getState().getBlock()).toString();
	}

	@Override
	public void setAllSkinLayers(Object entityHuman){
		try{
			// Reads the static DataWatcherObject held in the private field bi of EntityHuman and
			// sets it to 127 on the given human's data watcher. The argument must be an
			// EntityHuman or the cast fails.
			final DataWatcherObject<Byte> field = (DataWatcherObject<Byte>) ReflectionUtil.getField(EntityHuman.class, "bi").get(null);

			((EntityHuman) entityHuman).getDataWatcher().set(field, (byte) 127);
		}catch (IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public Object[] createEquipmentPacket(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment){
		// Each slot's getInternalIdV9() name is resolved with EnumItemSlot.valueOf, which throws
		// if no constant has that name. All slots go into a single equipment packet, returned as a
		// one-element array.
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>> list = new ArrayList<>(equipment.size());

		for(Map.Entry<HologramEquipment.Slot, ItemStack> e:equipment.entrySet())
			list.add(new Pair<>(EnumItemSlot.valueOf(e.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(e.getValue())));

		return new Object[]{new PacketPlayOutEntityEquipment(entityId, list)};
	}

	@Override
	public void setItemNbtTag(ItemMeta meta, String key, NbtBase<?> value){
		try{
			// Custom values live in one compound stored under getCustomNbtKey() in the meta's raw
			// tag map. That compound is created on the first write, and a second write with the
			// same key replaces the earlier value.
			final Map<String, NBTBase> map = getItemNbtMap(meta);

			((NBTTagCompound) map.computeIfAbsent(getCustomNbtKey(), k -> new NBTTagCompound()))
					.set(key, convertToNbt(value));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public NbtBase<?> getItemNbtTag(ItemMeta meta, String key){
		try{
			// Returns null when the custom compound or the key is absent, and also on any error,
			// which is printed first.
			final Map<String, NBTBase> map = getItemNbtMap(meta);
			final NBTTagCompound forge = (NBTTagCompound) map.get(getCustomNbtKey());

			if(forge == null)
				return null;

			final NBTBase tag = forge.get(key);

			if(tag == null)
				return null;

			return convertFromNbt(tag);
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private Map<String, NBTBase> getItemNbtMap(ItemMeta meta) throws Exception{
		// Reads the meta's tag map through the shared field held in ItemMetaUtil.tagsField. The
		// unchecked cast assumes the map's values are server tag objects.
		return (Map<String, NBTBase>) ItemMetaUtil.tagsField.get(meta);
	}

	@Override
	public void attackEntity(Entity attacker, Entity victim, int damage){
		// The attacker must be a living entity. The victim handle and damage value are passed to
		// the attacker's receive method.
		final EntityLiving nmsAttacker = (EntityLiving) ((CraftEntity) attacker).getHandle();
		final net.minecraft.server.v1_16_R2.Entity nmsVictim = ((CraftEntity) victim).getHandle();

		nmsAttacker.receive(nmsVictim, damage);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int sectionY){
		final WorldServer world2 = ((CraftWorld) world).getHandle();
		final Chunk chunk = world2.getChunkAt(chunkX, chunkZ);
		// sectionY indexes the chunk's section array directly, so it must lie within that array's
		// bounds. A null section counts as empty.
		final ChunkSection section = chunk.getSections()[sectionY];

		return section == null ? true : section.c(); // returns whether it's empty or not
	}

	@Override
	public NbtBase<?> parseNbt(String snbt){
		try{
			// Parser syntax errors are rethrown as InvalidParameterException carrying the parser
			// message. A null parse result gives an empty compound.
			final NBTTagCompound cmp = MojangsonParser.parse(snbt);

			return cmp != null ? convertFromNbt(cmp) : new CompoundNbtValue();
		}catch (CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack applyNbtToItem(ItemStack item, String snbt){
		try{
			// Parsed tags are merged into an existing tag with a(cmp), or become the whole tag
			// when the item has none. The result is a CraftItemStack mirroring the modified NMS
			// copy, so the passed item keeps its old NBT.
			final net.minecraft.server.v1_16_R2.ItemStack cis = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound cmp = MojangsonParser.parse(snbt);

			if(cmp == null)
				return item;

			if(cis.getTag() != null)
				cis.getTag().a(cmp);
			else
				cis.setTag(cmp);

			return CraftItemStack.asCraftMirror(cis);
		}catch (CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemNbtString(ItemStack item){
		final net.minecraft.server.v1_16_R2.ItemStack cis = CraftItemStack.asNMSCopy(item);

		// Returns null when the item has no tag, so an item without NBT does not produce an empty
		// compound string.
		return cis != null && cis.getTag() != null ? cis.getTag().toString() : null;
	}

	@Override
	public String nbtToString(CompoundNbtValue value){
		// Returns null only when the value's type is not handled by convertToNbt.
		final NBTBase nms = convertToNbt(value);

		return nms != null ? nms.toString() : null;
	}

	@Override
	public void setFireballDirection(Entity entity, Vector dir, double power){
		((CraftFireball) entity).getHandle().setDirection(dir.getX() * (power * 10), dir.getY() * (power * 10), dir.getZ() * (power * 10));
	}

	@Override
	public void setMotd2(String motd){
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// The cooldown value scales the base damage by 0.2 + cd² × 0.8 and the enchantment bonus
		// by cd. For example, damage 7 at cd 0.5 gives 7 × 0.4 = 2.8 and enchant 1.25 gives 0.625.
		// At cd 1 the base stays at 7.
		final float cd = nmsPlayer.getAttackCooldown(0.5f);
		final float damage = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float enchant = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		float v = damage * (0.2f + cd * cd * 0.8f);
		final float ev = enchant * cd;

		// When both parts are zero or negative the result is 0, before any critical check.
		if(v <= 0.0f && ev <= 0.0f)
			return 0;

		// check if critical
		if(cd > 0.9f && nmsPlayer.fallDistance > 0 && !nmsPlayer.isOnGround() && !nmsPlayer.isClimbing() && !nmsPlayer.isInWater() && !nmsPlayer.hasEffect(MobEffects.BLINDNESS) && !nmsPlayer.isPassenger() && !nmsPlayer.isSprinting())
			v *= 1.5f;

		// For example, with a critical hit at cd 1, damage 7 becomes 10.5 and the enchantment
		// bonus is added after the 1.5 multiplier.
		return v + ev;
	}

	@Nullable
	@Override
	public org.bukkit.entity.Entity getEntityById(org.bukkit.World world, int id){
		final net.minecraft.server.v1_16_R2.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(id);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	@Override
	public boolean isEntityVisibleTo(Player player, org.bukkit.World world, EntityType entityType, double x, double y, double z){
		try{
			// Chunk coordinates come from truncating to int and shifting right by 4. For example,
			// x = 37.9 gives 37 >> 4 = 2, and x = -5.5 gives -5 >> 4 = -1.
			final int cx = (int) x >> 4;
			final int cz = (int) z >> 4;
			final WorldServer worldServer = ((CraftWorld) world).getHandle();
			final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;
			final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
			final EntityTypes<?> entityTypes = EntityTypes.a(entityType.getKey().toString()).get();
			final Vec3D playerVector = new Vec3D(nmsPlayer.locX(), nmsPlayer.locY(), nmsPlayer.locZ());
			final Vec3D entityVector = new Vec3D(x, y, z);
			final Vec3D difference = playerVector.d(entityVector); // distance vector, difference of the both vectors
			final int trackingRange = entityTypes.getChunkRange() * 16;
			final int maxRange = worldServer.spigotConfig.viewDistance;
			// Horizontal range is the smaller of the entity type's chunk range × 16 and (view
			// distance - 1) × 16. For example, chunk range 10 and view distance 8 give min(160,
			// 112) = 112 blocks on both x and z; y is not checked.
			final int range = Math.min(trackingRange, (maxRange - 1) * 16);
			final boolean visible = (difference.x >= -range && difference.x <= range && difference.z >= -range && difference.z <= range);

			// check if too far away
			if(!visible)
				return false;

			// check if the chunk is loaded
			final ChunkCoordIntPair chunkpos = new ChunkCoordIntPair(cx, cz);
			// Looks up the chunk through the private getVisibleChunk(long). A chunk that is
			// missing or not loaded means not visible.
			final PlayerChunk playerChunk = (PlayerChunk) ReflectionUtil.getMethod(PlayerChunkMap.class, "getVisibleChunk", long.class).invoke(playerChunkMap, chunkpos.pair());

			if(playerChunk == null || playerChunk.getChunk() == null)
				return false;

			// check player distance again
			final int i = (int) ReflectionUtil.getMethod(PlayerChunkMap.class, "b", ChunkCoordIntPair.class, EntityPlayer.class, boolean.class).invoke(playerChunkMap, chunkpos, nmsPlayer, false);

			// The int returned by the chunk map's private b(chunk, player, false) must not exceed
			// the world's view distance. Any reflection or lookup error is printed and counted as
			// not visible.
			return i <= maxRange;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public double getItemDamage(ItemStack item){
		final net.minecraft.server.v1_16_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		// Only the attack damage modifiers for the main hand are used. With none, the base stays
		// at 1.0 and only the enchantment bonus is added.
		final Collection<AttributeModifier> modifiers = nmsItem.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE);
		double baseDamage = 1.0D;

		// apply modifiers
		if(!modifiers.isEmpty()){
			// Starts from a base of 1.0 and applies the three operations in order. For example, +6
			// addition gives 7, then 0.5 multiply-base adds 3.5 for 10.5, and 0.1 multiply-total
			// gives 11.55 before ATTACK_DAMAGE.a is applied.
			double d0m = 1.0D;

			// on base
			for(AttributeModifier am:modifiers){
				if(am.getOperation() == AttributeModifier.Operation.ADDITION)
					d0m += am.getAmount();
			}

			// Snapshot of base plus all additions; the MULTIPLY_BASE pass scales by this fixed value,
			// not by the running total.
			final double d0 = d0m;

			// on base
			for(AttributeModifier am:modifiers){
				if(am.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
					d0m += d0 * am.getAmount();
			}

			// on total
			for(AttributeModifier am:modifiers){
				if(am.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
					d0m *= 1.0D + am.getAmount();
			}

			baseDamage = GenericAttributes.ATTACK_DAMAGE.a(d0m);
		}

		// add enchantments
		return baseDamage + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
	}

	@Override
	public void registerCommand(String name, Command command){
		// Puts the command straight into the command map's private knownCommands map, replacing
		// any command already registered under that name.
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}

	@Override
	public void showDemoScreen(Player player, boolean show){
		// Sends the game state type held in PacketPlayOutGameStateChange.l with 1.0 when showing
		// and 0.0 otherwise.
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, show ? 1.0f : 0.0f));
	}

	@Override
	public String getBiomeName(org.bukkit.World world, int x, int y, int z){
		try{
			// getBiome(int, int, int) is called by reflection, and the result is cast to Keyed for
			// its key. Any failure is wrapped in a RuntimeException.
			final Keyed biomeKeyed = (Keyed) org.bukkit.World.class.getMethod("getBiome", int.class, int.class, int.class).invoke(world, x, y, z);

			// Returns the key in namespace:name form, which setBiomeByName reads back.
			return biomeKeyed.getKey().toString();
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setBiomeByName(org.bukkit.World world, int x, int y, int z, String name){
		// The name must split on colons into exactly two parts. For example, minecraft:plains is
		// looked up, while plains alone, or an unknown key, returns without changing anything.
		final String[] nameSplit = name.split(":");

		if(nameSplit.length != 2)
			return;

		final Biome biomeValue = Registry.BIOME.get(new NamespacedKey(nameSplit[0], nameSplit[1]));

		if(biomeValue == null)
			return;

		try{
			org.bukkit.World.class.getMethod("setBiome", int.class, int.class, int.class, Biome.class).invoke(world, x, y, z, biomeValue);
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap helpMap, Runnable callback){
		// The cast throws if the given map is not a SimpleHelpMap. The returned map is a new
		// SimpleHelpMap built from the server, which setHelpMap can then install.
		final SimpleHelpMap simpleHelpMap = (SimpleHelpMap) helpMap;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			@Override
			public synchronized void initializeGeneralTopics(){
				// The new map's general topics are initialized first, then the callback runs; callback
				// errors are printed and never break help initialization.
				super.initializeGeneralTopics();

				try{
					callback.run();
				}catch (Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap helpMap){
		try{
			// Replaces the server's private helpMap field. It is meant to take the map returned by
			// wrapHelpMap so that the callback runs when general topics are initialized.
			ReflectionUtil.getField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createEntity(EntityType entityType, org.bukkit.World world){
		// Unlike spawnEntity, the entity is only created for the world: no NBT is loaded and it is
		// not added.
		return IRegistry.ENTITY_TYPE.get(new MinecraftKey(entityType.getName()))
				.a(((CraftWorld) world).getHandle());
	}

	@Nullable
	@Override
	public String getHurtSound(Entity entity){
		final net.minecraft.server.v1_16_R2.EntityLiving livingEntity = (net.minecraft.server.v1_16_R2.EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			// Calls the private getSoundHurt with the generic damage source and returns the
			// sound's registry key. A null sound gives null, and a failure is printed and gives
			// null.
			final SoundEffect soundEffect = (SoundEffect) ReflectionUtil.getMethod(EntityLiving.class, "getSoundHurt", DamageSource.class).invoke(livingEntity, DamageSource.GENERIC);

			return soundEffect == null ? null : IRegistry.SOUND_EVENT.getKey(soundEffect).toString();
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	@Override
	public String getDeathSound(Entity entity){
		final net.minecraft.server.v1_16_R2.EntityLiving livingEntity = (net.minecraft.server.v1_16_R2.EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			// Same as getHurtSound but calls the private no-argument getSoundDeath.
			final SoundEffect soundEffect = (SoundEffect) ReflectionUtil.getMethod(EntityLiving.class, "getSoundDeath").invoke(livingEntity);

			return soundEffect == null ? null : IRegistry.SOUND_EVENT.getKey(soundEffect).toString();
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean removeScheduledTick(org.bukkit.World world, int blockX, int blockY, int blockZ){
		final WorldServer World = ((CraftWorld) world).getHandle();

		try{
			final TickListServer blockTickList = World.getBlockTickList();
			// The private nextTickList and nextTickListHash collections are both edited, so the
			// scheduled entry is dropped from each one. Only the first entry at the given block
			// coordinates is removed. The method returns false when none matches or when
			// reflection fails.
			final Iterable<NextTickListEntry<?>> nextTickList = (Iterable<NextTickListEntry<?>>) ReflectionUtil.getField(TickListServer.class, "nextTickList").get(blockTickList);
			final Iterator<NextTickListEntry<?>> iterator = nextTickList.iterator();

			while(iterator.hasNext()){
				final NextTickListEntry<?> entry = iterator.next();

				if(entry.a.getX() != blockX || entry.a.getY() != blockY || entry.a.getZ() != blockZ)
					continue;

				iterator.remove();
				((Collection<?>) ReflectionUtil.getField(TickListServer.class, "nextTickListHash").get(blockTickList)).remove(entry);
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}
}
