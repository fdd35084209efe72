/*
 * Bridges the plugin's server-independent adapter calls to one Minecraft server build by
 * unwrapping Bukkit objects to their CraftBukkit handles, acting on those handles and, where
 * reflection is needed, reading or writing non-public fields and methods by name. Many methods
 * send hand-built packets straight to a player's connection, so the effect is client-side only and
 * the server's own state is left alone. NBT moves between the server's tag classes and the
 * plugin's Tag types through the recursive wrapNbt and unwrapNbt pair, which the entity, block,
 * item, ability, meta and SNBT methods all share. Most reflective failures are printed and
 * answered with null, false or no action. parseSnbt, withItemData and the biome methods throw
 * instead.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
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

import net.minecraft.server.v1_16_R3.AttributeModifiable;
import net.minecraft.server.v1_16_R3.AttributeModifier;
import net.minecraft.server.v1_16_R3.BlockPosition;
import net.minecraft.server.v1_16_R3.BlockStateList;
import net.minecraft.server.v1_16_R3.ChatComponentText;
import net.minecraft.server.v1_16_R3.ChatMessage;
import net.minecraft.server.v1_16_R3.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R3.ChunkSection;
import net.minecraft.server.v1_16_R3.ContainerAccess;
import net.minecraft.server.v1_16_R3.ContainerAnvil;
import net.minecraft.server.v1_16_R3.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R3.Containers;
import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.DedicatedServer;
import net.minecraft.server.v1_16_R3.EnchantmentManager;
import net.minecraft.server.v1_16_R3.EntityFireball;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityTameableAnimal;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumChatFormat;
import net.minecraft.server.v1_16_R3.EnumGamemode;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.EnumMonsterType;
import net.minecraft.server.v1_16_R3.GenericAttributes;
import net.minecraft.server.v1_16_R3.IBlockData;
import net.minecraft.server.v1_16_R3.IBlockState;
import net.minecraft.server.v1_16_R3.IChunkLoader;
import net.minecraft.server.v1_16_R3.IOWorker;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.MinecraftKey;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.MobEffects;
import net.minecraft.server.v1_16_R3.MojangsonParser;
import net.minecraft.server.v1_16_R3.NBTBase;
import net.minecraft.server.v1_16_R3.NBTTagByte;
import net.minecraft.server.v1_16_R3.NBTTagByteArray;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.NBTTagDouble;
import net.minecraft.server.v1_16_R3.NBTTagFloat;
import net.minecraft.server.v1_16_R3.NBTTagInt;
import net.minecraft.server.v1_16_R3.NBTTagIntArray;
import net.minecraft.server.v1_16_R3.NBTTagList;
import net.minecraft.server.v1_16_R3.NBTTagLong;
import net.minecraft.server.v1_16_R3.NBTTagLongArray;
import net.minecraft.server.v1_16_R3.NBTTagShort;
import net.minecraft.server.v1_16_R3.NBTTagString;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.NextTickListEntry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R3.PathfinderGoalSit;
import net.minecraft.server.v1_16_R3.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.PlayerList;
import net.minecraft.server.v1_16_R3.PropertyManager;
import net.minecraft.server.v1_16_R3.RegionFileCache;
import net.minecraft.server.v1_16_R3.ScoreboardTeamBase;
import net.minecraft.server.v1_16_R3.SoundEffect;
import net.minecraft.server.v1_16_R3.TickListServer;
import net.minecraft.server.v1_16_R3.TileEntity;
import net.minecraft.server.v1_16_R3.TileEntitySkull;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Bukkit;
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
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_16_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R3.block.CraftSkull;
import org.bukkit.craftbukkit.v1_16_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R3.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

/**
 * Declares no fields of its own, so calls need no set order. The only ordering between methods is
 * where one calls another, as sendTeam does with sendTeamRemoval and setGameModeValue does with
 * sendGameStateChange.
 */
public class NmsAdapter2 extends ServerAdapter {

	public NmsAdapter2(int revision){
		// The revision number is handed unchanged to ServerAdapter and not read anywhere in this
		// class.
		super(revision);
	}

	/**
	 * Passes a fresh compound to the entity's a_, sets key in that compound as an int (true gives
	 * 1, false gives 0) and then hands the same compound to load. Whatever the compound holds
	 * after a_ is therefore loaded back along with the new key.
	 */
	public void setEntityNbtValue(Entity entity, String key, boolean value){
		final net.minecraft.server.v1_16_R3.Entity e = ((CraftEntity) entity).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		e.a_(nbt);
		nbt.setInt(key, value ? 1 : 0);
		e.load(nbt);
	}

	/**
	 * Builds the respawn client-command packet and passes it to the player's own connection
	 * through a, rather than sending it out to the client.
	 */
	@Override
	public void respawnPlayer(Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void navigateTo(Entity entity, Location l){
		// Throws ClassCastException unless the entity's handle is an EntityInsentient. The
		// navigation is cast to Navigation before the null check, so a mob with another navigation
		// type fails here even when l is non-null.
		final EntityInsentient e = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navigation = (Navigation) e.getNavigation();

		// A non-null location passes its exact x, y and z with 1.0 as the fourth argument. A null
		// location calls o() on the same navigation instead.
		if(l != null)
			e.getNavigation().a(l.getX(), l.getY(), l.getZ(), 1.0);
		else navigation.o();
	}

	@Override
	public void sendWorldTimePacket(Player player, long time){
		// Only this player receives the packet; the world's own time is not changed. The player's
		// current getPlayerTime is passed alongside the requested time, with false as the flag.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player player, int id, float value){
		try {
			// Reads the static int-to-effect map kept in field a of the nested class a, so id
			// selects one of the effects already registered there.
			final Field enumField = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
			enumField.setAccessible(true);

			@SuppressWarnings("unchecked")
			final Int2ObjectMap<PacketPlayOutGameStateChange.a> enumMap = (Int2ObjectMap<PacketPlayOutGameStateChange.a>) enumField.get(null);

			final PacketPlayOutGameStateChange.a effect = enumMap.get(id);
			// An id missing from the map sends nothing and reports nothing. For example,
			// setGameModeValue always asks for id 3.
			if(effect != null)
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(effect, value));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team){
		// sendTeamRemoval runs first with the same team name, so each player receives that packet
		// before this one.
		sendTeamRemoval(players, team.getName());

		try {
			// Builds an empty packet and fills its private fields by name. Field i gets 0 here,
			// while sendTeamRemoval sets the same field to 1 and fills only the name.
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, new ChatComponentText(team.getPrefix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, new ChatComponentText(team.getSuffix()));
			// The team's visibility and collision ids index the server enums' values() arrays, so
			// they must follow those enums' declaration order. An id past the end throws
			// ArrayIndexOutOfBoundsException, which the catch below prints, and then no player
			// gets the packet.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// With no color set, field g keeps the packet's default. A color is matched by
			// ordinal, so the plugin's color enum must list its constants in the same order as
			// EnumChatFormat.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, EnumChatFormat.values()[team.getColor().ordinal()]);
			
			// A single packet instance is sent to every player in the collection.
			for(Player player:players)
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
		} catch(Throwable t){ t.printStackTrace(); }
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName){
		// Has no try/catch of its own, so a failure inside ReflectionUtil reaches the caller. In
		// sendTeam such a failure would happen before the try block starts.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(Player player, int gameModeValue){
		// Reuses the game-state path with id 3, with the int widened to a float (for example 1
		// becomes 1.0f). Only the client is told; the server-side game mode stays as it was.
		sendGameStateChange(player, 3, gameModeValue);
	}

	@Override
	public void setGameModeForPlayers(Player player, List<Player> players, int gameModeId){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		// The info packet starts out holding the player's real game mode. The loop below
		// overwrites it, so targets see gameModeId while the server keeps the true mode.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entity);

		// change gamemode
		try {
			final Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			field.setAccessible(true);

			@SuppressWarnings("unchecked")
			final List<Object> list = (List<Object>) field.get(packet);

			// For each info entry, only the first field of type EnumGamemode is replaced, and the
			// loop breaks right after setting it.
			for(Object info:list){
				for(Field infoField:info.getClass().getDeclaredFields()){
					if(infoField.getType() == EnumGamemode.class){
						infoField.setAccessible(true);
						infoField.set(info, EnumGamemode.getById(gameModeId));
						break;
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		// Runs even when the reflection above failed, in which case the targets receive the
		// player's actual game mode unchanged.
		for(Player target:players){
			((CraftPlayer) target).getHandle().playerConnection.sendPacket(packet);
		}
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player p){
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		final Location l = p.getLocation().clone();

		// create container
		final int nextId = player.nextContainerCounter();
		// The container takes a fresh id from nextContainerCounter. canUse returns true for any
		// player, and b is overridden with an empty body.
		final ContainerAnvil container = new ContainerAnvil(nextId, player.inventory){

			@Override
			public boolean canUse(EntityHuman entityhuman){
				return true;
			}

			@Override
			public void b(EntityHuman human){}
		};

		// fix location
	    try {
	        // Swaps the private containerAccess for one bound to a clone of the player's location
	        // at open time, so later movement does not change the world or position it reports.
	        // Its a returns an empty Optional for every function. If the swap fails, the error is
	        // printed and the default access stays.
	        final Field setId = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");
	        
	        setId.setAccessible(true);
	        setId.set(container, new ContainerAccess(){

				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> biFunction){
					return Optional.empty();
				}

				@Override
				public World getWorld(){
					return ((CraftWorld) l.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition(){
					return new BlockPosition(l.getX(), l.getY(), l.getZ());
				}
	        });
	    } catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
	        e.printStackTrace();
	    }

	    // set item data
	    final Inventory inv = container.getBukkitView().getTopInventory();

	    // Slot 0 of the container's top inventory is filled from createAnvilInputItem, and that
	    // same inventory is returned to the caller.
	    inv.setItem(0, createAnvilInputItem(gui));

	    // notify player
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(nextId, Containers.ANVIL, new ChatMessage(gui.getTitle()));

	    // The open-window packet uses the same nextId the container was built with, so the
	    // client's window and the server container share one id. Only after the packet is sent is
	    // the container made the active one and the player added as its slot listener.
	    player.playerConnection.sendPacket(packet);
	    player.activeContainer = container;
	    container.addSlotListener(player);

	    return inv;
	}

	@Override
	public String getServerProperty(String key){
		try {
			// The declared getString(String, String) is looked up again on every call, and the
			// server must be a DedicatedServer or the cast throws.
			final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			
			method.setAccessible(true);
			// Reads the server property named key with a null default; returns null on any
			// reflective failure.
			return (String) method.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), key, null);
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void teleportWithoutEvent(Entity bukkitEntity, Location l){
		// Positions are turned into a BlockPosition only for the cross-world entity path. For
		// example, l = (10.7, 64.0, -3.2) gives block (10, 64, -4), so fractions, yaw and pitch
		// are dropped there.
		final WorldServer worldServer = ((CraftWorld)  l.getWorld()).getHandle();

		if(!(bukkitEntity instanceof CraftPlayer)){
			final net.minecraft.server.v1_16_R3.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

			// Entities other than players that stay in their world keep the exact coordinates, yaw
			// and pitch, with the head rotation set to the yaw. chunkCheck then runs after the
			// position change, so it sees the new coordinates.
			if(!l.getWorld().equals(bukkitEntity.getWorld())){
				entity.teleportTo(worldServer, new BlockPosition(l.getX(), l.getY(), l.getZ()));
			} else {
				entity.setLocation(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
				entity.setHeadRotation(l.getYaw());
				((WorldServer) entity.world).chunkCheck(entity);
			}
		} else {
			final EntityPlayer entity = ((CraftPlayer) bukkitEntity).getHandle();

			// A player in the same world goes through the connection's teleport. For another
			// world, moveToWorld is called on the server's PlayerList with the target WorldServer
			// and l.
			if(bukkitEntity.getWorld().equals(l.getWorld())){
				entity.playerConnection.teleport(l);
			} else {
				final PlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
				playerList.moveToWorld(entity, worldServer, true, l, true);
			}
		}
	}

	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull s, String base64, UUID uuid){
		final CraftSkull skull = (CraftSkull) s;
		// Builds a profile with the given uuid and a null name, holding one textures property with
		// a null signature. The profile is stored straight into CraftSkull's private profile
		// field.
		final GameProfile profile = new GameProfile(uuid, null);

		profile.getProperties().put("textures", new Property("textures", base64, null));
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), skull, profile);
	}

	@Nullable
	@Override
	public String getSkullTexture(Skull skull){
		final Block b = skull.getBlock();
		// Reads the live tile entity at the skull's block position rather than the Skull state
		// object. It returns the value of the first textures property, or null when there is no
		// profile or no such property.
		final TileEntitySkull tileEntity = (TileEntitySkull) ((CraftWorld) b.getWorld()).getHandle().getTileEntity(new BlockPosition(b.getX(), b.getY(), b.getZ()));
		if(tileEntity.gameProfile == null)
			return null;
		final Collection<Property> properties = tileEntity.gameProfile.getProperties().get("textures");
		return !properties.isEmpty() ? properties.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skull, String base64, UUID uuid){
		final GameProfile profile = new GameProfile(uuid, null);

		// Unlike setSkullTexture, this uses the two-argument Property constructor, which carries
		// no signature.
		profile.getProperties().put("textures", new Property("textures", base64));

		try {
			// CraftMetaSkull is loaded by its full class name and setProfile is invoked
			// reflectively. On any failure the meta is left unchanged and the error is printed.
			final Class<?> clas = Class.forName("org.bukkit.craftbukkit.v1_16_R3.inventory.CraftMetaSkull");
			final Method method = ReflectionUtil.findDeclaredMethod(clas, "setProfile", GameProfile.class);

			method.invoke(skull, profile);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Nullable
	@Override
	public String getSkullMetaTexture(SkullMeta skull){
		try {
			// getDeclaredField only looks at the meta's runtime class itself, so the profile field
			// must be declared on that exact class. Otherwise the NoSuchFieldException below is
			// printed and null is returned.
			final Field field = skull.getClass().getDeclaredField("profile");

			field.setAccessible(true);
			final GameProfile profile = (GameProfile) field.get(skull);
			if(profile == null)
				return null;
			final Collection<Property> properties = profile.getProperties().get("textures");
			return !properties.isEmpty() ? properties.iterator().next().getValue() : null;
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity entity){
		// The root is always a compound, which wrapNbt maps to CompoundTag2 under id 10, so this
		// cast holds.
		final NBTTagCompound nbt = ((CraftEntity) entity).getHandle().save(new NBTTagCompound());
		return (CompoundTag2) wrapNbt(nbt);
	}

	@SuppressWarnings("incomplete-switch")
	private Tag<?> wrapNbt(NBTBase nbt){
		switch(nbt.getTypeId()){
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
		case 9:
			final NBTTagList list = (NBTTagList) nbt;
			// Children that wrap to null are skipped rather than stored, so the wrapped list can
			// be shorter than the original.
			final ListTag tagList = new ListTag(new ArrayList<>(list.size()));
			
			for(int i=0; i<list.size(); i++){
				final Tag<?> value = wrapNbt(list.get(i));
				
				if(value != null)
					tagList.getValue().add(value);
			}
			
			return tagList;
		case 10:
			final NBTTagCompound compound = (NBTTagCompound) nbt;
			// The result of compound.e() only sizes the new entry list. Keys whose values wrap to
			// null are left out of the result.
			final CompoundTag2 tagCompound = new CompoundTag2(new ArrayList<>(compound.e()));
			
			for(String key:compound.getKeys()){
				final Tag<?> value = wrapNbt(compound.get(key));
				
				if(value != null)
					tagCompound.getValue().add(new CompoundEntry(key, value));
			}
			
			return tagCompound;
		case 11:
			return new IntArrayTag2(((NBTTagIntArray) nbt).getInts());
		case 12:
			return new LongArrayTagValue(((NBTTagLongArray) nbt).getLongs());
		}
		
		return null;
	}

	@SuppressWarnings("incomplete-switch")
	public NBTBase unwrapNbt(Tag<?> value){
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
			return NBTTagByte.a((byte) (((BooleanTag) value).getValue() ? 1:0));
		case COLLECTION:
			final ListTag tagList = (ListTag) value;
			final NBTTagList list = new NBTTagList();
			
			for(Tag<?> v:tagList.getValue()){
				final NBTBase nbt = unwrapNbt(v);
				
				if(nbt != null)
					list.add(nbt);
			}
			
			return list;
		case COLLECTION_FLAGS:
			final CompoundTag2 tagCompound = (CompoundTag2) value;
			final NBTTagCompound compound = new NBTTagCompound();
			
			for(CompoundEntry v:tagCompound.getValue()){
				final NBTBase nbt = unwrapNbt(v.getValue());
				
				if(nbt != null)
					compound.set(v.getKey(), nbt);
			}
			
			return compound;
		case ARRAY_INTEGER:
			return new NBTTagIntArray(((IntArrayTag2) value).getValue());
		case ARRAY_LONG:
			return new NBTTagLongArray(((LongArrayTagValue) value).getValue());
		}
		
		return null;
	}

	@Nullable
	@Override
	public CompoundTag2 getBlockNbt(Location l){
		// The result holds up to three entries: type, an optional hologram taken from the block
		// entity, and an optional state.
		final CompoundTag2 result = new CompoundTag2();
		final WorldServer world = ((CraftWorld) l.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ());

		// 1) get block's id
		final MinecraftKey key = IRegistry.BLOCK.getKey(world.getType(pos).getBlock());
		// Only the key's path is stored, without its namespace, so a block registered as
		// minecraft:stone is saved as stone. setBlockNbt rebuilds a MinecraftKey from this string.
		result.addEntry(new CompoundEntry("type", new ItemIdTag(key.getKey())));

		// 2) get block's nbt data
		final TileEntity blockEntity = world.getTileEntity(pos);

		if(blockEntity != null){
			final NBTTagCompound nbt = blockEntity.save(new NBTTagCompound());

			// strip nbt data which are not important for us
			if(nbt.e() >= 5){
				final CompoundTag2 holoTag = (CompoundTag2) wrapNbt(nbt);

				// Removes id and the stored coordinates. setBlockNbt writes x, y and z back from
				// the target location, so the data can be pasted at any position.
				holoTag.removeEntry("id");
				holoTag.removeEntry("x");
				holoTag.removeEntry("y");
				holoTag.removeEntry("z");

				result.getValue().add(new CompoundEntry("hologram", holoTag));
			}
		}

		// 3) get block's states
		final CompoundTag2 states = new CompoundTag2();

		// Each block property is stored as a string under its name, using the property's own value
		// name from getPropertyValueName.
		for(Map.Entry<?, ? extends Comparable<?>> e:world.getType(pos).getStateMap().entrySet()){

			final IBlockState<?> state = (IBlockState<?>) e.getKey();

			states.addEntry(new CompoundEntry(state.getName(), new ItemIdTag(getPropertyValueName(state, e.getValue()))));
		}

		if(!states.getValue().isEmpty())
			result.addEntry(new CompoundEntry("state", states));

		return !result.getValue().isEmpty() ? result:null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> state, Comparable<?> value){
		return state.a((T) value);
	}

	@Override
	public boolean setBlockNbt(Location l, Object o, Function<String, Collection<String>> blockAlternatives){
		// o must be a server NBTTagCompound whose type entry is a string tag. hologram and state
		// are optional, and a missing type makes type.asString() throw.
		final NBTTagCompound nbt = (NBTTagCompound) o;
		final NBTTagCompound holoData = (NBTTagCompound) nbt.get("hologram");
		final NBTTagCompound states = (NBTTagCompound) nbt.get("state");
		final NBTTagString type = (NBTTagString) nbt.get("type");

		final WorldServer world = ((CraftWorld) l.getWorld()).getHandle();

		final BlockPosition pos = new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ());
		
		// 1) try find block
		final MinecraftKey key = new MinecraftKey(type.asString());
		Optional<net.minecraft.server.v1_16_R3.Block> block = IRegistry.BLOCK.getOptional(key);

		if(!block.isPresent()){
			// Alternatives are tried in the order the function returns them, and the first
			// registered block wins. If neither the name nor any alternative is registered, the
			// method returns false before the world is touched.
			for(String name:blockAlternatives.apply(key.getKey())){
				block = IRegistry.BLOCK.getOptional(new MinecraftKey(name));

				if(block.isPresent())
					break;
			}
		}

		if(!block.isPresent())
			return false;

		// 2) get the block's default data
		IBlockData blockData = block.get().getBlockData();

		// 3) apply block's states
		if(states != null){
			final BlockStateList<net.minecraft.server.v1_16_R3.Block, IBlockData> blockStates = block.get().getStates();

			for(String stateName:states.getKeys()){
				final NBTBase stateData = states.get(stateName);

				// Only string-typed state entries are applied. Unknown property names and values
				// the property cannot parse are skipped, leaving the block's default for that
				// property.
				if(stateData.getTypeId() != 8)
					continue;

				final IBlockState<?> state = blockStates.a(stateName);

				if(state == null)
					continue;

				final Optional<?> value = state.b(stateData.asString());

				if(value.isPresent())
					blockData = withBlockState(blockData, state, value.get());
			}
		}

		// The chunk coordinates come from an arithmetic shift, which floors for negative values.
		// For example, blockX -17 >> 4 gives chunk -2.
		world.getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4)
			.setType(pos, blockData, false);

		// 4) apply block's nbt data
		if(holoData != null){
			final TileEntity blockEntity = world.getTileEntity(pos);
			
			if(blockEntity != null){				
				// Overwrites the saved coordinates with the target position before load, so data
				// captured elsewhere describes this block. If the new block has no block entity,
				// the hologram data is ignored.
				holoData.setInt("x", l.getBlockX());
				holoData.setInt("y", l.getBlockY());
				holoData.setInt("z", l.getBlockZ());
				blockEntity.load(blockEntity.getBlock(), holoData);
			}
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object state, Object value){
		return data.set((IBlockState<T>) state, (V) value);
	}

	@Override
	public Entity spawnEntity(org.bukkit.World world, org.bukkit.entity.EntityType type, Object nbt){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle(); 

		// The type's name is used as a registry key. Nothing here sets a position, so the spawned
		// entity is placed wherever the loaded nbt puts it.
		final MinecraftKey key = new MinecraftKey(type.getName());
		final EntityTypes<?> entityTypes = IRegistry.ENTITY_TYPE.get(key);

		final net.minecraft.server.v1_16_R3.Entity entity = entityTypes.a(nmsWorld);
		entity.load((NBTTagCompound) nbt);
		
		nmsWorld.addEntity(entity);
		return (Entity) entity.getBukkitEntity();
	}

	@Override
	public void setBedOrientation(Block block, BlockFace dir, boolean headPiece){
		final CraftBlock b = (CraftBlock) block;

		
		// The block must already be a bed, or the cast to CraftBed throws. The data is written
		// back with physics turned off.
		final CraftBed data = (CraftBed) b.getBlockData();

		data.setFacing(dir);
		data.setPart(headPiece ? Bed.Part.HEAD:Bed.Part.FOOT);

		b.setBlockData(data, false);
	}

	@Override
	public void disableSitting(Entity entity){
		final EntityTameableAnimal e = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

		// set new goal class which does nothing
		final PathfinderGoalSit newGoalClass = new PathfinderGoalSit(e){

			@Override
			public boolean a(){
				return false; // dont allow it to sit down again
			}
		};

		try {
			final PathfinderGoalSelector goalSelector = e.goalSelector;
			@SuppressWarnings("unchecked")
			final Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) ReflectionUtil.findField(PathfinderGoalSelector.class, "d").get(goalSelector);

			// replace the goal class
			final Iterator<PathfinderGoalWrapped> it = goals.iterator();
			final List<PathfinderGoalWrapped> toAdd = new ArrayList<>();

			while(it.hasNext()){
				final PathfinderGoalWrapped wrapper = it.next();

				if(wrapper.j() instanceof PathfinderGoalSit){
					// found it!
					it.remove();
					// Each replacement keeps the old wrapper's h() value and reuses the one
					// newGoalClass instance.
					toAdd.add(new PathfinderGoalWrapped(wrapper.h(), newGoalClass));
				}
			}

			goals.addAll(toAdd);
		} catch(Exception e2){
			e2.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player player){
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		// Returns null when the profile has no properties at all or no textures entry. Otherwise
		// the first textures property gives both the value and the signature.
		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> properties = profile.getProperties().get("textures");
		if(properties.isEmpty())
			return null;

		final Property session = properties.iterator().next();

		return new PlayerSkin(session.getValue(), session.getSignature());
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int chunkX, int chunkZ){
		try {
			final PlayerChunkMap playerLoaderServer = ((CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;
			
			if(playerLoaderServer == null)
				return null;
			
			final List<Player> result = new ArrayList<>();
			
			// Collects the Bukkit player of every entry returned by a for this chunk position with
			// false. It returns null when the chunk map is missing or on any error, and an empty
			// list when a returns nothing.
			playerLoaderServer.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach((target) -> {
				result.add((Player) target.getBukkitEntity());
			});
			
			return result;
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack item){
		final net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound nbt = new NBTTagCompound();

		// Saves the stack into a fresh compound and wraps it. If asNMSCopy yields null, the result
		// is null instead.
		return nmsItem != null ? (CompoundTag2) wrapNbt(nmsItem.save(nbt)):null;
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 tag){
		// tag must unwrap to a compound, or the cast throws.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R3.ItemStack.a((NBTTagCompound) unwrapNbt(tag)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		nmsPlayer.abilities.a(nbt);
		// Wraps the whole compound that abilities.a filled, then returns only the compound stored
		// under its abilities entry.
		return (CompoundTag2) ((CompoundTag2) wrapNbt(nbt)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 tag){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		// Wrapped under the same "abilities" key that getPlayerAbilities unwraps, so b reads it back.
		// updateAbilities then sends the result to the client.
		nbt.set("abilities", unwrapNbt(tag));
		nmsPlayer.abilities.b(nbt);
		nmsPlayer.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player player){
		// Converts the combat tracker's death message component to a plain string.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	public BlockData getBlockData(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	@Nullable
	private RegionFileCache getRegionFileCache(WorldServer world){
		try {
			final Object ioWorker = ReflectionUtil.findField(IChunkLoader.class, "a").get(world.getChunkProvider().playerChunkMap);
			return (RegionFileCache) ReflectionUtil.findField(IOWorker.class, "e").get(ioWorker);
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public Material getMaterialByData(Material mat, byte data){
		final CraftMagicNumbers nmsAccess = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		// Converts the material to its legacy form, pairs it with the data byte and converts back
		// to a current material.
		return nmsAccess.fromLegacy(new MaterialData(nmsAccess.toLegacy(mat), data));
	}

	@Override
	public void setBlockDataSafe(Block block, BlockData data, boolean applyPhysics){
		((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	@Override
	public BlockData parseBlockData(String arg){
		// An unparsable string gives null here rather than the IllegalArgumentException that
		// createBlockData throws.
		try {
			return ((CraftServer) Bukkit.getServer()).createBlockData(arg);
		} catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData getDefaultBlockData(Material mat){
		return ((CraftServer) Bukkit.getServer()).createBlockData(mat);
	}

	@Override
	public BlockData createBlockDataWithState(Material mat, String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(mat, state);
	}

	@Override
	public String getBlockDataName(BlockData blockData){
		// Returns the full namespaced key, for example minecraft:stone, whereas getBlockNbt stores
		// only the path.
		return IRegistry.BLOCK.getKey(((CraftBlockData) blockData).getState().getBlock()).toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void enableSkinLayers(Object entity){
		try {
			// Reads the static DataWatcherObject from field bi and writes 127 into it, which is
			// binary 1111111, the low seven bits set. entity must be an EntityHuman.
			final DataWatcherObject<Byte> b = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bi").get(null);
			((EntityHuman) entity).getDataWatcher().set(b, (byte) 127);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment){
		// All slots go into one equipment packet, in the map's iteration order. A slot whose
		// getInternalIdV9 name does not match an EnumItemSlot constant makes valueOf throw
		// IllegalArgumentException.
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list = new ArrayList<>(equipment.size());

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipment.entrySet()){
			final EnumItemSlot slot = EnumItemSlot.valueOf(entry.getKey().getInternalIdV9());
			final  net.minecraft.server.v1_16_R3.ItemStack item = CraftItemStack.asNMSCopy(entry.getValue());

			list.add(new Pair<>(slot, item));
		}

		return new Object[]{ new PacketPlayOutEntityEquipment(entityId, list) };
	}

	@Override
	public void setMetaData(ItemMeta meta, String key, Tag<?> value){
		try {
			final Map<String, NBTBase> map = getMetaNbtMap(meta);

			// modify
			if(value == null){
				// With a null value the key is removed from the plugin's compound. If that leaves
				// the compound empty, returning null removes the plugin's whole entry from the
				// map.
				map.computeIfPresent(getPluginName(), (mapKey, tagBase) -> {
					final NBTTagCompound tag = (NBTTagCompound) tagBase;
					tag.remove(key);
					return tag.isEmpty() ? null:tag;
				});
			}else{
				NBTTagCompound tag = (NBTTagCompound) map.get(getPluginName());

				if(tag == null){
					// is not in the map yet, so add a new entry and create a wrapper map
					final Map<String, NBTBase> newMap = new HashMap<>(map);
					PacketClassRegistry.unhandledTagsField.set(meta, newMap);

					// create a new entry inside the new map
					newMap.put(getPluginName(), tag = new NBTTagCompound());
				}

				tag.set(key, unwrapNbt(value));
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key){
		try {
			final Map<String, NBTBase> map = getMetaNbtMap(meta);

			// Returns null when the plugin's compound or the key is missing. Otherwise the stored
			// value is wrapped.
			final NBTTagCompound tag = (NBTTagCompound) map.get(getPluginName());
			if(tag == null)
				return null;

			final NBTBase value = tag.get(key);
			if(value == null)
				return null;

			return wrapNbt(value);
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta){
		// SneakyThrows lets reflective exceptions leave unchecked. setMetaData and getMetaData
		// catch them as Exception, print them and do nothing or return null.
		return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
	}

	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World bukkitWorld, int x, int z, int sectionIndex){
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		// x and z are passed to getChunkAt as chunk coordinates, not block coordinates. A
		// sectionIndex outside the array throws, and a null section counts as empty.
		final ChunkSection section = world.getChunkAt(x, z).getSections()[sectionIndex];

		return section == null || section.c();
	}
	
	@Override
	public Tag<?> parseSnbt(String key){
		try {
			final NBTTagCompound nbt = MojangsonParser.parse(key);
			// The parameter holds SNBT text despite its name. A null parse result gives an empty
			// CompoundTag2, and a syntax error becomes an InvalidParameterException carrying the
			// parser's message.
			return nbt != null ? wrapNbt(nbt):new CompoundTag2();
		} catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public ItemStack withItemData(ItemStack item, String data){
		try {
			final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound nbt = MojangsonParser.parse(data);
			
			// Returns the argument unchanged when parsing or conversion yields null. Otherwise the
			// parsed tag is merged into an existing tag through a, or set as the tag when there is
			// none, and the returned stack is a CraftMirror of nmsStack.
			if(nbt == null || nmsStack == null)
				return item;

			// apply onto stack
			if(nmsStack.getTag() != null)
				nmsStack.getTag().a(nbt);
			else nmsStack.setTag(nbt);
			
			return CraftItemStack.asCraftMirror(nmsStack);
		} catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(ItemStack item){
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		
		// Returns the stack's tag as SNBT text, or null when there is no stack or no tag.
		return nmsStack != null && nmsStack.getTag() != null ? nmsStack.getTag().toString():null;
	}

	@Override
	public String toSnbt(CompoundTag2 compound){
		// Gives null when the root type has no case in unwrapNbt.
		final NBTBase nbt = unwrapNbt(compound);
		return nbt != null ? nbt.toString():null;
	}

	@Override
	public void setFireballDirection(Entity fireball, Vector dir, double speed){
		final EntityFireball e = ((CraftFireball) fireball).getHandle();
		
		e.setDirection(dir.getX(), dir.getY(), dir.getZ());
		// Motion is the direction fields times speed; for example, dirX 0.1 with speed 2 gives an
		// x motion of 0.2. velocityChanged is set so the changed velocity is flagged.
		e.setMot(e.dirX * speed, e.dirY * speed, e.dirZ * speed);
		e.velocityChanged = true;
	}

	@Override
	public void setMotd(String motd){
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer playerHandle = ((CraftPlayer) player).getHandle();
		
		float attackDamage = 0f;
		// f2 is the attack cooldown read with 0.5f. The attribute value is scaled by 0.2 + 0.8 ×
		// f2² and the enchantment bonus by f2. For example, attribute 7 with f2 1.0 stays 7, while
		// f2 0.5 gives 7 × 0.4 = 2.8.
		float f2 = playerHandle.getAttackCooldown(0.5f);
		float enchantmentModifier = (float) playerHandle.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float enchantDamage = EnchantmentManager.a(playerHandle.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		
		enchantmentModifier *= 0.2f + f2 * f2 * 0.8f;
		enchantDamage *= f2;
		
		if(enchantmentModifier > 0.0f || enchantDamage > 0.0f){
            // A critical hit needs f2 above 0.9, a positive fall distance and the player not on
            // ground, climbing, in water, blind, riding or sprinting. It multiplies only the
            // attribute part: 7 becomes 10.5, plus an enchantment bonus of 1.25, gives 11.75.
            boolean criticalHit = (f2 > 0.9f) && (playerHandle.fallDistance > 0.0f) && (!playerHandle.isOnGround()) && (!playerHandle.isClimbing()) && (!playerHandle.isInWater()) && (!playerHandle.hasEffect(MobEffects.BLINDNESS)) && (!playerHandle.isPassenger()) && (!playerHandle.isSprinting());
            
            if(criticalHit){
            	enchantmentModifier *= 1.5f;
            }

            attackDamage = enchantmentModifier + enchantDamage;
		}
		
		return attackDamage;
	}

	@Nullable
	@Override
	public Entity getEntityById(org.bukkit.World world, int entityId){
		final net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(entityId);
		// Returns null when no entity with that id exists in the world.
		return nmsEntity != null ? nmsEntity.getBukkitEntity():null;
	}

	@Override
	public double getItemDamage(ItemStack item){
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// Computes main-hand attack damage from the item alone, starting from 1. For example, one
		// ADDITION modifier of 6 gives baseAdditative 7, and so d8 is 7 before it goes through
		// ATTACK_DAMAGE.a. With no modifiers, damage stays 1 and the enchantment bonus is added.
		final Collection<AttributeModifier> modifiers = nmsStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE);
		double damage = 1d;

		if(!modifiers.isEmpty()){
			double baseAdditative = 1d;

			// 1) For each Attribute Modifier with operation 0, add the modifier's value to the base damage.
			for(AttributeModifier mod:modifiers){
				if(mod.getOperation() == AttributeModifier.Operation.ADDITION)
					baseAdditative += mod.getAmount();
			}

			double d8 = baseAdditative;

			for(AttributeModifier mod:modifiers){
				if(mod.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
					d8 += baseAdditative * mod.getAmount();
			}

			for(AttributeModifier mod:modifiers){
				if(mod.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
					d8 *= (1.0d + (baseAdditative * mod.getAmount()));
			}

			damage = GenericAttributes.ATTACK_DAMAGE.a(d8);
		}

		// and then you add the damage you get from the enchantment to the damage from the attributes
		damage += EnchantmentManager.a(nmsStack, EnumMonsterType.UNDEFINED);

		return damage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String name, Command command){
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		// Writes straight into the command map's private knownCommands, so an existing command
		// with the same name is replaced, with no fallback prefix and no aliases.
		final Map<String, Command> map = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);
		map.put(name, command);
	}

	@Override
	public void setFlightAllowed(Player player, boolean allow){
		// Sends the game-state change held in static field l with 1f for allow and 0f otherwise.
		// Only the client is told.
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, allow ? 1f:0f));
	}
	
	@Override
	public String getBiomeName(org.bukkit.World world, int x, int y, int z){
		try {
			// Finds the three-int getBiome reflectively and returns the result's namespaced key as
			// a string. Any failure is wrapped in a RuntimeException.
			final Method getBiome = org.bukkit.World.class.getMethod("getBiome", int.class, int.class, int.class);
			return ((org.bukkit.Keyed) getBiome.invoke(world, x, y, z)).getKey().toString();
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setBiomeByName(org.bukkit.World world, int x, int y, int z, String name){
		final String[] split = name.split(":");

		// The name must split into exactly two parts: minecraft:plains works, while plains or
		// a:b:c returns silently. A biome missing from the registry also returns silently.
		if(split.length != 2)
			return;

		final Biome biome = Registry.BIOME.get(new NamespacedKey(split[0], split[1]));

		if(biome == null)
			return;

		try {
			final Method setBiome = org.bukkit.World.class.getMethod("setBiome", int.class, int.class, int.class, Biome.class);
			setBiome.invoke(world, x, y, z, biome);
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap helpMap, Runnable run){
		final SimpleHelpMap simpleHelpMap = (SimpleHelpMap) helpMap;

		// Only initializeGeneralTopics is overridden: it runs the wrapped map's version, then run.
		// An exception from run is printed so the wrapped map's work stands. helpMap must be a
		// SimpleHelpMap, or the cast throws.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

			@Override
			public synchronized void initializeGeneralTopics(){
				simpleHelpMap.initializeGeneralTopics();

				try {
					run.run();
				} catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap helpMap){
		try {
			// Replaces CraftServer's private helpMap field. A failure is printed and the old map
			// stays.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(org.bukkit.entity.EntityType type, org.bukkit.World world){
		// Creates the entity through the type's a without adding it to the world, unlike
		// spawnEntity.
		return IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName())).a(((CraftWorld) world).getHandle());
	}

	@Nullable
	@Override
	public String getHurtSoundName(Entity bukkitEntity){
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();
		
		try {
			// Calls the declared getSoundHurt reflectively with the generic damage source. It
			// returns the sound's registry key as a string, or null when there is no sound or the
			// call fails.
			final SoundEffect result = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundHurt", DamageSource.class).invoke(entity, DamageSource.GENERIC);

			if(result == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(result).toString();
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Nullable
	@Override
	public String getDeathSoundName(Entity bukkitEntity){
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

		try {
			// Works like getHurtSoundName but calls the no-argument getSoundDeath.
			final SoundEffect result = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundDeath").invoke(entity);

			if(result == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(result).toString();
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeScheduledTick(org.bukkit.World bukkitWorld, int x, int y, int z){
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		
		try {
			// Scans the block tick list's private nextTickList and removes only the first entry
			// whose tick.a coordinates equal x, y and z. The same entry is also removed from
			// nextTickListHash, so the two collections stay consistent, and then true is returned.
			final Iterable<NextTickListEntry<?>> scheduledTicks = (Iterable<NextTickListEntry<?>>) ReflectionUtil.findField(TickListServer.class, "nextTickList").get(world.getBlockTickList());
			
			for(final Iterator<NextTickListEntry<?>> iterator = scheduledTicks.iterator(); iterator.hasNext();){
				final NextTickListEntry<?> tick = iterator.next();
				
				if(tick.a.getX() == x && tick.a.getY() == y && tick.a.getZ() == z){
					iterator.remove();
					((Collection<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash").get(world.getBlockTickList())).remove(tick);
					return true;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Object> getModifierTargets(AttributeInstance attributeInstance){
		// Reads the wrapped server instance, then its modifier set d. Each modifier is mapped to
		// its unique id, so two modifiers with the same id yield one element.
		final Object nmsInstance = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attributeInstance);
		final Set<AttributeModifier> set = (Set<AttributeModifier>) ReflectionUtil.getFieldValue(AttributeModifiable.class, "d", nmsInstance);
		
		return set.stream()
			.map(m -> m.getUniqueId())
			.collect(Collectors.toSet());
	}
	
	@Override
	public Object toNbtValue(Tag<?> value){
		// Returns the server tag, or null for types that unwrapNbt has no case for.
		return unwrapNbt(value);
	}
}
