/*
 * Adapts the plugin's version-neutral ServerAdapter calls to the 1.16 R1 server internals. It
 * unwraps Bukkit objects to their Craft handles, then calls server methods, builds packets, or
 * reads and writes private fields through reflection. Two recursive converters, nbtToValue and
 * valueToNbt, translate between the server's NBT classes and the plugin's Tag types, and most
 * item, entity, block and metadata methods route their data through them. Packet-based methods
 * change only what the chosen players' clients receive, while the others act on the server's own
 * world, entity and item state. The class declares no fields, and reflective failures are mostly
 * printed and turned into a null, false or no-op result.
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

import lombok.SneakyThrows;

import net.minecraft.server.v1_16_R1.AttributeModifiable;
import net.minecraft.server.v1_16_R1.AttributeModifier;
import net.minecraft.server.v1_16_R1.BlockPosition;
import net.minecraft.server.v1_16_R1.BlockStateList;
import net.minecraft.server.v1_16_R1.ChatComponentText;
import net.minecraft.server.v1_16_R1.ChatMessage;
import net.minecraft.server.v1_16_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R1.ChunkSection;
import net.minecraft.server.v1_16_R1.CombatTracker;
import net.minecraft.server.v1_16_R1.ContainerAccess;
import net.minecraft.server.v1_16_R1.ContainerAnvil;
import net.minecraft.server.v1_16_R1.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R1.Containers;
import net.minecraft.server.v1_16_R1.DamageSource;
import net.minecraft.server.v1_16_R1.DataWatcherObject;
import net.minecraft.server.v1_16_R1.DedicatedServer;
import net.minecraft.server.v1_16_R1.EnchantmentManager;
import net.minecraft.server.v1_16_R1.EntityFireball;
import net.minecraft.server.v1_16_R1.EntityHuman;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import net.minecraft.server.v1_16_R1.EntityTameableAnimal;
import net.minecraft.server.v1_16_R1.EnumChatFormat;
import net.minecraft.server.v1_16_R1.EnumGamemode;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.EnumMonsterType;
import net.minecraft.server.v1_16_R1.GenericAttributes;
import net.minecraft.server.v1_16_R1.IBlockData;
import net.minecraft.server.v1_16_R1.IBlockState;
import net.minecraft.server.v1_16_R1.IChunkLoader;
import net.minecraft.server.v1_16_R1.IOWorker;
import net.minecraft.server.v1_16_R1.IRegistry;
import net.minecraft.server.v1_16_R1.MinecraftKey;
import net.minecraft.server.v1_16_R1.MinecraftServer;
import net.minecraft.server.v1_16_R1.MobEffects;
import net.minecraft.server.v1_16_R1.MojangsonParser;
import net.minecraft.server.v1_16_R1.NBTBase;
import net.minecraft.server.v1_16_R1.NBTTagByte;
import net.minecraft.server.v1_16_R1.NBTTagByteArray;
import net.minecraft.server.v1_16_R1.NBTTagCompound;
import net.minecraft.server.v1_16_R1.NBTTagDouble;
import net.minecraft.server.v1_16_R1.NBTTagFloat;
import net.minecraft.server.v1_16_R1.NBTTagInt;
import net.minecraft.server.v1_16_R1.NBTTagIntArray;
import net.minecraft.server.v1_16_R1.NBTTagList;
import net.minecraft.server.v1_16_R1.NBTTagLong;
import net.minecraft.server.v1_16_R1.NBTTagLongArray;
import net.minecraft.server.v1_16_R1.NBTTagShort;
import net.minecraft.server.v1_16_R1.NBTTagString;
import net.minecraft.server.v1_16_R1.NavigationAbstract;
import net.minecraft.server.v1_16_R1.NextTickListEntry;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R1.PathfinderGoalSit;
import net.minecraft.server.v1_16_R1.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R1.PlayerChunkMap;
import net.minecraft.server.v1_16_R1.PropertyManager;
import net.minecraft.server.v1_16_R1.RegionFileCache;
import net.minecraft.server.v1_16_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_16_R1.SoundEffect;
import net.minecraft.server.v1_16_R1.TickListServer;
import net.minecraft.server.v1_16_R1.TileEntity;
import net.minecraft.server.v1_16_R1.TileEntitySkull;
import net.minecraft.server.v1_16_R1.World;
import net.minecraft.server.v1_16_R1.WorldServer;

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
import org.bukkit.craftbukkit.v1_16_R1.CraftServer;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_16_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R1.util.CraftMagicNumbers;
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

public class NmsAdapter1_16R1 extends ServerAdapter {

	/**
	 * The version number is only handed to ServerAdapter; this class does not read it again.
	 */
	public NmsAdapter1_16R1(int nmsVersion) {
		super(nmsVersion);
	}

	/**
	 * Round-trips the entity through a compound: the marked call fills tag with the entity's data,
	 * one integer key is overwritten with 1 for on or 0 for off, and load then applies the whole
	 * compound, so the other saved values are loaded back together with the flag.
	 */
	public void setEntityFlag(Entity entity, String flagKey, boolean on){
		final net.minecraft.server.v1_16_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

	    nmsEntity.a_(tag); // get NBT Data

	    tag.setInt(flagKey, on ? 1 : 0);
	    nmsEntity.load(tag);
	}

	/**
	 * Builds a PERFORM_RESPAWN client command packet and hands it to playerConnection.a on the
	 * server side instead of sending it out to the client.
	 */
	@Override
	public void respawnPlayer(Player p){
	    final PacketPlayInClientCommand packet = new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN);
		((CraftPlayer) p).getHandle().playerConnection.a(packet);
	}

	@Override
	public void navigateTo(Entity ent, Location dest){
		// The handle must be an EntityInsentient; any other entity makes this cast fail with
		// ClassCastException.
		final NavigationAbstract nav = ((EntityInsentient) ((CraftEntity) ent).getHandle()).getNavigation();

		// A null destination is accepted and goes to nav.o(); a real location passes its exact
		// coordinates to nav.a with 1.0 as the last argument.
		if(dest == null)
			nav.o();
		else
			nav.a(dest.getX(), dest.getY(), dest.getZ(), 1.0D);
	}

	@Override
	public void sendWorldTimePacket(Player player, long fullTime){
		// Keeps the player's own getPlayerTime as the first value and sends fullTime as the
		// second, to this one player only; the world's time on the server is not changed.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), fullTime, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player player, int state, float value){
		try{
			// The nested packet type keeps its instances in an Int2ObjectMap in the field named a,
			// read with a null target because the field is static.
			final Field field = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
			field.setAccessible(true);

			final PacketPlayOutGameStateChange.a instance = ((Int2ObjectMap<PacketPlayOutGameStateChange.a>) field.get(null)).get(state);

			// An id with no entry in that map gives null, and the method returns without sending
			// anything.
			if(instance == null)
				return;

			final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(instance, value);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team){
		// A removal packet for the same team name is always sent first, so each call replaces
		// whatever team of that name the viewers had rather than adding a second one.
		sendTeamRemoval(players, team.getName());

		try{
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			// Both rules are mapped by position: getId() indexes values(), so id 0 picks the first
			// constant; an id past the end throws ArrayIndexOutOfBoundsException, which the
			// Throwable catch below prints, and then no packet is sent.
			final ScoreboardTeamBase.EnumTeamPush enumPush = ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()];
			final ScoreboardTeamBase.EnumNameTagVisibility enumTag = ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()];

			// The packet comes from the no-argument constructor, so every value is written into
			// its private fields by name; the removal packet sets i to 1, while this one sets it
			// to 0.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, new ChatComponentText(team.getPrefix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, new ChatComponentText(team.getSuffix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, enumTag.e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, enumPush.e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// Without a color the g field keeps the constructor's default; with one, the Bukkit
			// color's ordinal indexes EnumChatFormat, which relies on both enums listing their
			// constants in the same order.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, EnumChatFormat.values()[team.getColor().ordinal()]);

			// send
			for(Player p: players)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);

		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Only the team name and i = 1 are set; sendTeam sends this same packet ahead of its own.
	 */
	@Override
	public void sendTeamRemoval(Collection<Player> players, String name){
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, name);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player p: players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(Player player, int gameModeId){
		// Delegates to sendGameStateChange with id 3 and the game-mode id as the float value, so
		// only that one player's client is told.
		sendGameStateChange(player, 3, gameModeId);
	}

	@Override
	public void setGameModeForPlayers(Player player, List<Player> players, int gameModeId){
		// Creates an UPDATE_GAME_MODE info packet from the player's real data, then rewrites the
		// game mode inside it before sending, so the listed viewers are shown gameModeId while the
		// player's mode on the server stays as it is.
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
				PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE,
				nmsPlayer
		);

		try{
			final Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);

			final List<?> list = (List<?>) field.get(packet);
			Field fieldActionGameMode = null;

			// In each entry object of the packet's b list, the first field of type EnumGamemode is
			// overwritten, and the inner break stops after that match. If reflection fails, the
			// trace is printed and the packet still goes out with the real game mode.
			for(Object obj: list){
				for(Field f: obj.getClass().getDeclaredFields()){
					if(f.getType() == EnumGamemode.class){
						f.setAccessible(true);
						f.set(obj, EnumGamemode.getById(gameModeId));
						break;
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		// send
		for(Player p: players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Opens an anvil window that is tied to no placed anvil block: the container is made in code,
	 * becomes the player's active container, and its top inventory is returned so the caller can
	 * work with its slots.
	 */
	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final Location loc = player.getLocation().clone();
		final int containerIndex = nmsPlayer.nextContainerCounter();
		// The container takes the next window id from the player's counter; the open-window packet
		// below carries the same id, so the client's window and the server's container match.
		final ContainerAnvil container = new ContainerAnvil(containerIndex, nmsPlayer.inventory) {

			@Override
	        public boolean canUse(EntityHuman entityhuman) {
	            return true;
	        }

			@Override
			public void b(EntityHuman entityhuman) {}
		};

		try{
			// The containerAccess field is replaced through reflection with one bound to the
			// player's location at the moment the GUI opened; loc is a clone, so later movement
			// does not change it. On a reflection error the trace is printed and the container
			// keeps its original access object.
			final Field field = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");

			field.setAccessible(true);
			field.set(container, new ContainerAccess() {

				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> bifunction){
					return Optional.empty();
				}

				@Override
				public World getWorld(){
					return ((CraftWorld) loc.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition(){
					return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
				}

			});
		}catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e1) {
			e1.printStackTrace();
		}

		// The first slot is filled with the item from createAnvilInputItem before the window is
		// announced.
		final Inventory inv = container.getBukkitView().getTopInventory();
		inv.setItem(0, createAnvilInputItem(gui));

		// The open-window packet goes out first, then the container is set as active and the
		// player is registered as its slot listener.
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerIndex,
				Containers.ANVIL, new ChatMessage(gui.getTitle()));
		nmsPlayer.playerConnection.sendPacket(packet);
		nmsPlayer.activeContainer = container;

		nmsPlayer.activeContainer.addSlotListener(nmsPlayer);

		return inv;
	}

	/**
	 * Reads a raw string from the dedicated server's properties through the private getString(key,
	 * default) method with null as the default; any reflective failure prints the trace and
	 * returns null.
	 */
	@Override
	public String getServerProperty(String key){
		try{
			final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);

			method.setAccessible(true);

			return (String) method.invoke(
					((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(),
					key, null
			);

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves an entity through server methods directly instead of Bukkit's teleport, with separate
	 * routes for players and other entities, and for same-world and cross-world moves.
	 */
	@Override
	public void teleportWithoutEvent(Entity entity, Location dest){
		final WorldServer destWorld = ((CraftWorld) dest.getWorld()).getHandle();

		if(!(entity instanceof CraftPlayer)){
			// non player entities like mobs, etc

			final net.minecraft.server.v1_16_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			// Within one world the position and rotation are set in place; across worlds
			// teleportTo gets only a block position and the method returns at once, so yaw, pitch
			// and the head rotation below are not applied in that case.
			if(dest.getWorld().equals(entity.getWorld()))
				nmsEntity.setLocation(
						dest.getX(), dest.getY(), dest.getZ(),
						dest.getYaw(), dest.getPitch()
				);

			else{
				nmsEntity.teleportTo(destWorld, new BlockPosition(dest.getX(), dest.getY(), dest.getZ()));
				return;
			}

			// After a same-world move the head rotation is aligned to the yaw and chunkCheck is
			// run on the entity's world for this entity.
			nmsEntity.setHeadRotation(dest.getYaw());

			final WorldServer nmsWorld = (WorldServer) nmsEntity.world;
			nmsWorld.chunkCheck(nmsEntity);

		}else{
			// player

			final EntityPlayer player = ((CraftPlayer) entity).getHandle();

			// Players in the same world go through their connection's teleport; otherwise the
			// player list's moveToWorld moves them to destWorld at dest.
			if(entity.getWorld().equals(dest.getWorld()))
				player.playerConnection.teleport(dest);

			else
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(player, destWorld, true, dest, true);
		}
	}

	/**
	 * The object must be a server Packet; anything else fails the cast with ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	// Skulls

	@Override
	public void setSkullTexture(Skull skull, String value, UUID uuid){
		// Builds a profile with the given UUID, no name and an unsigned textures property holding
		// value, then writes it into the CraftSkull's private profile field; only this block-state
		// object is changed here.
		final CraftSkull craftSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(uuid, null);
		final PropertyMap propertyMap = profile.getProperties();

		propertyMap.put("textures", new Property("textures", value, null));

		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	/**
	 * Reads the texture from the tile entity now in the world at the skull's position, not from
	 * the Skull object itself. It returns null when there is no profile or no textures property,
	 * and when there are several, only the first one's value is returned.
	 */
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		final Block block = skull.getBlock();
		final net.minecraft.server.v1_16_R1.World world = ((CraftWorld) block.getWorld()).getHandle();
		final TileEntitySkull skullTile = (TileEntitySkull) world.getTileEntity(
				new BlockPosition(block.getX(), block.getY(), block.getZ()));
		if(skullTile.gameProfile == null)
			return null;

		final Collection<Property> textures = skullTile.gameProfile.getProperties().get("textures");

		return textures.isEmpty() ? null : textures.iterator().next().getValue();
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skullMeta, String value, UUID uuid){
		// Uses the same profile layout as setSkullTexture, applied to item meta through
		// CraftMetaSkull's declared setProfile method, which is found by class name; any failure
		// is printed.
		final GameProfile profile = new GameProfile(uuid, null);
		final PropertyMap propertyMap = profile.getProperties();

		propertyMap.put("textures", new Property("textures", value, null));

		try{
			final Method method = ReflectionUtil.findDeclaredMethod(
					Class.forName("org.bukkit.craftbukkit.v1_16_R1.inventory.CraftMetaSkull"),
					"setProfile",
					GameProfile.class);

			method.invoke(skullMeta, profile);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Looks up profile on the meta's runtime class itself, so this works only when that concrete
	 * class declares the field; otherwise the exception is printed and null is returned. A missing
	 * profile or an empty textures collection also gives null.
	 */
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta skullMeta){
		try{
			final Field field = skullMeta.getClass().getDeclaredField("profile");

			field.setAccessible(true);

			final GameProfile profile = (GameProfile) field.get(skullMeta);

			if(profile == null)
				return null;

			final Collection<Property> textures = profile.getProperties().get("textures");

			return textures.isEmpty() ? null : textures.iterator().next().getValue();

		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
			return null;
		}
	}

	// NBT

	@Override
	public CompoundTag2 getEntityNbt(Entity entity){
		// The entity is saved into a fresh compound and converted with nbtToValue; the top-level
		// result is a compound, hence the cast.
		final net.minecraft.server.v1_16_R1.Entity nmsEnt = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = nmsEnt.save(new NBTTagCompound());

		return (CompoundTag2) nbtToValue(tag);
	}

	// TODO: improve generic types
	private Tag<?> nbtToValue(NBTBase base){
		// Switches on the NBT type id: 1 to 6 are the numeric types, 7 byte arrays, 8 strings
		// (wrapped in ItemIdTag), 9 lists, 10 compounds, 11 int arrays and 12 long arrays. Lists
		// and compounds recurse into each child. Any id not handled, such as 0, returns null, and
		// the parent then drops that child silently, so the output can hold fewer entries than the
		// input. Example: a compound {a:1b, b:"x"} becomes a CompoundTag2 with entries a to
		// ByteTag2(1) and b to ItemIdTag("x").
		switch(base.getTypeId()){
		case 1:
			return new ByteTag2(((NBTTagByte) base).asByte());

		case 2:
			return new NBTShortValue(((NBTTagShort) base).asShort());

		case 3:
			return new IntTag2(((NBTTagInt) base).asInt());

		case 4:
			return new LongTagValue(((NBTTagLong) base).asLong());

		case 5:
			return new FloatTag2(((NBTTagFloat) base).asFloat());

		case 6:
			return new DoubleTag2(((NBTTagDouble) base).asDouble());

		case 7:
			return new ByteArrayTag2(((NBTTagByteArray) base).getBytes());

		case 8:
			return new ItemIdTag(base.asString());

		case 9:
			final NBTTagList listTag = (NBTTagList) base;
			final ListTag list = new ListTag(new ArrayList<>(listTag.size()));

			for(int i=0; i<listTag.size(); i++){
				final Tag<?> value = nbtToValue(listTag.get(i));

				if(value != null)
					((List) list.getValue()).add(value);
			}
			return list;

		case 10:
			final NBTTagCompound compoundTag = (NBTTagCompound) base;
			// Compound keys become CompoundEntry items in a list, in getKeys() order, with the
			// source's e() as initial capacity.
			final CompoundTag2 flags = new CompoundTag2(new ArrayList<>(compoundTag.e()));

			for(String key: compoundTag.getKeys()){
				final Tag<?> value = nbtToValue(compoundTag.get(key));

				if(value != null)
					((List) flags.getValue()).add(new CompoundEntry(key, value));
			}
			return flags;

		case 11:
			return new IntArrayTag2(((NBTTagIntArray) base).getInts());

		case 12:
			return  new LongArrayTagValue(((NBTTagLongArray) base).getLongs());

		default:
			return null;
		}
	}


	/**
	 * Reverses nbtToValue, keyed by the Tag's type enum instead of a numeric id. BOOLEAN has no
	 * NBT type of its own and becomes a byte of 1 or 0, so converting it back with nbtToValue
	 * gives a ByteTag2, not a BooleanTag. Children that convert to null are left out of lists and
	 * compounds, and an unhandled type returns null. Example: a ListTag of IntTag2(3) and
	 * IntTag2(4) becomes an NBTTagList holding those two ints.
	 */
	public NBTBase valueToNbt(Tag<?> value){
			switch(value.getType()){
			case BYTE:
				return NBTTagByte.a(((ByteTag2) value).getValue());

			case SHORT:
				return NBTTagShort.a(((NBTShortValue) value).getValue());

			case INTEGER:
				return NBTTagInt.a(((IntTag2) value).getValue());

			case LONG:
				return NBTTagLong.a(((LongTagValue) value).getValue());

			case FLOAT:
				return NBTTagFloat.a(((FloatTag2) value).getValue());

			case DOUBLE:
				return NBTTagDouble.a(((DoubleTag2) value).getValue());

			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) value).getValue());

			case STRING:
				return NBTTagString.a(((ItemIdTag) value).getValue());

			case BOOLEAN:
				return NBTTagByte.a((byte) (((BooleanTag) value).getValue().booleanValue() ? 1 : 0));

			case COLLECTION:
				final ListTag list = (ListTag) value;
				final NBTTagList nbtList = new NBTTagList();

				for(Tag<?> subValue: list.getValue()){
					final NBTBase nbtValue = valueToNbt(subValue);

					if(nbtValue != null)
						nbtList.add(nbtValue);
				}
				return nbtList;

			case COLLECTION_FLAGS:
				final CompoundTag2 flags = (CompoundTag2) value;
				final NBTTagCompound compound = new NBTTagCompound();

				// Entries are set by key in list order, so if two CompoundEntry items share a key,
				// the later value is the one kept.
				for(CompoundEntry subValue: flags.getValue()){
					final NBTBase nbtValue = valueToNbt(subValue.getValue());

					if(nbtValue != null)
						compound.set(subValue.getKey(), nbtValue);
				}
				return compound;

			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) value).getValue());

			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) value).getValue());

			default:
				return null;
			}
	}

	/**
	 * Builds up to three entries: the block's registry key path under type, its tile-entity data
	 * under hologram, and its block-state properties under state. This is the layout that
	 * setBlockNbt reads back.
	 */
	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		final CompoundTag2 out = new CompoundTag2();
		final WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition position = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// type
		out.addEntry(new CompoundEntry("type",
				new ItemIdTag(IRegistry.BLOCK.getKey(world.getType(position).getBlock()).getKey())));

		// hologram
		final TileEntity tile = world.getTileEntity(position);

		// The tile compound is converted and its id, x, y and z entries are removed, so the stored
		// data is not pinned to this position; setBlockNbt writes x, y and z back from the target
		// location before loading.
		if(tile != null){
			final NBTTagCompound nbtCompound = tile.save(new NBTTagCompound());

			if(nbtCompound.e() >= 5){ // holds more than just the id and position
				final CompoundTag2 dpValue = (CompoundTag2) nbtToValue(nbtCompound);

		    	dpValue.removeEntry("id");
		    	dpValue.removeEntry("x");
		    	dpValue.removeEntry("y");
		    	dpValue.removeEntry("z");

				out.getValue().add(new CompoundEntry("hologram", dpValue));
			}
		}

		// state
		final CompoundTag2 state = new CompoundTag2();

		// Each property is stored under its name as the string form from stateValueName, so the
		// state compound holds only strings; setBlockNbt reads only string entries back.
		for(Map.Entry<IBlockState<?>, Comparable<?>> map: world.getType(position).getStateMap().entrySet()){
	        final IBlockState bs = map.getKey();

	        state.addEntry(new CompoundEntry(bs.getName(), new ItemIdTag(stateValueName(bs, map.getValue()))));
		}

		// A block with no properties adds no state entry.
		if(!state.getValue().isEmpty())
			out.addEntry(new CompoundEntry("state", state));

		// Returns null only when nothing was added to out.
		return !out.getValue().isEmpty() ? out : null;
	}

	/**
	 * The type parameter lets the wildcard value be passed to the property's a method with a
	 * matching type; the unchecked cast holds because the value came from that same property's map
	 * entry.
	 */
	private static <T extends Comparable<T>> String stateValueName(IBlockState<T> bs, Comparable<?> obj){
		    return bs.a((T) obj);
	}

	/**
	 * Reads a compound shaped like getBlockNbt's output, but as a raw server NBTTagCompound: type
	 * picks the block, state sets properties and hologram fills the tile entity. It returns false
	 * without touching the world when no block can be resolved, and true once the block has been
	 * set.
	 */
	@Override
	public boolean setBlockNbt(Location loc, Object nmsBase, Function<String, Collection<String>> alternatives){
		final NBTTagCompound rootNbtCompound = (NBTTagCompound) nmsBase;
		final NBTTagCompound hologramNbtCompound = (NBTTagCompound) rootNbtCompound.get("hologram");
		final NBTTagCompound stateNbtCompound = (NBTTagCompound) rootNbtCompound.get("state");
		final NBTTagString typeNbtCompound = (NBTTagString) rootNbtCompound.get("type");
		final WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition position = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		final MinecraftKey key = new MinecraftKey(typeNbtCompound.asString());
		Optional<net.minecraft.server.v1_16_R1.Block> optional = IRegistry.BLOCK.getOptional(key);

		// When the stored type is not registered, alternatives is called with the key's path and
		// each candidate is tried in order, and the first registered one wins. Example: type "x"
		// unknown, alternatives gives ["y", "z"] and only y is registered, so y is placed.
		if(!optional.isPresent()) // try to find another block
			for(String alternativeName: alternatives.apply(key.getKey())){
				optional = IRegistry.BLOCK.getOptional(
						new MinecraftKey(alternativeName));
				if(optional.isPresent())
					break;
			}

		if(!optional.isPresent())
			return false;

		IBlockData data = ((net.minecraft.server.v1_16_R1.Block) optional.get()).getBlockData();

	    if(stateNbtCompound != null){
	    	final BlockStateList<net.minecraft.server.v1_16_R1.Block, IBlockData> list = ((net.minecraft.server.v1_16_R1.Block) optional.get()).getStates();

	    	// Entries that are not strings (type id other than 8), names that list.a does not
	    	// resolve, and values bState.b cannot parse are all skipped, so a bad entry leaves
	    	// that property at the block's default.
	    	for(String key2: stateNbtCompound.getKeys()){
	    		final NBTBase nbtValue = stateNbtCompound.get(key2);

	    		if(nbtValue.getTypeId() != 8)
	    			continue;

	    		final IBlockState bState = list.a(key2);

	    		if(bState != null){
	    			final Optional<?> stateValue = (Optional<?>) bState.b(nbtValue.asString());

	    			if(stateValue.isPresent())
	    				data = withBlockState(data, bState, stateValue.get());
	    		}
	    	}
	    }

		// The previous state is kept for the notify call; the tile entity at the position is
		// removed before setTypeAndData, and notify runs only when setTypeAndData reports success.
		final IBlockData oldData = world.getType(position);
	    final BlockPosition pos = position;

	    world.removeTileEntity(pos);

	    if(world.setTypeAndData(pos, data, 1042))
	    	world.getMinecraftWorld().notify(pos, oldData, data, 3);

	    // The tile entity is looked up after the block change, so hologram data goes into the one
	    // that belongs to the new block; x, y and z are set to the target location before loading.
	    if(hologramNbtCompound != null){
	    	final TileEntity tile = world.getTileEntity(position);

	    	if(tile != null){
	    		hologramNbtCompound.setInt("x", loc.getBlockX());
	    		hologramNbtCompound.setInt("y", loc.getBlockY());
	    		hologramNbtCompound.setInt("z", loc.getBlockZ());

	    		tile.load(tile.getBlock(), hologramNbtCompound);
	    	}
	    }

	    return true;
	}

	/**
	 * Does the same job as stateValueName, in the other direction: the casts let an untyped
	 * property and value reach IBlockData.set.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData blockData,
			Object block, Object value){
		// IBlockData blockData, IBlockState<T> block, T value
		return blockData.set((IBlockState<T>) block, (T) value);
	}

	/**
	 * Resolves the server entity type from the Bukkit type name and creates the entity through
	 * a(server). It loads the given NBTTagCompound before the entity is added to the world, then
	 * returns the Bukkit wrapper. Unlike createNmsEntity, the entity is added to the world here.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType entity, Object nbtObj){
		final WorldServer server = ((CraftWorld) world).getHandle();
		final MinecraftKey key = new MinecraftKey(entity.getName());
		final net.minecraft.server.v1_16_R1.Entity nmsEnt = IRegistry.ENTITY_TYPE.get(key).a(server);

		nmsEnt.load((NBTTagCompound) nbtObj);

		server.addEntity(nmsEnt);

		return nmsEnt.getBukkitEntity();
	}

	/**
	 * Sets facing and part on this one block and writes it back with applyPhysics false.
	 */
	@Override
	public void setBedOrientation(Block bed, BlockFace direction, boolean head){
		final CraftBlock block = (CraftBlock) bed;
		final CraftBed blockData = (CraftBed) block.getBlockData();

		blockData.setFacing(direction);
		blockData.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);
		block.setBlockData(blockData, false);
	}

	@Override
	public void disableSitting(Entity entity){
        // Works only on tameable animals; the cast fails for other entities.
        final EntityTameableAnimal mcEnt = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        // This replacement sit goal overrides a() to return false.
        final PathfinderGoalSit sit = new PathfinderGoalSit(mcEnt){

        	@Override
        	public boolean a(){
        		return false;
        	}
        };

        try{
        	final PathfinderGoalSelector selector = mcEnt.goalSelector;
        	final Field field = ReflectionUtil.findField(PathfinderGoalSelector.class, "d");
        	// Reads the goal set from the selector's field d. Each wrapped sit goal is removed
        	// through the iterator and replaced by a new wrapper built from wrappedGoal.h() and
        	// the replacement goal.
        	final Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) field.get(selector);
        	final Iterator<?> it = goals.iterator();
        	final List<PathfinderGoalWrapped> newGoals = new ArrayList<>();

        	while(it.hasNext()){
	            final PathfinderGoalWrapped wrappedGoal = (PathfinderGoalWrapped) it.next();

	            if(wrappedGoal.j() instanceof PathfinderGoalSit){
	            	it.remove();
	            	newGoals.add(new PathfinderGoalWrapped(wrappedGoal.h(), sit));
	            }
        	}
        	// Replacements are collected and added after the loop because adding to the set while
        	// iterating it would make the iterator throw ConcurrentModificationException.
        	goals.addAll(newGoals);

        }catch(Exception e){
        	e.printStackTrace();
        }
	}

	/**
	 * Returns the first textures property of the player's profile as value and signature, or null
	 * when the profile has no properties or no textures entry.
	 */
	@Override
	public PlayerSkin getPlayerSkin(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final GameProfile profile = nmsPlayer.getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;

		final Property property = textures.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	/**
	 * Gives null when the world's playerChunkMap is null or anything throws; otherwise it returns,
	 * as Bukkit players, the players given by playerChunkMap.a for that chunk with false as the
	 * second argument.
	 */
	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int chunkX, int chunkZ){
		try{
			final WorldServer serverWorld = ((CraftWorld) world).getHandle();
			final PlayerChunkMap playerChunkMap = serverWorld.getChunkProvider().playerChunkMap;

			if(playerChunkMap == null)
				return null;

			final ArrayList<Player> players = new ArrayList<>();

			playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false)
				.forEach(p -> players.add(p.getBukkitEntity()));

			return players;

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gives null when asNMSCopy yields null; otherwise the server item's saved compound, converted
	 * to a CompoundTag2.
	 */
	@Override
	public CompoundTag2 getItemNbt(ItemStack item){
		final net.minecraft.server.v1_16_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound subTag = new NBTTagCompound();

		return nmsItem != null ? (CompoundTag2) nbtToValue(nmsItem.save(subTag)) : null;
	}

	/**
	 * Converts back with valueToNbt, builds a server item through ItemStack.a and wraps it as a
	 * Bukkit copy; it expects the layout that getItemNbt produces.
	 */
	@Override
	public ItemStack createItemFromNbt(CompoundTag2 item){
		final NBTBase tag = valueToNbt(item);

		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R1.ItemStack.a((NBTTagCompound) tag));
	}

	/**
	 * abilities.a writes into the compound, and the value returned is the inner compound under its
	 * "abilities" key; setPlayerAbilities wraps it back under that key.
	 */
	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		nmsPlayer.abilities.a(compound);

		return (CompoundTag2)((CompoundTag2) nbtToValue(compound)).getEntry("abilities").getValue();
	}

	/**
	 * Puts the given compound under "abilities" to match the layout read by getPlayerAbilities,
	 * passes it to abilities.b, then calls updateAbilities.
	 */
	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 nbt){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		compound.set("abilities", valueToNbt(nbt));

		nmsPlayer.abilities.b(compound);
		nmsPlayer.updateAbilities();
	}

	/**
	 * Returns the plain text of the death message built by the player's combat tracker from what
	 * it has recorded so far.
	 */
	@Override
	public String getDeathMessage(Player player){
		final CombatTracker tracker = ((CraftPlayer) player).getHandle().combatTracker;

		return tracker.getDeathMessage().getString();
	}

	@Override
	public BlockData getBlockDataOf(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	/**
	 * Follows two private fields through reflection, a on the chunk loader and e on its IO worker
	 * object, to reach the region file cache; it prints any failure and returns null.
	 */
	private RegionFileCache getRegionFileCache(WorldServer serverWorld){
		try{
			final IChunkLoader loader = serverWorld.getChunkProvider().playerChunkMap;
			final Field fieldA = ReflectionUtil.findField(IChunkLoader.class, "a");
			final Object ioWorker = fieldA.get(loader);
			final Field fieldE = ReflectionUtil.findField(IOWorker.class, "e");
			return (RegionFileCache) fieldE.get(ioWorker);

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Maps a legacy material plus its sub-type byte to a current material through
	 * CraftMagicNumbers: toLegacy, then a MaterialData with subType, then fromLegacy.
	 */
	@Override
	public Material getMaterialByData(Material legacy, byte subType){
		final CraftMagicNumbers cnum = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		return cnum.fromLegacy(new MaterialData(cnum.toLegacy(legacy), subType));
	}

	@Override
	public void setBlockDataSafe(Block block, BlockData data, boolean applyPhysics){
    	((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	/**
	 * Returns null for strings that Bukkit rejects with IllegalArgumentException; the two
	 * createBlockData wrappers below let that exception through instead.
	 */
	@Override
	public BlockData parseBlockData(String string){
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(string);

		}catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData getDefaultBlockData(Material material){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(Material material, String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, state);
	}

	/**
	 * Returns the full registry key of the data's block as text.
	 */
	@Override
	public String getBlockDataName(BlockData data){
		return IRegistry.BLOCK.getKey(((CraftBlockData) data).getState().getBlock()).toString();
	}

	/**
	 * Reads the static DataWatcherObject in EntityHuman's field bp and sets it to 127 on this
	 * entity's data watcher; the object must be an EntityHuman.
	 */
	@Override
	public void enableSkinLayers(Object entity){
        try{
            final DataWatcherObject<Byte> dataWatcherObject = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bp").get(null);

            ((EntityHuman) entity).getDataWatcher().set(dataWatcherObject, (byte) 127);

        }catch(IllegalArgumentException | IllegalAccessException e){
        	e.printStackTrace();
        }
	}

	/**
	 * Puts all slots into one equipment packet, returned as a one-element array. Each slot's
	 * getInternalIdV9 text must equal an EnumItemSlot constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment){
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R1.ItemStack>> list = new ArrayList<>(equipment.size());

		for(Map.Entry<HologramEquipment.Slot, ItemStack> equipslot: equipment.entrySet())
			list.add(new Pair<>(
					EnumItemSlot.valueOf(equipslot.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(equipslot.getValue())
			));

		return new Object[]{ new PacketPlayOutEntityEquipment(entityId, list) };
	}

	/**
	 * Keeps plugin values in the meta's unhandled tags map, all under one compound keyed by
	 * getPluginName(), with id as the key inside it. A null value removes id instead, and the
	 * plugin compound is dropped once it is empty, because computeIfPresent removes an entry whose
	 * function returns null.
	 */
	@Override
	public void setMetaData(ItemMeta meta, String id, Tag<?> value){
		try{
			final Map<String, NBTBase> map = getNbtMap(meta);

			// add
			if(value != null){
				NBTTagCompound subTag = (NBTTagCompound) map.get(getPluginName());

				// When the plugin compound is missing, a HashMap copy of the current map is
				// written into the meta and the new compound goes into that copy, not into the map
				// read earlier; later calls then find the compound there.
				if(subTag == null){ // make a new map
					final Map<String, NBTBase> newMap;

					PacketClassRegistry.unhandledTagsField.set(meta, newMap = new HashMap<>(map));

					newMap.put(getPluginName(), subTag = new NBTTagCompound());
				}

  				subTag.set(id, valueToNbt(value));

			// remove
			}else{
				// Removal edits the map read from the meta directly, without a copy.
				map.computeIfPresent(getPluginName(), (key, tag) -> {
					final NBTTagCompound compound = (NBTTagCompound) tag;

					compound.remove(id);

					return compound.isEmpty() ? null : compound;
				});
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when there is no plugin compound, no entry for id, an entry of an unhandled
	 * type, or a reflective failure.
	 */
	@Override
	public Tag<?> getMetaData(ItemMeta meta, String id){
		try{
			final NBTTagCompound compound = (NBTTagCompound) getNbtMap(meta).get(getPluginName());

			if(compound == null)
				return null;

			final NBTBase nbtValue = compound.get(id);

			if(nbtValue == null)
				return null;

			return nbtToValue(nbtValue);

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * SneakyThrows lets the checked reflective exceptions from unhandledTagsField pass out
	 * unchecked, where the callers' catch blocks print them.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(ItemMeta meta){
		return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
	}

	/**
	 * The collector must be an EntityLiving; its receive method is given the item's server entity
	 * and amount.
	 */
	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount){
		((net.minecraft.server.v1_16_R1.EntityLiving) ((CraftEntity) collector).getHandle()).receive(
				((CraftEntity) item).getHandle(), amount);
	}

	/**
	 * sectionY indexes the chunk's section array directly, so it must be in range; a null section
	 * counts as empty, and otherwise section.c() decides.
	 */
	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int sectionX, int sectionZ, int sectionY){
		final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(sectionX, sectionZ).getSections()[sectionY];

		return section == null || section.c();
	}

	/**
	 * Parser syntax errors become InvalidParameterException carrying the parser's message, and a
	 * null parse result gives an empty CompoundTag2.
	 */
	@Override
	public Tag<?> parseSnbt(String raw){
		try{
			final NBTTagCompound compound = MojangsonParser.parse(raw);
			return compound != null ? nbtToValue(compound) : new CompoundTag2();

		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Passes the parsed compound to the existing tag's a method, or sets it as the tag when the
	 * item has none, and returns a CraftMirror of that server stack. If parsing yields null or the
	 * item has no server form, the original item comes back; syntax errors become
	 * InvalidParameterException.
	 */
	@Override
	public ItemStack withItemData(ItemStack item, String rawNbt){
		try{
			final net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound compound = MojangsonParser.parse(rawNbt);

			if(compound == null || nmsStack == null)
				return item;

			if(nmsStack.getTag() != null)
				nmsStack.getTag().a(compound);
			else
				nmsStack.setTag(compound);

			return CraftItemStack.asCraftMirror(nmsStack);

		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Returns the text form of the item's tag, or null when there is no server item or no tag.
	 */
	@Override
	public String getItemData(ItemStack item){
		final net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

		if(nmsStack != null && nmsStack.getTag() != null)
			return nmsStack.getTag().toString();

		return null;
	}

	/**
	 * Returns the text form of the converted compound, or null when valueToNbt returns null.
	 */
	@Override
	public String toSnbt(CompoundTag2 base){
		final NBTBase tag = valueToNbt(base);

		if(tag != null)
			return tag.toString();

		return null;
	}

	/**
	 * setDirection must run first, because the motion is built from the fireball's dirX, dirY and
	 * dirZ as they stand after that call, each multiplied by acceleration.
	 */
	@Override
	public void setFireballDirection(Entity fireball, Vector direction, double acceleration){
		final EntityFireball nmsFireball = ((CraftFireball) fireball).getHandle();

		nmsFireball.setDirection(direction.getX(), direction.getY(), direction.getZ());
		nmsFireball.setMot(
				nmsFireball.dirX * acceleration,
				nmsFireball.dirY * acceleration,
				nmsFireball.dirZ * acceleration
		);

		nmsFireball.velocityChanged = true;
	}

	@Override
	public void setMotd(String motd){
		MinecraftServer.getServer().setMotd(motd);
	}

	/**
	 * Estimates melee damage with c = getAttackCooldown(0.5F): the base attack damage times (0.2 +
	 * 0.8·c²), plus EnchantmentManager.a for the held item times c. Example: base 1 and c = 0.5
	 * give 1 × (0.2 + 0.25 × 0.8) = 0.4, while at c = 1 the base counts in full.
	 */
	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final float cooldown = nmsPlayer.getAttackCooldown(0.5F);
		final float nmsBaseDamage = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
        float nmsFinalDamage = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

        float baseDamage = nmsBaseDamage * (.2F + cooldown * cooldown * .8F);
        final float finalDamage = nmsFinalDamage * cooldown;

        // no damage
        if(baseDamage <= 0 && finalDamage <= 0)
        	return 0F;

		// The base part is multiplied by 1.5 only when c exceeds 0.9 and the player has
		// fallDistance above 0. The player must also not be on ground, climbing, in water,
		// blinded, riding or sprinting, and the EnchantmentManager.a part is never multiplied.
		// Example: base 1 at full cooldown under these conditions gives 1.5.
		final boolean doCauseCriticalHits = cooldown > 0.9F && nmsPlayer.fallDistance > 0 && !nmsPlayer.isOnGround() &&
					!nmsPlayer.isClimbing() && !nmsPlayer.isInWater() && !nmsPlayer.hasEffect(MobEffects.BLINDNESS) &&
					!nmsPlayer.isPassenger();
        final boolean isSprinting = nmsPlayer.isSprinting();

        if(doCauseCriticalHits && !isSprinting)
        	baseDamage *= 1.5F;

        return baseDamage + finalDamage;
	}

	/**
	 * Returns null when the world has no entity with that id.
	 */
	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int entityId){
		final net.minecraft.server.v1_16_R1.World serverWorld = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_16_R1.Entity nmsEntity = serverWorld.getEntity(entityId);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	/**
	 * Derives an item's main-hand attack damage from its modifiers, starting from 1 and then
	 * adding EnchantmentManager.a for the item. Example: ADDITION 5, MULTIPLY_BASE 0.5 and
	 * MULTIPLY_TOTAL 0.1 give 1 + 5 = 6, then 6 + 6 × 0.5 = 9, then 9 × 1.1 = 9.9, which then
	 * passes through ATTACK_DAMAGE.a. With no modifiers the value stays 1 before the enchantment
	 * step.
	 */
	@Override
	public double getItemDamage(ItemStack item){
		final net.minecraft.server.v1_16_R1.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(item);
		final Collection<AttributeModifier> attributes = nmsItemStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE);

        double damage = 1;

        if(!attributes.isEmpty()){
            // apply the operations in order: addition, multiply base, multiply total
            double totalEquation = 1;

            for(AttributeModifier attribute: attributes)
                if(attribute.getOperation() == AttributeModifier.Operation.ADDITION)
                    totalEquation += attribute.getAmount();

            damage = totalEquation;

            // Each MULTIPLY_BASE amount scales the sum after additions, not the running damage, so
            // two 0.5 modifiers on 6 add 3 each, giving 12.
            for(AttributeModifier attribute: attributes)
                if(attribute.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
                    damage += (totalEquation) * attribute.getAmount();

            for(AttributeModifier attribute: attributes)
                if(attribute.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
                    damage *= 1 + attribute.getAmount();

            damage = GenericAttributes.ATTACK_DAMAGE.a(damage);
        }

        damage += EnchantmentManager.a(nmsItemStack, EnumMonsterType.UNDEFINED);

		return damage;
	}

	/**
	 * Puts the command straight into the map's private knownCommands under name, replacing any
	 * command already stored there under that name.
	 */
	@Override
	public void registerCommand(String name, Command command){
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		knownCommands.put(name, command);
	}

	/**
	 * Sends one game state change built from PacketPlayOutGameStateChange.l, with 1 when shown is
	 * true and 0 otherwise.
	 */
	@Override
	public void setFlightAllowed(Player player, boolean shown){
		sendPacket(
				player,
				new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, shown ? 1 : 0)
		);
	}

	/**
	 * Looks up World.getBiome(int, int, int) and calls it through reflection, then returns the
	 * biome's namespaced key as text; any failure is rethrown wrapped in RuntimeException.
	 */
	@Override
	public String getBiomeName(org.bukkit.World world, int x , int y, int z){
		try{
			// world.getBiome
			return ((Keyed) org.bukkit.World.class.getMethod("getBiome",
					new Class[]{ int.class, int.class, int.class })
				.invoke(world, x, y, z)).getKey().toString();

		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * The key must split into exactly two parts on ':', as in "minecraft:plains"; "plains" alone,
	 * "a:b:c" or a key the biome registry lacks returns without doing anything. The setter is then
	 * called reflectively, and failures are rethrown as RuntimeException.
	 */
	@Override
	public void setBiomeByName(org.bukkit.World world, int x , int y, int z, String key){
		final String[] parts = key.split(":");

		if(parts.length != 2)
			return;

		final Biome biome = Registry.BIOME.get(
				new NamespacedKey(parts[0], parts[1]));

		if(biome == null)
			return;

		try{
			// world.setBiome
			org.bukkit.World.class.getMethod("setBiome",
					new Class[]{ int.class, int.class, int.class, Biome.class })
				.invoke(world, x, y, z, biome);

		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a new help map for the server, not the given one, whose general-topic setup runs the
	 * normal setup and then runnable; whatever runnable throws is printed and does not stop the
	 * setup. setHelpMap is what installs the result.
	 */
	@Override
	public HelpMap wrapHelpMap(HelpMap defaultMap, Runnable runnable){
		final SimpleHelpMap defaultMap2 = (SimpleHelpMap) defaultMap;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

			@Override
			public synchronized void initializeGeneralTopics(){
				super.initializeGeneralTopics();

				try{
					runnable.run();

				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Writes the map into CraftServer's private helpMap field and prints any failure.
	 */
	@Override
	public void setHelpMap(HelpMap newMap){
		try{
			final Field field = ReflectionUtil.findField(CraftServer.class, "helpMap");

			field.set(Bukkit.getServer(), newMap);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates the server entity in the world's context through a(...) but, unlike spawnEntity,
	 * does not add it to the world.
	 */
	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World world){
		return IRegistry.ENTITY_TYPE.get(
				new MinecraftKey(type.getName())
		).a(((CraftWorld) world).getHandle());
	}

	/**
	 * Calls the entity's getSoundHurt with a generic damage source through reflection and returns
	 * the sound's registry key; null when the sound is null or reflection fails.
	 */
	@Override
	@Nullable
	public String getHurtSoundName(Entity ent){
		final EntityLiving nmsEnt = (EntityLiving) ((CraftEntity) ent).getHandle();

		try{
			final Method m = ReflectionUtil.findDeclaredMethod(
					EntityLiving.class, "getSoundHurt", DamageSource.class);
			final SoundEffect sound = (SoundEffect) m.invoke(nmsEnt, DamageSource.GENERIC);

			if(sound != null)
				return IRegistry.SOUND_EVENT.getKey(sound).toString();

		}catch(Exception e1){
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Works like getHurtSoundName but calls getSoundDeath with no arguments.
	 */
	@Override
	@Nullable
	public String getDeathSoundName(Entity ent){
		final EntityLiving nmsEnt = (EntityLiving) ((CraftEntity) ent).getHandle();

		try{
			final Method m = ReflectionUtil.findDeclaredMethod(
					EntityLiving.class, "getSoundDeath");
			final SoundEffect sound = (SoundEffect) m.invoke(nmsEnt);

			if(sound != null)
				return IRegistry.SOUND_EVENT.getKey(sound).toString();

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes the first scheduled block tick whose position tick.a equals x, y, z from both
	 * nextTickList and nextTickListHash and returns true. Other ticks at the same position stay,
	 * and false means no match or a reflective failure.
	 */
	@Override
	public boolean removeScheduledTick(org.bukkit.World world, int x, int y, int z){
		final WorldServer server = ((CraftWorld) world).getHandle();

		try{
			final Field field = ReflectionUtil.findField(TickListServer.class, "nextTickList");
			final Iterable<NextTickListEntry> list = (Iterable<NextTickListEntry>)
					field.get(server.getBlockTickList());

			for(Iterator<NextTickListEntry> iterator = list.iterator(); iterator.hasNext();){
				final NextTickListEntry tick = iterator.next();

				if(tick.a.getX() == x && tick.a.getY() == y && tick.a.getZ() == z){
					iterator.remove();
					((Collection<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash").get(server.getBlockTickList())).remove(tick);
					return true;
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Unwraps the attribute instance to its server handle, reads its modifier set from field d,
	 * and returns those modifiers' UUIDs, so duplicate UUIDs collapse into one entry.
	 */
	@Override
	public Set<Object> getModifierTargets(AttributeInstance instance){
		final Object nmsAttributeInstance = ReflectionUtil.getFieldValue(
				CraftAttributeInstance.class, "handle", instance);

		return ((Set<AttributeModifier>)
				ReflectionUtil.getFieldValue(AttributeModifiable.class, "d", nmsAttributeInstance))
				.stream()
				.map(attr -> attr.getUniqueId())
				.collect(Collectors.toSet());
	}

	/**
	 * Gives outside callers access to valueToNbt, returning a server NBTBase or null.
	 */
	@Override
	public Object toNbtValue(Tag value){
		return valueToNbt(value);
	}
}
