/*
 * Adapts the plugin's version-neutral operations to the 1.13 R2 server by casting Bukkit objects
 * to their CraftBukkit types and working on the NMS handles, packets, chunks and tile entities
 * underneath. Many private members are reached by reflection through their names, and failures
 * there are mostly printed and turned into null, false or a skipped step. NBT moves between the
 * plugin's NbtValue tree and NMS tags through the paired fromNmsTag and toNmsTag, which the
 * entity, item, location, ability, meta and parse helpers build on. Team helpers call the
 * inherited team setup before sending their own packet, and getLocationNbt and applyLocationNbt
 * form a save-and-restore pair for a block's type, state and tile data.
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

import net.md_5.bungee.api.ChatColor;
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
import net.minecraft.server.v1_13_R2.DataWatcher;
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

/**
 * Each override casts its Bukkit arguments to CraftBukkit classes, so objects from another server
 * implementation fail with ClassCastException.
 */
public class NmsAdapter113R2 extends BlockDataAdapter {

	public NmsAdapter113R2(int version){
		super(version);
	}

	/**
	 * Saves the whole entity into a fresh compound, changes that one entry to an int 1 or 0 and
	 * loads the compound back, so the rest of the saved data goes back in with it; toNmsTag stores
	 * booleans as bytes instead.
	 */
	public void setNbtBoolean(Entity entity, String key, boolean value) {
		net.minecraft.server.v1_13_R2.Entity handle = ((CraftEntity) entity).getHandle();
		NBTTagCompound nbt = new NBTTagCompound();

		handle.c(nbt); // save nbttags to compound
		nbt.setInt(key, value ? 1 : 0);
		handle.f(nbt); // load nbttags from compound
	}

	/**
	 * Builds a PERFORM_RESPAWN client command on the server side and hands it to the player's own
	 * connection through a(...) rather than through sendPacket.
	 */
	@Override
	public void respawnPlayer(Player p) {
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(
				PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void setFollowRange(Entity e, double range) {
		// The cast to EntityInsentient throws ClassCastException for handles that are not mobs,
		// such as players.
		EntityInsentient mob = (EntityInsentient) ((CraftEntity) e).getHandle();
		mob.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
	}

	@Override
	public void setMovementSpeed(Entity e, double speed) {
		EntityInsentient mob = (EntityInsentient) ((CraftEntity) e).getHandle();
		// The stored value is twice the argument: a speed of 0.25 becomes 0.5.
		mob.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed * 2D);
	}

	@Override
	public void moveMobTo(Entity e, Location target) {
		EntityInsentient mob = (EntityInsentient) ((CraftEntity) e).getHandle();
		PathEntity path;

		// A null target passes a null path with speed 1D to the navigation's a(...) and returns
		// before any path is computed.
		if(target == null) {
			mob.getNavigation().a((PathEntity) null, 1D);
			return;
		}

		// Otherwise a path is computed with a(x, y, z) for the target's exact coordinates and
		// handed to a(path, 1D).
		path = mob.getNavigation().a(target.getX(), target.getY(), target.getZ());
		mob.getNavigation().a(path, 1D);
	}

	@Override
	public ItemStack removeAttributeModifiers(ItemStack is) {
		// A null stack comes back as null; otherwise the work happens on an NMS copy of a clone,
		// so the passed stack itself is not modified here.
		if(is == null)
			return is;

		net.minecraft.server.v1_13_R2.ItemStack stack = CraftItemStack.asNMSCopy(is.clone());
		NBTTagCompound compound;

		if(!stack.hasTag()) {
			compound = new NBTTagCompound();
			stack.setTag(compound);
		}else compound = stack.getTag();

		// Whatever AttributeModifiers list the tag held is replaced with an empty list while other
		// tag entries stay; the result is a CraftItemStack mirroring that NMS stack.
		compound.set("AttributeModifiers", new NBTTagList());
		stack.setTag(compound);

		return CraftItemStack.asCraftMirror(stack);
	}

	@Override
	public void sendWorldTimePacket(Player player, long time) {
		// The first argument is the player's current player time and the second the given time;
		// the false third argument is passed as is.
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player player, int reason, float value) {
		// reason and value go into the packet unchanged and only this one player receives it.
		PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(reason, value);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void createTeamForPlayers(Collection<Player> displayed, Collection<Player> receivers, ChatColor color){
		// Receivers are first set up through the inherited createColorTeam; this runs even when
		// displayed is empty, in which case nothing more is sent.
		createColorTeam(receivers, color);

		if(displayed.isEmpty()) return;

		// The packet is filled by reflection: field a takes the name from getColorTeamName, c a
		// text component of the color code, h the display names of displayed with all colors
		// stripped, and i the value 0, which removeTeam sets to 1 instead.
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getColorTeamName(color));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), packet,
				new ChatComponentText(color.toString()));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet,
				StringUtil.stripColorsAll(ParseUtil.getDisplayNames(displayed)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		// The same packet object is sent to every receiver.
		for(Player p:receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void hideNameTags(Collection<Player> displayed, Collection<Player> receivers) {
		// Mirrors createTeamForPlayers but uses the team from createNoNameTagTeam and
		// getNoNameTagTeamName, and writes the NEVER visibility's e value into field e in place of
		// a color.
		createNoNameTagTeam(receivers);

		if(displayed.isEmpty()) return;

		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getNoNameTagTeamName());
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), packet,
				ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet,
				StringUtil.stripColorsAll(ParseUtil.getDisplayNames(displayed)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player p:receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void removeTeam(Collection<Player> receivers, String teamName) {
		// Only field a, set to teamName as given, and field i, set to 1, are filled; every
		// receiver gets the same packet.
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player p:receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameMode(Player player, int gameModeId) {
		// The id is sent as the packet's float value together with reason 3 and goes only to this
		// player; nothing here changes the player's game mode on the server.
		PacketPlayOutGameStateChange change = new PacketPlayOutGameStateChange(3, gameModeId);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(change);
	}

	@Override
	public void updateGameMode(Player player, List<Player> receivers, int gameModeId){
		// The info packet is first built from the player's current state, then each entry in its
		// list field b is edited so that its EnumGamemode-typed field holds
		// EnumGamemode.getById(gameModeId).
		EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		PacketPlayOutPlayerInfo update = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entityPlayer);

		try {
			Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);

			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) field.get(update);

			for(Object o:list){
				for(Field f:o.getClass().getDeclaredFields()){
					if(f.getType() == EnumGamemode.class){
						f.setAccessible(true);
						f.set(o, EnumGamemode.getById(gameModeId));
						// Only the first EnumGamemode field of each entry is written; the break
						// moves on to the next entry.
						break;
					}
				}
			}
		}catch(Exception exc){
			// If any reflection step throws, the trace is printed and the packet, edited or not,
			// is still sent below.
			exc.printStackTrace();
		}

		// Only the listed receivers get the packet; the player itself gets it only if it is in
		// that list.
		for(Player p:receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(update);
	}

	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, Player p) {
		EntityPlayer player = ((CraftPlayer) p).getHandle();
		// canUse always returns true, so no check against the player or the placeholder position
		// BlockPosition(0, 0, 0) is made; b(EntityHuman) is overridden with an empty body.
		ContainerAnvil container = new ContainerAnvil(player.inventory,
				player.world, new BlockPosition(0, 0, 0), player) {

			@Override
			public boolean canUse(EntityHuman entityhuman) {
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman) {
			}
		};
		Inventory inv = container.getBukkitView().getTopInventory();
		// This counter value is used both in the open-window packet and as container.windowId, so
		// the client window and the server container carry the same id.
		int c = player.nextContainerCounter();

		// Slot 0 gets a paper item named with the GUI's default message before the window is
		// opened.
		inv.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(c,
				"minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name"));

		// The window is opened on the client before the server sets activeContainer, the window id
		// and the slot listener; the Bukkit top inventory of this container is what the caller
		// gets.
		player.playerConnection.sendPacket(packet);
		player.activeContainer = container;
		container.windowId = c;
		container.addSlotListener(player);

		return inv;
	}

	@Override
	public String getServerProperty(String key){
		// Reads the raw string from the dedicated server's properties; Properties.getProperty
		// returns null for an unknown key, and the cast fails on a server that is not a
		// DedicatedServer.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}

	@SuppressWarnings("unused") 
	@Override
	public void teleportWithoutEvent(Entity entity, Location loc){
		// Players in the same world go through their connection's teleport; players changing world
		// are moved by the server's player list with moveToWorld and the target world's dimension.
		if(entity instanceof CraftPlayer) {
			EntityPlayer player = ((CraftPlayer) entity).getHandle();

			if(entity.getWorld().equals(loc.getWorld())){
				player.playerConnection.teleport(loc);
			}else {
				CraftServer server = (CraftServer) Bukkit.getServer();
				WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();

				server.getHandle().moveToWorld(player, world.dimension, true, loc, true);
			}
		}else{
			// Non-player entities changing world use teleportTo and return; within one world the
			// position, yaw, pitch and head yaw are set directly and entityJoinedWorld is then
			// called on the entity's world.
			net.minecraft.server.v1_13_R2.Entity e = ((CraftEntity) entity).getHandle();

			if(!loc.getWorld().equals(entity.getWorld())){
				e.teleportTo(loc, false);
				return;
			}else{
				e.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				e.setHeadRotation(loc.getYaw());
				e.world.entityJoinedWorld(e, false);
			}
		}
	}

	/**
	 * packet must be an NMS Packet; any other object fails the cast with ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String texture){
		// A new profile with a random UUID and no name carries the texture as an unsigned textures
		// property and is written into the CraftSkull's private profile field; no update call is
		// made here, so only this block state object changes.
		CraftSkull cSkull = (CraftSkull) skull;
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", texture, null));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), cSkull, profile);
	}

	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
  		// The texture is read from the world's tile entity at the skull's block position, not from
  		// the passed Skull state object.
  		Block b = skull.getBlock();
		CraftWorld world = (CraftWorld) b.getWorld();

		GameProfile profile = ((TileEntitySkull) world.getHandle().
				getTileEntity(new BlockPosition(b.getX(), b.getY(), b.getZ())))
				.getGameProfile();

		if(profile == null)
			return null;

		Collection<Property> textures = profile.getProperties().get("textures");

		// Only the first textures value is returned; null when the profile has none.
		return textures.size() >= 1 ? textures.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta meta, String skinBase64) {
		// Builds the same random-UUID, nameless profile as setSkullTexture, with the property made
		// through the two-argument constructor.
		GameProfile gameProfile = new GameProfile(UUID.randomUUID(), null);
		gameProfile.getProperties().put("textures", new Property("textures", skinBase64));
		
		try{

			// getDeclaredField looks only at the runtime class of meta, so a meta class that
			// inherits profile from a superclass makes it throw NoSuchFieldException, which is
			// printed and ignored.
			Field field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);
			field.set(meta, gameProfile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException exc){
			exc.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			// Reads the same reflected field; a missing field or access failure prints the trace
			// and returns null, as does a null profile or an empty textures collection.
			Field field = meta.getClass().getDeclaredField("profile");

			field.setAccessible(true);

			GameProfile profile = (GameProfile) field.get(meta);

			if(profile == null)
				return null;

			Collection<Property> properties = profile.getProperties().get("textures");
			
			return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException exc){
			exc.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public CompoundNbtValue getEntityNbt(Entity entity){
        // The whole entity is saved into a new compound and converted; the cast relies on
        // fromNmsTag turning a compound into a CompoundNbtValue.
        net.minecraft.server.v1_13_R2.Entity e = ((CraftEntity) entity).getHandle();
		net.minecraft.server.v1_13_R2.NBTTagCompound nbt = e.save(new NBTTagCompound());
		
		return (CompoundNbtValue) fromNmsTag(nbt);
	}
	
	/**
	 * Converts by NBT type id: 1 to 6 are byte, short, int, long, float and double, 7 byte array,
	 * 8 string, 9 list, 10 compound, 11 int array and 12 long array; any other id gives null.
	 * Lists and compounds recurse into their children and drop each child that converts to null.
	 */
	private NbtValue<?> fromNmsTag(NBTBase nmsTag){
		final NbtValue<?> tag;
		
		switch(nmsTag.getTypeId()) {
		case 1:
			tag = new ByteNbtValue(((NBTTagByte) nmsTag).asByte());
			break;
		case 2:
			tag = new ShortNbtValue(((NBTTagShort) nmsTag).asShort());
			break;
		case 3:
			tag = new IntNbtValue(((NBTTagInt) nmsTag).asInt());
			break;
		case 4:
			tag = new LongNbtValue(((NBTTagLong) nmsTag).asLong());
			break;
		case 5:
			tag = new FloatNbtValue(((NBTTagFloat) nmsTag).asFloat());
			break;
		case 6:
			tag = new DoubleNbtValue(((NBTTagDouble) nmsTag).asDouble());
			break;
		case 7:
			tag = new ByteArrayNbtValue(((NBTTagByteArray) nmsTag).c());
			break;
		case 8:
			tag = new StringNbtValue(nmsTag.asString());
			break;
		case 9:
			final NBTTagList tagList = (NBTTagList) nmsTag;
			final NbtList list = new NbtList(new ArrayList<>(tagList.size()));
			
			for(int ti = 0; ti < tagList.size(); ti++){
				final NbtValue<?> nbt = fromNmsTag(tagList.get(ti));
				
				if(nbt != null)
					list.getValue().add(nbt);
			}
			
			tag = list;
			break;
		case 10:
			final NBTTagCompound compound = (NBTTagCompound) nmsTag;
			// Each compound entry becomes an EnchantTag pairing its key with the converted value;
			// the deque's initial size comes from compound.d().
			final CompoundNbtValue c = new CompoundNbtValue(new ArrayDeque<>(compound.d()));
			
			for(String key:compound.getKeys()){
				final NbtValue<?> value = fromNmsTag(compound.get(key));
				
				if(value != null)
					c.getValue().add(new EnchantTag(key, value));
			}
			
			tag = c;
			break;
		case 11:
			tag = new IntArrayNbtValue(((NBTTagIntArray) nmsTag).d());
			break;
		case 12:
			tag = new LongArrayNbtValue(((NBTTagLongArray) nmsTag).d());
			break;
		default:
			tag = null;
			break;
		}
		
		return tag;
	}
	
	@Override
	public NBTBase toNmsTag(NbtValue<?> nbtValue){
		final NBTBase tag;
		
		switch(nbtValue.getValueType()){
		case BYTE:
			tag = new NBTTagByte(((ByteNbtValue) nbtValue).getValue());
			break;
		case SHORT:
			tag = new NBTTagShort(((ShortNbtValue) nbtValue).getValue());
			break;
		case INTEGER:
			tag = new NBTTagInt(((IntNbtValue) nbtValue).getValue());
			break;
		case LONG:
			tag = new NBTTagLong(((LongNbtValue) nbtValue).getValue());
			break;
		case FLOAT:
			tag = new NBTTagFloat(((FloatNbtValue) nbtValue).getValue());
			break;
		case DOUBLE:
			tag = new NBTTagDouble(((DoubleNbtValue) nbtValue).getValue());
			break;
		case ARRAY_BYTE:
			tag = new NBTTagByteArray(((ByteArrayNbtValue) nbtValue).getValue());
			break;
		case STRING:
			tag = new NBTTagString(((StringNbtValue) nbtValue).getValue());
			break;
		case BOOLEAN:
			tag = new NBTTagByte(((NbtBoolean) nbtValue).getValue() ? (byte) 1 : 0);
			break;
		case COLLECTION:
			final NbtList list = (NbtList) nbtValue;
			final NBTTagList tagList = new NBTTagList();
			
			for(NbtValue nbt:list.getValue()){
				final NBTBase t = toNmsTag(nbt);
				
				if(t != null)
					tagList.add(t);
			}
			
			tag = tagList;
			break;
		case COLLECTION_FLAGS:
			final CompoundNbtValue c = (CompoundNbtValue) nbtValue;
			final NBTTagCompound compound = new NBTTagCompound();
			
			for(EnchantTag tag1:c.getValue()){
				final NBTBase t = toNmsTag((NbtValue<?>) tag1.getNbtValue());
				
				if(t != null)
					compound.set(tag1.getKey(), t);
			}
			
			tag = compound;
			break;
		case ARRAY_INTEGER:
			tag = new NBTTagIntArray(((IntArrayNbtValue) nbtValue).getValue());
			break;
		case ARRAY_LONG:
			tag = new NBTTagLongArray(((LongArrayNbtValue) nbtValue).getValue());
			break;
		default:
			tag = null;
			break;
		}
		
		return tag;
	}

	@Override
	@Nullable
	public CompoundNbtValue getLocationNbt(Location loc){
		// Collects up to three entries: the block's registry path under type, the tile entity's
		// saved data under hologram and the block state properties under state; applyLocationNbt
		// reads the same three keys back.
		final CompoundNbtValue c = new CompoundNbtValue();
		
		// add type
		final WorldServer w = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		// getKey() returns only the path of the MinecraftKey, without the namespace;
		// applyLocationNbt rebuilds a MinecraftKey from this path, which places it in the default
		// namespace.
		final String type = IRegistry.BLOCK.getKey(w.getType(pos).getBlock()).getKey();
		
		c.add(new EnchantTag("type", new StringNbtValue(type)));
		
		// add tile data
		final TileEntity te = w.getTileEntity(pos);
		
		// Tile data is kept only when the saved compound's d() is at least 5; id, x, y and z are
		// removed so the data can go to another position, where applyLocationNbt writes fresh
		// coordinates.
		if(te != null){
			final NBTTagCompound compound = te.save(new NBTTagCompound());
			
			if(compound.d() >= 5){
				final CompoundNbtValue n = (CompoundNbtValue) fromNmsTag(compound);
				
				n.remove("id");
				n.remove("x");
				n.remove("y");
				n.remove("z");
				
				c.getValue().add(new EnchantTag("hologram", n));
			}
		}
		
		// add state
		final CompoundNbtValue value = new CompoundNbtValue();
		
		// Each property is stored as a string under its a() name, with the value converted through
		// getStateValueName; blocks with no properties get no state entry.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry:w.getType(pos).getStateMap().entrySet())
			value.add(new EnchantTag(entry.getKey().a(), new StringNbtValue(getStateValueName(entry.getKey(), entry.getValue()))));
		
		if(value.getValue().size() >= 1)
			c.add(new EnchantTag("state", value));
		
		// An empty result gives null instead of an empty compound.
		return c.getValue().size() < 1 ? null : c;
	}
	
	/**
	 * The unchecked cast lets a wildcard property and value reach the typed a(T) call; the value
	 * has to belong to that property, as it does for entries taken from the block's own state map.
	 */
	private static <T extends Comparable<T>> String getStateValueName(IBlockState<T> iblockstate, Comparable<?> comparable){
		return iblockstate.a((T) comparable);
	}
	
	@Override
	public void applyLocationNbt(Location loc, Object tagCompound){
		// Expects the NMS form of a compound built like getLocationNbt's, for example after
		// toNmsTag; each of the three entries is optional, and a different tag type under one of
		// these keys throws ClassCastException.
		final NBTTagCompound compound = (NBTTagCompound) tagCompound;
		final NBTTagCompound hologram = (NBTTagCompound) compound.get("hologram");
		final NBTTagCompound state = (NBTTagCompound) compound.get("state");
		final NBTTagString type = (NBTTagString) compound.get("type");
		final WorldServer w = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		if(type != null){
			// The block is looked up in the registry by the stored name and starts from its
			// default state, which is then changed one property at a time.
			final net.minecraft.server.v1_13_R2.Block block = IRegistry.BLOCK.get(new MinecraftKey(type.asString()));
			IBlockData blockData = block.getBlockData();
			
			if(state != null){
				final BlockStateList stateList = blockData.getBlock().getStates();
				
				for(String key:state.getKeys()){
					final NBTBase base = state.get(key);
					
					// Only string tags (type id 8) are used; a property name the block lacks, or a
					// value the property cannot parse into a present Optional, is skipped and the
					// state so far kept.
					if(base.getTypeId() != 8)
						continue;
					
					final IBlockState iblockstate = stateList.a(key);
					
					if(iblockstate == null)
						continue;
					
					final Optional<?> optional = iblockstate.b(base.asString());
					
					if(optional.isPresent())
						blockData = withBlockState(blockData, iblockstate, optional.get());
				}
			}
			
			// set block
			final int x = loc.getBlockX();
			// The state is written straight into the chunk section rather than through a
			// world-level set call. Example: x = -1, y = 70, z = 33 gives chunk (-1, 2), section 4
			// with base y 64, and local position (15, 6, 1).
			final int y = loc.getBlockY();
			final int z = loc.getBlockZ();
			final BlockPosition pos2 = new BlockPosition(x, y, z);
			final Chunk chunk = w.getChunkAt(x >> 4, z >> 4);
			final ChunkSection[] sections = chunk.getSections();
			ChunkSection section = sections[y >> 4];
			
			// A missing section is created at that base height and stored in the array before it
			// is written.
			if(section == null){
				sections[y >> 4] = section = new ChunkSection(y >> 4 << 4, w.worldProvider.g());
			}
			
			section.setType(x & 15, y & 15, z & 15, blockData);
			chunk.d(pos2);
		}
		
		// Tile data is loaded only if a tile entity exists at the position after the block step;
		// its x, y and z are first set to this location so the loaded data matches where it is
		// applied.
		if(hologram != null){
			final TileEntity tile = w.getTileEntity(pos);
			
			if(tile != null){
				hologram.setInt("x", loc.getBlockX());
				hologram.setInt("y", loc.getBlockY());
				hologram.setInt("z", loc.getBlockZ());
				
				tile.load(hologram);
			}
		}
	}
	
	/**
	 * Unchecked casts let applyLocationNbt pass a raw property and the value from its b(...) parse
	 * into the typed set call.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData iblockdata, Object object, Object object1){
		return iblockdata.set((IBlockState<T>) object, (T) object1);
	}

	@Override
	public Entity spawnEntityFromNbt(org.bukkit.World world, EntityType type, Object dataTag){
		// Creates the entity from the Bukkit type's name, loads the compound into it through
		// f(...), and only then adds it to the world, so it is added with the loaded data already
		// in place.
		final WorldServer w = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_13_R2.Entity entity = EntityTypes.a(w, new MinecraftKey(type.getName()));
		final NBTTagCompound compound = (NBTTagCompound) dataTag;
		
		entity.f(compound);
		w.addEntity(entity);
		
		return entity.getBukkitEntity();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setBedFacing(Block block, BlockFace face, boolean isHead){
		// Changes facing and part on the block's current data and writes it back with false as the
		// second argument; only this one block of the bed is changed here.
		final CraftBlock cblock = (CraftBlock) block;
		final CraftBed data = (CraftBed) cblock.getBlockData();
		
		data.setFacing(face);
		data.setPart(isHead ? Bed.Part.HEAD : Bed.Part.FOOT);
		
		cblock.setBlockData(data, false);
	}
	
	@Override
	public void makePetSit(Entity entity){
		// The cast requires a tameable animal handle, otherwise ClassCastException.
		final EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// replacement sit goal that never starts
		final PathfinderGoalSit goalSit = new PathfinderGoalSit(handle){
			
			@Override
			public boolean a(){
				return false;
			}
		};
		
		try{
			// The old goal is read from goalSit before the field is overwritten, so that exact
			// instance can be removed from goalSelector; the replacement is added at priority 2
			// and then stored in the field. Any reflection failure is printed.
			final Field field = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit oldGoalSit = (PathfinderGoalSit) field.get(handle);
			
			handle.goalSelector.a(oldGoalSit);
			handle.goalSelector.a(2, goalSit);
			
			field.set(handle, goalSit);
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	@Override
	public SkinData2 getSkinTextures(Player p){
		// Returns null when the profile has no properties or no textures; otherwise the first
		// textures property's value and signature are turned into bytes with the platform's
		// default charset.
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		final GameProfile profile = player.getProfile();

		if(profile.getProperties().isEmpty())
			return null;
		
		final Collection<Property> textures = profile.getProperties().get("textures");
		
		if(textures.isEmpty())
			return null;
		
		final Property textureProperty = textures.iterator().next();
		final SkinData2 skinData = new SkinData2(textureProperty.getValue().getBytes(), textureProperty.getSignature().getBytes());
		
		return skinData;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	@Nullable
	public List<Player> getChunkPlayers(org.bukkit.World world, int x, int z){
		try{
			WorldServer w = ((CraftWorld) world).getHandle();
			// Returns null when the player chunk map has no entry for chunk (x, z) or when any
			// exception is thrown.
			PlayerChunk chunk = w.getPlayerChunkMap().getChunk(x, z);
			
			if(chunk != null){
				final List<EntityPlayer> playersRaw = chunk.players;
				final List<Player> players = new ArrayList<>(playersRaw.size());
				
				// iterate over a copy
				for(Iterator<EntityPlayer> iterator = new ArrayList<>(playersRaw).iterator(); iterator.hasNext();){
					final EntityPlayer entityPlayer = iterator.next();
					
					// Each NMS player is converted to its Bukkit Player; the returned list is a
					// new one, separate from chunk.players.
					players.add((Player) entityPlayer.getBukkitEntity());
				}
				
				return players;
			}else{
				return null;
			}			
		}catch(Exception exc){
			exc.printStackTrace();
			return null;
		}
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player player) {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // Every attribute instance of the player is recorded under its attribute's name, with b()
        // stored as the base and each modifier's a(), b(), d() and c() stored as id, name, amount
        // and operation.
        Collection<AttributeInstance> instances = handle.getAttributeMap().a();
        List<AttributeData> snapshots = new ArrayList<>(instances.size());

        // save attributes
        for(AttributeInstance instance:instances){
            String name = instance.getAttribute().getName();
            double base = instance.b();
            // save modifiers
            Collection<AttributeModifier> attributeModifiers = instance.c();
            List<AttributeData.Modifier2> modifiers = new ArrayList<>(attributeModifiers.size());

            for(AttributeModifier modifier:attributeModifiers){
                UUID id = modifier.a();
                String mName = modifier.b();
                double value = modifier.d();
                int operationi = modifier.c();
                // The int from c() indexes Operation.values() and setAttributeSnapshots writes
                // ordinal() back, so the enum order has to match those numbers; an int past the
                // enum's length throws ArrayIndexOutOfBoundsException.
                AttributeData.Modifier2.Operation operation = AttributeData.Modifier2.Operation.values()[operationi];

                modifiers.add(new AttributeData.Modifier2(id, mName, value, operation));
            }

            snapshots.add(new AttributeData(name, base, modifiers));
        }

        return snapshots;
	}

	@Override
	public void setAttributeSnapshots(Player player, List<AttributeData> snapshots) {
        // For each snapshot the attribute is looked up by name and skipped when the player has
        // none; the base is set, the current modifiers removed, and the saved ones rebuilt with
        // their id, name, amount and operation ordinal and added through b(...). Attributes
        // without a snapshot are left alone.
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        AttributeMapBase attributeMap = handle.getAttributeMap();

        // restore attributes
        for(AttributeData snapshot:snapshots){
            AttributeInstance instance = attributeMap.a(snapshot.getName());

            if(instance == null)
                continue;

            instance.setValue(snapshot.getBaseValue());

            // remove modifiers
            for(AttributeModifier modifier:instance.c())
                instance.c(modifier);

            // add old modifiers
            for(AttributeData.Modifier2 oldMod:snapshot.getModifiers()){
                AttributeModifier modifier = new AttributeModifier(
                        oldMod.getId(), oldMod.getName(), oldMod.getAmount(), oldMod.getOperation().ordinal()
                );

                instance.b(modifier);
            }
        }
	}

	@Override
	public CompoundNbtValue getItemNbt(ItemStack is){
		// Returns null when the NMS copy is null; otherwise the stack's save output converted into
		// the plugin's compound form.
		final net.minecraft.server.v1_13_R2.ItemStack itemStack = CraftItemStack.asNMSCopy(is);
		final NBTTagCompound compound = new NBTTagCompound();
		
		return itemStack != null ? (CompoundNbtValue) fromNmsTag(itemStack.save(compound)) : null;
	}

	@Override
	public ItemStack createItemFromNbt(CompoundNbtValue compound){
		// Reverse of getItemNbt: the plugin compound becomes an NMS compound, is read into an NMS
		// stack by a(...) and copied into a Bukkit stack.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R2.ItemStack.a((NBTTagCompound) toNmsTag(compound)));
	}

	@Override
	public CompoundNbtValue getAbilitiesNbt(Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final NBTTagCompound c = new NBTTagCompound();
		
		// a(c) puts the values under an abilities key inside c, so only that inner compound is
		// returned.
		p.abilities.a(c);
		
		final NbtValue<?> nbt = fromNmsTag(c);
		
		return ((CompoundNbtValue) nbt).getTag("abilities").castTo(CompoundNbtValue.class);
	}

	@Override
	public void setAbilitiesNbt(Player player, CompoundNbtValue componud){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final NBTTagCompound c = new NBTTagCompound();
		
		// Wraps the values under abilities to match the layout getAbilitiesNbt unwraps;
		// updateAbilities runs only after b(c) has read them.
		c.set("abilities", toNmsTag(componud));
		p.abilities.b(c);
		
		p.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		
		// The combat tracker's death message is returned as plain text through getString.
		return p.combatTracker.getDeathMessage().getString();
	}

	@Override
	public void reloadChunks(Player player){
		final PlayerChunkMap playerChunkMap = ((CraftPlayer) player).getHandle().getWorldServer().getPlayerChunkMap();
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		
		// The player is removed from its world's chunk map and then added back; doing it the other
		// way round would leave the player removed.
		playerChunkMap.removePlayer(p);
		playerChunkMap.addPlayer(p);
	}

	@Override
	public BlockData getBlockData3(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	@Override
	public Material getLegacyMaterial(Material material, byte data){
		// Converts to the legacy material and back with the given data byte, so a material and
		// data value resolve to the modern material that this legacy pair maps to.
		final CraftMagicNumbers magicNumbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		final Material legacyId = magicNumbers.toLegacy(material);
		
		return magicNumbers.fromLegacy(new MaterialData(legacyId, data));
	}

	@Override
	public void openChest(org.bukkit.World world, int x, int y, int z){
		final World w = ((CraftWorld) world).getHandle();
		// A missing tile or any other tile type does nothing; ender chests use c() and lootable
		// containers startOpen with a human from getNonSpectatorHuman.
		final TileEntity chest = w.getTileEntity(new BlockPosition(x, y, z));
		
		if(chest == null)
			return;
		
		if(chest instanceof TileEntityEnderChest){
			((TileEntityEnderChest) chest).c();
		}else if(chest instanceof TileEntityLootable){
			((TileEntityLootable) chest).startOpen(getNonSpectatorHuman(chest.getWorld()));
		}
	}

	@Override
	public void closeChest(org.bukkit.World world, int x, int y, int z){
		final World w = ((CraftWorld) world).getHandle();
		// Mirrors openChest: d() for ender chests and closeContainer for lootable containers.
		final TileEntity chest = w.getTileEntity(new BlockPosition(x, y, z));
		
		if(chest == null)
			return;
		
		if(chest instanceof TileEntityEnderChest){
			((TileEntityEnderChest) chest).d();
		}else if(chest instanceof TileEntityLootable){
			((TileEntityLootable) chest).closeContainer(getNonSpectatorHuman(chest.getWorld()));
		}
	}
	
	/**
	 * Returns the first online player not in spectator mode, from any world; with none, a
	 * throwaway EntityHuman in the given world with a random UUID whose isSpectator and u() both
	 * return false.
	 */
	private EntityHuman getNonSpectatorHuman(World world){
		for(Player p:Bukkit.getOnlinePlayers()){
			if(p.getGameMode() != GameMode.SPECTATOR){
				return ((CraftPlayer) p).getHandle();
			}
		}
		
		// fall back to a dummy human
		return new EntityHuman(world, new GameProfile(UUID.randomUUID(), "asd")){
			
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
	
	/**
	 * force is passed through as the second argument of setBlockData.
	 */
	@Override
	public void setBlockData3(Block block, BlockData blockData, boolean force){
		((CraftBlock) block).setBlockData(blockData, force);
	}

	@Override
	public BlockData createBlockDataFromString(String blockDataString){
		try{
			// A malformed string gives null here; createBlockDataFromMaterial and
			// createBlockDataWithState let such exceptions through.
			return ((CraftServer) Bukkit.getServer()).createBlockData(blockDataString);
		}catch(IllegalArgumentException exc){
			return null;
		}
	}

	@Override
	public BlockData createBlockDataFromMaterial(Material material){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(Material m, String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(m, state);
	}

	@Override
	public String getBlockDataString(BlockData blockData){
		// Only the block's registry key in namespace:path form is returned; the BlockData's state
		// properties are not part of the string.
		return IRegistry.BLOCK.getKey(((CraftBlockData) blockData).getState().getBlock()).toString();
	}

	@Override
	public void setAllEntityFlags(Object entityHuman){
		try{
			// Reads the static DataWatcherObject from EntityHuman's field bx, hence get(null), and
			// sets it to 127, a byte with its low seven bits set, on the given human's data
			// watcher; the argument must be an EntityHuman handle.
			final Field field = ReflectionUtil.getAccessibleField(EntityHuman.class, "bx");
			final DataWatcherObject<Byte> obj = (DataWatcherObject<Byte>) field.get(null);
			final DataWatcher watcher = ((EntityHuman) entityHuman).getDataWatcher();

			watcher.set(obj, (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException exc){
			exc.printStackTrace();
		}
	}

	@Override
	public void setMetaNbtTag(ItemMeta meta, String key, NbtValue<?> nbtValue){
		try{
			// Custom values live in one compound under getCustomNbtKey() inside the meta's
			// unhandled tags map, read through NmsReflection.unhandledTagsField; that compound is
			// created on the first write and key is set inside it.
			final NBTTagCompound mainCompound = (NBTTagCompound) getMetaTags(meta)
					.computeIfAbsent(getCustomNbtKey(), s -> new NBTTagCompound());

			mainCompound.set(key, toNmsTag(nbtValue));
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

	@Override
	public NbtValue<?> getMetaNbtTag(ItemMeta meta, String key){
		try{
			// Nothing is created on read: a missing compound or key gives null, as does any
			// exception.
			final NBTTagCompound mainCompound = (NBTTagCompound) getMetaTags(meta).get(getCustomNbtKey());

			if(mainCompound == null)
				return null;

			final NBTBase tag = mainCompound.get(key);

			if(tag == null)
				return null;

			return fromNmsTag(tag);
		}catch(Exception exc){
			exc.printStackTrace();
			return null;
		}
	}

	private Map<String, NBTBase> getMetaTags(ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	@Override
	public void sendDamageFrom(Entity entity, Entity damageEntity, int ammount){
		final EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();
		final net.minecraft.server.v1_13_R2.Entity damager = ((CraftEntity) damageEntity).getHandle();

		// The amount goes to receive(...) together with the damager's handle; both entities need
		// NMS handles, and the target's must be a living entity.
		handle.receive(damager, ammount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int x, int y, int z){
		final WorldServer w = ((CraftWorld) world).getHandle();
		// x and y are passed to getChunkAt as its coordinates and z picks the entry from that
		// chunk's sections array; a null entry counts as empty, otherwise a() decides.
		final ChunkSection[] sections = w.getChunkAt(x, y).getSections();
		final ChunkSection section = sections[z];

		return section == null || section.a();
	}

	@Override
	public NbtValue<?> parseNbtString(String dataString){
		try{
			// A null parse result gives an empty CompoundNbtValue; syntax errors become
			// InvalidParameterException carrying the parser's message.
			final NBTTagCompound compound = MojangsonParser.parse(dataString);

			if(compound != null){
				return fromNmsTag(compound);
			}else{
				return new CompoundNbtValue();
			}
		}catch(CommandSyntaxException exc){ // failed reading
			throw new InvalidParameterException(exc.getMessage());
		}
	}

	@Override
	public ItemStack mergeItemNbt(ItemStack is, String dataString){
		try{
			// The parsed compound is merged into an existing tag with a(...), or becomes the tag
			// when there is none; a null parse returns the passed stack, and a syntax error throws
			// InvalidParameterException.
			final net.minecraft.server.v1_13_R2.ItemStack itemStack = CraftItemStack.asNMSCopy(is);
			final NBTTagCompound compound = MojangsonParser.parse(dataString);

			if(compound == null)
				return is;

			if(itemStack.getTag() != null){
				itemStack.getTag().a(compound);
			}else itemStack.setTag(compound);

			return CraftItemStack.asCraftMirror(itemStack);
		}catch(CommandSyntaxException exc){ // failed reading
			throw new InvalidParameterException(exc.getMessage());
		}
	}

	@Override
	public String getItemNbtString(ItemStack is){
		final net.minecraft.server.v1_13_R2.ItemStack itemStack = CraftItemStack.asNMSCopy(is);

		// null when the copy is null or has no tag; otherwise the tag's string form.
		return itemStack != null && itemStack.getTag() != null ? itemStack.getTag().toString() : null;
	}

	@Override
	public String getNbtString(CompoundNbtValue nbtValue){
		// null when toNmsTag yields no tag.
		final NBTBase tag = toNmsTag(nbtValue);

		return tag != null ? tag.toString() : null;
	}

	@Override
	public void setFireballDirection(Entity fireball, Vector vec, double acceleration){
		final EntityFireball handle = ((CraftFireball) fireball).getHandle();
		// The vector is scaled by 10, normalized, then scaled by acceleration times 0.1, so the
		// first scaling cancels out. Example: vec (3, 0, 4) gives (30, 0, 40) with length 50, and
		// an acceleration of 1 yields dirX 0.06, dirY 0 and dirZ 0.08. A zero vector makes ratio 0
		// and the components NaN.
		final double x = vec.getX() * 10.0D;
		final double y = vec.getY() * 10.0D;
		final double z = vec.getZ() * 10.0D;
		final double ratio = Math.sqrt(x * x + y * y + z * z);

		handle.dirX = x / ratio * acceleration * 0.1D;
		handle.dirY = y / ratio * acceleration * 0.1D;
		handle.dirZ = z / ratio * acceleration * 0.1D;
	}

	@Override
	public void setMotd11(String motd){
		final MinecraftServer server = MinecraftServer.getServer();

		// Sets the MOTD on the server object directly.
		server.setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player player){
		// Computes a melee hit's damage from the player's state: the attack-damage attribute is
		// scaled by 0.2 + 0.8 × strength², with strength from r(0.5F), and the enchantment bonus
		// by strength. Example: an attribute of 7 gives 7 at strength 1 and 7 × (0.2 + 0.2) = 2.8
		// at strength 0.5.
		EntityPlayer s = ((CraftPlayer) player).getHandle();
		final float strength = s.r(0.5F);
		float itemDamage = (float) s.getAttributeInstance(
				GenericAttributes.ATTACK_DAMAGE).getValue();
		float enchantBonus = EnchantmentManager.a(s.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		float damage =  (itemDamage *= 0.2F + strength * strength * 0.8F);
		enchantBonus *= strength;

		// When both parts are zero or below, the result is 0. Otherwise, with strength above 0.9,
		// fallDistance above 0, not on ground, z_() false, not in water, not blind, not riding and
		// not sprinting, the base part is multiplied by 1.5, so 7 becomes 10.5, before the bonus
		// is added.
		if(damage > 0.0F || enchantBonus > 0.0F){
			final boolean flag1 = strength > 0.9F && s.fallDistance > 0.0F && !s.onGround && !s.z_() && !s.isInWater() && !s.hasEffect(MobEffects.BLINDNESS) && !s.isPassenger();

			if(flag1 && !s.isSprinting()){
				damage *= 1.5F;
			}

			damage += enchantBonus;
		}else{
			damage = 0.0f;
		}

		return damage;
	}

	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int id){
		// Asks the world for the entity with this id and converts it to Bukkit; null when the
		// world returns none.
		final net.minecraft.server.v1_13_R2.Entity entity = ((CraftWorld) world).getHandle().getEntity(id);

		return entity != null ? entity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equip){
		// One equipment packet per map entry, in the map's iteration order; the slot constant is
		// found by the name getInternalIdV9 returns, so an unknown name makes valueOf throw
		// IllegalArgumentException.
		final Object[] datas = new Object[equip.size()];
		int ti = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equip.entrySet()){
			final PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(entityId,
					EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue()));

			datas[ti++] = packet;
		}

		return datas;
	}

	@Override
	public boolean isInViewDistance(Player player, org.bukkit.World craftWorld, EntityType entityType, double xD, double yD, double zD){
		// Chunk coordinates come from truncating to int and shifting by 4, e.g. x 100.7 becomes
		// 100 and chunk 6. The limit is a square of (viewDistance - 1) × 16 blocks around the
		// player on X and Z, so a view distance of 10 gives 144; points outside it return false
		// before the chunk map's a(p, xi, zi) is asked.
		final int xi = ((int) xD) >> 4;
		final int zi = ((int) zD) >> 4;
		final WorldServer world = ((CraftWorld) craftWorld).getHandle();
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final int viewDistance = (world.spigotConfig.viewDistance - 1) * 16;

		if(!(p.locX - xD >= -viewDistance && p.locX - xD <= viewDistance &&
			p.locZ - zD >= -viewDistance && p.locZ - zD <= viewDistance))
				return false;

		return world.getPlayerChunkMap().a(p, xi, zi);
	}

	@Override
	public double getItemDamage(ItemStack is){
		final net.minecraft.server.v1_13_R2.ItemStack itemStack = CraftItemStack.asNMSCopy(is);
		final Collection<AttributeModifier> modifiers = itemStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		double damage = 1D;

		// Modifiers are applied in three passes: operation 0 adds to d0, 1 adds d0 × amount, and 2
		// multiplies by 1 + amount. Example: a single operation-0 modifier of +6 gives d0 = 7
		// and d1 = 7 before the attribute's a(...). With no modifiers the value stays 1.
		if(!modifiers.isEmpty()){
			double d0 = 1D;

			for(AttributeModifier attributemodifier:modifiers){
				if(attributemodifier.c() == 0)
					d0 += attributemodifier.d();
			}

			double d1 = d0;

			for(AttributeModifier attributemodifier:modifiers){
				if(attributemodifier.c() == 1)
					d1 += d0 * attributemodifier.d();
			}

			for(AttributeModifier attributemodifier:modifiers){
				if(attributemodifier.c() == 2)
					d1 *= 1D + attributemodifier.d();
			}

			damage = GenericAttributes.ATTACK_DAMAGE.a(d1);
		}

		// The enchantment bonus is added in either case, so a stack without damage modifiers
		// returns 1 plus that bonus.
		damage += EnchantmentManager.a(itemStack, EnumMonsterType.UNDEFINED);

		return damage;
	}

	@Override
	public void registerCommand(String command, Command vcmd){
		// The command goes straight into the map's knownCommands under the given key, replacing
		// any command already stored under it; no other entry is added here.
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(
				SimpleCommandMap.class, "knownCommands", commandMap);

		knownCommands.put(command, vcmd);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap map, Runnable task){
		// Returns a new SimpleHelpMap built for the current server, not the passed map, and its
		// topic setup also runs task.
		final SimpleHelpMap baseHelpMap = (SimpleHelpMap) map;
		final CraftServer server = (CraftServer) Bukkit.getServer();
		final SimpleHelpMap helpMap = new SimpleHelpMap(server){

			@Override
			public synchronized void initializeGeneralTopics(){
				// The general topics are built first. Failures in task are printed so the topic
				// setup still completes.
				super.initializeGeneralTopics();

				try{
					task.run();
				}catch(Throwable exc){
					exc.printStackTrace();
				}
			}
		};

		return helpMap;
	}

	@Override
	public void setHelpMap(HelpMap helpMap){
		try{
			// Replaces the server's private helpMap field; a failure prints the trace and leaves
			// the old map in place.
			final Field field = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");

			field.set(Bukkit.getServer(), helpMap);
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

	@Override
	public Object createEntityHandle(EntityType entityType, org.bukkit.World world){
		// The handle is created from the type's name but not added to any world here.
		return EntityTypes.a(((CraftWorld) world).getHandle(), new MinecraftKey(entityType.getName()));
	}

	@Override
	@Nullable
	public String getHurtSound(Entity entity){
		final EntityLiving e = (EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			// Calls the protected d(DamageSource) with GENERIC by reflection and returns the
			// sound's registry key in namespace:path form, or null when no sound comes back or the
			// call fails.
			final Method method = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "d", DamageSource.class);
			final SoundEffect effect = (SoundEffect) method.invoke(e, DamageSource.GENERIC);

			if(effect == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(effect).toString();
		}catch(Exception exc){
			exc.printStackTrace();
			return null;
		}
	}

	@Override
	@Nullable
	public String getAmbientSound(Entity entity){
		final EntityLiving e = (EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			// Works like getHurtSound but through the no-argument cs().
			final Method method = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "cs");
			final SoundEffect effect = (SoundEffect) method.invoke(e);

			if(effect == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(effect).toString();
		}catch(Exception exc){
			exc.printStackTrace();
			return null;
		}
	}

	@Override
	@Nullable
	public Sound getSoundByName(String name){
		// Example: minecraft:entity.player.hurt becomes MINECRAFT:ENTITY.PLAYER.HURT, loses its
		// prefix and turns into ENTITY_PLAYER_HURT for Sound.valueOf; a name with no matching
		// constant gives null.
		name = name.toUpperCase().replaceFirst("MINECRAFT:", "");

		try{
			return Sound.valueOf(name.replace(".", "_"));
		}catch(IllegalArgumentException exc){
			return null;
		}
	}

	@Override
	public boolean removeScheduledTick(org.bukkit.World bworld, int x, int y, int z){
		final WorldServer world = ((CraftWorld) bworld).getHandle();

		try{
			// Both nextTickList and nextTickListHash are reached by reflection, and the entry is
			// removed from both so they stay in step. Only the first entry at the position is
			// removed and true returned; no match or a reflection failure gives false.
			final Field tickListField = ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickList");
			final Iterable<NextTickListEntry> tickList = (Iterable<NextTickListEntry>) tickListField.get(world.getBlockTickList());
			final Iterator<NextTickListEntry> iterator = tickList.iterator();

			while(iterator.hasNext()){
				final NextTickListEntry entry = iterator.next();

				// An entry matches when the coordinates of its a field equal x, y and z.
				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
					iterator.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickListHash").get(world.getBlockTickList())).remove(entry);
					return true;
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}

		return false;
	}
}
