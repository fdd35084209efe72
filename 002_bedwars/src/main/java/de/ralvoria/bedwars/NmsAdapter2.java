/*
 * Bridges the plugin's version-independent calls to the v1_11_R1 server internals. Each override
 * unwraps Bukkit objects to their CraftBukkit handles, then calls server methods, builds and sends
 * protocol packets, or reaches private fields and methods through reflection. NBT data crosses the
 * boundary through wrapNbt and unwrapNbt, which convert between server tag objects and the
 * plugin's NbtValue tree; the entity, tile entity, item, item meta and ability methods all route
 * through that pair, and nbtToString renders server tags as text. Many reflection failures are
 * printed and turned into null, false or a no-op, while the two Mojangson methods rethrow parse
 * errors as InvalidParameterException.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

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
import net.minecraft.server.v1_11_R1.AttributeInstance;
import net.minecraft.server.v1_11_R1.AttributeMapBase;
import net.minecraft.server.v1_11_R1.AttributeModifier;
import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.Blocks;
import net.minecraft.server.v1_11_R1.ChatComponentText;
import net.minecraft.server.v1_11_R1.ChatMessage;
import net.minecraft.server.v1_11_R1.ChunkSection;
import net.minecraft.server.v1_11_R1.ContainerAnvil;
import net.minecraft.server.v1_11_R1.DataWatcherObject;
import net.minecraft.server.v1_11_R1.DedicatedServer;
import net.minecraft.server.v1_11_R1.EnchantmentManager;
import net.minecraft.server.v1_11_R1.EntityFireball;
import net.minecraft.server.v1_11_R1.EntityHuman;
import net.minecraft.server.v1_11_R1.EntityInsentient;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EntityPlayer;
import net.minecraft.server.v1_11_R1.EntityTameableAnimal;
import net.minecraft.server.v1_11_R1.EntityTypes;
import net.minecraft.server.v1_11_R1.EnumGamemode;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.EnumMonsterType;
import net.minecraft.server.v1_11_R1.GenericAttributes;
import net.minecraft.server.v1_11_R1.IChatBaseComponent;
import net.minecraft.server.v1_11_R1.IMerchant;
import net.minecraft.server.v1_11_R1.MerchantRecipe;
import net.minecraft.server.v1_11_R1.MerchantRecipeList;
import net.minecraft.server.v1_11_R1.MinecraftKey;
import net.minecraft.server.v1_11_R1.MinecraftServer;
import net.minecraft.server.v1_11_R1.MobEffects;
import net.minecraft.server.v1_11_R1.MojangsonParseException;
import net.minecraft.server.v1_11_R1.MojangsonParser;
import net.minecraft.server.v1_11_R1.NBTBase;
import net.minecraft.server.v1_11_R1.NBTTagByte;
import net.minecraft.server.v1_11_R1.NBTTagByteArray;
import net.minecraft.server.v1_11_R1.NBTTagCompound;
import net.minecraft.server.v1_11_R1.NBTTagDouble;
import net.minecraft.server.v1_11_R1.NBTTagFloat;
import net.minecraft.server.v1_11_R1.NBTTagInt;
import net.minecraft.server.v1_11_R1.NBTTagIntArray;
import net.minecraft.server.v1_11_R1.NBTTagList;
import net.minecraft.server.v1_11_R1.NBTTagLong;
import net.minecraft.server.v1_11_R1.NBTTagShort;
import net.minecraft.server.v1_11_R1.NBTTagString;
import net.minecraft.server.v1_11_R1.NextTickListEntry;
import net.minecraft.server.v1_11_R1.Packet;
import net.minecraft.server.v1_11_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_11_R1.PacketPlayOutChat;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_11_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_11_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_11_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_11_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_11_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_11_R1.PathEntity;
import net.minecraft.server.v1_11_R1.PathfinderGoalSit;
import net.minecraft.server.v1_11_R1.PlayerChunk;
import net.minecraft.server.v1_11_R1.PlayerChunkMap;
import net.minecraft.server.v1_11_R1.ScoreboardTeam;
import net.minecraft.server.v1_11_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_11_R1.SoundEffect;
import net.minecraft.server.v1_11_R1.TileEntity;
import net.minecraft.server.v1_11_R1.TileEntityEnderChest;
import net.minecraft.server.v1_11_R1.TileEntityLootable;
import net.minecraft.server.v1_11_R1.TileEntitySkull;
import net.minecraft.server.v1_11_R1.World;
import net.minecraft.server.v1_11_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_11_R1.CraftServer;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_11_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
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
 * Keeps no fields of its own, so every method works only on its arguments and the live server; the
 * version number is passed to DamageAdapter unchanged.
 */
public class NmsAdapter2 extends DamageAdapter {

	public NmsAdapter2(final int version) {
		super(version);
	}

	/**
	 * The flag is stored as an int tag holding 1 or 0, not as a byte. The key is written between
	 * the two handle calls, so the second call receives the compound produced by the first call
	 * plus the new key.
	 */
	public void setEntityNbtBoolean(final Entity entity, final String key, final boolean value) {
		final net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		nmsEntity.c(tag);
		tag.setInt(key, value ? 1 : 0);
		nmsEntity.f(tag);
	}

	/**
	 * Feeds a PERFORM_RESPAWN client command into the player's own connection as if the client had
	 * sent it, so the server runs its normal respawn handling without waiting for the client.
	 */
	@Override
	public void respawnPlayer(final Player p) {
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The cast to EntityInsentient means only mob entities are accepted; any other entity fails
	 * with ClassCastException. The attribute's base value is replaced outright.
	 */
	@Override
	public void setFollowRange(final Entity en, final double range) {
		final EntityInsentient insentient = (EntityInsentient) ((CraftEntity) en).getHandle();
		final AttributeInstance attribute = insentient.getAttributeInstance(GenericAttributes.FOLLOW_RANGE);

		attribute.setValue(range);
	}

	/**
	 * The given speed is doubled before it is stored, so 0.25 becomes a base value of 0.5.
	 */
	@Override
	public void setMovementSpeed(final Entity en, final double speed) {
		final EntityInsentient insentient = (EntityInsentient) ((CraftEntity) en).getHandle();
		final AttributeInstance attribute = insentient.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED);

		attribute.setValue(speed * 2.0);
	}

	/**
	 * Same cast rule as setFollowRange. A null target hands a null path to the navigation instead
	 * of a computed one; otherwise a path to the exact coordinates is computed and passed on with
	 * speed factor 1.0.
	 */
	@Override
	public void moveEntityTo(final Entity en, final Location to) {
		final EntityInsentient insentient = (EntityInsentient) ((CraftEntity) en).getHandle();

		if(to == null)
			insentient.getNavigation().a((PathEntity) null, 1.0);
		else {
			final PathEntity petEntity = insentient.getNavigation().a(to.getX(), to.getY(), to.getZ());

			insentient.getNavigation().a(petEntity, 1.0);
		}
	}

	/**
	 * Null stacks and book-and-quill stacks come back as given. Every other stack is cloned and
	 * converted to a server copy, so the caller's stack is not changed, and the result is a mirror
	 * of that copy.
	 */
	@Override
	public ItemStack clearAttributeModifiers(ItemStack itemStack) {
		if(itemStack == null)
			return itemStack;
		if(itemStack.getType() == Material.BOOK_AND_QUILL)
			return itemStack;

		itemStack = itemStack.clone();

		final net.minecraft.server.v1_11_R1.ItemStack is = CraftItemStack.asNMSCopy(itemStack);
		NBTTagCompound tag;

		// Items without a tag get a fresh compound, so the empty list below always has a place to
		// go.
		if(!is.hasTag()) {
			tag = new NBTTagCompound();
			is.setTag(tag);
		} else {
			tag = is.getTag();
		}

		// An empty AttributeModifiers list, rather than a missing key, is written so the item
		// carries an explicit list with no modifiers.
		tag.set("AttributeModifiers", new NBTTagList());

		is.setTag(tag);
		itemStack = CraftItemStack.asCraftMirror(is);

		return itemStack;
	}

	/**
	 * Writes EntityTag.id into a server copy and returns a new Bukkit copy; the input stack is
	 * left unchanged, and other keys already in its tag are kept.
	 */
	@Override
	public ItemStack setSpawnEggType(final ItemStack is, final EntityType type) {
		final net.minecraft.server.v1_11_R1.ItemStack nmsIs = CraftItemStack.asNMSCopy(is);
		NBTTagCompound tag = nmsIs.getTag();

		if(tag == null)
			tag = new NBTTagCompound();

		final NBTTagCompound entityTag = new NBTTagCompound();
		// The id is the entity type's registered name. PIG becomes "pig", and PIG_ZOMBIE becomes
		// "zombie_pigman".
		final String name = type.getName();

		entityTag.setString("id", name);
		tag.set("EntityTag", entityTag);

		nmsIs.setTag(tag);
		return CraftItemStack.asBukkitCopy(nmsIs);
	}

	/**
	 * Reads EntityTag.id back, strips the minecraft: namespace so "minecraft:pig" becomes "pig",
	 * and resolves it through entityTypeByName. Returns null when the item has no tag, no
	 * EntityTag, or an id that matches no EntityType.
	 */
	@Override
	public EntityType getSpawnEggType(final ItemStack is) {
		final net.minecraft.server.v1_11_R1.ItemStack nmsIs = CraftItemStack.asNMSCopy(is);
		final NBTTagCompound tag = nmsIs.getTag();

		if(tag != null) {
			final NBTTagCompound entityTag = (NBTTagCompound) tag.get("EntityTag");

			if(entityTag == null)
				return null;

			final String id = entityTag.getString("id");

			if(id != null)
				return entityTypeByName(id.replace("minecraft:", ""));
		}

		return null;
	}

	/**
	 * Goes to this player only. The first value is the player's getPlayerTime and the second the
	 * requested time of day; the false flag makes the client hold the sent time instead of
	 * advancing it.
	 */
	@Override
	public void sendWorldTimePacket(final Player p, final long time) {
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Matches either the enum constant name or the registered name, both ignoring case, so "PIG",
	 * "pig" and "Pig" all resolve to PIG. Values are scanned in declaration order and the first
	 * match wins; null input or no match gives null.
	 */
	private EntityType entityTypeByName(final String name) {
		if(name == null)
			return null;

		for(EntityType type : EntityType.values())
			if(type.name().equalsIgnoreCase(name) || name.equalsIgnoreCase(type.getName()))
				return type;

		return null;
	}

	/**
	 * Sends the raw reason and value to one player only; no server state changes, so the effect
	 * exists only on that client.
	 */
	@Override
	public void sendGameStateChange(final Player p, final int reason, final float value) {
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(reason, value));
	}

	@Override
	public void createTeamWithColor(final Collection<Player> players, final Collection<Player> sendTo, final ChatColor color) {
		// createColorTeam is called for sendTo before the empty check, so it runs even when
		// players is empty.
		createColorTeam(sendTo, color);

		if(players.isEmpty())
			return;

		// fields: a = team name, c = prefix, h = members, i = mode (0 = create)
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getColorTeamName(color));
		// The prefix is the color's code string, so member names render in that color on the
		// receiving clients.
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString());
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(PlayerUtil.getNames(players)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player p : sendTo)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void hideTeamNameTags(final Collection<Player> players, final Collection<Player> sendTo) {
		// Same structure as createTeamWithColor: the team helper runs for sendTo first, and only a
		// non-empty player list produces the member packet.
		createHiddenNameTagTeam(sendTo);

		if(players.isEmpty())
			return;

		// fields: a = team name, e = name tag visibility, h = members, i = mode (0 = create)
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getHiddenNameTagTeamName());
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(PlayerUtil.getNames(players)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player p : sendTo)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Mode 1 with only the team name set removes the whole team named teamName on each client in
	 * players; no member list is filled in, so the collection serves only as the list of
	 * receivers.
	 */
	@Override
	public void removePlayersFromTeam(final Collection<Player> players, final String teamName) {
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player p : players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Only this player's client receives the change; the server-side game mode is left as it is.
	 */
	@Override
	public void sendGameMode(final Player p, final int gameModeId) {
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, gameModeId));
	}

	/**
	 * Builds an UPDATE_GAME_MODE player info packet for p, then overwrites the game mode inside
	 * its entry by reflection, so receivers see gameModeId while p's mode on the server stays
	 * unchanged.
	 */
	@Override
	public void broadcastGameMode(final Player p, final List<Player> receivers, final int gameModeId) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final PacketPlayOutPlayerInfo packetInfo = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entityPlayer);

		try {
			final Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);
			// The field read here holds a list, and its first element is the entry whose mode
			// field is replaced below.
			final Object data = ((List<?>) field.get(packetInfo)).get(0);

			final Field gameModeField = data.getClass().getDeclaredField("c");

			gameModeField.setAccessible(true);
			gameModeField.set(data, EnumGamemode.getById(gameModeId));
		} catch(Exception e) {
			e.printStackTrace();
		}

		for(Player otherPlayer : receivers) {
			final EntityPlayer otherEntityPlayer = ((CraftPlayer) otherPlayer).getHandle();

			otherEntityPlayer.playerConnection.sendPacket(packetInfo);
		}
	}

	/**
	 * Opens a merchant window backed by an anonymous IMerchant instead of a villager. Each offer
	 * is built with 0 uses and Integer.MAX_VALUE as its use limit, and the trader is fixed to the
	 * player opening the window.
	 */
	@Override
	public void openVillagerTrade(final VillagerGUI gui, final Player p) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final MerchantRecipeList merchantRecipeList = new MerchantRecipeList();

		for(VillagerOffer offer : gui.getOffers())
			merchantRecipeList.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0, Integer.MAX_VALUE));

		entityPlayer.openTrade(new IMerchant() {

			// Ignored because getTrader always returns entityPlayer, whoever the server tries to
			// set.
			@Override
			public void setTradingPlayer(final EntityHuman entityhuman) {}

			@Override
			public EntityHuman getTrader() {
				return entityPlayer;
			}

			@Override
			public MerchantRecipeList getOffers(final EntityHuman entityhuman) {
				return merchantRecipeList;
			}

			@Override
			public void a(MerchantRecipe merchantRecipe) {}

			@Override
			public void a(net.minecraft.server.v1_11_R1.ItemStack itemstack) {}

			@Override
			public IChatBaseComponent getScoreboardDisplayName() {
				// The window title shown to the client comes from the GUI's title.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}

			@Override
			public World t_() {
				return entityPlayer.world;
			}

			@Override
			public BlockPosition u_() {
				return entityPlayer.bedPosition;
			}
		});
	}

	/**
	 * Opens an anvil window without an anvil block. The container is anchored at position 0,0,0;
	 * one overridden check always returns true and one hook is left empty. The returned top
	 * inventory is the live anvil inventory, so the caller can read what the player types.
	 */
	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player p) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final ContainerAnvil container = new ContainerAnvil(entityPlayer.inventory, entityPlayer.world,
				new BlockPosition(0, 0, 0), entityPlayer) {

			@Override
			public boolean a(final EntityHuman entityhuman) {
				return true;
			}

			@Override
			public void b(final EntityHuman entityhuman) {}
		};

		final Inventory inv = container.getBukkitView().getTopInventory();
		// Slot 0 gets a paper named with the default message, which the anvil shows as the
		// starting text of its rename field.
		inv.setItem(0, ItemParser.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// A fresh window id from the player's counter; the open packet, activeContainer and
		// windowId must all use the same id, or the client's clicks would not reach this
		// container.
		final int c = entityPlayer.nextContainerCounter();
		final PacketPlayOutOpenWindow oPacket = new PacketPlayOutOpenWindow(c, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

		entityPlayer.playerConnection.sendPacket(oPacket);
		// The container becomes the player's active one only after the open packet is sent.
		// Registering the player as slot listener lets the server push slot contents, including
		// the paper in slot 0, to the client.
		entityPlayer.activeContainer = container;
		entityPlayer.activeContainer.windowId = c;
		entityPlayer.activeContainer.addSlotListener(entityPlayer);

		return inv;
	}

	/**
	 * Timings go out first, then the subtitle, then the title; the client shows both only when the
	 * title packet arrives, so the subtitle has to come before it. The text is placed inside a
	 * JSON text component as given.
	 */
	@Override
	public void sendTitle(final String title, final String subTitle, final Player p, final int stay, final int fadeIn, final int fadeOut) {
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
				PacketPlayOutTitle.EnumTitleAction.SUBTITLE,
				IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + subTitle + "\"}"))
			);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
				PacketPlayOutTitle.EnumTitleAction.TITLE,
				IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + title + "\"}"))
			);
	}

	/**
	 * Reads the raw value from the dedicated server's loaded properties; returns null when the key
	 * is absent.
	 */
	@Override
	public String getServerProperty(final String key) {
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}

	/**
	 * Moves the entity without Bukkit's teleport method. Non-players changing world go through the
	 * handle's teleportTo; within a world the position is set directly and entityJoinedWorld is
	 * called with false. Players use the connection's teleport within a world and the player
	 * list's moveToWorld across worlds.
	 */
	@Override
	public void teleportWithoutEvent(final Entity entity, final Location loc) {
		if(!(entity instanceof CraftPlayer)) {
			final net.minecraft.server.v1_11_R1.Entity handle = ((CraftEntity) entity).getHandle();

			if(!loc.getWorld().equals(entity.getWorld())) {
				handle.teleportTo(loc, false);
				return;
			}

			handle.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
			handle.world.entityJoinedWorld(handle, false);
		} else {
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();

			if(entity.getWorld().equals(loc.getWorld()))
				handle.playerConnection.teleport(loc);
			else {
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer ws = ((CraftWorld) loc.getWorld()).getHandle();

				server.getHandle().moveToWorld(handle, ws.dimension, true, loc, true);
			}
		}
	}

	/**
	 * Chat type 2 places the message above the hotbar instead of in the chat log.
	 */
	@Override
	public void sendActionBar(final Player p, final String text) {
		final IChatBaseComponent cbc = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + text + "\"}");
		final PacketPlayOutChat bar = new PacketPlayOutChat(cbc, (byte) 2);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(bar);
	}

	/**
	 * Accepts Object so callers need no server classes; anything that is not a server Packet fails
	 * with ClassCastException.
	 */
	@Override
	public void sendPacket(final Player p, final Object packetObject) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final Packet packet = (Packet) packetObject;

		entityPlayer.playerConnection.sendPacket(packet);
	}

	/**
	 * Builds a profile with a random UUID, no name and an unsigned texture value, and sets the
	 * skull to player type before putting the profile into CraftSkull's private field. Skull is a
	 * block state, so the block changes only when the caller updates that state.
	 */
	@Override
	public void setSkullTexture(final Skull skull, final String base64Texture) {
		final CraftSkull craftSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", base64Texture, null));

		craftSkull.setSkullType(SkullType.PLAYER);

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	/**
	 * Reads the tile entity at the skull's block in the world rather than the state object, so it
	 * sees the profile the block currently has. Returns the first textures value, or null when
	 * there is no profile or no textures property.
	 */
	@Override
	@Nullable
	public String getSkullTexture(final Skull skull) {
		final Block block = skull.getBlock();
		final CraftWorld world = (CraftWorld) block.getWorld();

		final TileEntitySkull tileSkull = (TileEntitySkull) world.getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = tileSkull.getGameProfile();

		if(profile == null)
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		return textures.size() >= 1 ?
				textures.iterator().next().getValue()
				: null;
	}

	/**
	 * Same profile shape as setSkullTexture. The field is looked up on the meta's runtime class,
	 * so a meta class without a profile field only prints the error and stays unchanged.
	 */
	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String base64Texture) {
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", base64Texture));

		try {
			// the profile is kept in a private field of the meta
			final Field profileField = meta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);
			profileField.set(meta, profile);
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors setSkullMetaTexture: null when the field is missing, unset, or has no textures
	 * property.
	 */
	@Override
	@Nullable
	public String getSkullMetaTexture(final SkullMeta meta) {
		try {
			// the profile is kept in a private field of the meta
			final Field profileField = meta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);
			final GameProfile profile = (GameProfile) profileField.get(meta);

			if(profile == null)
				return null;

			final Collection<Property> textures = profile.getProperties().get("textures");

			return textures.size() >= 1 ?
					textures.iterator().next().getValue()
					: null;
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A fresh compound goes through the handle, and the result is converted with wrapNbt; the cast
	 * holds because a compound always wraps to a CompoundNbtValue.
	 */
	@Override
	public CompoundNbtValue getEntityNbt(final Entity entity) {
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();

		((CraftEntity) entity).getHandle().e(nbtTagCompound);

		return (CompoundNbtValue) wrapNbt(nbtTagCompound);
	}

	/**
	 * Recursively converts a server tag into the plugin's NbtValue tree, switching on the standard
	 * NBT type id. Lists and compounds recurse into their children and skip any child that
	 * converts to null. Compound entries become EnchantTag key/value pairs, in the order of the
	 * compound's key set. Ids without a case, such as 0 for the end tag, return null.
	 */
	private NbtValue<?> wrapNbt(final NBTBase nbtTag) {
		switch(nbtTag.getTypeId()) {
			case ((byte) 1): {
				return new ByteNbtValue(((NBTTagByte) nbtTag).g());
			}
			case ((byte) 2): {
				return new ShortNbtValue(((NBTTagShort) nbtTag).f());
			}
			case ((byte) 3): {
				return new IntNbtValue(((NBTTagInt) nbtTag).e());
			}
			case ((byte) 4): {
				return new LongNbtValue(((NBTTagLong) nbtTag).d());
			}
			case ((byte) 5): {
				return new FloatNbtValue(((NBTTagFloat) nbtTag).i());
			}
			case ((byte) 6): {
				return new DoubleNbtValue(((NBTTagDouble) nbtTag).asDouble());
			}
			case ((byte) 7): {
				return new ByteArrayNbtValue(((NBTTagByteArray) nbtTag).c());
			}
			case ((byte) 8): {
				return new StringNbtValue(((NBTTagString) nbtTag).c_());
			}
			case ((byte) 9): {
				final NBTTagList nbtTagList = (NBTTagList) nbtTag;
				// Presized to the tag count; a skipped child only leaves the list shorter.
				final NbtList nbtList = new NbtList(new ArrayList<>(nbtTagList.size()));

				for(int i = 0; i < nbtTagList.size(); i++) {
					final NbtValue<?> nbtValue = wrapNbt(nbtTagList.h(i));

					if(nbtValue != null)
						nbtList.getValue().add(nbtValue);
				}

				return nbtList;
			}
			case ((byte) 10): {
				final NBTTagCompound nbtTagComp = (NBTTagCompound) nbtTag;
				final CompoundNbtValue nbtComp = new CompoundNbtValue(new ArrayDeque<>(nbtTagComp.c().size()));

				for(String key : nbtTagComp.c()) {
					final NbtValue<?> nbtValue = wrapNbt(nbtTagComp.get(key));

					if(nbtValue != null)
						nbtComp.getValue().add(new EnchantTag(key, nbtValue));
				}

				return nbtComp;
			}
			case ((byte) 11): {
				return new IntArrayNbtValue(((NBTTagIntArray) nbtTag).d());
			}
		}

		return null;
	}

	/**
	 * Inverse of wrapNbt, switching on the plugin's own type enum. BOOLEAN has no NBT type of its
	 * own: true becomes a byte tag of 1, which wrapNbt later reads back as a ByteNbtValue rather
	 * than a boolean. Types without a case return null, and containers drop children that unwrap
	 * to null.
	 */
	@Override
	public NBTBase unwrapNbt(final NbtValue<?> nbtValue) {
		switch(nbtValue.getType()) {
			case BYTE: {
				return new NBTTagByte(((ByteNbtValue) nbtValue).getValue());
			}
			case SHORT: {
				return new NBTTagShort(((ShortNbtValue) nbtValue).getValue());
			}
			case INTEGER: {
				return new NBTTagInt(((IntNbtValue) nbtValue).getValue());
			}
			case LONG: {
				return new NBTTagLong(((LongNbtValue) nbtValue).getValue());
			}
			case FLOAT: {

				return new NBTTagFloat(((FloatNbtValue) nbtValue).getValue());
			}
			case DOUBLE: {

				return new NBTTagDouble(((DoubleNbtValue) nbtValue).getValue());
			}
			case ARRAY_BYTE: {
				return new NBTTagByteArray(((ByteArrayNbtValue) nbtValue).getValue());
			}
			case STRING: {
				return new NBTTagString(((StringNbtValue) nbtValue).getValue());
			}
			case BOOLEAN: {
				return new NBTTagByte((byte) (((NbtBoolean) nbtValue).getValue() ? 1 : 0));
			}
			case COLLECTION: {
				final NbtList nbtList = (NbtList) nbtValue;
				final NBTTagList nbtTagList = new NBTTagList();

				for(NbtValue<?> nbtValue1 : nbtList.getValue()) {
					final NBTBase nbtBase = unwrapNbt(nbtValue1);

					if(nbtBase != null)
						nbtTagList.add(nbtBase);
				}

				return nbtTagList;
			}
			case COLLECTION_FLAGS: {
				final CompoundNbtValue nbtComp = (CompoundNbtValue) nbtValue;
				final NBTTagCompound nbtTagComp = new NBTTagCompound();

				// The compound is keyed by name, so when two EnchantTags share a key the later one
				// overwrites the earlier.
				for(EnchantTag enchantTag : nbtComp.getValue()) {
					final NBTBase nbtBase = unwrapNbt((NbtValue<?>) enchantTag.getValue());

					if(nbtBase != null)
						nbtTagComp.set(enchantTag.getKey(), nbtBase);
				}

				return nbtTagComp;
			}
			case ARRAY_INTEGER: {

				return new NBTTagIntArray(((IntArrayNbtValue) nbtValue).getValue());
			}
		}

		return null;
	}

	/**
	 * Block coordinates are taken from the location; returns null when no tile entity exists at
	 * that position.
	 */
	@Override
	@Nullable
	public CompoundNbtValue getTileEntityNbt(final Location loc) {
		final TileEntity nmsTile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(nmsTile == null)
			return null;

		final NBTTagCompound nbtTagCompound = new NBTTagCompound();
		nmsTile.save(nbtTagCompound);

		return (CompoundNbtValue) wrapNbt(nbtTagCompound);
	}

	/**
	 * data must be a server NBTTagCompound, such as one produced by unwrapNbt. Nothing happens
	 * when the position has no tile entity.
	 */
	@Override
	public void setTileEntityNbt(final Location loc, final Object data) {
		final TileEntity nmsTile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(nmsTile == null)
			return;

		nmsTile.a((NBTTagCompound) data);
	}

	/**
	 * Creates the entity by the type's registered name and passes the compound to it before
	 * addEntity puts it into the world, so the entity is added with the data already applied.
	 */
	@Override
	public Entity spawnEntityFromNbt(final org.bukkit.World world, final EntityType type, final Object data) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_11_R1.Entity nmsEntity = EntityTypes.a(new MinecraftKey(type.getName()), nmsWorld);

		nmsEntity.f((NBTTagCompound) data);
		nmsWorld.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	/**
	 * Returns the locale string the Spigot player object reports for this client.
	 */
	@Override
	public String getLocale(final Player p) {
		return p.spigot().getLocale();
	}

	/**
	 * The cast requires a tameable animal. The animal's sit goal is swapped for a subclass whose
	 * overridden a() always returns false: the old goal is taken out of the goal selector, and the
	 * new one is added at priority 2.
	 */
	@Override
	public void replaceSitGoal(final Entity entity) {
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit sitGoal = new PathfinderGoalSit(nmsEntity) {

			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			final Field oldGoalField = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit oldGoal = (PathfinderGoalSit) oldGoalField.get(nmsEntity);

			nmsEntity.goalSelector.a(oldGoal);
			nmsEntity.goalSelector.a(2, sitGoal);
			// Writing the new goal into goalSit keeps the field pointing at the goal that is
			// actually registered.
			oldGoalField.set(nmsEntity, sitGoal);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first textures property's value and signature as bytes in the platform's default
	 * charset. Returns null when the profile has no properties at all or no textures property.
	 */
	@Override
	public PlayerProfile getSkinTextures(final Player p) {
		final GameProfile profile = ((CraftPlayer) p).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;

		final Property tex = textures.iterator().next();

		return new PlayerProfile(tex.getValue().getBytes(), tex.getSignature().getBytes());
	}

	/**
	 * Returns null when the player chunk map has no entry for this chunk, or on any failure while
	 * reading it.
	 */
	@Override
	@Nullable
	public List<Player> getChunkPlayers(final org.bukkit.World world, final int x, final int z) {
		try {
			final CraftWorld craftWorld = (CraftWorld) world;
			final PlayerChunk chunk = craftWorld.getHandle().getPlayerChunkMap().getChunk(x, z);

			if(chunk == null)
				return null;

			final List<EntityPlayer> chunkPlayers = (List<EntityPlayer>) chunk.c;
			final List<Player> result = new ArrayList<>(chunkPlayers.size());

			// The player list is copied before iterating, so changes to it during the loop cannot
			// disturb the iteration.
			for(EntityPlayer player : new ArrayList<>(chunkPlayers))
				result.add(player.getBukkitEntity());

			return result;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Captures each attribute's name, base value and modifiers. The modifier's operation number
	 * indexes Operation.values(), so the enum's constants must stay in the server's order.
	 */
	@Override
	public List<AttributeData> getAttributeSnapshots(final Player p) {
		final EntityPlayer handle = ((CraftPlayer) p).getHandle();
		final Collection<AttributeInstance> attrInstances = handle.getAttributeMap().a();
		final List<AttributeData> snapshots = new ArrayList<>(attrInstances.size());

		for(AttributeInstance attrInstance : attrInstances) {
			final String name = attrInstance.getAttribute().getName();
			final double baseVal = attrInstance.b();
			final Collection<AttributeModifier> allModifiers = attrInstance.c();
			final List<AttributeData.Modifier2> modifiers = new ArrayList<>(allModifiers.size());

			for(AttributeModifier modifier : allModifiers)
				modifiers.add(new AttributeData.Modifier2(modifier.a(), modifier.b(), modifier.d(), AttributeData.Modifier2.Operation.values()[modifier.c()]));

			snapshots.add(new AttributeData(name, baseVal, modifiers));
		}

		return snapshots;
	}

	/**
	 * Attributes the player does not have are skipped. For each snapshot the base value is set
	 * first, then the modifier calls run against the same instance.
	 */
	@Override
	public void applyAttributeSnapshots(final Player p, final List<AttributeData> data) {
		final AttributeMapBase attrMap = ((CraftPlayer) p).getHandle().getAttributeMap();

		for(AttributeData attrData : data) {
			final AttributeInstance attrInstance = attrMap.a(attrData.getName());

			if(attrInstance == null)
				continue;

			attrInstance.setValue(attrData.getBaseValue());

			// replace modifiers
			for(AttributeModifier attrModifer : attrInstance.c())
				attrInstance.c(attrModifer);

			// The operation is written back as its ordinal, the inverse of the index lookup in
			// getAttributeSnapshots.
			for(AttributeData.Modifier2 modifier : attrData.getModifiers())
				attrInstance.b(new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal()));
		}
	}

	/**
	 * Saves the whole stack into a fresh compound, not just its tag, so the result has the shape
	 * createItemFromNbt reads back. Returns null when the server copy is null.
	 */
	@Override
	public CompoundNbtValue getItemNbt(final ItemStack is) {
		final net.minecraft.server.v1_11_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);
		final NBTTagCompound handle = new NBTTagCompound();

		return nmsStack != null ?
				(CompoundNbtValue) wrapNbt(nmsStack.save(handle))
				: null;
	}

	/**
	 * Rebuilds the stack through the server ItemStack constructor that reads a saved compound; the
	 * input must have the shape getItemNbt produces.
	 */
	@Override
	public ItemStack createItemFromNbt(final CompoundNbtValue nbtCompound) {
		return CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack((NBTTagCompound) unwrapNbt(nbtCompound)));
	}

	/**
	 * The abilities land in a wrapper compound, and only its "abilities" child is returned.
	 */
	@Override
	public CompoundNbtValue getPlayerAbilitiesNbt(final Player p) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		entityPlayer.abilities.a(compound);

		return ((CompoundNbtValue) wrapNbt(compound)).get("abilities").getAs(CompoundNbtValue.class);
	}

	/**
	 * Wraps the given compound under "abilities" to match the shape read in getPlayerAbilitiesNbt.
	 * updateAbilities then sends the new values to the client.
	 */
	@Override
	public void setPlayerAbilitiesNbt(final Player p, final CompoundNbtValue abilities) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		compound.set("abilities", unwrapNbt(abilities));
		entityPlayer.abilities.b(compound);
		entityPlayer.updateAbilities();
	}

	/**
	 * Plain text of the combat tracker's current death message, without formatting codes.
	 */
	@Override
	public String getDeathMessage(final Player p) {
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		return entityPlayer.combatTracker.getDeathMessage().toPlainText();
	}

	/**
	 * The player is removed from the chunk map and then added back; the order matters, because
	 * adding first would find the player already registered.
	 */
	@Override
	public void refreshPlayerChunks(final Player p) {
		final PlayerChunkMap map = ((CraftPlayer) p).getHandle().x().getPlayerChunkMap();
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();

		map.removePlayer(entityPlayer);
		map.addPlayer(entityPlayer);
	}

	/**
	 * Handles ender chests and any TileEntityLootable at the block; other tile entities and empty
	 * positions are ignored. The lootable branch needs a human, which getInteractingHuman
	 * supplies.
	 */
	@Override
	public void openChest(final org.bukkit.World world, final int x, final int y, final int z) {
		final TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		if(tile instanceof TileEntityEnderChest) {
			((TileEntityEnderChest) tile).a();
		} else if(tile instanceof TileEntityLootable) {
			((TileEntityLootable) tile).startOpen(getInteractingHuman(tile.getWorld()));
		}
	}

	/**
	 * Counterpart of openChest, with the same dispatch by tile entity type and the same choice of
	 * human.
	 */
	@Override
	public void closeChest(final org.bukkit.World world, final int x, final int y, final int z) {
		final TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		if(tile instanceof TileEntityEnderChest) {
			((TileEntityEnderChest) tile).e();
		} else if(tile instanceof TileEntityLootable) {
			((TileEntityLootable) tile).closeContainer(getInteractingHuman(tile.getWorld()));
		}
	}

	/**
	 * Returns the first online player not in spectator mode. With none online, it builds a
	 * throwaway EntityHuman with a random UUID whose spectator check returns false, so the result
	 * is never a spectator.
	 */
	private EntityHuman getInteractingHuman(final net.minecraft.server.v1_11_R1.World world) {
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(p.getGameMode() == GameMode.SPECTATOR)
				continue;

			return ((CraftPlayer) p).getHandle();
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

	/**
	 * The field is static, so it is read with get(null); its value serves as the data watcher key
	 * for the byte set below.
	 */
	@Override
	public void showAllSkinLayers(final Object entityHuman) {
		try {
			// find "bq" field
			final DataWatcherObject objDataItemSkinFlags = (DataWatcherObject) ReflectionUtil.getAccessibleField(EntityHuman.class, "bq").get(null);

			// enable everything
			((EntityHuman) entityHuman).getDataWatcher().set(objDataItemSkinFlags, (byte) 127);
		} catch(IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the value in a sub-compound under getNbtKey() inside the meta's unhandled tags map,
	 * creating that sub-compound on first use, so several keys share one compound. If the existing
	 * entry is not a compound, the cast fails and the error is printed.
	 */
	@Override
	public void setMetaNbtValue(final ItemMeta meta, final String key, final NbtValue<?> nbtValue) {
		try {
			final Map<String, NBTBase> map = getMetaTagMap(meta);

			final NBTTagCompound tagCompound = (NBTTagCompound) map.computeIfAbsent(getNbtKey(), key3 -> new NBTTagCompound());
			tagCompound.set(key, unwrapNbt(nbtValue));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the sub-compound or the key is missing, or on any failure.
	 */
	@Override
	public NbtValue<?> getMetaNbtValue(final ItemMeta meta, final String key) {
		try {
			final Map<String, NBTBase> map = getMetaTagMap(meta);
			final NBTTagCompound tagCompound = (NBTTagCompound) map.get(getNbtKey());

			if(tagCompound == null)
				return null;

			final NBTBase base = tagCompound.get(key);

			if(base == null)
				return null;

			return wrapNbt(base);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The map is read from the meta itself, so a write into it changes the meta directly.
	 */
	private Map<String, NBTBase> getMetaTagMap(final ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	/**
	 * Both entities must be CraftEntity instances and the target must be living; the raw damage
	 * goes to the handle's receive method.
	 */
	@Override
	public void receiveHit(final Entity entity, final Entity damager, final int damage) {
		((EntityLiving) ((CraftEntity) entity).getHandle()).receive(((CraftEntity) damager).getHandle(), damage);
	}

	/**
	 * index selects one of the chunk's 16 vertical sections. A null section counts as empty;
	 * otherwise the private nonEmptyBlockCount decides, so 0 means empty. A reflection failure
	 * yields false.
	 */
	@Override
	public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int index) {
		final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[index];

		if(section == null)
			return true;

		try {
			final Field emptyBlocksField = ChunkSection.class.getDeclaredField("nonEmptyBlockCount");
			emptyBlocksField.setAccessible(true);

			final int amount = emptyBlocksField.getInt(section);

			return amount == 0;

		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Parse errors become InvalidParameterException with the parser's message; a null result gives
	 * an empty CompoundNbtValue.
	 */
	@Override
	public NbtValue<?> parseMojangson(final String json) {
		try {
			final NBTTagCompound tagCompound = MojangsonParser.parse(json);

			return tagCompound != null ?
					wrapNbt(tagCompound)
					: new CompoundNbtValue();
		} catch(MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Works on a server copy and returns a mirror of it, leaving is untouched. When the copy
	 * already has a tag, the parsed compound is passed into that tag; otherwise it becomes the
	 * tag. A null parse returns is itself.
	 */
	@Override
	public ItemStack mergeItemNbt(final ItemStack is, final String json) {
		try {
			final net.minecraft.server.v1_11_R1.ItemStack stack = CraftItemStack.asNMSCopy(is);
			final NBTTagCompound tagCompound = MojangsonParser.parse(json);

			if(tagCompound == null)
				return is;

			if(stack.getTag() != null)
				stack.getTag().a(tagCompound);
			else
				stack.setTag(tagCompound);

			return CraftItemStack.asCraftMirror(stack);
		} catch(MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Renders only the item's tag, not its id or count; returns null for an item without a tag.
	 */
	@Override
	public String getItemNbtString(final ItemStack is) {
		final net.minecraft.server.v1_11_R1.ItemStack stack = CraftItemStack.asNMSCopy(is);

		return stack == null || stack.getTag() == null ?
				null
				: nbtToString(stack.getTag());
	}

	@Override
	public String getNbtString(final CompoundNbtValue nbtValue) {
		final NBTBase base = unwrapNbt(nbtValue);

		return base != null ?
				nbtToString(base)
				: null;
	}

	/**
	 * Renders lists, compounds and byte arrays directly and recurses into nested ones, so the same
	 * rules apply at every depth; any other tag uses its own toString. Compounds become key:value
	 * pairs with unquoted keys, and bytes get a b suffix, so bytes 1 and -2 give [1b,-2b].
	 */
	private String nbtToString(final NBTBase base) {
		if(base.getTypeId() == 9) {
			final NBTTagList tagList = (NBTTagList) base;
			final StringBuilder sb = new StringBuilder("[");

			for(int i = 0; i < tagList.size(); i++) {
				if(i != 0)
					sb.append(',');
				sb.append(nbtToString(tagList.h(i)));
			}

			return sb.append(']').toString();

		} else if(base.getTypeId() == 10) {
			final NBTTagCompound tagCompound = (NBTTagCompound) base;
			final StringBuilder sb = new StringBuilder("{");

			int i = 0;

			for(String key : tagCompound.c()) {
				sb.append(key).append(":").append(nbtToString(tagCompound.get(key)));

				// ++i compared with the key count puts a comma after every entry except the last;
				// for keys a and b this gives {a:…,b:…}.
				if(++i != tagCompound.c().size())
					sb.append(",");
			}

			return sb.append('}').toString();

		} else if(base.getTypeId() == 7) {
			final NBTTagByteArray tagByteArray = (NBTTagByteArray) base;
			final StringBuilder sb = new StringBuilder("[");

			int i = 0;

			for(byte b : tagByteArray.c()) {
				sb.append(b + "b");

				if(++i != tagByteArray.c().length)
					sb.append(",");
			}

			return sb.append("]").toString();
		}

		return base.toString();
	}

	/**
	 * Normalizes the velocity and sets the fireball's dir fields to speed * 0.1 along it; the
	 * factor 10 cancels in the division. Example: velocity (3, 0, 4) gives d3 = 50, and speed 1
	 * gives dirX = 0.06, dirY = 0, dirZ = 0.08. A zero vector makes d3 zero and every component
	 * NaN.
	 */
	@Override
	public void setFireballDirection(final Entity entity, final Vector velocity, final double speed) {
		final EntityFireball fireball = ((CraftFireball) entity).getHandle();

		final double d0 = velocity.getX() * 10.0D;
		final double d1 = velocity.getY() * 10.0D;
		final double d2 = velocity.getZ() * 10.0D;
		final double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

		fireball.dirX = d0 / d3 * speed * 0.1D;
		fireball.dirY = d1 / d3 * speed * 0.1D;
		fireball.dirZ = d2 / d3 * speed * 0.1D;
	}

	/**
	 * Replaces the MOTD value held by the running server.
	 */
	@Override
	public void setMotd4(final String motd) {
		MinecraftServer.getServer().setMotd(motd);
	}

	/**
	 * Computes the damage of the held item against an undefined creature type. f is read from the
	 * handle with 0.5; base damage scales by 0.2 + 0.8·f², and the enchantment bonus scales
	 * linearly with f. Example: attack attribute 7 with no enchantments gives 7 at f = 1 and 7 *
	 * 0.4 = 2.8 at f = 0.5. When both parts are zero or below, the result is 0.
	 */
	@Override
	public float getAttackDamage(final Player p) {
		final EntityPlayer nmsEntity = ((CraftPlayer) p).getHandle();
		final net.minecraft.server.v1_11_R1.ItemStack stack = nmsEntity.getItemInMainHand();

		float f1, f2;
		final float f = nmsEntity.o(0.5F);

		f1 = (float) nmsEntity.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		f2 = EnchantmentManager.a(stack, EnumMonsterType.UNDEFINED);

		float damage = f1 * (0.2F + f * f * 0.8F);
		f2 *= f;

		if(damage <= 0.0F && f2 <= 0.0F)
			return 0;

		// When f exceeds 0.9 and the player is falling, off the ground, not in water, not blind,
		// not riding, not sprinting and m_() is false, base damage is multiplied by 1.5, so 7
		// becomes 10.5.
		final boolean flag = f > 0.9F;
		final boolean flag2 = flag
			&& nmsEntity.fallDistance > 0.0F
			&& !nmsEntity.onGround
			&& !nmsEntity.m_()
			&& !nmsEntity.isInWater()
			&& !nmsEntity.hasEffect(MobEffects.BLINDNESS)
			&& !nmsEntity.isPassenger();

		if(flag2 && !nmsEntity.isSprinting())
			damage *= 1.5F;

		return damage + f2;
	}

	/**
	 * Returns null when no entity with that id exists in this world.
	 */
	@Override
	@Nullable
	public Entity getEntityById(final org.bukkit.World world, final int id) {
		final net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(id);
		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	/**
	 * Builds one packet per map entry, in the map's iteration order. Slot ids go through
	 * getInternalIdV9 and EnumItemSlot.valueOf, so an unknown name throws
	 * IllegalArgumentException.
	 */
	@Override
	public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> map) {
		final Object[] packets = new Object[map.size()];
		int i = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry : map.entrySet()) {
			final HologramEquipment.Slot slot = entry.getKey();
			final ItemStack is = entry.getValue();

			final PacketPlayOutEntityEquipment packet =
					new PacketPlayOutEntityEquipment(
							entityId,
							EnumItemSlot.valueOf(slot.getInternalIdV9()),
							CraftItemStack.asNMSCopy(is)
					);

			packets[i++] = packet;
		}

		return packets;
	}

	/**
	 * First runs a square test on X and Z: the player must be within (viewDistance - 1) * 16
	 * blocks on each axis, so view distance 10 allows 144. Then the chunk map's a method decides
	 * for the target chunk. The chunk is the truncated coordinate shifted right by 4: x = 37 gives
	 * chunk 2, and x = -5.5 gives -5 and chunk -1. Neither y nor the entity type is used.
	 */
	@Override
	public boolean isWithinViewDistance(final Player p, final org.bukkit.World world, final EntityType et, final double x, final double y, final double z) {
		final int chunkX = ((int) x) >> 4;
		final int chunkZ = ((int) z) >> 4;

		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final int distance = ((worldServer.spigotConfig.viewDistance - 1) * 16);

		final double distanceX = entityPlayer.locX - x;
		final double distanceZ = entityPlayer.locZ - z;
		boolean viewable = distanceX >= -distance && distanceX <= distance && distanceZ >= -distance && distanceZ <= distance;

		if(!viewable)
			return false;

		return worldServer.getPlayerChunkMap().a(entityPlayer, chunkX, chunkZ);
	}

	/**
	 * Recomputes main-hand attack damage from the item's own modifiers, starting from a base of 1.
	 * Operation 0 amounts are added to the base, operation 1 adds that sum times its amount, and
	 * operation 2 multiplies by 1 + amount. The result passes through the attribute's a method,
	 * then the enchantment bonus is added. Example: +6 at operation 0 gives 7, and a further 0.5
	 * at operation 2 gives 10.5. Items with no modifiers give 1 plus the enchantment bonus.
	 */
	@Override
	public double getItemDamage(final ItemStack itemStack) {
		final net.minecraft.server.v1_11_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(itemStack);

		final Collection<AttributeModifier> modifiers = nmsStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		double damage = 1.0;

		if(!modifiers.isEmpty()) {
			double damage2 = 1.0;

			for(AttributeModifier modifier : modifiers)
				if(modifier.c() == 0) damage2 += modifier.d();

			double damage3 = damage2;

			for(AttributeModifier modifier : modifiers)
				if(modifier.c() == 1) damage3 += damage2 * modifier.d();

			for(AttributeModifier modifier : modifiers)
				if(modifier.c() == 2) damage3 *= 1.0 + modifier.d();

			damage = GenericAttributes.ATTACK_DAMAGE.a(damage3);
		}

		return damage + EnchantmentManager.a(nmsStack, EnumMonsterType.UNDEFINED);
	}

	/**
	 * Puts the command straight into SimpleCommandMap's private knownCommands map under the exact
	 * name, replacing any command already stored there. No prefixed or alias entries are added.
	 */
	@Override
	public void registerCommand(final String name, final Command command) {
		final CraftServer server = (CraftServer) Bukkit.getServer();
		final SimpleCommandMap commandMap = server.getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		knownCommands.put(name, command);
	}

	@Override
	public HelpMap wrapHelpMap(final HelpMap original, final Runnable callback) {
		// original must be a SimpleHelpMap, or this cast throws ClassCastException.
		final SimpleHelpMap parent = (SimpleHelpMap) original;

		// The new map first builds its own general topics and then runs the callback.
		// Any Throwable from the callback is printed so topic setup still returns normally.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				// initialize the default topics
				super.initializeGeneralTopics();

				try {
					callback.run();
				} catch(Throwable e) {
					// ensure that we catch all errors
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Replaces CraftServer's private helpMap field with the given map; failures are printed and
	 * the old map stays.
	 */
	@Override
	public void setHelpMap(final HelpMap helpMap) {
		try {
			final Field helpMapField = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");
			helpMapField.set(Bukkit.getServer(), helpMap);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates an entity handle by the type's registered name without adding it to any world; the
	 * caller receives it as a plain Object.
	 */
	@Override
	public Object createEntityHandle(final EntityType entityType, final org.bukkit.World world) {
		return EntityTypes.a(new MinecraftKey(entityType.getName()), ((CraftWorld) world).getHandle());
	}

	/**
	 * Invokes the handle's bW method reflectively and looks the returned SoundEffect up in
	 * SoundEffect.a, so the result is its key as text. Returns null when no sound is returned or
	 * reflection fails.
	 */
	@Override
	@Nullable
	public String getHurtSound(final Entity entity) {
		final EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method method = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "bW");

			// invoke
			final SoundEffect sound = (SoundEffect) method.invoke(handle);

			if(sound == null)
				return null;

			// get resource name
			final Object minecraftKey = SoundEffect.a.b(sound);
			return minecraftKey.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same path as getHurtSound, but invoking bX.
	 */
	@Override
	@Nullable
	public String getDeathSound(final Entity entity) {
		final EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method method = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "bX");

			// invoke
			final SoundEffect sound = (SoundEffect) method.invoke(handle);

			if(sound == null)
				return null;

			// get resource name
			final Object minecraftKey = SoundEffect.a.b(sound);
			return minecraftKey.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Turns a resource key into a Bukkit Sound constant name: upper-cased, namespace dropped, dots
	 * to underscores, so "minecraft:entity.player.hurt" becomes ENTITY_PLAYER_HURT. Returns null
	 * when no constant has that name.
	 */
	@Override
	@Nullable
	public Sound getSoundByName(final String resourceName) {
		final String name = resourceName.toUpperCase().replaceFirst("MINECRAFT:", "");

		try {
			return Sound.valueOf(name.replace(".", "_"));
		} catch(IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public float getEntityWidth(final Entity entity) {
		return ((CraftEntity) entity).getHandle().width;
	}

	/**
	 * The handle's length field is returned as the height.
	 */
	@Override
	public float getEntityHeight(final Entity entity) {
		return ((CraftEntity) entity).getHandle().length;
	}

	/**
	 * Scans the world's private nextTickList and removes the first entry whose position matches x,
	 * y and z, also removing it from nextTickListHash so the two collections stay in step. Returns
	 * true only when an entry was removed; any further entries at that block remain.
	 */
	@Override
	public boolean removeScheduledTick(final org.bukkit.World world, final int x, final int y, final int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try {
			final Iterator<NextTickListEntry> it =
					((Iterable<NextTickListEntry>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickList")
						.get(nmsWorld))
						.iterator();

			while(it.hasNext()) {
				final NextTickListEntry next = it.next();

				if(next.a.getX() == x
						&& next.a.getY() == y
						&& next.a.getZ() == z) {

					// Removing through the iterator keeps the scan valid while the list changes.
					it.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickListHash").get(nmsWorld)).remove(next);
					return true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
