/*
 * Adapts the plugin's version-neutral operations to one set of server internals by casting Bukkit
 * objects (players, entities, worlds, blocks, item stacks) to their CraftBukkit classes and
 * working on the handles behind them. Most methods are independent one-shot calls that read or
 * change a handle, or build a packet and send it to chosen players. A shared pair of recursive
 * converters, fromNbtBase and toNbtBase, translates between the server's NBT classes and the
 * plugin's own Tag types, and the entity, block, item, ability, metadata and text-format methods
 * all go through them. Hidden fields and methods are reached by reflection, and where that is
 * caught here the failure is printed rather than thrown.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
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
import java.util.function.Function;

import net.minecraft.server.v1_13_R1.AttributeInstance;
import net.minecraft.server.v1_13_R1.AttributeMapBase;
import net.minecraft.server.v1_13_R1.AttributeModifier;
import net.minecraft.server.v1_13_R1.BlockPosition;
import net.minecraft.server.v1_13_R1.BlockStateList;
import net.minecraft.server.v1_13_R1.Blocks;
import net.minecraft.server.v1_13_R1.ChatComponentText;
import net.minecraft.server.v1_13_R1.ChatMessage;
import net.minecraft.server.v1_13_R1.Chunk;
import net.minecraft.server.v1_13_R1.ChunkSection;
import net.minecraft.server.v1_13_R1.ContainerAnvil;
import net.minecraft.server.v1_13_R1.DamageSource;
import net.minecraft.server.v1_13_R1.DataWatcherObject;
import net.minecraft.server.v1_13_R1.DedicatedServer;
import net.minecraft.server.v1_13_R1.EnchantmentManager;
import net.minecraft.server.v1_13_R1.EntityFireball;
import net.minecraft.server.v1_13_R1.EntityHuman;
import net.minecraft.server.v1_13_R1.EntityInsentient;
import net.minecraft.server.v1_13_R1.EntityLiving;
import net.minecraft.server.v1_13_R1.EntityPlayer;
import net.minecraft.server.v1_13_R1.EntityTameableAnimal;
import net.minecraft.server.v1_13_R1.EntityTypes;
import net.minecraft.server.v1_13_R1.EnumChatFormat;
import net.minecraft.server.v1_13_R1.EnumGamemode;
import net.minecraft.server.v1_13_R1.EnumItemSlot;
import net.minecraft.server.v1_13_R1.EnumMonsterType;
import net.minecraft.server.v1_13_R1.GenericAttributes;
import net.minecraft.server.v1_13_R1.IBlockData;
import net.minecraft.server.v1_13_R1.IBlockState;
import net.minecraft.server.v1_13_R1.MinecraftKey;
import net.minecraft.server.v1_13_R1.MinecraftServer;
import net.minecraft.server.v1_13_R1.MobEffects;
import net.minecraft.server.v1_13_R1.MojangsonParser;
import net.minecraft.server.v1_13_R1.NBTBase;
import net.minecraft.server.v1_13_R1.NBTTagByte;
import net.minecraft.server.v1_13_R1.NBTTagByteArray;
import net.minecraft.server.v1_13_R1.NBTTagCompound;
import net.minecraft.server.v1_13_R1.NBTTagDouble;
import net.minecraft.server.v1_13_R1.NBTTagFloat;
import net.minecraft.server.v1_13_R1.NBTTagInt;
import net.minecraft.server.v1_13_R1.NBTTagIntArray;
import net.minecraft.server.v1_13_R1.NBTTagList;
import net.minecraft.server.v1_13_R1.NBTTagLong;
import net.minecraft.server.v1_13_R1.NBTTagLongArray;
import net.minecraft.server.v1_13_R1.NBTTagShort;
import net.minecraft.server.v1_13_R1.NBTTagString;
import net.minecraft.server.v1_13_R1.NextTickListEntry;
import net.minecraft.server.v1_13_R1.Packet;
import net.minecraft.server.v1_13_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_13_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_13_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_13_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_13_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_13_R1.PathEntity;
import net.minecraft.server.v1_13_R1.PathfinderGoalSit;
import net.minecraft.server.v1_13_R1.PlayerChunk;
import net.minecraft.server.v1_13_R1.PlayerChunkMap;
import net.minecraft.server.v1_13_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_13_R1.SoundEffect;
import net.minecraft.server.v1_13_R1.TickListServer;
import net.minecraft.server.v1_13_R1.TileEntity;
import net.minecraft.server.v1_13_R1.TileEntityEnderChest;
import net.minecraft.server.v1_13_R1.TileEntityLootable;
import net.minecraft.server.v1_13_R1.TileEntitySkull;
import net.minecraft.server.v1_13_R1.World;
import net.minecraft.server.v1_13_R1.WorldServer;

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
import org.bukkit.craftbukkit.v1_13_R1.CraftServer;
import org.bukkit.craftbukkit.v1_13_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_13_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_13_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_13_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_13_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_13_R1.util.CraftMagicNumbers;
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
 * Every override casts its Bukkit arguments to the CraftBukkit implementation classes, so an
 * object from another server implementation fails with ClassCastException.
 */
public class NmsHelper extends BlockDataVersionAdapter {

	/**
	 * versionId is only passed on to the BlockDataVersionAdapter superclass; nothing in this class
	 * reads it.
	 */
	public NmsHelper(int versionId){
		super(versionId);
	}

	/**
	 * The flag is written as an int tag, 1 for true and 0 for false, not as a byte. Order matters:
	 * the fresh compound goes to the handle's c before the key is set, and to its f after it.
	 */
	public void setEntityNbtFlag(Entity entity, String nbtField, boolean value){
		final net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		nmsEntity.c(nbt);
		nbt.setInt(nbtField, value ? 1 : 0);
		nmsEntity.f(nbt);
	}

	/**
	 * The packet is an inbound PERFORM_RESPAWN client command built on the server and passed to
	 * the player's connection through its a method; nothing is sent to the client here.
	 */
	@Override
	public void respawnPlayer(Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The handle must be an EntityInsentient, so a player, armour stand or other non-mob entity
	 * throws ClassCastException. The value is set directly on the attribute instance.
	 */
	@Override
	public void setFollowRange(Entity entity, double value){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	/**
	 * Same cast rule as setFollowRange; only the attribute differs.
	 */
	@Override
	public void setMovementSpeed(Entity entity, double value){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
	}

	/**
	 * With a null loc no path is computed and a null PathEntity is passed on in its place.
	 * Otherwise the path is built from loc's exact, non-rounded coordinates, and both branches
	 * pass the same second argument, 1.
	 */
	@Override
	public void navigateTo(Entity entity, Location loc){
		final EntityInsentient ei = (EntityInsentient) ((CraftEntity) entity).getHandle();

		if(loc == null)
			ei.getNavigation().a((PathEntity) null, 1);
		else{
			final PathEntity pe = ei.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());

			ei.getNavigation().a(pe, 1);
		}
	}

	@Override
	public void sendWorldTimePacket(Player player, long time){
		// The first argument is this player's own getPlayerTime value and the second the caller's
		// time. Only this player's client receives the packet, so other players are not affected.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player player, int id, float value){
		// id and value are passed through unchanged; setGameModeValue uses this packet type with
		// id 3.
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(id, value);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 sbTeam){
		// Each receiver first gets the name-only packet from sendTeamRemoval (i = 1), then this
		// full packet (i = 0). Keep that order.
		sendTeamRemoval(players, sbTeam.getName());

		// A failure while building the packet is printed and no receiver gets the full packet,
		// even though the name-only packet from sendTeamRemoval has already gone out.
		try{
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, sbTeam.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, new ChatComponentText(sbTeam.getPrefix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, new ChatComponentText(sbTeam.getSuffix()));
			// Both enum constants are chosen by using the plugin-side getId as an index into the
			// server enum's values(), so the two enums must list their constants in the same
			// order; for example id 1 picks values()[1].
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[sbTeam.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, ScoreboardTeamBase.EnumTeamPush.values()[sbTeam.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, sbTeam.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// Colour is optional. When it is null, field g keeps the packet's default; otherwise
			// it is mapped by ordinal into EnumChatFormat, using the same index rule as above.
			if(sbTeam.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, EnumChatFormat.values()[sbTeam.getColor().ordinal()]);

			for(Player p:players)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName){
		// One packet object is built and sent to every player in the collection, and an empty
		// collection sends nothing. Unlike sendTeam, no exception from ReflectionUtil is caught
		// here.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(Player player, int gameMode){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, gameMode));
	}

	@Override
	public void setGameModeForPlayers(Player player, List<Player> forPlayers, int gameMode){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, nmsPlayer);

		try{
			final Field fieldB = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			fieldB.setAccessible(true);

			for(Object data:(List<?>) fieldB.get(packet)){
				Field field = null;

				// The entry's fields are searched by type and not by name, and the first declared
				// field of type EnumGamemode is taken. An entry that has no such field is left
				// unchanged.
				for(Field dataField:data.getClass().getDeclaredFields()){
					if(dataField.getType() == EnumGamemode.class){
						field = dataField;
						break;
					}
				}

				if(field != null){
					field.setAccessible(true);
					field.set(data, EnumGamemode.getById(gameMode));
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		// The packet is sent even when the rewrite above failed. In that case receivers get the
		// game mode the constructor copied from player.
		for(Player other:forPlayers)
			((CraftPlayer) other).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The container is tied to position 0, 0, 0 instead of a real anvil block, and canUse is
		// overridden to return true, so the block position is not checked through canUse.
		final ContainerAnvil container = new ContainerAnvil(entityPlayer.inventory, entityPlayer.world, new BlockPosition(0, 0, 0), entityPlayer){

			@Override
			public boolean canUse(EntityHuman human){
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman){}

		};
		// The Bukkit view's top inventory is returned, so callers change slots through the Bukkit
		// API. Slot 0 receives the item from createAnvilInputItem before the window is opened.
		final Inventory inv = container.getBukkitView().getTopInventory();

		inv.setItem(0, createAnvilInputItem(gui));

		// The window id comes from the player's counter before the open packet is sent. Only after
		// that is the container made active and given the same id and the player as slot listener,
		// so the id in the packet and the id on the container match.
		final int c = entityPlayer.nextContainerCounter();
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(c, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.m() + ".name"));

		entityPlayer.playerConnection.sendPacket(packet);
		entityPlayer.activeContainer = container;
		container.windowId = c;
		container.addSlotListener(entityPlayer);

		return inv;
	}

	@Override
	public String getServerProperty(String key) {
		// The server must be a DedicatedServer or the cast fails. The value comes straight from
		// its property table, which gives null for a key that is absent.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}

	@Override
	public void teleportWithoutEvent(Entity ent, Location loc){
		// Entities are moved through their handles instead of through Bukkit's Entity.teleport.
		// Non-players and players take separate branches.
		if(!(ent instanceof CraftPlayer)){
			final net.minecraft.server.v1_13_R1.Entity nmsEnt = ((CraftEntity) ent).getHandle();

			// A non-player going to another world goes through the handle's teleportTo and returns
			// early. Within the same world, position, yaw and pitch are set on the handle, head
			// rotation is matched to the yaw, and entityJoinedWorld is then called with false.
			if(!loc.getWorld().equals(ent.getWorld())){
				nmsEnt.teleportTo(loc, false);
				return;
			}

			nmsEnt.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
			nmsEnt.setHeadRotation(loc.getYaw());
			nmsEnt.world.entityJoinedWorld(nmsEnt, false);

		}else{
			// Players in the same world go through their connection's teleport. Players going to
			// another world go through the server's player list moveToWorld, using the target
			// world's dimension.
			final EntityPlayer nmsPlayer = ((CraftPlayer) ent).getHandle();

			if(ent.getWorld().equals(loc.getWorld()))
				nmsPlayer.playerConnection.teleport(loc);
			else
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(nmsPlayer, ((CraftWorld) loc.getWorld()).getHandle().dimension, true, loc, true);
		}
	}

	/**
	 * nmsNbtPacket must be a server Packet, such as one returned by createEquipmentPackets;
	 * anything else fails the cast.
	 */
	@Override
	public void sendPacket(Player p, Object nmsNbtPacket){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) nmsNbtPacket);
	}

	@Override
	public void setSkullTexture(Skull block, String texture, UUID randomId){
		final CraftSkull skull = (CraftSkull) block;
		// The profile is built from randomId and a null name, with only a textures property. It is
		// written into the CraftSkull's profile field, so only that block state object is changed
		// here and the world's block is not.
		final GameProfile profile = new GameProfile(randomId, null);

		profile.getProperties().put("textures", new Property("textures", texture));

		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), skull, profile);
	}

	@Override
	@Nullable
	public String getSkullTexture(Skull block) {
		final org.bukkit.block.Block bukkitBlock = block.getBlock();
		// The data is read from the world's tile entity at the block's position, not from the
		// passed Skull snapshot, so changes on the snapshot that are not yet applied are not seen.
		// The cast fails if that position no longer holds a skull tile entity.
		final TileEntitySkull nmsSkull = (TileEntitySkull) ((CraftWorld) bukkitBlock.getWorld()).getHandle().getTileEntity(new BlockPosition(bukkitBlock.getX(), bukkitBlock.getY(), bukkitBlock.getZ()));
		final GameProfile profile = nmsSkull.getGameProfile();

		if(profile == null)
			return null;

		// When there are several textures properties, only the first value returned by the
		// iterator is used; no profile or no textures property gives null.
		final Collection<Property> textures = profile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;
		else
			return textures.iterator().next().getValue();
	}

	@Override
	public void setSkullMetaTexture(SkullMeta meta, String texture, UUID uuid) {
		final GameProfile profile = new GameProfile(uuid, null);

		// Same profile shape as setSkullTexture, but the Property carries an explicit null
		// signature. It is written by plain reflection on the meta's runtime class, so if that
		// class declares no profile field the error is printed and the meta stays unchanged.
		profile.getProperties().put("textures", new Property("textures", texture, null));

		try{
			final Field field = meta.getClass().getDeclaredField("profile");

			field.setAccessible(true);
			field.set(meta, profile);

		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta) {
		// Reverse of setSkullMetaTexture: any reflection failure is printed and reported as null,
		// the same result as having no texture.
		try{
			final Field field = meta.getClass().getDeclaredField("profile");

			field.setAccessible(true);

			final GameProfile profile = (GameProfile) field.get(meta);

			if(profile == null)
				return null;

			final Collection<Property> textures = profile.getProperties().get("textures");

			if(textures.isEmpty())
				return null;

			return textures.iterator().next().getValue();

		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity ent){
		// The entity is saved into a fresh compound and converted; the cast holds because
		// fromNbtBase turns a compound, type id 10, into a CompoundTag2.
		return (CompoundTag2) fromNbtBase(((CraftEntity) ent).getHandle().save(new NBTTagCompound()));
	}

	/**
	 * Dispatches on the server's NBT type id 1 to 12, with lists and compounds handled
	 * recursively. Any other id gives null, and null children are skipped, so a list holding an
	 * unsupported tag comes back shorter. Example: the compound {a:1b, b:[I;1,2]} becomes a
	 * CompoundTag2 with a ByteTag2 under a and an IntArrayTag2 under b.
	 */
	private Tag<?> fromNbtBase(NBTBase nbt){
		switch(nbt.getTypeId()){
			case 1: return new ByteTag2(((NBTTagByte) nbt).g());
			case 2: return new NBTShortValue(((NBTTagShort) nbt).f());
			case 3: return new IntTag2(((NBTTagInt) nbt).e());
			case 4: return new LongTagValue(((NBTTagLong) nbt).d());
			case 5: return new FloatTag2(((NBTTagFloat) nbt).i());
			case 6: return new DoubleTag2(((NBTTagDouble) nbt).asDouble());
			case 7: return new ByteArrayTag2(((NBTTagByteArray) nbt).c());
			// Every string tag becomes an ItemIdTag, whatever the string holds, and toNbtBase
			// turns an ItemIdTag back into a string tag.
			case 8: return new ItemIdTag(nbt.b_());
			case 9:{
				final NBTTagList nmsList = (NBTTagList) nbt;
				// Only the elements are carried over, so an empty list keeps no element type
				// through a round trip.
				final ListTag packetList = new ListTag(new ArrayList<>(nmsList.size()));

				for(int i = 0; i < nmsList.size(); i++) {
					final NBTBase nmsTag = nmsList.get(i);
					final Tag<?> packetTag = fromNbtBase(nmsTag);

					if(packetTag != null)
						packetList.getValue().add(packetTag);
				}

				return packetList;
			}case 10:{
				final NBTTagCompound nmsCompound = (NBTTagCompound) nbt;
				// Entries follow the order returned by getKeys. Keys are never repeated, since
				// they come from a single compound's key set.
				final CompoundTag2 packetCompound = new CompoundTag2(new ArrayList<>(nmsCompound.getKeys().size()));

				for(String key:nmsCompound.getKeys()){
					NBTBase nmsTag = nmsCompound.get(key);
					Tag<?> packetTag = fromNbtBase(nmsTag);

					if(packetTag != null)
						packetCompound.getValue().add(new CompoundEntry(key, packetTag));
				}

				return packetCompound;
			}case 11: return new IntArrayTag2(((NBTTagIntArray) nbt).d());
			case 12: return new LongArrayTagValue(((NBTTagLongArray) nbt).d());
		}

		return null;
	}

	/**
	 * Inverse of fromNbtBase, keyed by the plugin-side type enum. BOOLEAN has no NBT type of its
	 * own and is written as a byte 1 or 0, so after a round trip it comes back as a ByteTag2, not
	 * as a boolean. Types without a case return null, and such values are left out of the lists
	 * and compounds around them.
	 */
	public NBTBase toNbtBase(Tag<?> nbt){
		switch(nbt.getType()){
			case BYTE: return new NBTTagByte(((ByteTag2) nbt).getValue());
			case SHORT: return new NBTTagShort(((NBTShortValue) nbt).getValue());
			case INTEGER: return new NBTTagInt(((IntTag2) nbt).getValue());
			case LONG: return new NBTTagLong(((LongTagValue) nbt).getValue());
			case FLOAT: return new NBTTagFloat(((FloatTag2) nbt).getValue());
			case DOUBLE: return new NBTTagDouble(((DoubleTag2) nbt).getValue());
			case ARRAY_BYTE: return new NBTTagByteArray(((ByteArrayTag2) nbt).getValue());
			case STRING: return new NBTTagString(((ItemIdTag) nbt).getValue());
			case BOOLEAN: return new NBTTagByte((byte) (((BooleanTag) nbt).getValue() ? 1 : 0));
			case COLLECTION:{
				final ListTag packetList = (ListTag) nbt;
				final NBTTagList nmsList = new NBTTagList();

				for(Tag<?> tag:packetList.getValue()){
					NBTBase nbtBase = toNbtBase(tag);

					if(nbtBase != null)
						nmsList.add(nbtBase);
				}

				return nmsList;
			}case COLLECTION_FLAGS:{
				final CompoundTag2 compound = (CompoundTag2) nbt;
				final NBTTagCompound nmsCompound = new NBTTagCompound();

				for(CompoundEntry entry:compound.getValue()){
					NBTBase nbtBase = toNbtBase(entry.getValue());

					if(nbtBase != null)
						nmsCompound.set(entry.getKey(), nbtBase);
				}

				return nmsCompound;
			}case ARRAY_INTEGER: return new NBTTagIntArray(((IntArrayTag2) nbt).getValue());
			case ARRAY_LONG: return new NBTTagLongArray(((LongArrayTagValue) nbt).getValue());
			default:
				return null;
		}
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		// The result holds up to three entries: type, which is always written, hologram with the
		// tile entity's saved data, and state with the block properties as strings.
		final CompoundTag2 result = new CompoundTag2();
		final World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// getKey keeps only the path of the registry key, without namespace. setBlockNbt turns
		// it back into a MinecraftKey, which then takes the default namespace.
		result.addEntry(new CompoundEntry("type", new ItemIdTag(((MinecraftKey) net.minecraft.server.v1_13_R1.Block.REGISTRY.b(nmsWorld.getType(pos).getBlock())).getKey())));

		final TileEntity nmsTile = nmsWorld.getTileEntity(pos);

		if(nmsTile != null){
			final NBTTagCompound nmsCompound = nmsTile.save(new NBTTagCompound());
			if(nmsCompound.d() >= 5){
				final CompoundTag2 hologramCompound = ((CompoundTag2) fromNbtBase(nmsCompound));

				// Position and id are dropped so the stored data does not depend on where it was
				// read. setBlockNbt writes x, y and z back for the target block.
				hologramCompound.removeEntry("id");
				hologramCompound.removeEntry("x");
				hologramCompound.removeEntry("y");
				hologramCompound.removeEntry("z");

				result.getValue().add(new CompoundEntry("hologram", hologramCompound));
			}
		}

		final CompoundTag2 stateCompound = new CompoundTag2();

		// Property values are stored as string tags because setBlockNbt skips any state entry
		// whose type id is not 8. Each entry is keyed by the property's a() and valued through
		// getStateValueName.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry:nmsWorld.getType(pos).b().entrySet())
			stateCompound.addEntry(new CompoundEntry(entry.getKey().a(), new ItemIdTag(getStateValueName(entry.getKey(), entry.getValue()))));

		if(!stateCompound.getValue().isEmpty())
			result.addEntry(new CompoundEntry("state", stateCompound));

		return result.getValue().isEmpty() ? null : result;
	}

	/**
	 * The unchecked cast holds because value and state come from the same entry of the block's
	 * state map.
	 */
	private static <T extends Comparable<T>> String getStateValueName(IBlockState<T> state, Comparable<?> value){
		return state.a((T) value);
	}

	@Override
	public boolean setBlockNbt(Location loc, Object nmsCompound0, Function<String, Collection<String>> missingPluginRetriever) {
		// Expects the layout from getBlockNbt after it has been turned into a server compound, for
		// example through toNbtValue. type is required and its absence returns false, while state
		// and hologram are optional. The casts fail if one of these keys holds another tag type.
		final NBTTagCompound nmsCompound = (NBTTagCompound) nmsCompound0;
		final NBTTagCompound hologramCompound = (NBTTagCompound) nmsCompound.get("hologram");
		final NBTTagCompound stateCompound = (NBTTagCompound) nmsCompound.get("state");
		final NBTTagString typeName = (NBTTagString) nmsCompound.get("type");
		final World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		if(typeName == null)
			return false;

		// The type string becomes a MinecraftKey, so a bare path as written by getBlockNbt
		// resolves in the default namespace.
		IBlockData nmsType = ((net.minecraft.server.v1_13_R1.Block) net.minecraft.server.v1_13_R1.Block.REGISTRY.get(new MinecraftKey(typeName.b_()))).getBlockData();

		// states
		if(stateCompound != null){
			final BlockStateList<?, ?> states = nmsType.getBlock().getStates();

			// Property names the block does not have, and values the property does not accept, are
			// skipped one at a time. A partly outdated state still places the block, with the
			// remaining properties applied.
			for(String key:stateCompound.getKeys()){
				NBTBase state = stateCompound.get(key);

				if(state.getTypeId() != 8)
					continue;

				IBlockState<?> bState = states.a(key);

				if(bState == null)
					continue;

				Optional<?> oVal = bState.b(state.b_());

				if(oVal.isPresent())
					nmsType = withBlockState(nmsType, bState, oVal.get());
			}
		}

		// Chunk coordinates are the block coordinates shifted right by 4, and positions inside the
		// section are the block coordinates masked with 15. Example: x = -1 gives chunk -1 and
		// local 15, and y = 70 gives section 4 and local 6. y must map to an existing index of the
		// sections array.
		int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ(), yI = y >> 4;
		BlockPosition blockPos = new BlockPosition(x, y, z);
		Chunk nmsChunk = nmsWorld.getChunkAt(x >> 4, z >> 4);
		ChunkSection nmsChunkSection = nmsChunk.getSections()[yI];

		// A section that has not been created is null in the array, so a new one with base height
		// yI times 16 is made and stored back before the write.
		if(nmsChunkSection == null){
			nmsChunkSection = new ChunkSection(yI << 4, nmsWorld.worldProvider.g());
			nmsChunk.getSections()[yI] = nmsChunkSection;
		}

		// The block is written into the chunk section directly rather than through the world's
		// block-setting methods.
		nmsChunkSection.setType(x & 15, y & 15, z & 15, nmsType);
		nmsChunk.d(blockPos);

		// hologram stuff
		if(hologramCompound != null){
			TileEntity tile = nmsWorld.getTileEntity(pos);

			if(tile != null){
				hologramCompound.setInt("x", loc.getBlockX());
				hologramCompound.setInt("y", loc.getBlockY());
				hologramCompound.setInt("z", loc.getBlockZ());

				tile.load(hologramCompound);
			}
		}

		return true;
	}

	/**
	 * The unchecked cast holds because value was produced by the same property object it is now
	 * set on.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData flags, IBlockState<T> state, Object value){
		return flags.set(state, (T) value);
	}

	@Override
	public Entity spawnEntity(org.bukkit.World bukkitWorld, EntityType bukkitType, Object nmsCompound){
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		// The entity is created from bukkitType's name used as a registry key. It then gets
		// nmsCompound, which must be a server NBTTagCompound, through f, and is added to the world
		// only after that.
		final net.minecraft.server.v1_13_R1.Entity nmsEntity = EntityTypes.a(nmsWorld, new MinecraftKey(bukkitType.getName()));

		nmsEntity.f((NBTTagCompound) nmsCompound);
		nmsWorld.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	@Override
	public void setBedOrientation(Block block, BlockFace facing, boolean head){
		final CraftBlock cBlock = (CraftBlock) block;
		// Changes one half of a bed only. The block's current data must already be a bed, or the
		// cast fails, and it is written back with physics off, so the other half needs its own
		// call.
		final CraftBed bed = (CraftBed) cBlock.getBlockData();

		bed.setFacing(facing);
		bed.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);

		cBlock.setBlockData(bed, false);
	}

	@Override
	public void disableSitting(Entity entity){
		final EntityTameableAnimal ent = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// The replacement sit goal's a() always returns false. The old goal read from goalSit is
		// removed from the goal selector, the new one is added with 2, and goalSit is pointed at
		// it, so code that reads the field reaches the new goal.
		final PathfinderGoalSit newGoal = new PathfinderGoalSit(ent){
			@Override
			public boolean a(){
				return false;
			}
		};

		try{
			final Field field = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit goal = (PathfinderGoalSit) field.get(ent);
			ent.goalSelector.a(goal);
			ent.goalSelector.a(2, newGoal);
			field.set(ent, newGoal);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player p){
		final GameProfile profile = ((CraftPlayer) p).getHandle().getProfile();

		// Returns the value and signature of the first textures property, or null when the profile
		// has no properties at all or none named textures.
		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> properties = profile.getProperties().get("textures");

		if(properties.isEmpty())
			return null;

		final Property property = properties.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World bukkitWorld, int chunkX, int chunkZ){
		try{
			final PlayerChunkMap playerMap = ((CraftWorld) bukkitWorld).getHandle().getPlayerChunkMap();

			if(playerMap == null)
				return null;

			PlayerChunk chunk = playerMap.getChunk(chunkX, chunkZ);

			if(chunk == null)
				return null;

			@SuppressWarnings("deprecation")
			final List<EntityPlayer> nmsPlayers = chunk.c;
			final List<Player> players = new ArrayList<>(nmsPlayers.size());

			for(EntityPlayer nmsPlayer:new ArrayList<>(nmsPlayers))
				players.add(nmsPlayer.getBukkitEntity());

			return players;

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player player) {
		// Takes a snapshot of every attribute instance in the player's map: its name, the value
		// from b(), and its modifiers.
		final Collection<AttributeInstance> attributes = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		final List<AttributeData> snapshots = new ArrayList<>(attributes.size());

		for(AttributeInstance instance:attributes){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.b();
			final Collection<AttributeModifier> nmsModifiers = instance.c();
			final List<AttributeData.Modifier2> modifiers = new ArrayList<>(nmsModifiers.size());

			for(AttributeModifier modifier:nmsModifiers){
				UUID uuid = modifier.a();
				String modName = modifier.b();
				double amount = modifier.d();
				int operation = modifier.c();

				// The server's integer operation is used as an index into
				// Modifier2.Operation.values(), so that enum must list operations in the order 0,
				// 1, 2. applyAttributeSnapshots maps back with ordinal().
				modifiers.add(new AttributeData.Modifier2.UuidModifier(uuid, modName, amount, AttributeData.Modifier2.Operation.values()[operation]));
			}

			snapshots.add(new AttributeData(name, baseValue, modifiers));
		}

		return snapshots;
	}

	@Override
	public void applyAttributeSnapshots(Player player, List<AttributeData> snapshots) {
		// Snapshot names the player's map does not know are skipped. For each known instance the
		// base value is set, each current modifier is passed to c(modifier), and then only the
		// snapshot's UuidModifier entries are added back; other modifier kinds in the snapshot are
		// ignored.
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();

		for(AttributeData data:snapshots){
			final AttributeInstance instance = attributeMap.a(data.getName());

			if(instance == null)
				continue;

			instance.setValue(data.getBaseValue());

			for(AttributeModifier modifier:instance.c())
				instance.c(modifier);

			data.modifiersOfType(AttributeData.Modifier2.UuidModifier.class).forEachRemaining(modifier ->
				instance.b(new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal()))
			);
		}
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack stack){
		// The stack is copied before it is saved, so the caller's stack is untouched. A null copy
		// gives a null result instead of a compound.
		final net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		final NBTTagCompound nmsNbt = new NBTTagCompound();

		return (CompoundTag2) (nmsStack != null ? fromNbtBase(nmsStack.save(nmsNbt)) : null);
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 compound){
		// Reverse of getItemNbt: the compound goes through toNbtBase into a server item stack, and
		// a Bukkit copy of that stack is returned.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R1.ItemStack.a((NBTTagCompound) toNbtBase(compound)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		nmsPlayer.abilities.a(compound);

		// abilities writes its data under the key "abilities", and only that inner compound is
		// returned. setPlayerAbilities wraps it back under the same key.
		return (CompoundTag2) (((CompoundTag2) fromNbtBase(compound)).getEntry("abilities").getValue());
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 abilities){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// Wraps the plain abilities compound under the key abilities, the form getPlayerAbilities
		// took it out of, then passes it to b and calls updateAbilities.
		compound.set("abilities", toNbtBase(abilities));

		nmsPlayer.abilities.b(compound);
		nmsPlayer.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Built from the player's combat tracker at the time of the call and turned into plain
		// text with getString.
		return nmsPlayer.combatTracker.getDeathMessage().getString();
	}

	@Override
	public BlockData getBlockDataOf(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Material getMaterialByData(Material mat, byte data){
		// Works through the legacy numbering: mat is turned into its legacy material, paired with
		// the data byte, and turned back into a current Material, so data picks a variant inside
		// the legacy material.
		CraftMagicNumbers mgc = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		return mgc.fromLegacy(new MaterialData(mgc.toLegacy(mat), data));
	}

	@Override
	public void simulateChestOpening(org.bukkit.World bukkitWorld, int x, int y, int z){
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		final BlockPosition pos = new BlockPosition(x, y, z);
		final TileEntity tile = nmsWorld.getTileEntity(pos);

		if(tile == null)
			return;

		// Ender chests use their own c() call and get no viewer. Other lootable containers get
		// startOpen with the human from getViewer, and any other tile type, or an empty position,
		// is ignored.
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).c();
		else if(tile instanceof TileEntityLootable)
			((TileEntityLootable) tile).startOpen(getViewer(tile.getWorld()));
	}

	@Override
	public void simulateChestClosing(org.bukkit.World bukkitWorld, int x, int y, int z){
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		final BlockPosition pos = new BlockPosition(x, y, z);
		final TileEntity tile = nmsWorld.getTileEntity(pos);

		if(tile == null)
			return;

		// Mirror of simulateChestOpening: d() for ender chests and closeContainer for lootable
		// containers, using the same viewer rule.
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).d();
		else if(tile instanceof TileEntityLootable)
			((TileEntityLootable) tile).closeContainer(getViewer(tile.getWorld()));
	}

	// any non-spectating online player, otherwise a dummy human
	private EntityHuman getViewer(World nmsWorld){
		for(Player player:Bukkit.getOnlinePlayers()){
			if(player.getGameMode() != GameMode.SPECTATOR)
				return ((CraftPlayer) player).getHandle();
		}

		// When no player qualifies, a new dummy human with a random UUID is made on each call; its
		// overrides report it as not a spectator.
		return new EntityHuman(nmsWorld, new GameProfile(UUID.randomUUID(), "asd")){

			@Override
			public boolean isSpectator(){
				return false;
			}

			@Override
			public boolean u(){
				return false;
			}
		};
	}

	@Override
	public void setBlockDataSafe(Block block, BlockData data, boolean physics){
		((CraftBlock) block).setBlockData(data, physics);
	}

	@Override
	public BlockData parseBlockData(String data){
		try{
			// Input that cannot be parsed gives null instead of an exception.
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData getDefaultBlockData(Material mat){
		return ((CraftServer) Bukkit.getServer()).createBlockData(mat);
	}

	@Override
	public BlockData createBlockDataWithState(Material mat, String properties){
		// Unlike parseBlockData, an invalid properties string is not caught here, so the exception
		// reaches the caller.
		return ((CraftServer) Bukkit.getServer()).createBlockData(mat, properties);
	}

	@Override
	public String getBlockDataName(BlockData data){
		// Returns the full namespaced registry key. getBlockNbt's type entry, by contrast, keeps
		// only the path.
		return ((MinecraftKey) net.minecraft.server.v1_13_R1.Block.REGISTRY.b(((CraftBlockData) data).getState().getBlock())).toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void enableSkinLayers(Object nmsEntity){
		try{
			// Reads the static DataWatcherObject in field bx and sets it on the human's data
			// watcher to 127, which is binary 1111111, the low seven bits all on. nmsEntity must
			// be an EntityHuman.
			DataWatcherObject<Byte> ENTITY_COLOR = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bx").get(null);

			((EntityHuman) nmsEntity).getDataWatcher().set(ENTITY_COLOR, (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setMetaData(ItemMeta meta, String key, Tag<?> value) {
		try{
			// Values are kept in a compound stored under getPluginName() inside the meta's
			// unhandled-tags map. A null value removes the key, and computeIfPresent drops the
			// plugin's compound entirely once it becomes empty, because the function then returns
			// null.
			final Map<String, NBTBase> map = getNbtMap(meta);

			if(value == null){
				map.computeIfPresent(getPluginName(), (pluginName, nbt) -> {
					final NBTTagCompound tag = (NBTTagCompound) nbt;

					tag.remove(key);

					return tag.isEmpty() ? null : tag;
				});
				return;
			}

			NBTTagCompound tag = (NBTTagCompound) map.get(getPluginName());

			// When the plugin compound is missing, the map is first copied into a new HashMap, and
			// that copy is set on the meta before the new compound is put into it. An existing
			// compound is changed in place.
			if(tag == null){
				final Map<String, NBTBase> newMap = new HashMap<>(map);

				PacketClassRegistry.unhandledTagsField.set(meta, newMap);

				newMap.put(getPluginName(), tag = new NBTTagCompound());
			}

			tag.set(key, toNbtBase(value));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key) {
		try{
			final Map<String, NBTBase> map = getNbtMap(meta);
			// Returns null when the plugin compound or the key is absent, or when reflection
			// fails. A boolean written by setMetaData reads back here as a ByteTag2.
			final NBTTagCompound tag = (NBTTagCompound) map.get(getPluginName());

			if(tag == null)
				return null;

			final NBTBase nmsNbt = tag.get(key);

			if(nmsNbt == null)
				return null;

			return fromNbtBase(nmsNbt);

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(ItemMeta meta){
		try {
			// Any reflection failure is rethrown unchecked through sneakyThrow, so the catch
			// blocks in setMetaData and getMetaData see the original exception type.
			return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World bukkitWorld, int chunkX, int chunkZ, int sectionY){
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		final Chunk nmsChunk = nmsWorld.getChunkAt(chunkX, chunkZ);
		// sectionY indexes the sections array directly, so it is the block y shifted right by 4,
		// for example 4 for y 64 to 79. A section that was never created counts as empty;
		// otherwise the section's a() decides.
		final ChunkSection nmsSection = nmsChunk.getSections()[sectionY];

		return nmsSection == null || nmsSection.a();
	}

	@Override
	public Tag<?> parseSnbt(String raw) {
		try{
			// Parses stringified NBT such as {a:1b}. A syntax error becomes an
			// InvalidParameterException carrying the parser's message, and a null parse result
			// becomes an empty CompoundTag2.
			final NBTTagCompound nmsNbt = MojangsonParser.parse(raw);

			return nmsNbt != null ? fromNbtBase(nmsNbt) : new CompoundTag2();

		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(ItemStack stack, String nbt) {
		try{
			// Works on a copy, so the passed stack is never changed. An existing tag is passed the
			// parsed compound through a(tag), a missing tag is replaced by it, and a mirror of the
			// changed copy is returned.
			final net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound tag = MojangsonParser.parse(nbt);

			// A null parse result or a null copy returns the original stack unchanged, while a
			// syntax error throws as in parseSnbt.
			if(tag == null || nmsStack == null)
				return stack;

			if(nmsStack.getTag() != null)
				nmsStack.getTag().a(tag);
			else
				nmsStack.setTag(tag);

			return CraftItemStack.asCraftMirror(nmsStack);

		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(ItemStack bukkitStack) {
		final net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitStack);

		if(nmsStack == null)
			return null;

		// Returns the item's tag as stringified NBT, which withItemData accepts again. The result
		// is null when there is no copy or no tag.
		return nmsStack.getTag() != null ? nmsStack.getTag().toString() : null;
	}

	@Override
	public String toSnbt(CompoundTag2 nbt) {
		// Returns null when toNbtBase cannot convert the compound.
		final NBTBase nms = toNbtBase(nbt);

		return nms != null ? nms.toString() : null;
	}

	@Override
	public void setFireballDirection(Entity fball, Vector dir, double power) {
		final EntityFireball nmsFireball = ((CraftFireball) fball).getHandle();
		final double x = dir.getX();
		final double y = dir.getY();
		final double z = dir.getZ();

		// dir is scaled to unit length and then by 0.1 into the fireball's direction fields, and
		// motion is set to that times power. Example: dir (3, 0, 4) with power 2 gives length 5,
		// direction (0.06, 0, 0.08) and motion (0.12, 0, 0.16). A zero vector throws here instead
		// of dividing by zero.
		double d0 = Math.sqrt(x * x + y * y + z * z);

		if(d0 == 0)
			throw new IllegalArgumentException("direction is zero");

		nmsFireball.dirX = (x / d0) * 0.1D;
		nmsFireball.dirY = (y / d0) * 0.1D;
		nmsFireball.dirZ = (z / d0) * 0.1D;

		nmsFireball.motX = nmsFireball.dirX * power;
		nmsFireball.motY = nmsFireball.dirY * power;
		nmsFireball.motZ = nmsFireball.dirZ * power;
		nmsFireball.velocityChanged = true;
	}

	@Override
	public void setMotd(String motd) {
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player player) {
		final EntityPlayer ep = ((CraftPlayer) player).getHandle();
		// Estimates melee damage with c as the value of ep.r(0.5f). The attack attribute is scaled
		// by 0.2 + 0.8 c², and enchantment damage against EnumMonsterType.UNDEFINED is scaled by
		// c. Example: c = 0.5, attribute 7 and enchant 1.25 give 7 × 0.4 = 2.8 plus 0.625, so
		// 3.425.
		final float cooldown = ep.r(0.5f);
		float attackDamage = (float) ep.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float enchant = EnchantmentManager.a(ep.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		attackDamage *= (0.2F + cooldown * cooldown * 0.8F);
		final float enchantDamage = enchant * cooldown;

		// When neither part is positive the method returns 0 before the 1.5 factor below can
		// apply.
		if(attackDamage <= 0.0f && enchantDamage <= 0.0f)
			return 0.0F;

		final boolean flag2 = cooldown > 0.9F
				&& ep.fallDistance > 0.0F
				&& !ep.onGround
				&& !ep.z_()
				&& !ep.isInWater()
				&& !ep.hasEffect(MobEffects.BLINDNESS)
				&& !ep.isPassenger();

		// The 1.5 factor applies only to the attribute part, and only when all the flag2
		// conditions hold and the player is not sprinting; enchantment damage is added unscaled.
		if(flag2 && !ep.isSprinting())
			attackDamage *= 1.5F;

		return attackDamage + enchantDamage;
	}

	@Nullable
	@Override
	public Entity getEntityById(org.bukkit.World bukkitWorld, int id) {
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		// Looks the id up in this world only; an entity with that id in another world is not found
		// and gives null.
		final net.minecraft.server.v1_13_R1.Entity nmsEnt = nmsWorld.getEntity(id);

		return nmsEnt != null ? nmsEnt.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
		// Builds one packet per map entry, in the map's iteration order, and an empty map gives an
		// empty array. The slot is resolved by constant name from getInternalIdV9, so that string
		// must match an EnumItemSlot name exactly or valueOf throws.
		final Object[] arr = new Object[equipment.size()];
		int i = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipment.entrySet())
			arr[i++] = new PacketPlayOutEntityEquipment(entityId, EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue()));

		return arr;
	}

	@Override
	public double getItemDamage(ItemStack bukkitItem) {
		final net.minecraft.server.v1_13_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
		// Adds up the item's main-hand attack damage modifiers in three passes. It starts at 1,
		// adds each operation 0 amount, adds damage0 times each operation 1 amount, multiplies by
		// 1 + each operation 2 amount, and passes the result through ATTACK_DAMAGE.a. Example: an
		// operation 0 modifier of 6 and an operation 2 modifier of 0.5 give 7, then 10.5. With no
		// modifiers the damage stays 1, and enchantment damage is added either way.
		final Collection<AttributeModifier> modifiers = nmsItem.a(EnumItemSlot.MAINHAND)
				.get(GenericAttributes.ATTACK_DAMAGE.getName());
		double damage = 1;

		if(!modifiers.isEmpty()){
			double damage0 = 1;

			for(AttributeModifier modifier:modifiers){
				if(modifier.c() == 0)
					damage0 += modifier.d();
			}

			double damage1 = damage0;

			for(AttributeModifier modifier:modifiers){
				if(modifier.c() == 1)
					damage1 += damage0 * modifier.d();
			}

			for(AttributeModifier modifier:modifiers){
				if(modifier.c() == 2)
					damage1 *= 1.0D + modifier.d();
			}

			damage = GenericAttributes.ATTACK_DAMAGE.a(damage1);
		}

		return damage + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String name, Command cmd) {
		// cmd is put straight into knownCommands under name and replaces any command already
		// stored there. register is not called, so no key other than name is added.
		final SimpleCommandMap map = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map);

		knownCommands.put(name, cmd);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap map, Runnable callback) {
		final SimpleHelpMap simpleMap = (SimpleHelpMap) map;

		// The returned map is a new SimpleHelpMap whose initializeGeneralTopics runs the wrapped
		// map's version first and then the callback, and errors from the callback are printed. Its
		// other methods act on the new object, not on map.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

			@Override
			public synchronized void initializeGeneralTopics(){
				simpleMap.initializeGeneralTopics();

				try{
					callback.run();
				}catch(Throwable e){
					e.printStackTrace();
				}
			}

		};
	}

	@Override
	public void setHelpMap(HelpMap map) {
		try{
			// Replaces CraftServer's helpMap field by reflection; if that fails, the error is
			// printed and the old map stays in place.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World bukkitWorld) {
		// Creates the entity without adding it to any world, unlike spawnEntity.
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();

		return EntityTypes.a(nmsWorld, new MinecraftKey(type.getName()));
	}

	@Nullable
	@Override
	public String getHurtSoundName(Entity bukkitEntity) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

		try{
			// The declared method d is looked up on EntityLiving, but Method.invoke dispatches to
			// the entity's own override. The returned SoundEffect is turned into its registry key
			// string through SoundEffect.a.b; no sound, or any failure, gives null.
			final SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "d", DamageSource.class).invoke(nmsEntity, DamageSource.GENERIC);

			if(sound == null)
				return null;

			final MinecraftKey key = (MinecraftKey) SoundEffect.a.b(sound);

			return key.toString();

		}catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}

	@Nullable
	@Override
	public String getDeathSoundName(Entity bukkitEntity) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

		try{
			// Same lookup and key conversion as getHurtSoundName, using the no-argument declared
			// method cs.
			final SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "cs").invoke(nmsEntity);

			if(sound == null)
				return null;

			final MinecraftKey key = (MinecraftKey) SoundEffect.a.b(sound);

			return key.toString();

		}catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}

	@Override
	public boolean removeScheduledTick(org.bukkit.World bukkitWorld, int x, int y, int z) {
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();

		try{
			// Searches the nextTickList set of the TickListServer returned by nmsWorld.w(). Only
			// the first entry at x, y, z is removed, even if several match, and the method returns
			// true; no match or a failure returns false.
			final Field nextTickListField = ReflectionUtil.findField(TickListServer.class, "nextTickList");

			@SuppressWarnings("unchecked")
			final Set<NextTickListEntry> nextTickList = (Set<NextTickListEntry>) nextTickListField.get(nmsWorld.w());

			for(Iterator<NextTickListEntry> ticks = nextTickList.iterator(); ticks.hasNext();){
				final NextTickListEntry next = ticks.next();

				if(next.a.getX() == x && next.a.getY() == y && next.a.getZ() == z){
					// The same entry is also removed from nextTickListHash, so the two collections
					// keep the same entries.
					ticks.remove();
					((Collection<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash").get(nmsWorld.w())).remove(next);
					return true;
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public Object toNbtValue(Tag<?> tag){
		return toNbtBase(tag);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
