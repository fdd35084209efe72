/*
 * Bridges plugin-level operations to the v1_13_R2 server internals. Each override casts a Bukkit
 * object to its CraftBukkit type, takes the server handle, and then calls it directly or writes
 * private fields by reflection. NBT data passes through the pair wrapNbt and unwrapNbt, which
 * convert between server tag objects and the plugin's Tag wrappers. Entity, item, block, ability
 * and item-meta methods all rely on that pair, so a new tag kind has to be handled in both
 * switches. Passing an object of the wrong Craft or server type ends in a ClassCastException at
 * the cast.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.ralvoria.bedwars.AttributeData.Modifier2;
import de.ralvoria.bedwars.AttributeData.Modifier2.Operation;
import de.ralvoria.bedwars.AttributeData.Modifier2.UuidModifier;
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
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.v1_13_R2.AttributeInstance;
import net.minecraft.server.v1_13_R2.AttributeMapBase;
import net.minecraft.server.v1_13_R2.AttributeModifier;
import net.minecraft.server.v1_13_R2.BlockPosition;
import net.minecraft.server.v1_13_R2.BlockStateList;
import net.minecraft.server.v1_13_R2.Blocks;
import net.minecraft.server.v1_13_R2.ChatComponentText;
import net.minecraft.server.v1_13_R2.ChatMessage;
import net.minecraft.server.v1_13_R2.Chunk;
import net.minecraft.server.v1_13_R2.ChunkSection;
import net.minecraft.server.v1_13_R2.ContainerAnvil;
import net.minecraft.server.v1_13_R2.DamageSource;
import net.minecraft.server.v1_13_R2.DataWatcherObject;
import net.minecraft.server.v1_13_R2.DedicatedServer;
import net.minecraft.server.v1_13_R2.EnchantmentManager;
import net.minecraft.server.v1_13_R2.EntityFireball;
import net.minecraft.server.v1_13_R2.EntityHuman;
import net.minecraft.server.v1_13_R2.EntityInsentient;
import net.minecraft.server.v1_13_R2.EntityLiving;
import net.minecraft.server.v1_13_R2.EntityPlayer;
import net.minecraft.server.v1_13_R2.EntityTameableAnimal;
import net.minecraft.server.v1_13_R2.EntityTypes;
import net.minecraft.server.v1_13_R2.EnumChatFormat;
import net.minecraft.server.v1_13_R2.EnumGamemode;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.EnumMonsterType;
import net.minecraft.server.v1_13_R2.GenericAttributes;
import net.minecraft.server.v1_13_R2.IBlockData;
import net.minecraft.server.v1_13_R2.IBlockState;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.MinecraftKey;
import net.minecraft.server.v1_13_R2.MinecraftServer;
import net.minecraft.server.v1_13_R2.MobEffects;
import net.minecraft.server.v1_13_R2.MojangsonParser;
import net.minecraft.server.v1_13_R2.NBTBase;
import net.minecraft.server.v1_13_R2.NBTTagByte;
import net.minecraft.server.v1_13_R2.NBTTagByteArray;
import net.minecraft.server.v1_13_R2.NBTTagCompound;
import net.minecraft.server.v1_13_R2.NBTTagDouble;
import net.minecraft.server.v1_13_R2.NBTTagFloat;
import net.minecraft.server.v1_13_R2.NBTTagInt;
import net.minecraft.server.v1_13_R2.NBTTagIntArray;
import net.minecraft.server.v1_13_R2.NBTTagList;
import net.minecraft.server.v1_13_R2.NBTTagLong;
import net.minecraft.server.v1_13_R2.NBTTagLongArray;
import net.minecraft.server.v1_13_R2.NBTTagShort;
import net.minecraft.server.v1_13_R2.NBTTagString;
import net.minecraft.server.v1_13_R2.NextTickListEntry;
import net.minecraft.server.v1_13_R2.Packet;
import net.minecraft.server.v1_13_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_13_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_13_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_13_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_13_R2.PathEntity;
import net.minecraft.server.v1_13_R2.PathfinderGoalSit;
import net.minecraft.server.v1_13_R2.PlayerChunk;
import net.minecraft.server.v1_13_R2.PlayerChunkMap;
import net.minecraft.server.v1_13_R2.ScoreboardTeamBase;
import net.minecraft.server.v1_13_R2.SoundEffect;
import net.minecraft.server.v1_13_R2.TickListServer;
import net.minecraft.server.v1_13_R2.TileEntity;
import net.minecraft.server.v1_13_R2.TileEntityEnderChest;
import net.minecraft.server.v1_13_R2.TileEntityLootable;
import net.minecraft.server.v1_13_R2.TileEntitySkull;
import net.minecraft.server.v1_13_R2.World;
import net.minecraft.server.v1_13_R2.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_13_R2.CraftServer;
import org.bukkit.craftbukkit.v1_13_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_13_R2.block.CraftSkull;
import org.bukkit.craftbukkit.v1_13_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_13_R2.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_13_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_13_R2.util.CraftMagicNumbers;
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

public class NmsBridge2 extends BlockDataVersionAdapter {

	public NmsBridge2(int version){
		super(version);
	}

	/**
	 * Passes an empty compound to the handle's c, sets the flag on it as an int 1 or 0 (not a byte
	 * or boolean), then passes the same compound to the handle's f. No type check is made, so an
	 * existing key of another tag type is replaced by the int.
	 */
	public void setNbtFlag(Entity entity, String flag, boolean value) {
		// get the nbt tags of the entity
		net.minecraft.server.v1_13_R2.Entity handle = ((CraftEntity) entity).getHandle();
		NBTTagCompound tag = new NBTTagCompound();
		handle.c(tag);

		// set flag
		tag.setInt(flag, value ? 1 : 0);

		// update nbt tags
		handle.f(tag);
	}

	@Override
	public void respawnPlayer(Player bukkitPlayer){
		EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		player.playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The entity must be a mob handle (EntityInsentient), or the cast throws. The new value is set
	 * on the FOLLOW_RANGE attribute instance.
	 */
	@Override
	public void setFollowRange(Entity entity, double blocks){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(blocks);
	}

	/**
	 * Same cast requirement as setFollowRange, applied to the MOVEMENT_SPEED attribute instance.
	 */
	@Override
	public void setMovementSpeed(Entity entity, double speed){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed);
	}

	/**
	 * A null target passes a null path with factor 1 to the navigation. Any other target first
	 * gets a path to its coordinates from the navigation, and that path is then passed back with
	 * factor 1. The target's world is not compared with the entity's.
	 */
	@Override
	public void navigateTo(Entity entity, Location to){
		EntityInsentient entityLiving = (EntityInsentient) ((CraftEntity) entity).getHandle();

		if(to == null)
			entityLiving.getNavigation().a((PathEntity) null, 1D); // stop
		else {
			PathEntity targetPath = entityLiving.getNavigation().a(to.getX(), to.getY(), to.getZ());
			entityLiving.getNavigation().a(targetPath, 1D); // walk
		}
	}

	/**
	 * The player's own getPlayerTime goes in as the first value and the given time as the second.
	 * Only this client receives the packet, and the server's world time is not touched.
	 */
	@Override
	public void sendWorldTimePacket(Player p, long time){
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends the caller's raw id and value without any range check, to this player only.
	 */
	@Override
	public void sendGameStateChange(Player p, int id, float value){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, value));
	}

	/**
	 * Sends a removal for the team name first and a create packet (mode 0) after it, so each
	 * recipient receives a create for a name that has just been removed. The packet fields are
	 * filled by reflection through the packet's internal field letters.
	 */
	@Override
	public void sendTeam(Collection<Player> recipients, ScoreboardTeam2 scoreboardTeam){
		// This removal runs outside the try. If building the create packet fails, the team
		// therefore stays removed on the recipients and nothing replaces it.
		sendTeamRemoval(recipients, scoreboardTeam.getName());

		try {
			// The enum lookups index values() with the plugin's id or ordinal, so both enums must
			// list their constants in the same order. For example, visibility id 2 selects the
			// third server constant. An id past the end throws, and the catch below prints it.
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			// Name
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, scoreboardTeam.getName());
			// Prefix
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, new ChatComponentText(scoreboardTeam.getPrefix()));
			// Suffix
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, new ChatComponentText(scoreboardTeam.getSuffix()));
			// name tag visibility
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[scoreboardTeam.getNameTagVisibility().getId()].e);
			// collision rule
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, ScoreboardTeamBase.EnumTeamPush.values()[scoreboardTeam.getCollisionRule().getId()].e);
			// members
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, scoreboardTeam.getEntries());
			// packet mode
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);
			// color
			if(scoreboardTeam.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, EnumChatFormat.values()[scoreboardTeam.getColor().ordinal()]);

			// The same packet object goes to every recipient. The color field is left at the
			// packet's default when the team has no color.
			for(Player p:recipients)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
		} catch(Throwable e){
			e.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(Collection<Player> recipients, String teamname){
		// Only the name and mode 1 are set, and every other field keeps the packet's default.
		// sendTeam calls this method before each create.
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamname);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player p:recipients)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(Player p, int value){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, value));
	}

	@Override
	public void setGameModeForPlayers(Player p, List<Player> players, int mode){
		final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new EntityPlayer[]{ nmsPlayer });

		try {
			Object playerData = null;

			final Field list = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			list.setAccessible(true);

			for(Object obj:(List<?>) list.get(packet)){
				playerData = obj;

				// Matching by field type avoids relying on the entry class's field name, and the
				// break stops at the first match.
				for(final Field f:playerData.getClass().getDeclaredFields()){
					if(f.getType() == EnumGamemode.class){
						f.setAccessible(true);
						f.set(playerData, EnumGamemode.getById(mode));
						break;
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		for(Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public Inventory openAnvilGui(final de.ralvoria.bedwars.tools.gui.type.AnvilGUI anvil, Player bukkitPlayer){
		final EntityPlayer nmsPlayer = ((CraftPlayer) bukkitPlayer).getHandle();
		final ContainerAnvil container = new ContainerAnvil(nmsPlayer.inventory, nmsPlayer.world, new BlockPosition(0, 0, 0), nmsPlayer) {
			@Override
			public boolean canUse(EntityHuman entityhuman){
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman){
			}
		};

		final Inventory inv = container.getBukkitView().getTopInventory();
		// The id comes from the player's own counter, and the same value is used in the packet and
		// on the container so that the client and the server refer to one window.
		final int containerId = nmsPlayer.nextContainerCounter();

		// createAnvilInputItem is not defined in this class, so it comes from the superclass. Slot
		// 0 is the anvil's first input slot.
		inv.setItem(0, createAnvilInputItem(anvil));

		// Packet
		final PacketPlayOutOpenWindow windowPacket = new PacketPlayOutOpenWindow(containerId, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));
		nmsPlayer.playerConnection.sendPacket(windowPacket);
		nmsPlayer.activeContainer = container;
		nmsPlayer.activeContainer.windowId = containerId;
		nmsPlayer.activeContainer.addSlotListener(nmsPlayer);

		return inv;
	}

	@Override
	public String getServerProperty(String name){
		// Works only on a dedicated server, because any other server type fails the cast.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(name);
	}

	@Override
	public void teleportWithoutEvent(Entity bukkitEntity, Location pos){
		if(bukkitEntity instanceof CraftPlayer){
			final EntityPlayer player = ((CraftPlayer) bukkitEntity).getHandle();

			if(bukkitEntity.getWorld().equals(pos.getWorld()))
				player.playerConnection.teleport(pos);
			else {
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer nmsWorld = ((CraftWorld) pos.getWorld()).getHandle();

				server.getHandle().moveToWorld(player, nmsWorld.dimension, true, pos, true);
			}
		} else {
			final net.minecraft.server.v1_13_R2.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

			// worldchange
			if(!pos.getWorld().equals(bukkitEntity.getWorld()))
				entity.teleportTo(pos, false);
			else {
				// teleportAndSync
				entity.setLocation(pos.getX(), pos.getY(), pos.getZ(), pos.getYaw(), pos.getPitch());
				entity.setHeadRotation(pos.getYaw());
				entity.world.entityJoinedWorld(entity, false);
			}
		}
	}

	@Override
	public void sendPacket(Player p, Object packet){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String texturesProperty, UUID uuid){
		final CraftSkull s = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(uuid, null);

		profile.getProperties().put("textures", new Property("textures", texturesProperty, null));
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), s, profile);
	}

	@Override
	public @Nullable String getSkullTexture(Skull skull){
		final Block block = skull.getBlock();

		final TileEntitySkull s = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = s.getGameProfile();

		if(profile == null)
			return null;

		final Collection<Property> objects = profile.getProperties().get("textures");

		return !objects.isEmpty() ? objects.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skullMeta, String texturesProperty, UUID uuid){
		final GameProfile profile = new GameProfile(uuid, null);
		profile.getProperties().put("textures", new Property("textures", texturesProperty));

		try {
			Field profileField = skullMeta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);
			profileField.set(skullMeta, profile);
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public @Nullable String getSkullMetaTexture(SkullMeta skullMeta){
		try {
			final Field profileField = skullMeta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);

			final GameProfile profile = (GameProfile) profileField.get(skullMeta);

			if(profile == null)
				return null;

			final Collection<Property> objects = profile.getProperties().get("textures");

			return !objects.isEmpty() ? objects.iterator().next().getValue() : null;
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(final Entity entity){
		return (CompoundTag2) wrapNbt(((CraftEntity) entity).getHandle().save(new NBTTagCompound()));
	}

	/**
	 * Recursive converter keyed on the server tag id. Ids 1 to 8, 11 and 12 map straight to their
	 * wrapper classes, while 9 and 10 recurse through the list elements and the compound keys. Any
	 * id not listed gives null, and a child that gives null is skipped, so the wrapped list or
	 * compound can hold fewer entries than the source. Strings become ItemIdTag, the same class
	 * that unwrapNbt turns back into NBTTagString.
	 */
	private Tag<?> wrapNbt(final NBTBase tag){
		switch(tag.getTypeId()){
			case 1: // BYTE
				return new ByteTag2(((NBTTagByte) tag).asByte());
			case 2: // SHORT
				return new NBTShortValue(((NBTTagShort) tag).asShort());
			case 3: // INTEGER
				return new IntTag2(((NBTTagInt) tag).asInt());
			case 4: // LONG
				return new LongTagValue(((NBTTagLong) tag).asLong());
			case 5: // FLOAT
				return new FloatTag2(((NBTTagFloat) tag).asFloat());
			case 6: // DOUBLE
				return new DoubleTag2(((NBTTagDouble) tag).asDouble());
			case 7: // BYTE_ARRAY
				return new ByteArrayTag2(((NBTTagByteArray) tag).c());
			case 8: // STRING
				return new ItemIdTag(tag.asString());
			case 9: // COLLECTION
				final NBTTagList mcList = (NBTTagList) tag;
				// The capacity is preset to the source size, and elements keep their index order.
				final ListTag list = new ListTag(new ArrayList<>(mcList.size()));

				for(int i=0; i<mcList.size(); i++){
					final NBTBase obj = mcList.get(i);
					final Tag<?> c = wrapNbt(obj);

					if(c == null)
						continue;

					list.getValue().add(c);
				}

				return list;
			case 10: // COLLECTION_FLAGS
				final NBTTagCompound mcMap = (NBTTagCompound) tag;
				// Entries are added in the order getKeys yields them. The order has no effect on
				// unwrapNbt, which writes each entry by key.
				final CompoundTag2 map = new CompoundTag2(new ArrayList<>(mcMap.d()));

				for(String key:mcMap.getKeys()){
					final NBTBase obj = mcMap.get(key);
					final Tag<?> c = wrapNbt(obj);

					if(c == null)
						continue;

					map.getValue().add(new CompoundEntry(key, c));
				}

				return map;
			case 11: // ARRAY_INTEGER
				return new IntArrayTag2(((NBTTagIntArray) tag).d());
			case 12: // ARRAY_LONG
				return new LongArrayTagValue(((NBTTagLongArray) tag).d());
		}

		return null;
	}

	/**
	 * Inverse of wrapNbt, keyed on the wrapper's type enum. BOOLEAN has no server counterpart and
	 * becomes a byte 1 or 0, so after a round trip through wrapNbt a BooleanTag comes back as a
	 * ByteTag2. Children that convert to null are dropped, and any unlisted type returns null.
	 */
	public NBTBase unwrapNbt(final Tag<?> obj){
		switch(obj.getType()){
			case BYTE:
				return new NBTTagByte(((ByteTag2) obj).getValue());
			case SHORT:
				return new NBTTagShort(((NBTShortValue) obj).getValue());
			case INTEGER:
				return new NBTTagInt(((IntTag2) obj).getValue());
			case LONG:
				return new NBTTagLong(((LongTagValue) obj).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatTag2) obj).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleTag2) obj).getValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) obj).getValue());
			case STRING:
				return new NBTTagString(((ItemIdTag) obj).getValue());
			case BOOLEAN:
				return new NBTTagByte((byte) (((BooleanTag) obj).getValue() ? 1 : 0));
			case COLLECTION:
				final ListTag list = (ListTag) obj;
				final NBTTagList mcList = new NBTTagList();

				for(final Tag<?> c:list.getValue()){
					final NBTBase obj2 = unwrapNbt(c);

					if(obj2 == null)
						continue;

					mcList.add(obj2);
				}

				return mcList;
			case COLLECTION_FLAGS:
				final CompoundTag2 map = (CompoundTag2) obj;
				final NBTTagCompound mcMap = new NBTTagCompound();

				// The cast assumes that a CompoundTag2 holds CompoundEntry items. When two entries
				// share a key, the later set call is the one left in the server compound.
				for(final CompoundEntry entry:(List<CompoundEntry>) map.getValue()){
					final NBTBase obj2 = unwrapNbt(entry.getValue());

					if(obj2 == null)
						continue;

					mcMap.set(entry.getKey(), obj2);
				}

				return mcMap;
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) obj).getValue());
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) obj).getValue());
		}

		return null;
	}

	@Override
	public @Nullable CompoundTag2 getBlockNbt(final Location location){
		final CompoundTag2 list = new CompoundTag2();
		final World world = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

		// set base
		list.addEntry(new CompoundEntry("type", new ItemIdTag(IRegistry.BLOCK.getKey(world.getType(pos).getBlock()).getKey())));

		// save hologram
		final TileEntity tile = world.getTileEntity(pos);

		if(tile != null){
			final NBTTagCompound state = tile.save(new NBTTagCompound());

			// The hologram entry is kept only when the tile saves five or more keys. The four
			// coordinate and id keys removed below are written back by setBlockNbt from whatever
			// location it targets, so the data can be placed at another position.
			if(state.d() >= 5){ // if more than 4 entries are set
				final CompoundTag2 holo = (CompoundTag2) wrapNbt(state);

				// remove unneccessary tags
				holo.removeEntry("id");
				holo.removeEntry("x");
				holo.removeEntry("y");
				holo.removeEntry("z");

				list.getValue().add(new CompoundEntry("hologram", holo));
			}
		}

		// save state
		final CompoundTag2 state = new CompoundTag2();

		// Every property of the current state is stored, defaults included, as its value name.
		// setBlockNbt parses each name back through that property's b.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry:world.getType(pos).getStateMap().entrySet()){
			final IBlockState<?> k = entry.getKey();
			final Comparable<?> v = entry.getValue();

			state.addEntry(new CompoundEntry(k.a(), new ItemIdTag(getPropertyValueName(k, v))));
		}

		if(!state.getValue().isEmpty())
			list.addEntry(new CompoundEntry("state", state));

		return list.getValue().isEmpty() ? null : list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> property, Comparable<?> entry){
		return property.a((T) entry);
	}

	@Override
	public boolean setBlockNbt(Location location, final Object savedObject, final Function<String, Collection<String>> alternativeNamesFinder){
		final NBTTagCompound compound = (NBTTagCompound) savedObject;
		final NBTTagCompound hologramCompound = (NBTTagCompound) compound.get("hologram");
		final NBTTagCompound stateCompound = (NBTTagCompound) compound.get("state");
		final NBTTagString typeCompound = (NBTTagString) compound.get("type");

		final World world = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		final MinecraftKey blockKey = new MinecraftKey(typeCompound.asString());
		net.minecraft.server.v1_13_R2.Block type = IRegistry.BLOCK.get(blockKey);

		if(type == null){
			// Alternatives are tried in the order the finder returns them, and the first registry
			// hit wins.
			for(final String altKey:alternativeNamesFinder.apply(blockKey.getKey())){
				type = IRegistry.BLOCK.get(new MinecraftKey(altKey));

				if(type != null)
					break;
			}
		}

		if(type == null)
			return false;

		// set block
		{
			IBlockData blockData = type.getBlockData();

			// add states
			if(stateCompound != null){
				final BlockStateList states = type.getStates();

				for(String key:stateCompound.getKeys()){
					final NBTBase value = stateCompound.get(key);

					if(value.getTypeId() != 8) // we only support 'values' of type String here
						continue;

					// Unknown property names give null and are skipped, and so are values that b
					// cannot parse. The remaining properties are still applied.
					final IBlockState<?> property = states.a(key);

					if(property == null)
						continue;

					Optional<?> v = property.b(value.asString());

					if(!v.isPresent())
						continue;

					blockData = withBlockState(blockData, property, v.get());
				}
			}

			// update block
			final int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
			final BlockPosition pos = new BlockPosition(x, y, z);
			// The shifts split the block coordinates into chunk and section indices, and the masks
			// give local positions. For example, x = -1 gives chunk -1 (since -1 >> 4 = -1) and
			// local x 15 (since -1 & 0xF = 15), and y = 70 gives section 4 and local y 6.
			final Chunk chunk = world.getChunkAt(x >> 4, z >> 4);
			final ChunkSection[] sections = chunk.getSections();
			ChunkSection section = sections[y >> 4];
			// A null entry in the sections array is replaced by a new section, based at y >> 4 <<
			// 4 (64 for y 70) and stored back before use. The second constructor argument comes
			// from the world provider's g.
			if (section == null){
				section = new ChunkSection(y >> 4 << 4, world.worldProvider.g());
				sections[y >> 4] = section;
			}

			// Writing into the section bypasses the world's setType path. This method itself sends
			// no block packet and triggers no neighbour update; the only further step is
			// chunk.d(pos).
			section.setType(x & 0xF, y & 0xF, z & 0xF, blockData);

			chunk.d(pos);
		}

		// set hologram data
		if(hologramCompound != null){
			// The tile entity is looked up after the block has been written. The setInt calls
			// change the caller's compound in place. When no tile exists, the hologram data is
			// dropped without any signal, and true is still returned.
			final TileEntity tile = world.getTileEntity(blockPos);

			if(tile != null){
				hologramCompound.setInt("x", location.getBlockX());
				hologramCompound.setInt("y", location.getBlockY());
				hologramCompound.setInt("z", location.getBlockZ());

				tile.load(hologramCompound);
			}
		}

		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData blockData, Object property, Object object){
		return (IBlockData) blockData.set((IBlockState) property, (T) object);
	}

	@Override
	public org.bukkit.entity.Entity spawnEntity(org.bukkit.World world, EntityType entityType, Object compound){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_13_R2.Entity entity = EntityTypes.a(nmsWorld, new MinecraftKey(entityType.getName()));
		entity.f((NBTTagCompound) compound);
		nmsWorld.addEntity(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public void setBedOrientation(final Block block, final BlockFace direction, final boolean headside){
		final CraftBlock cBlock = (CraftBlock) block;
		final CraftBed blockData = (CraftBed) cBlock.getBlockData();

		blockData.setFacing(direction);
		blockData.setPart(headside ? Bed.Part.HEAD : Bed.Part.FOOT);

		cBlock.setBlockData(blockData, false);
	}

	@Override
	public void disableSitting(org.bukkit.entity.Entity entity){
		final EntityTameableAnimal entityLiving = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit g = new PathfinderGoalSit(entityLiving){
			@Override
			public boolean a(){
				return false;
			}
		};

		try {
			final Field goalSitField = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit goalSit = (PathfinderGoalSit) goalSitField.get(entityLiving);

			// replace the sit goal with one that never starts
			entityLiving.goalSelector.a(goalSit);
			entityLiving.goalSelector.a(2, g);
			// Writing the field keeps goalSit pointing at the goal that is now in the selector,
			// not at the removed one.
			goalSitField.set(entityLiving, g);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player p){
		final GameProfile gameProfile = ((CraftPlayer) p).getHandle().getProfile();

		if(gameProfile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = gameProfile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;

		final Property property = textures.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World bukkitWorld, int x, int z){
		try {
			final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
			final PlayerChunkMap pcm = world.getPlayerChunkMap();

			if(pcm == null)
				return null;

			final PlayerChunk pc = pcm.getChunk(x, z);

			if(pc == null) // might be null
				return null;

			final List<EntityPlayer> playersInRange = pc.players; // dont modify the list, only iterate a copy
			final List<Player> players = new ArrayList<>(playersInRange.size());

			for(EntityPlayer player:new ArrayList<>(playersInRange))
				players.add(player.getBukkitEntity());

			return players;
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player p){
		final AttributeMapBase map = ((CraftPlayer) p).getHandle().getAttributeMap();
		final Collection<AttributeInstance> instances = map.a();
		final List<AttributeData> list = new ArrayList<>(instances.size());

		for(AttributeInstance instance:instances){
			final String name = instance.getAttribute().getName();
			final double baseVal = instance.b();
			final Collection<AttributeModifier> modifiers = instance.c();
			final List<Modifier2> modifierList = new ArrayList<>(modifiers.size());

			for(AttributeModifier modifier:modifiers){
				final UUID modId = modifier.a();
				final String modName = modifier.b();
				final double modAmount = modifier.d();
				final int modPos = modifier.c();

				modifierList.add(new UuidModifier(modId, modName, modAmount, Operation.values()[modPos]));
			}

			list.add(new AttributeData(name, baseVal, modifierList));
		}

		return list;
	}

	@Override
	public void applyAttributeSnapshots(Player p, List<AttributeData> attributes){
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		final AttributeMapBase map = ep.getAttributeMap();

		for(AttributeData attribute:attributes){
			final AttributeInstance instance = map.a(attribute.getName());

			if(instance == null)
				continue;

			instance.setValue(attribute.getBaseValue());

			// Remove default modifiers
			for(AttributeModifier modifier:instance.c())
				instance.c(modifier);

			// Add new modifiers
			final Iterator<UuidModifier> modifierIterator = attribute.modifiersOfType(UuidModifier.class);

			modifierIterator.forEachRemaining((uuidModifier) -> {
				instance.b(new AttributeModifier(
						uuidModifier.getId(),
						uuidModifier.getName(),
						uuidModifier.getAmount(),
						uuidModifier.getOperation().ordinal()
				));
			});
		}
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack bukkitStack){
		final net.minecraft.server.v1_13_R2.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);
		final NBTTagCompound compound = new NBTTagCompound();

		return stack != null ? (CompoundTag2) wrapNbt(stack.save(compound)) : null;
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 compound){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R2.ItemStack.a((NBTTagCompound) unwrapNbt(compound)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player bukkitPlayer){
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		player.abilities.a(compound);

		return (CompoundTag2) ((CompoundTag2) wrapNbt(compound)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player bukkitPlayer, CompoundTag2 compound){
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		final NBTTagCompound nmsCompound = new NBTTagCompound();
		// The wrapper is rebuilt under "abilities", matching what getPlayerAbilities strips off.
		// updateAbilities then sends the result to the client.
		nmsCompound.set("abilities", unwrapNbt(compound));

		player.abilities.b(nmsCompound);
		player.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player bukkitPlayer){
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();

		return player.combatTracker.getDeathMessage().getString();
	}

	@Override
	public BlockData getBlockDataOf(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	@Override
	public Material getMaterialByData(Material material, byte data){
		final CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		return (Material) numbers.fromLegacy(new MaterialData(numbers.toLegacy(material), data));
	}

	@Override
	public void simulateChestOpening(final org.bukkit.World world, final int x, final int y, final int z){
		final TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		if((Object) tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) (Object) tile).c();
		else if((Object) tile instanceof TileEntityLootable)
			((TileEntityLootable) (Object) tile).startOpen(getChestViewer(tile.getWorld()));
	}

	@Override
	public void simulateChestClosing(final org.bukkit.World world, final int x, final int y, final int z){
		final TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;
		if((Object) tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) (Object) tile).d();
		else if((Object) tile instanceof TileEntityLootable)
			((TileEntityLootable) (Object) tile).closeContainer(getChestViewer(tile.getWorld()));
	}

	private EntityHuman getChestViewer(final World world){
		// find a player that is not spectating
		for(final Player player:Bukkit.getOnlinePlayers()){
			if(player.getGameMode() != GameMode.SPECTATOR)
				return ((CraftPlayer) player).getHandle();
		}

		// use basic player
		return new EntityHuman(world, new GameProfile(UUID.randomUUID(), "asd")){
			@Override
			public boolean u(){
				return false;
			}

			@Override
			public boolean isSpectator(){
				return false;
			}
		};
	}

	@Override
	public void setBlockDataSafe(final Block block, final BlockData data, final boolean applyPhysics){
		((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	@Override
	public BlockData parseBlockData(String s){
		try {
			return ((CraftServer) Bukkit.getServer()).createBlockData(s);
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
	public String getBlockDataName(BlockData data){
		return IRegistry.BLOCK.getKey(((CraftBlockData) data).getState().getBlock()).toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void enableSkinLayers(Object obj){
		try {
			final DataWatcherObject<Byte> dwField = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bx").get(null);
			final EntityHuman entity = (EntityHuman) obj;

			entity.getDataWatcher().set(dwField, (byte) 127);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setMetaData(ItemMeta meta, String key, Tag<?> value){
		try {
			final Map<String, NBTBase> map = getNbtTagMap(meta);
			final String compoundKey = getPluginName();

			// remove old
			if(value == null){
				map.computeIfPresent(compoundKey, (k, _compound) -> {
					final NBTTagCompound compound = (NBTTagCompound) _compound;

					// remove old
					compound.remove(key);

					// if compound is empty, remove it
					return compound.isEmpty() ? null : compound;
				});

				return;
			}

			// add new
			NBTTagCompound compound = (NBTTagCompound) map.get(compoundKey);

			// if compound is missing, create it
			if(compound == null){
				final Field field = PacketClassRegistry.unhandledTagsField;
				final Map<String, NBTBase> originalUnhandledTags = map;
				final Map<String, NBTBase> newUnhandledTags = new HashMap<>(originalUnhandledTags);

				// From here on, map and the field refer to different maps, and only
				// newUnhandledTags receives the new compound.
				field.set(meta, newUnhandledTags);

				compound = new NBTTagCompound();

				newUnhandledTags.put(compoundKey, compound);
			}

			// add value
			compound.set(key, unwrapNbt(value));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key){
		try {
			final Map<String, NBTBase> map = getNbtTagMap(meta);
			final String compoundKey = getPluginName();

			// get compound
			final NBTTagCompound compound = (NBTTagCompound) map.get(compoundKey);

			if(compound == null)
				return null;

			// get value
			final NBTBase value = compound.get(key);

			if(value == null)
				return null;

			return wrapNbt(value);
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtTagMap(ItemMeta meta){
		try {
			final Field field = PacketClassRegistry.unhandledTagsField;
			return (Map<String, NBTBase>) field.get(meta);
		} catch(Throwable e){
			throw rethrowUnchecked(e);
		}
	}

	@Override
	public void playPickupAnimation(org.bukkit.entity.Entity collector, org.bukkit.entity.Entity item, int amount){
		final Object nmsItem = ((CraftEntity) item).getHandle();
		final Object nmsCollector = ((EntityLiving) ((CraftEntity) collector).getHandle());
		
		((EntityLiving) nmsCollector).receive((net.minecraft.server.v1_13_R2.Entity) nmsItem, amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World bukkitWorld, int chunkX, int chunkZ, int blockY){
		final ChunkSection chunkSection = ((CraftWorld) bukkitWorld).getHandle().getChunkAt(chunkX, chunkZ).getSections()[blockY];

		return (chunkSection == null || chunkSection.a()); // isEmpty
	}

	@Override
	public Tag<?> parseSnbt(String value){
		try {
			final NBTTagCompound compound = MojangsonParser.parse(value);

			return compound != null ? wrapNbt(compound) : new CompoundTag2();
		} catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(ItemStack bukkitStack, String dataStringCompound){
		try {
			final net.minecraft.server.v1_13_R2.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);
			final NBTTagCompound compound = MojangsonParser.parse(dataStringCompound);

			if(compound == null || stack == null)
				return bukkitStack;

			// update data
			if(stack.getTag() != null)
				stack.getTag().a(compound);
			else
				stack.setTag(compound);

			return CraftItemStack.asCraftMirror(stack);
		} catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(ItemStack bukkitStack){
		final net.minecraft.server.v1_13_R2.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

		return stack != null && stack.getTag() != null ? stack.getTag().toString() : null;
	}

	@Override
	public String toSnbt(CompoundTag2 compound){
		final NBTBase tag = unwrapNbt(compound);

		return tag != null ? tag.toString() : null;
	}

	@Override
	public void setFireballDirection(org.bukkit.entity.Entity entity, Vector direction, double speed){
		final EntityFireball li = ((CraftFireball) entity).getHandle();

		double d0 = direction.getX();
		double d1 = direction.getY();
		double d2 = direction.getZ();

		double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

		if(d3 == 0D)
			throw new IllegalArgumentException("direction is zero");

		// Normalize it
		d0 /= d3;
		d1 /= d3;
		d2 /= d3;

		li.dirX = d0 * 0.1D;
		li.dirY = d1 * 0.1D;
		li.dirZ = d2 * 0.1D;
		li.motX = li.dirX * speed;
		li.motY = li.dirY * speed;
		li.motZ = li.dirZ * speed;
		li.velocityChanged = true;
	}

	@Override
	public void setMotd(String motd){
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		float f = nmsPlayer.r(0.5F);
		float f1 = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float extraAttackDamage = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		f1 *= 0.2F + f * f * 0.8F;
		extraAttackDamage *= f;

		if(f1 <= 0F &&  extraAttackDamage <= 0F)
			return 0F;

		// flag2 needs every condition at once: f above 0.9, fallDistance above 0, not on the
		// ground, z_ false, not in water, no blindness, and not riding anything.
		final boolean flag2 = f > 0.9F && nmsPlayer.fallDistance > 0F && !nmsPlayer.onGround && !nmsPlayer.z_() && !nmsPlayer.isInWater() && !nmsPlayer.hasEffect(MobEffects.BLINDNESS) && !nmsPlayer.isPassenger();

		if(flag2 && !nmsPlayer.isSprinting())
			f1 *= 1.5F;

		return f1 + extraAttackDamage;
	}

	@Override
	@Nullable
	public org.bukkit.entity.Entity getEntityById(org.bukkit.World world, int id){
		final net.minecraft.server.v1_13_R2.Entity entity = ((CraftWorld) world).getHandle().getEntity(id);

		return entity != null ? entity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment){
		final Object[] packets = new Object[equipment.size()];
		int i = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> e:equipment.entrySet())
			packets[i++] = new PacketPlayOutEntityEquipment(entityId, EnumItemSlot.valueOf(e.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(e.getValue()));

		return packets;
	}

	@Override
	public double getItemDamage(ItemStack stack){
		final net.minecraft.server.v1_13_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);
		final Collection<AttributeModifier> modifiers = nmsItem.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());

		double damage = 1D; // default damage

		if(!modifiers.isEmpty()){
			// Operation 0 amounts add to the base, operation 1 adds base × amount, and operation 2
			// multiplies by 1 + amount. For example, base 1 + 6 = 7, and an operation 1
			// amount of 0.5 then gives 7 + 3.5 = 10.5.
			double baseDamage = 1D;

			for(AttributeModifier modifier:modifiers)
				if(modifier.c() == 0)
					baseDamage += modifier.d();

			damage = baseDamage;

			for(AttributeModifier modifier:modifiers)
				if(modifier.c() == 1)
					damage += baseDamage * modifier.d();

			// Each operation 2 factor multiplies in turn; for example, 10.5 with two amounts of
			// 0.1 becomes 10.5 × 1.1 × 1.1 = 12.705.
			for(AttributeModifier modifier:modifiers)
				if(modifier.c() == 2)
					damage *= 1D + modifier.d();

			// calculation on server
			damage = GenericAttributes.ATTACK_DAMAGE.a(damage);
		}

		// add the enchantment damage bonus
		damage += EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);

		return damage;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void registerCommand(String key, Command command){
		final CraftServer server = (CraftServer) Bukkit.getServer();
		final SimpleCommandMap commandMap = server.getCommandMap();
		final Map<String, Command> map = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		map.put(key, command);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap previousHelpMap, Runnable callback){
		final SimpleHelpMap delegate = (SimpleHelpMap) previousHelpMap;
		final CraftServer server = (CraftServer) Bukkit.getServer();

		return new SimpleHelpMap(server){
			@Override
			public synchronized void initializeGeneralTopics(){
				delegate.initializeGeneralTopics(); // pass through

				// now do after the callback
				try {
					callback.run();
				} catch(Throwable e){
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap helpMap){
		try {
			final Field field = ReflectionUtil.findField(CraftServer.class, "helpMap");

			field.set(Bukkit.getServer(), helpMap);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World world){
		return EntityTypes.a(((CraftWorld) world).getHandle(), new MinecraftKey(type.getName()));
	}

	@Override
	public @Nullable String getHurtSoundName(org.bukkit.entity.Entity entity){
		final EntityLiving entityHandle = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method method = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "d", DamageSource.class);
			final SoundEffect soundEffect = (SoundEffect) method.invoke(entityHandle, DamageSource.GENERIC);

			return soundEffect != null ? IRegistry.SOUND_EVENT.getKey(soundEffect).toString() : null;
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public @Nullable String getDeathSoundName(org.bukkit.entity.Entity entity){
		final EntityLiving entityHandle = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method method = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "cs");
			final SoundEffect soundEffect = (SoundEffect) method.invoke(entityHandle);

			return soundEffect != null ? IRegistry.SOUND_EVENT.getKey(soundEffect).toString() : null;
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public @Nullable Sound getSoundByName(String soundName){
		soundName = soundName.toUpperCase().replaceFirst("MINECRAFT:", "");

		try {
			return Sound.valueOf(soundName.replace(".", "_"));
		} catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean removeScheduledTick(org.bukkit.World bukkitWorld, int x, int y, int z){
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();

		try {
			final TickListServer<net.minecraft.server.v1_13_R2.Block> blockTickList = world.getBlockTickList();
			final Field nextTickListField = ReflectionUtil.findField(TickListServer.class, "nextTickList");
			final Iterable<NextTickListEntry<net.minecraft.server.v1_13_R2.Block>> nextTickList = (Iterable<NextTickListEntry<net.minecraft.server.v1_13_R2.Block>>) nextTickListField.get(blockTickList);

			// find entry at %x% %y% %z%
			for(final Iterator<NextTickListEntry<net.minecraft.server.v1_13_R2.Block>> it = nextTickList.iterator(); it.hasNext();){
				final NextTickListEntry<net.minecraft.server.v1_13_R2.Block> entry = it.next();

				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
					// remove the scheduled tick of this block
					it.remove();
					((Collection<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash").get(blockTickList)).remove(entry);
					return true;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public Object toNbtValue(Tag<?> c){
		return unwrapNbt(c);
	}

	/**
	 * T is inferred as RuntimeException at the call site, so any throwable, checked ones included,
	 * is thrown unchanged without a throws clause. The return type lets callers write throw
	 * rethrowUnchecked(e).
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
		throw (T) e;
	}
}
