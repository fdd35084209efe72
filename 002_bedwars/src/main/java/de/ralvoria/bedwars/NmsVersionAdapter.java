/*
 * Overrides the version-specific operations of NmsAdapter against the v1_12_R1 server classes.
 * Nearly every method casts a Bukkit object to its CraftBukkit class and works on the internal
 * handle. A large share of the work converts between the internal NBT tags and the plugin's
 * NbtValue tree, with fromNbt and toNbt as the two recursive halves shared by the item, entity,
 * tile entity, ability and item-meta methods. Team, player info, time, state and equipment packets
 * are built here, some with private fields filled by reflection, and sent straight to chosen
 * player connections. Other methods reach private server state by reflection, and many of them
 * print failures instead of throwing.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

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
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_12_R1.AttributeInstance;
import net.minecraft.server.v1_12_R1.AttributeMapBase;
import net.minecraft.server.v1_12_R1.AttributeModifier;
import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.Blocks;
import net.minecraft.server.v1_12_R1.ChatMessage;
import net.minecraft.server.v1_12_R1.Chunk;
import net.minecraft.server.v1_12_R1.ChunkSection;
import net.minecraft.server.v1_12_R1.ContainerAnvil;
import net.minecraft.server.v1_12_R1.DamageSource;
import net.minecraft.server.v1_12_R1.DataWatcherObject;
import net.minecraft.server.v1_12_R1.DedicatedServer;
import net.minecraft.server.v1_12_R1.EnchantmentManager;
import net.minecraft.server.v1_12_R1.EntityFireball;
import net.minecraft.server.v1_12_R1.EntityHuman;
import net.minecraft.server.v1_12_R1.EntityInsentient;
import net.minecraft.server.v1_12_R1.EntityLiving;
import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.EntityTameableAnimal;
import net.minecraft.server.v1_12_R1.EntityTypes;
import net.minecraft.server.v1_12_R1.EnumGamemode;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.EnumMonsterType;
import net.minecraft.server.v1_12_R1.GenericAttributes;
import net.minecraft.server.v1_12_R1.MinecraftKey;
import net.minecraft.server.v1_12_R1.MinecraftServer;
import net.minecraft.server.v1_12_R1.MobEffects;
import net.minecraft.server.v1_12_R1.MojangsonParseException;
import net.minecraft.server.v1_12_R1.MojangsonParser;
import net.minecraft.server.v1_12_R1.NBTBase;
import net.minecraft.server.v1_12_R1.NBTTagByte;
import net.minecraft.server.v1_12_R1.NBTTagByteArray;
import net.minecraft.server.v1_12_R1.NBTTagCompound;
import net.minecraft.server.v1_12_R1.NBTTagDouble;
import net.minecraft.server.v1_12_R1.NBTTagFloat;
import net.minecraft.server.v1_12_R1.NBTTagInt;
import net.minecraft.server.v1_12_R1.NBTTagIntArray;
import net.minecraft.server.v1_12_R1.NBTTagList;
import net.minecraft.server.v1_12_R1.NBTTagLong;
import net.minecraft.server.v1_12_R1.NBTTagShort;
import net.minecraft.server.v1_12_R1.NBTTagString;
import net.minecraft.server.v1_12_R1.NextTickListEntry;
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_12_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_12_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_12_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_12_R1.PathEntity;
import net.minecraft.server.v1_12_R1.PathfinderGoalSit;
import net.minecraft.server.v1_12_R1.PlayerChunk;
import net.minecraft.server.v1_12_R1.PlayerChunkMap;
import net.minecraft.server.v1_12_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_12_R1.SoundEffect;
import net.minecraft.server.v1_12_R1.TileEntity;
import net.minecraft.server.v1_12_R1.TileEntityEnderChest;
import net.minecraft.server.v1_12_R1.TileEntityLootable;
import net.minecraft.server.v1_12_R1.TileEntitySkull;
import net.minecraft.server.v1_12_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_12_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Passing objects from a server implementation other than CraftBukkit fails with
 * ClassCastException at the wrapper casts used throughout.
 */
public class NmsVersionAdapter extends NmsAdapter {

	/**
	 * The version number goes to NmsAdapter unchanged.
	 */
	public NmsVersionAdapter(int version) {
		super(version);
	}

	/**
	 * Stores the boolean as an int, 1 for true and 0 for false. A fresh compound is passed to the
	 * handle's c, the key is set on that compound, and then the same compound is passed to f, in
	 * that order.
	 */
	public void setEntityTagInt(Entity entity, String key, boolean value) {
		net.minecraft.server.v1_12_R1.Entity nms = ((CraftEntity) entity).getHandle();

		NBTTagCompound compound = new NBTTagCompound();

		nms.c(compound);

		if (value)
			compound.setInt(key, 1);
		else
			compound.setInt(key, 0);

		nms.f(compound);
	}

	/**
	 * Builds an incoming PERFORM_RESPAWN client command and passes it to the player's connection
	 * through a on the server side. Nothing is sent to the client here.
	 */
	@Override
	public void respawnPlayer(Player player) {
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void setFollowRange(Entity entity, double value) {
		// The handle must be an EntityInsentient or the cast throws ClassCastException.
		final EntityInsentient mob = (EntityInsentient) ((CraftEntity) entity).getHandle();
		AttributeInstance attr = mob.getAttributeInstance(GenericAttributes.FOLLOW_RANGE);

		attr.setValue(value);
	}

	@Override
	public void setMoveSpeed(Entity entity, double speed) {
		final EntityInsentient mob = (EntityInsentient) ((CraftEntity) entity).getHandle();

		// The given speed is doubled before it becomes the attribute value. For example, 0.25 is
		// stored as 0.5.
		mob.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed * 2);
	}

	@Override
	public void navigateTo(Entity entity, Location target) {
		final EntityInsentient mob = (EntityInsentient) ((CraftEntity) entity).getHandle();

		// A null target hands a null path to the navigation, with speed factor 1.0.
		if (target == null)
			mob.getNavigation().a((PathEntity) null, 1D);

		else {
			// The path comes from the exact target coordinates and is then followed at speed
			// factor 1.0.
			final PathEntity path = mob.getNavigation().a(target.getX(), target.getY(), target.getZ());

			mob.getNavigation().a(path, 1D);
		}
	}

	@Override
	public ItemStack clearAttributeModifiers(ItemStack item) {
		// Null and BOOK_AND_QUILL items come back as the same reference, untouched.
		if (item == null)
			return item;

		if (item.getType() == Material.BOOK_AND_QUILL)
			return item;

		// The item is cloned before conversion, and an existing tag keeps all its other keys. Only
		// AttributeModifiers is replaced.
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item.clone());
		final NBTTagCompound tag = nmsItem.hasTag() ?
			nmsItem.getTag() :
			new NBTTagCompound();

		// An empty list is stored rather than the key being removed, so the tag always carries an
		// AttributeModifiers entry afterwards.
		tag.set("AttributeModifiers", new NBTTagList());
		nmsItem.setTag(tag);

		// The result mirrors the new internal stack, not the caller's item.
		return CraftItemStack.asCraftMirror(nmsItem);
	}

	@Override
	public ItemStack setEntityTypeTag(ItemStack item, EntityType type) {
		// An item without a tag gets a new one. An EntityTag already present is replaced whole, so
		// any other keys inside it are lost.
		net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = nmsItem.getTag();

		if (tag == null)
			tag = new NBTTagCompound();

		final NBTTagCompound entityTag = new NBTTagCompound();
		// The id is the entity type's registered name. Example: ARMOR_STAND gives "armor_stand".
		entityTag.setString("id", type.getName());

		tag.set("EntityTag", entityTag);

		nmsItem.setTag(tag);

		return CraftItemStack.asBukkitCopy(nmsItem);
	}

	@Override
	public EntityType getEntityTypeTag(ItemStack item) {
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound tag = nmsItem.getTag();

		if (tag != null) {
			// EntityTag is cast to a compound, and a missing one gives null.
			final NBTTagCompound entityTag = (NBTTagCompound) tag.get("EntityTag");

			if (entityTag == null)
				return null;

			final String id = entityTag.getString("id");

			// The "minecraft:" prefix is stripped before matching. For example,
			// "minecraft:armor_stand" becomes "armor_stand", which parseEntityType can then match.
			if (id != null)
				return parseEntityType(id.replace("minecraft:", ""));
		}

		return null;
	}

	/**
	 * Returns the first constant in declaration order whose enum name or registered name equals
	 * the input, ignoring case, or null. The input is the receiver in the second test, so a null
	 * registered name compares as false instead of throwing. Example: "Armor_Stand" matches
	 * ARMOR_STAND through name().
	 */
	private EntityType parseEntityType(String name) {
		if (name == null)
			return null;

		for (EntityType type : EntityType.values()) {
			if (type.name().equalsIgnoreCase(name) || name.equalsIgnoreCase(type.getName()))
				return type;
		}

		return null;
	}

	@Override
	public void sendWorldTimePacket(Player player, long nextTime) {
		// The packet carries the player's current time from getPlayerTime as its first value and
		// nextTime as its second. Only this player receives it.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), nextTime, false);
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		nmsPlayer.playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player player, int code, float value) {
		// code and value go into the packet unchanged, and only this player receives it.
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(code, value);
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		nmsPlayer.playerConnection.sendPacket(packet);
	}

	@Override
	public void createTeamWithColor(Collection<Player> players, Collection<Player> receivers, ChatColor color) {
		// remove old team, if it exists
		removeColorTeam(receivers, color);

		// With no players, only the removal above is sent, so the receivers are left with no team
		// for this color.
		if (players.isEmpty())
			return;

		// The packet is built with the no-argument constructor, so its name, display name, members
		// and mode are written into private fields by reflection.
		final PacketPlayOutScoreboardTeam team = new PacketPlayOutScoreboardTeam();

		// set team name
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), team, getColorTeamName(color));

		// display name
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), team, color.toString());

		// contains players
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), team, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));

		// mode 0
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), team, 0);

		// One packet instance is sent to every receiver.
		for (Player p : receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(team);
	}

	@Override
	public void hideNameTags(Collection<Player> players, Collection<Player> receivers) {
		// remove old team, if it exists
		removeHiddenNameTagTeam(receivers);

		// As in createTeamWithColor, an empty player collection leaves only the earlier removal.
		if (players.isEmpty())
			return;

		final PacketPlayOutScoreboardTeam team = new PacketPlayOutScoreboardTeam();

		// set team name
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), team, getHiddenNameTagTeamName());

		// set nametag invisibility
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), team, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);

		// contains players
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), team, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));

		// mode 0
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), team, 0);

		// Members are the display names of the players with all colour codes stripped.
		for (Player p : receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(team);
	}

	@Override
	public void removeTeam(Collection<Player> players, String name) {
		// Only the name and mode are set. The packet goes to each given player whatever the name
		// is.
		final PacketPlayOutScoreboardTeam team = new PacketPlayOutScoreboardTeam();

		// set team name
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), team, name);

		// mode 1
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), team, 1);

		for (Player p : players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(team);
	}

	@Override
	public void sendGameModeChange(Player player, int gameMode) {
		// The state code 3 is fixed here and gameMode is widened to the float value, so a mode of
		// 2 is sent as 2.0.
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(3, gameMode);
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		nmsPlayer.playerConnection.sendPacket(packet);
	}

	@Override
	public void updateGameModeFor(Player player, List<Player> receivers, int gameMode) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// The packet is built from the player's real data and then its first entry is edited, so
		// receivers see gameMode while this code leaves the player object itself unchanged.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, nmsPlayer);

		try {
			final Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			field.setAccessible(true);

			// Field b holds the entry list. With one player given to the constructor, entry 0 is
			// that player, and its field c is replaced with EnumGamemode.getById(gameMode).
			final Object data = ((List<?>) field.get(packet)).get(0);
			final Field f2 = data.getClass().getDeclaredField("c");
			f2.setAccessible(true);
			f2.set(data, EnumGamemode.getById(gameMode));

		} catch (Exception ex) {
			// If reflection fails, the trace is printed and the unedited packet is still sent
			// below.
			ex.printStackTrace();
		}

		for (Player p : receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@SuppressWarnings({"deprecation", "MethodOverridesInaccessibleMethodOfSuper", "CallToThreadDumpStack"})
	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		ContainerAnvil container = null;

		try {
			// The subclass depends on whether hasMethod finds canUse(EntityHuman). Otherwise the
			// override is on a(EntityHuman) instead. Either way the override returns true for
			// every player.
			if (ReflectionUtil.hasMethod(ContainerAnvil.class, "canUse", EntityHuman.class)) {
				container = new ContainerAnvil(nmsPlayer.inventory, nmsPlayer.world, new BlockPosition(nmsPlayer), nmsPlayer) {
					@Override
					public boolean canUse(EntityHuman entityhuman) {
						return true;
					}

					@Override
					public void b(EntityHuman entityhuman) {
					} // do not delete items
				};
			} else {
				container = new ContainerAnvil(nmsPlayer.inventory, nmsPlayer.world, new BlockPosition(nmsPlayer), nmsPlayer) {
					public boolean a(EntityHuman entityhuman) {
						return true;
					}

					@Override
					public void b(EntityHuman entityhuman) {
					} // do not delete items
				};
			}

		} catch (SecurityException ex) {
			ex.printStackTrace();
		}

		// The Bukkit top inventory is returned so callers can read and set the anvil slots. Slot 0
		// starts with a paper named by the GUI's default message.
		final Inventory inventory = container.getBukkitView().getTopInventory();
		// The window id comes from the player's counter and is used both in the open packet and as
		// the container's windowId. The two must match for the client's actions to reach this
		// container.
		final int counter = nmsPlayer.nextContainerCounter();

		inventory.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// The title is a translatable message whose key is Blocks.ANVIL.a() with ".name" appended.
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(counter, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name"));

		nmsPlayer.playerConnection.sendPacket(packet);
		// The container becomes active only after the open packet is sent. The player is then
		// registered with addSlotListener.
		nmsPlayer.activeContainer = container;
		nmsPlayer.activeContainer.windowId = counter;
		nmsPlayer.activeContainer.addSlotListener(nmsPlayer);

		return inventory;
	}

	@Override
	public String getServerProperty(String key) {
		// Reads from the dedicated server's property table. The cast fails when the server is not
		// a DedicatedServer, and an absent key gives null, as Properties.getProperty does.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location goal) {
		// Players and other entities take separate paths. Within each path, the world of goal
		// decides between a same-world move and a cross-world one.
		if (! (entity instanceof CraftPlayer)) {
			final net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			// A different world goes through teleportTo with false.
			if (! goal.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(goal, false);

			else {
				// In the same world, position and rotation are set directly, head yaw is copied
				// from the goal, and entityJoinedWorld is called with false.
				nmsEntity.setLocation(goal.getX(), goal.getY(), goal.getZ(), goal.getYaw(), goal.getPitch());

				// update rotation
				nmsEntity.setHeadRotation(goal.getYaw());

				// update entity
				nmsEntity.world.entityJoinedWorld(nmsEntity, false);
			}

		} else {
			final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

			// A same-world player goes through the connection's teleport. Another world goes
			// through the player list's moveToWorld with the goal world's dimension.
			if (entity.getWorld().equals(goal.getWorld()))
				nmsPlayer.playerConnection.teleport(goal);

			else {
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer nmsWorld = ((CraftWorld) goal.getWorld()).getHandle();

				server.getHandle().moveToWorld(nmsPlayer, nmsWorld.dimension, true, goal, true);
			}
		}
	}

	@Override
	public void sendPacket(Player player, Object packet) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String textureContent) {
		final CraftSkull craftSkull = (CraftSkull) skull;
		// Each call builds a profile with a random UUID and a null name, holding only the given
		// textures value with a null signature.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		final Property property = new Property("textures", textureContent, null);

		profile.getProperties().put("textures", property);

		// The skull type is set to PLAYER, and then the profile is written into CraftSkull's
		// private profile field.
		craftSkull.setSkullType(SkullType.PLAYER);

		final Field profileField = ReflectionUtil.getAccessibleField(CraftSkull.class, "profile");

		ReflectionUtil.setFieldValue(profileField, craftSkull, profile);
	}

	@Nullable
	@Override
	public String getSkullTexture(Skull skull) {
		final Block block = skull.getBlock();
		final WorldServer nmsWorld = ((CraftWorld) block.getWorld()).getHandle();
		// The tile entity at the skull's block coordinates is cast to TileEntitySkull. A missing
		// profile gives null.
		final TileEntitySkull tileEntity = (TileEntitySkull) nmsWorld.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile gameProfile = tileEntity.getGameProfile();

		if (gameProfile == null)
			return null;

		final Collection<Property> properties = gameProfile.getProperties().get("textures");

		// Only the first textures property is returned, and none gives null.
		return properties.size() >= 1 ?
			properties.iterator().next().getValue() :
			null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skullMeta, String textureContent) {
		// Builds the same profile shape as setSkullTexture, except the property uses the
		// two-argument constructor.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		final Property property = new Property("textures", textureContent);

		profile.getProperties().put("textures", property);

		try {
			// The field is looked up on the runtime class of skullMeta. If that class does not
			// declare it, the catch prints the error and the meta is left unchanged.
			final Field field = skullMeta.getClass().getDeclaredField("profile");

			field.setAccessible(true);
			field.set(skullMeta, profile);

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Nullable
	@Override
	public String getSkullMetaTexture(SkullMeta skullMeta) {
		try {
			// Reads the same declared profile field as setSkullMetaTexture. Returns null for no
			// profile, no textures property or a reflection failure.
			final Field field = skullMeta.getClass().getDeclaredField("profile");

			field.setAccessible(true);

			final GameProfile profile = (GameProfile) field.get(skullMeta);

			if (profile == null)
				return null;

			final Collection<Property> properties = profile.getProperties().get("textures");

			return properties.size() >= 1 ?
				properties.iterator().next().getValue() :
				null;

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public NbtCompound saveEntityNbt(Entity entity) {
		// The handle saves into a fresh compound, which fromNbt converts. The cast holds because a
		// compound converts through the id 10 case.
		final NBTTagCompound compound = new NBTTagCompound();
		final net.minecraft.server.v1_12_R1.Entity nms = ((CraftEntity) entity).getHandle();

		nms.save(compound);

		return (NbtCompound) fromNbt(compound);
	}

	/**
	 * Converts one internal tag into the plugin's value tree by type id, recursing for lists (9)
	 * and compounds (10). An id outside 1 to 11 gives null, and such children are left out of
	 * their list or compound rather than stored. Example: a list holding two int tags becomes an
	 * NbtList of two NbtInt values.
	 */
	private NbtValue<?> fromNbt(NBTBase nbt) {
		switch (nbt.getTypeId()) {
			case 1:
				return new NbtByte(((NBTTagByte) nbt).g());
			case 2:
				return new NbtShort(((NBTTagShort) nbt).f());
			case 3:
				return new NbtInt(((NBTTagInt) nbt).e());
			case 4:
				return new NbtLong(((NBTTagLong) nbt).d());
			case 5:
				return new NbtFloat(((NBTTagFloat) nbt).i());
			case 6:
				return new NbtDouble(((NBTTagDouble) nbt).asDouble());
			case 7:
				return new NbtByteArray(((NBTTagByteArray) nbt).c());
			case 8:
				return new NbtString(((NBTTagString) nbt).c_());
			case 9: {
				final NBTTagList listNbt = (NBTTagList) nbt;
				// The list is presized from the tag's size, and elements keep their index order.
				final NbtList nbtList = new NbtList(new ArrayList<>(listNbt.size()));

				for (int i = 0; i < listNbt.size(); i++) {
					final NbtValue<?> val = fromNbt(listNbt.i(i));

					if (val != null)
						((List<NbtValue<?>>) nbtList.getValue()).add(val);
				}

				return nbtList;
			}
			case 10: {
				final NBTTagCompound compNbt = (NBTTagCompound) nbt;
				// Entries go into an ArrayDeque in the order in which the key set from c()
				// iterates.
				final NbtCompound nbtComp = new NbtCompound(new ArrayDeque<>(compNbt.c().size()));

				for (String key : compNbt.c()) {
					final NbtValue<?> val = fromNbt(compNbt.get(key));

					if (val != null)
						((Collection<NbtCompoundEntry>) nbtComp.getValue()).add(new NbtCompoundEntry(key, val));
				}

				return nbtComp;
			}
			case 11:
				return new NbtIntArray(((NBTTagIntArray) nbt).d());
			default:
				return null;
		}
	}

	@Override
	public NBTBase toNbt(NbtValue<?> val) {
		switch (val.getType()) {
			case BYTE:
				return new NBTTagByte(((NbtByte) val).getValue().byteValue());
			case SHORT:
				return new NBTTagShort(((NbtShort) val).getValue().shortValue());
			case INTEGER:
				return new NBTTagInt(((NbtInt) val).getValue().intValue());
			case LONG:
				return new NBTTagLong(((NbtLong) val).getValue().longValue());
			case FLOAT:
				return new NBTTagFloat(((NbtFloat) val).getValue().floatValue());
			case DOUBLE:
				return new NBTTagDouble(((NbtDouble) val).getValue().doubleValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((NbtByteArray) val).getValue());
			case STRING:
				return new NBTTagString(((NbtString) val).getValue());
			case BOOLEAN:
				return new NBTTagByte((byte) (((NbtBoolean) val).getValue() ?
					1 :
					0));
			case COLLECTION: {
				final NbtList nbtList = (NbtList) val;
				final NBTTagList listNbt = new NBTTagList();

				for (NbtValue<?> o : nbtList.getValue()) {
					final NBTBase nbt = toNbt(o);

					if (nbt != null)
						listNbt.add(nbt);
				}

				return listNbt;
			}
			case COLLECTION_FLAGS: {
				final NbtCompound nbtComp = (NbtCompound) val;
				final NBTTagCompound compNbt = new NBTTagCompound();

				for (NbtCompoundEntry entry : nbtComp.getValue()) {
					final NBTBase nbt = toNbt(entry.getNbt());

					if (nbt != null)
						compNbt.set(entry.getKey(), nbt);
				}

				return compNbt;
			}
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((NbtIntArray) val).getValue());
			default:
				return null;
		}
	}

	@Nullable
	@Override
	public NbtCompound getTileEntityNbt(Location location) {
		// Returns null when the block coordinates hold no tile entity. Otherwise returns its saved
		// state converted by fromNbt.
		final TileEntity tileEntity = ((CraftWorld) location.getWorld()).getHandle().getTileEntity(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));

		if (tileEntity == null)
			return null;

		final NBTTagCompound compound = new NBTTagCompound();

		tileEntity.save(compound);

		return (NbtCompound) fromNbt(compound);
	}

	@Override
	public void setTileEntityNbt(Location location, Object nbt) {
		final TileEntity tileEntity = ((CraftWorld) location.getWorld()).getHandle().getTileEntity(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));

		if (tileEntity == null)
			return;

		// If the lookup finds load(NBTTagCompound), load is called directly. Otherwise a method
		// named a with that parameter is looked up on the runtime class and invoked. nbt must
		// already be an internal NBTTagCompound, such as a compound from toNbt.
		try {
			TileEntity.class.getMethod("load", NBTTagCompound.class); // test, if new method exists

			tileEntity.load((NBTTagCompound) nbt);
		} catch (NoSuchMethodException e) {
			// fall back to the old method name
			try {
				tileEntity.getClass().getMethod("a", NBTTagCompound.class).invoke(tileEntity, nbt);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Entity spawnEntityFromNbt(World world, EntityType type, Object nbt) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// The handle is made from the type's registered name. The tag is passed to f before
		// addEntity puts the entity into the world, and the Bukkit view is returned.
		final net.minecraft.server.v1_12_R1.Entity nmsEntity = EntityTypes.a(new MinecraftKey(type.getName()), nmsWorld);

		nmsEntity.f((NBTTagCompound) nbt);
		nmsWorld.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setPetSitting(Entity entity) {
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// The new goal's a() always returns false. It replaces the entity's current goalSit in the
		// selector at priority 2, and the goalSit field is pointed at it too, so later reads of
		// that field see the new goal.
		final PathfinderGoalSit petGoal = new PathfinderGoalSit(nmsEntity) {
			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			final Field goalSitField = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit oldGoal = (PathfinderGoalSit) goalSitField.get(nmsEntity);

			// The old goal is passed to goalSelector.a first, the new goal is added next, and the
			// field is swapped last.
			nmsEntity.goalSelector.a(oldGoal);
			nmsEntity.goalSelector.a(2, petGoal);

			goalSitField.set(nmsEntity, petGoal);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public SkinData2 getPlayerSkin(Player player) {
		// Returns null when the profile has no properties at all or no textures property.
		// Otherwise the value and signature of the first textures property are turned into bytes
		// with the platform default charset.
		final GameProfile gameProfile = ((CraftPlayer) player).getHandle().getProfile();

		if (gameProfile.getProperties().isEmpty())
			return null;

		final Collection<Property> properties = gameProfile.getProperties().get("textures");

		if (properties.isEmpty())
			return null;

		final Property property = properties.iterator().next();

		return new SkinData2(property.getValue().getBytes(), property.getSignature().getBytes());
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Nullable
	@Override
	public List<Player> getChunkPlayers(World world, int x, int z) {
		try {
			final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			final PlayerChunk chunk = chunkMap.getChunk(x, z);

			if (chunk == null)
				return null; // chunk isn't tracked by any player

			// The list read from c is copied before the loop, so changes to it during conversion
			// do not disturb the iteration.
			final List<EntityPlayer> nmsPlayers = chunk.c;
			final List<Player> players = new ArrayList<>(nmsPlayers.size());

			for (EntityPlayer nms : new ArrayList<>(nmsPlayers))
				players.add(nms.getBukkitEntity());

			return players;

		} catch (Exception ex) {
			// Any failure is printed and null is returned, the same as for an untracked chunk.
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshot(Player player) {
		final EntityPlayer nms = ((CraftPlayer) player).getHandle();
		final Collection<AttributeInstance> instances = nms.getAttributeMap().a();
		final List<AttributeData> snapshot = new ArrayList<>(instances.size());

		for (AttributeInstance ins : instances) {
			final String name = ins.getAttribute().getName();
			final double baseValue = ins.b();
			final Collection<AttributeModifier> modifiers = ins.c();
			final List<AttributeData.Modifier2> mods = new ArrayList<>(modifiers.size());

			for (AttributeModifier mod : modifiers) {
				final UUID uuid = mod.a();
				final String modifierName = mod.b();
				final double amount = mod.d();
				final int operation = mod.c();

				mods.add(new AttributeData.Modifier2(uuid, modifierName, amount, AttributeData.Modifier2.Operation.values()[operation]));
			}

			snapshot.add(new AttributeData(name, baseValue, mods));
		}

		return snapshot;
	}

	@Override
	public void applyAttributeSnapshot(Player player, List<AttributeData> attrs) {
		final EntityPlayer nms = ((CraftPlayer) player).getHandle();
		final AttributeMapBase attributeMap = nms.getAttributeMap();

		for (AttributeData attr : attrs) {
			final AttributeInstance instance = attributeMap.a(attr.getName());

			if (instance == null)
				continue;

			instance.setValue(attr.getBaseValue());

			for (AttributeModifier modifier : instance.c())
				instance.c(modifier);

			for (AttributeData.Modifier2 modifier : attr.getModifiers())
				instance.b(new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal()));
		}
	}

	@Override
	public NbtCompound itemToNbt(ItemStack item) {
		// Returns null when asNMSCopy gives null. Otherwise returns the compound filled by save,
		// converted through fromNbt.
		final net.minecraft.server.v1_12_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound compound = new NBTTagCompound();

		return nms != null ?
			(NbtCompound) fromNbt(nms.save(compound)) :
			null;
	}

	@Override
	public ItemStack nbtToItem(NbtCompound nbtComp) {
		// The cast relies on toNbt giving a compound for nbtComp, as its COLLECTION_FLAGS case
		// does.
		return CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_12_R1.ItemStack((NBTTagCompound) toNbt(nbtComp)));
	}

	@Override
	public NbtCompound getAbilitiesNbt(Player player) {
		// The abilities are written into a wrapper compound through abilities.a, and only its
		// child named abilities is returned. setAbilitiesNbt builds the same wrapper before
		// passing it to abilities.b and then calls updateAbilities.
		final EntityPlayer nms = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		nms.abilities.a(compound);

		return ((NbtCompound) fromNbt(compound))
			.getChild("abilities")
			.castTo(NbtCompound.class);
	}

	@Override
	public void setAbilitiesNbt(Player player, NbtCompound abilities) {
		final EntityPlayer nms = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		compound.set("abilities", toNbt(abilities));

		nms.abilities.b(compound);
		nms.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player player) {
		// Returns the combat tracker's current death message as plain text, without formatting.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void refreshPlayerChunks(Player player) {
		// The player is removed from and then re-added to its world's player chunk map, in that
		// order.
		final PlayerChunkMap map = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
		final EntityPlayer nms = ((CraftPlayer) player).getHandle();

		map.removePlayer(nms);
		map.addPlayer(nms);
	}

	@Override
	public void openChest(World world, int x, int y, int z) {
		final net.minecraft.server.v1_12_R1.World nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if (tileEntity == null)
			return;

		if (tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).a();

		else if (tileEntity instanceof TileEntityLootable)
			((TileEntityLootable) tileEntity).startOpen(getChestViewer(tileEntity.getWorld()));
	}

	@Override
	public void closeChest(World world, int x, int y, int z) {
		final net.minecraft.server.v1_12_R1.World nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if (tileEntity == null)
			return;

		if (tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).f();

		else if (tileEntity instanceof TileEntityLootable)
			((TileEntityLootable) tileEntity).closeContainer(getChestViewer(tileEntity.getWorld()));
	}

	/**
	 * Uses the first online player who is not in spectator mode. If there is none, it makes a new
	 * anonymous EntityHuman for the world with a random UUID, whose isSpectator and z overrides
	 * return false.
	 */
	private EntityHuman getChestViewer(net.minecraft.server.v1_12_R1.World world) {
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (player.getGameMode() != GameMode.SPECTATOR)
				return ((CraftPlayer) player).getHandle();
		}

		return new EntityHuman(world, new GameProfile(UUID.randomUUID(), "asd")) {
			@Override
			public boolean isSpectator() {
				return false;
			}

			@Override
			public boolean z() {
				return false;
			}
		};
	}

	@SuppressWarnings({"unchecked", "CallToThreadDumpStack"})
	@Override
	public void setAllEntityFlags(Object entityObj) {
		try {
			final Field field = ReflectionUtil.getAccessibleField(EntityHuman.class, "br");
			final DataWatcherObject<Byte> dataWatcherObject = (DataWatcherObject<Byte>) field.get(null);
			final byte flags = (byte) (1 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 5 | 1 << 6);

			((EntityHuman) entityObj).getDataWatcher().set(dataWatcherObject, flags);

		} catch (IllegalArgumentException | IllegalAccessException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setMetaNbt(ItemMeta meta, String key, NbtValue<?> val) {
		try {
			((NBTTagCompound) getMetaTagMap(meta).computeIfAbsent(getOwnNbtKey(), k -> new NBTTagCompound())).set(key, toNbt(val));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public NbtValue<?> getMetaNbt(ItemMeta meta, String key) {
		try {
			final NBTTagCompound ownCompound = (NBTTagCompound) getMetaTagMap(meta).get(getOwnNbtKey());

			if (ownCompound == null)
				return null;

			final NBTBase nbt = ownCompound.get(key);

			if (nbt == null)
				return null;

			return fromNbt(nbt);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaTagMap(ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	@Override
	public void playCollectAnimation(Entity item, Entity player, int count) {
		final net.minecraft.server.v1_12_R1.Entity nmsItem = ((CraftEntity) item).getHandle();
		final net.minecraft.server.v1_12_R1.EntityLiving nmsPlayer = (net.minecraft.server.v1_12_R1.EntityLiving) ((CraftEntity) player).getHandle();

		// The item handle and count are passed to the living entity's receive. player must have a
		// living handle or the cast fails.
		nmsPlayer.receive(nmsItem, count);
	}

	@Override
	public boolean isEmptySection(World world, int x, int z, int s) {
		final net.minecraft.server.v1_12_R1.World nmsWorld = ((CraftWorld) world).getHandle();
		final Chunk chunk = nmsWorld.getChunkAt(x, z);
		final ChunkSection section = chunk.getSections()[s];

		if (section == null)
			return true;

		try {
			final Field field = ChunkSection.class.getDeclaredField("nonEmptyBlockCount");
			field.setAccessible(true);

			return field.getInt(section) == 0;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public NbtValue<?> parseSnbt(String nbt) {
		try {
			final NBTTagCompound nbtCompound = MojangsonParser.parse(nbt);

			return nbtCompound != null ?
				fromNbt(nbtCompound) :
				new NbtCompound();

		} catch (MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack mergeItemNbt(ItemStack item, String snbt) {
		try {
			final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound nbt = MojangsonParser.parse(snbt);

			if (nbt == null)
				return item;

			if (nmsItem.getTag() != null)
				nmsItem.getTag().a(nbt);

			else
				nmsItem.setTag(nbt);

			return CraftItemStack.asCraftMirror(nmsItem);

		} catch (MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemNbtString(ItemStack item) {
		// Returns null when the copy is null or has no tag. Otherwise returns the tag's own string
		// form.
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		return nmsItem != null && nmsItem.getTag() != null ?
			nmsItem.getTag().toString() :
			null;
	}

	@Override
	public String nbtToString(NbtCompound nbt) {
		final NBTBase nms = toNbt(nbt);

		return nms != null ?
			nms.toString() :
			null;
	}

	@Override
	public void setFireballSpeed(Entity fireball, Vector direction, double speed) {
		final EntityFireball nmsFireball = ((CraftFireball) fireball).getHandle();
		final double dx = direction.getX() * 10D;
		final double dy = direction.getY() * 10D;
		final double dz = direction.getZ() * 10D;
		final double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

		nmsFireball.dirX = dx / dist * speed * 0.1D;
		nmsFireball.dirY = dy / dist * speed * 0.1D;
		nmsFireball.dirZ = dz / dist * speed * 0.1D;
	}

	@Override
	public void setMotd(String motd) {
		MinecraftServer.getServer().setMotd(motd);
	}

	@SuppressWarnings({"resource", "ArtificialBooleanSimplification"})
	@Override
	public float getAttackDamage(Player player) {
		// Computes a hit's damage from the attack damage attribute, the value of n(0.5F) and
		// EnchantmentManager.a for the main-hand item. Example: attack damage 6 with n giving 1
		// yields base 6 × (0.2 + 0.8) = 6, raised to 9 when every critical condition holds, and
		// then the enchantment value times 1 is added. With n giving 0.5, the base is 6 × 0.4 =
		// 2.4.
		final EntityPlayer nms = ((CraftPlayer) player).getHandle();
		final float cooldown = nms.n(0.5F);
		final float strength = (float) nms.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float sharpness = EnchantmentManager.a(nms.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		float baseDamage = strength * (0.2F + cooldown * cooldown * 0.8F);
		float justEnchantmentDamage = sharpness * cooldown;
		// When both parts are zero or below, the result is 0 and the critical check is skipped.
		if ((baseDamage <= 0.0F) && (justEnchantmentDamage <= 0.0F)) {
			return 0.0F;
		}

		// vanilla damage multiplier(*1.5) for critical hit
		if ((cooldown > 0.9F) && (nms.fallDistance > 0.0F) && !nms.onGround && !nms.m_() && !nms.isInWater() && !nms.hasEffect(MobEffects.BLINDNESS) && !nms.isPassenger() && !nms.isSprinting()) {
			baseDamage *= 1.5F;
		}

		float finalDamage = baseDamage + justEnchantmentDamage;
		return finalDamage;
	}

	@Nullable
	@Override
	public org.bukkit.entity.Entity getEntityById(World world, int entityId) {
		// Returns the Bukkit entity for the id, or null when the world handle has no entity with
		// that id.
		final net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(entityId);

		return nmsEntity != null ?
			nmsEntity.getBukkitEntity() :
			null;
	}

	/**
	 * Create an array of packets representing the equipment of different slots
	 */
	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
		// Packets are filled in the map's iteration order, one per slot. A slot whose
		// getInternalIdV9 names no EnumItemSlot constant makes valueOf throw
		// IllegalArgumentException.
		final Packet<?>[] packets = new Packet[equipment.size()];

		int i = 0;
		for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet()) {
			packets[i++] = new PacketPlayOutEntityEquipment(entityId, EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue()));
		}

		return packets;
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override
	public boolean isInViewDistance(Player player, World world, EntityType type, double x, double y, double z) {
		// Chunk coordinates come from an int cast shifted right by 4. For example, x = 37.9 gives
		// 37 >> 4 = 2.
		final int chunkX = ((int) x) >> 4;
		final int chunkZ = ((int) z) >> 4;
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final EntityPlayer playerNMS = ((CraftPlayer) player).getHandle();

		// is the player too far away to see the entity?
		{
			// The reach is a square of (viewDistance − 1) × 16 blocks on each horizontal axis
			// around the player, so a Spigot view distance of 10 gives 144. The result is true
			// only if this check and the chunk map's a for the player and chunk both pass.
			final int viewDistance = (nmsWorld.spigotConfig.viewDistance - 1) * 16;
			final double diffX = playerNMS.locX - x;
			final double diffZ = playerNMS.locZ - z;

			if (!(diffX >= -viewDistance && diffX <= viewDistance && diffZ >= -viewDistance && diffZ <= viewDistance))
				return false;
		}

		// is the player watching the chunk?
		{
			if (!nmsWorld.getPlayerChunkMap().a(playerNMS, chunkX, chunkZ))
				return false;
		}

		return true;
	}

	@Override
	public double getItemDamage(ItemStack item) {
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		// Damage is rebuilt from the main-hand attack modifiers, starting from 1 rather than 0.
		// Operation 0 amounts are added to that flat value, operation 1 adds flat × amount to the
		// total, and operation 2 multiplies the running total by 1 + amount. Example: an
		// operation 0 amount of 6 gives flat 7, and an operation 1 amount of 0.5 then gives 7 +
		// 3.5 = 10.5.
		final Collection<AttributeModifier> modifiers = nmsItem.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		// Without modifiers the damage stays at 1. The EnchantmentManager.a value is added in both
		// cases, and with modifiers the total first goes through ATTACK_DAMAGE.a.
		double damage = 1D;

		if (!modifiers.isEmpty()) {
			double flatDamage = 1D;

			for (AttributeModifier modifier : modifiers) {
				if (modifier.c() == 0)
					flatDamage += modifier.d();
			}

			double totalDamage = flatDamage;

			for (AttributeModifier modifier : modifiers) {
				if (modifier.c() == 1)
					totalDamage += flatDamage * modifier.d();
			}

			for (AttributeModifier modifier : modifiers) {
				if (modifier.c() == 2)
					totalDamage *= 1D + modifier.d();
			}

			damage = GenericAttributes.ATTACK_DAMAGE.a(totalDamage);
		}

		return damage + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String name, Command command) {
		// The command goes straight into the command map's private knownCommands under the exact
		// name, replacing whatever is stored under that key. No alias or other name is added.
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap map, Runnable function) {
		final SimpleHelpMap helpMap = (SimpleHelpMap) map;

		// The general topics go to this new instance. function runs after
		// that, and anything it throws is printed so it cannot break the call.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
			@Override
			public synchronized void initializeGeneralTopics() {
				super.initializeGeneralTopics();

				try {
					function.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap map) {
		try {
			// Writes the map into CraftServer's private helpMap field, replacing the server's help
			// map. Errors are printed.
			final Field field = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");

			field.set(Bukkit.getServer(), map);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("resource")
	@Override
	public Object createEntityHandle(EntityType type, World world) {
		// Creates the handle only. Unlike spawnEntityFromNbt, it is not added to any world.
		return EntityTypes.a(new MinecraftKey(type.getName()), ((CraftWorld) world).getHandle());
	}

	@Nullable
	@Override
	public String getHurtSound(org.bukkit.entity.Entity entity) {
		// Calls EntityLiving's d with DamageSource.GENERIC by reflection and returns
		// SoundEffect.a.b(sound) as a string. Returns null when the sound is null or reflection
		// fails. The handle must be an EntityLiving.
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method hurtSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "d", DamageSource.class);
			final SoundEffect sound = (SoundEffect) hurtSoundMethod.invoke(nmsEntity, DamageSource.GENERIC);

			return sound == null ?
				null :
				SoundEffect.a.b(sound).toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	@Nullable
	@Override
	public String getAmbientSound(org.bukkit.entity.Entity entity) {
		// Works like getHurtSound, but with the no-argument method cf.
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method ambientSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "cf");
			final SoundEffect sound = (SoundEffect) ambientSoundMethod.invoke(nmsEntity);

			return sound == null ?
				null :
				SoundEffect.a.b(sound).toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean removeScheduledTick(World world, int x, int y, int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try {
			@SuppressWarnings("unchecked") final Iterable<NextTickListEntry> list = (Iterable<NextTickListEntry>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickList").get(nmsWorld);
			final Iterator<NextTickListEntry> iterator = list.iterator();

			while (iterator.hasNext()) {
				NextTickListEntry entry = iterator.next();

				if (entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z) {
					iterator.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickListHash").get(nmsWorld)).remove(entry);
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
}
