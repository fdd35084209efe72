/*
 * Carries out the adapter's server-specific operations for the v1_9_R1 internals by casting Bukkit
 * objects to their CraftBukkit classes and calling the underlying server objects directly. Most
 * methods are independent one-shot calls that either change server state or build packets and send
 * them straight to a player's connection. Data crosses between the server's own NBT classes and
 * the plugin's NbtBase tree through the private nbtToTag and the public unwrapNbtTag. The wrap,
 * item-tag, abilities and Mojangson methods all build on that pair. Several members reach private
 * fields or methods by name through ReflectionUtil or java.lang.reflect, and most of those print
 * the stack trace instead of throwing. The class has no fields, so no state is shared between
 * calls.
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
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_9_R1.AttributeInstance;
import net.minecraft.server.v1_9_R1.AttributeMapBase;
import net.minecraft.server.v1_9_R1.AttributeModifier;
import net.minecraft.server.v1_9_R1.BlockChest;
import net.minecraft.server.v1_9_R1.BlockPosition;
import net.minecraft.server.v1_9_R1.Blocks;
import net.minecraft.server.v1_9_R1.ChatComponentText;
import net.minecraft.server.v1_9_R1.ChatMessage;
import net.minecraft.server.v1_9_R1.ChunkSection;
import net.minecraft.server.v1_9_R1.ContainerAnvil;
import net.minecraft.server.v1_9_R1.DamageSource;
import net.minecraft.server.v1_9_R1.DataWatcherObject;
import net.minecraft.server.v1_9_R1.DedicatedServer;
import net.minecraft.server.v1_9_R1.EnchantmentManager;
import net.minecraft.server.v1_9_R1.EntityFireball;
import net.minecraft.server.v1_9_R1.EntityHuman;
import net.minecraft.server.v1_9_R1.EntityInsentient;
import net.minecraft.server.v1_9_R1.EntityLiving;
import net.minecraft.server.v1_9_R1.EntityPlayer;
import net.minecraft.server.v1_9_R1.EntityTameableAnimal;
import net.minecraft.server.v1_9_R1.EntityTypes;
import net.minecraft.server.v1_9_R1.EnumItemSlot;
import net.minecraft.server.v1_9_R1.EnumMonsterType;
import net.minecraft.server.v1_9_R1.GenericAttributes;
import net.minecraft.server.v1_9_R1.IChatBaseComponent;
import net.minecraft.server.v1_9_R1.IMerchant;
import net.minecraft.server.v1_9_R1.MerchantRecipe;
import net.minecraft.server.v1_9_R1.MerchantRecipeList;
import net.minecraft.server.v1_9_R1.MinecraftServer;
import net.minecraft.server.v1_9_R1.MobEffects;
import net.minecraft.server.v1_9_R1.MojangsonParseException;
import net.minecraft.server.v1_9_R1.MojangsonParser;
import net.minecraft.server.v1_9_R1.NBTBase;
import net.minecraft.server.v1_9_R1.NBTTagByte;
import net.minecraft.server.v1_9_R1.NBTTagByteArray;
import net.minecraft.server.v1_9_R1.NBTTagCompound;
import net.minecraft.server.v1_9_R1.NBTTagDouble;
import net.minecraft.server.v1_9_R1.NBTTagFloat;
import net.minecraft.server.v1_9_R1.NBTTagInt;
import net.minecraft.server.v1_9_R1.NBTTagIntArray;
import net.minecraft.server.v1_9_R1.NBTTagList;
import net.minecraft.server.v1_9_R1.NBTTagLong;
import net.minecraft.server.v1_9_R1.NBTTagShort;
import net.minecraft.server.v1_9_R1.NBTTagString;
import net.minecraft.server.v1_9_R1.NextTickListEntry;
import net.minecraft.server.v1_9_R1.Packet;
import net.minecraft.server.v1_9_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_9_R1.PacketPlayOutChat;
import net.minecraft.server.v1_9_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_9_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_9_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_9_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_9_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_9_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_9_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_9_R1.PathEntity;
import net.minecraft.server.v1_9_R1.PathfinderGoalSit;
import net.minecraft.server.v1_9_R1.PlayerChunk;
import net.minecraft.server.v1_9_R1.PlayerChunkMap;
import net.minecraft.server.v1_9_R1.ScoreboardTeam;
import net.minecraft.server.v1_9_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_9_R1.SoundEffect;
import net.minecraft.server.v1_9_R1.TileEntity;
import net.minecraft.server.v1_9_R1.TileEntityChest;
import net.minecraft.server.v1_9_R1.TileEntityEnderChest;
import net.minecraft.server.v1_9_R1.TileEntitySkull;
import net.minecraft.server.v1_9_R1.WorldServer;
import net.minecraft.server.v1_9_R1.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_9_R1.CraftServer;
import org.bukkit.craftbukkit.v1_9_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_9_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_9_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_9_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_9_R1.inventory.CraftItemStack;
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
 * Adapter for v1_9_R1 servers.
 */
public class NmsVersionAdapter3 extends NmsAdapter7 {

	/**
	 * The version number is only handed to NmsAdapter7; nothing here reads it.
	 */
	public NmsVersionAdapter3(int version){
		super(version);
	}

	// Instance methods

	public void setEntityNbtFlag(final Entity entity, final String key, final boolean value){
		// get the NMS entity
		final net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		// get the current NBT map
		final NBTTagCompound tag = new NBTTagCompound();

		// The compound is filled from the entity before the flag is changed, so the compound
		// handed back to f carries the entity's other keys as well as this one. The flag is stored
		// as an int 1 or 0, not as a byte.
		nmsEntity.c(tag); // read

		// apply the change
		if(value)
			tag.setInt(key, 1);
		else
			tag.setInt(key, 0);

		// now export it to the entity
		nmsEntity.f(tag); // write
	}

	/**
	 * The respawn client command is passed to the player's connection as an incoming packet
	 * through a, as if the client had sent it.
	 */
	@Override
	public void refreshInventory(final Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The handle must be an EntityInsentient; a player or other non-insentient entity makes the
	 * cast throw ClassCastException.
	 */
	@Override
	public void setFollowRange(Entity entity, double range){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
	}

	/**
	 * The stored attribute value is twice the argument, so 0.25 becomes 0.5 and 0.3 becomes 0.6.
	 */
	@Override
	public void setMovementSpeed(Entity entity, double speed){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed * 2);
	}

	/**
	 * The entity is not moved directly. Its navigation is given a path to follow at speed 1, and a
	 * null location passes a null path to the navigation instead.
	 */
	@Override
	public void teleportEntity(Entity entity, Location location){
		final EntityInsentient nms = (EntityInsentient) ((CraftEntity) entity).getHandle();

		if(location == null)
			nms.getNavigation().a((PathEntity) null, 1);
		else {
			// The path is worked out from the exact double coordinates of the location; yaw, pitch
			// and world are not used.
			final PathEntity path = nms.getNavigation().a(location.getX(), location.getY(), location.getZ());

			nms.getNavigation().a(path, 1);
		}
	}

	/**
	 * A null item is returned as null and a book and quill is returned as the same instance,
	 * untouched. Every other item is handled through an NMS copy of a clone, so the caller's stack
	 * is left alone.
	 */
	@Override
	public ItemStack clearAttributeModifiers(ItemStack item){
		if(item == null)
			return item;
		else if(item.getType() == Material.BOOK_AND_QUILL)
			return item;

		net.minecraft.server.v1_9_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item.clone());
		NBTTagCompound tag;

		// In both branches the item ends up holding a compound, so the list can be stored in it
		// below.
		if(!nmsCopy.hasTag()){
			tag = new NBTTagCompound();

			nmsCopy.setTag(tag);
		} else
			tag = nmsCopy.getTag();

		// The key is kept but set to an empty list, which replaces any modifiers the item had.
		tag.set("AttributeModifiers", new NBTTagList());

		nmsCopy.setTag(tag);

		// the Bukkit instance
		return CraftItemStack.asCraftMirror(nmsCopy);
	}

	/**
	 * Any other keys in the item's tag stay as they were, but EntityTag is replaced as a whole by
	 * a compound that holds only the id.
	 */
	@Override
	public ItemStack setSpawnEggType(ItemStack egg, EntityType type){
		// Check for the NBT tag
		net.minecraft.server.v1_9_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(egg);
		NBTTagCompound tag = nmsCopy.getTag();

		if(tag == null)
			tag = new NBTTagCompound();

		// Apply the new entity type
		NBTTagCompound sub = new NBTTagCompound();

		// The id is the entity type's registered name. For example, ZOMBIE gives "Zombie" and
		// PIG_ZOMBIE gives "PigZombie".
		sub.setString("id", type.getName());

		tag.set("EntityTag", sub);

		// Export everything back
		nmsCopy.setTag(tag);

		// The result is a new Bukkit stack built from the changed NMS stack through asBukkitCopy.
		egg = CraftItemStack.asBukkitCopy(nmsCopy);

		return egg;
	}

	/**
	 * Null is returned when the item has no tag, when the tag has no EntityTag, or when no entity
	 * type matches the id.
	 */
	@Override
	public EntityType getSpawnEggType(ItemStack egg){
		net.minecraft.server.v1_9_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(egg);
		NBTTagCompound tag = nmsCopy.getTag();

		if(tag != null){
			// EntityTag is cast straight to a compound, so a tag of another type under that key
			// throws ClassCastException.
			tag = (NBTTagCompound) tag.get("EntityTag");

			if(tag == null)
				return null;

			// Any "minecraft:" prefix is removed before the lookup, so "minecraft:Zombie" is
			// searched as "Zombie".
			String id = tag.getString("id");

			if(id != null)
				return findEntityType(id.replace("minecraft:", ""));
		}

		return null;
	}

	/**
	 * Enum names and registered names are matched ignoring case by a linear scan; null when nothing matches.
	 */
	private EntityType findEntityType(String id){
		// Both sides ignore case, so "pig_zombie" matches the enum name PIG_ZOMBIE and "PigZombie"
		// matches the registered name. The first constant in EntityType.values() order that
		// matches wins.
		if(id == null)
			return null;

		// Check for a matching entity type
		for(EntityType type : EntityType.values())
			if(type.name().equalsIgnoreCase(id) || id.equalsIgnoreCase(type.getName()))
				return type;

		return null;
	}

	@Override
	public void sendWorldTimePacket(Player player, long tick){
		// The first value is the player's current getPlayerTime and the second is the given tick.
		// Only this one player receives the packet.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), tick, true);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The type and value are sent unchanged in a game state change packet to this one player.
	 */
	@Override
	public void playLevelSound(Player player, int type, float p){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(type, p));
	}

	@Override
	public void sendTeamTabs(final Collection<Player> except, final Collection<Player> players, final ChatColor color){
		// The team colour is always sent to players, even when except is empty and the method
		// returns right after.
		sendTeamColor(players, color);

		if(except.isEmpty())
			return;

		// The packet is filled field by field through reflection. The name comes from
		// getTeamColorKey, c holds the colour code, h holds the display names of except with all
		// colours stripped, and i is 0. It is then sent to each player in players.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamColorKey(color));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString());
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatColorUtil.stripColorsAll(ParseUtil.getDisplayNames(except))); // add the entities
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player pl : players)
			((CraftPlayer) pl).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void updateTeam(final Collection<Player> add, final Collection<Player> remove){
		// resetTeam runs on the removed players before the packet is built, and it runs even when
		// add is empty.
		resetTeam(remove);

		if(add.isEmpty())
			return;

		// create a dummy team
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// The team is named by getPlayerKey, its name tag visibility is NEVER, and it lists the
		// stripped display names of the add players. The loop below sends it to each player in
		// remove.
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getPlayerKey());
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatColorUtil.stripColorsAll(ParseUtil.getDisplayNames(add)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player player : remove)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setTeamName(Collection<Player> players, String name){
		// Only the name and the i field are set here, with i at 1, and no member names are given.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, name);
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player pl : players)
			((CraftPlayer) pl).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void damageFromPlayer(Entity entity, Player dealer, float amount){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) dealer).getHandle()), amount);
	}

	@Override
	public void damageEntity2(Entity entity, float amount){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.STUCK, amount);
	}

	/**
	 * Game state change 3 is sent with the level as its float value, and it goes only to this
	 * player.
	 */
	@Override
	public void setLevel(Player player, int level){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}

	@Override
	public void sendListPackets(Player player, List<Player> list, int gameMode){
		// The info packet describes player alone and is sent to everyone in list.
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		List<EntityPlayer> nmsList = new ArrayList<>();

		for(Player pl : list)
			nmsList.add(((CraftPlayer) pl).getHandle());

		// The packet is built with an empty player list, and its private b list is then swapped
		// for data holding one entry.
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new ArrayList<>());
		List<PacketPlayOutPlayerInfo.PlayerInfoData> data = new ArrayList<>();
		Class<?> cls = PacketPlayOutPlayerInfo.class;

		try {
			// The first public constructor is used. It receives null first, then the profile,
			// ping, the game mode looked up by id, and the player list name.
			data.add((PacketPlayOutPlayerInfo.PlayerInfoData) PacketPlayOutPlayerInfo.PlayerInfoData.class.getConstructors()[0].newInstance(
					null,
					nmsPlayer.getProfile(),
					nmsPlayer.ping,
					WorldSettings.EnumGamemode.getById(gameMode),
					nmsPlayer.getPlayerListName()));
		} catch(SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1){
			// When construction fails, the trace is printed and the packet is still sent with an
			// empty data list.
			e1.printStackTrace();
		}
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(cls, "b"), packet, data);

		for(EntityPlayer nms : nmsList)
			nms.playerConnection.sendPacket(packet);
	}

	@Override
	public void openVillagerGui(VillagerGUI gui, Player player){
		// Each offer becomes one recipe with the two prices and result as NMS copies, and the last
		// two arguments are 0 and Integer.MAX_VALUE.
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList list = new MerchantRecipeList();

		for(VillagerOffer offer : gui.getOffers())
			list.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0, Integer.MAX_VALUE));

		p.openTrade(new IMerchant(){
			public void setTradingPlayer(EntityHuman human){ }

			public EntityHuman t_(){
				return p;
			}

			public MerchantRecipeList getOffers(EntityHuman human){
				return list;
			}

			public void a(MerchantRecipe recipe){ }

			public void a(net.minecraft.server.v1_9_R1.ItemStack stack){ }

			public IChatBaseComponent getScoreboardDisplayName(){
				// The title passes through getPlayerDisplayName with a null team before it becomes
				// the window's chat component.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}
		});
	}

	@Override
	public Inventory createAnvilInventory(final AnvilGUI gui, final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The container is built at block position 0, 0, 0 for this player. Both overrides replace
		// the parent's behaviour: a answers true for any human and b does nothing.
		final ContainerAnvil container = new ContainerAnvil(entityPlayer.inventory, entityPlayer.world, new BlockPosition(0, 0, 0), entityPlayer){
			public boolean a(EntityHuman entityhuman){ // canUseBlock
				return true;
			}

			public void b(EntityHuman human){ }
		};
		// The Bukkit top inventory of this container is both filled here and returned to the
		// caller.
		final Inventory inventory = container.getBukkitView().getTopInventory();

		// add the default message to the paper item
		inventory.setItem(0, ItemParser.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// send the anvil to the player
		final int ID = entityPlayer.nextContainerCounter();
		// The window type is fixed as "minecraft:anvil", and its title is a translatable message
		// keyed by the anvil block's name plus ".name".
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
				ID,
				"minecraft:anvil",
				new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

		entityPlayer.playerConnection.sendPacket(packet);
		// The container becomes the player's active container only after the open packet is sent.
		entityPlayer.activeContainer = container;

		// The container takes the same ID the open packet used before the player is added as a
		// slot listener, so later slot updates refer to the window the client opened.
		container.windowId = ID;
		container.addSlotListener(entityPlayer);

		return inventory;
	}

	@Override
	public void sendTitle(String title, String subtitle, Player player, int duration, int in, int out){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(in, duration, out));
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
				PacketPlayOutTitle.EnumTitleAction.SUBTITLE,
				IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(subtitle) + "\"}")));
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
				PacketPlayOutTitle.EnumTitleAction.TITLE,
				IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(title) + "\"}")));
	}

	// escapes the text so that it stays within a JSON string literal
	private static String escapeJson(String text){
		// Null stays null. The caller's concatenation then turns it into the text null inside the
		// JSON.
		if(text == null)
			return null;

		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example a"b\ becomes a\"b\\. Other characters such as
		// newlines are left as they are.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public String formatMessage(String message){
		// The message is used as a key into the dedicated server's properties, and the stored
		// value comes back. Properties.getProperty gives null when the key is absent. The server
		// must be a DedicatedServer or the cast throws.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(message);
	}

	@Override
	public void setEntitySilent(Entity entity, boolean silent){
		((CraftEntity) entity).getHandle().b(silent);
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location loc){
		// Players and other entities take separate paths. The flag aroundTheWorld means "same
		// world" in the player branch and "different world" in the entity branch.
		if(entity instanceof CraftPlayer){
			// for players
			EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();
			boolean aroundTheWorld = entity.getWorld().equals(loc.getWorld());

			// Same world uses the connection's teleport; otherwise the player is moved through the
			// server's moveToWorld into the target world's dimension.
			if(aroundTheWorld)
				nmsPlayer.playerConnection.teleport(loc);
			else {
				CraftServer bukkitServer = (CraftServer) Bukkit.getServer();
				WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

				bukkitServer.getHandle().moveToWorld(nmsPlayer, nmsWorld.dimension, true, loc, true);
			}
		} else {
			// for entities
			net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
			boolean aroundTheWorld = !loc.getWorld().equals(entity.getWorld());

			// Across worlds teleportTo is called with false; in the same world the position and
			// rotation are written directly through setLocation.
			if(aroundTheWorld)
				nmsEntity.teleportTo(loc, false);
			else
				nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		}
	}

	@Override
	public void sendActionBar(Player player, String message){
		// The message is escaped the same way as titles and sent as a chat packet of type 2.
		IChatBaseComponent comp = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + escapeJson(message) + "\"}");
		PacketPlayOutChat chat = new PacketPlayOutChat(comp, (byte) 2);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(chat);
	}

	@Override
	public void sendPacket(Player player, Object packet){
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// packet must be a v1_9_R1 Packet; anything else throws ClassCastException.
		nmsPlayer.playerConnection.sendPacket((Packet) packet);
	}

	@Override
	public void setSkullOwner(Skull skull, String data){
		CraftSkull craftSkull = (CraftSkull) skull;
		// The profile gets a random UUID and a null name, and carries only a textures property
		// holding the given data with a null signature.
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", data, null));

		craftSkull.setSkullType(SkullType.PLAYER);
		// The skull type is set to PLAYER before the private profile field of the CraftSkull state
		// is replaced through reflection.
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	@Override
	@Nullable
	public String getSkullOwner(Skull skull){
		Block block = skull.getBlock();
		// The owner is read from the tile entity at the skull's block position in the world, not
		// from the Skull state object, and that tile entity is cast to TileEntitySkull.
		TileEntitySkull tileEntity = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		GameProfile profile = tileEntity.getGameProfile();

		if(profile == null)
			return null;

		// Null comes back when there is no profile or no textures property; otherwise the value of
		// the first textures property.
		Collection<Property> c = profile.getProperties().get("textures");

		if(c.size() < 1)
			return null;
		else
			return c.iterator().next().getValue();
	}

	@Override
	public void setSkullMetaOwner(SkullMeta meta, String data){
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		// Unlike setSkullOwner, this property is built without a signature argument.
		profile.getProperties().put("textures", new Property("textures", data));

		try {
			// getDeclaredField searches only the meta's runtime class, not its superclasses. A
			// failure prints the trace and leaves the meta unchanged.
			Field profileField = ((Object) meta).getClass().getDeclaredField("profile");

			profileField.setAccessible(true);
			profileField.set(meta, profile);
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaOwner(SkullMeta meta){
		GameProfile profile = null;

		try {
			Field profileField = ((Object) meta).getClass().getDeclaredField("profile");

			profileField.setAccessible(true);

			// The profile is read from the same private field that setSkullMetaOwner writes, so
			// the two form a pair.
			profile = (GameProfile) profileField.get(meta);

			if(profile == null)
				return null;

			Collection<Property> c = profile.getProperties().get("textures");

			if(c.size() < 1)
				return null;
			else
				return c.iterator().next().getValue();
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		// Reached only after a reflection failure.
		return null;
	}

	@Override
	public NbtCompound wrapEntity(Entity entity){
		NBTTagCompound compound = new NBTTagCompound();

		((CraftEntity) entity).getHandle().e(compound);

		// The entity's data is written into the empty compound through e, and the result is then
		// turned into the plugin's tree.
		return (NbtCompound) nbtToTag(compound);
	}

	private NbtBase<?> nbtToTag(NBTBase base){
		// Each numbered case casts to the tag class listed beside it. Ids without a case return
		// null, and lists and compounds leave those null children out; a list of three with one
		// unknown element comes back with two.
		switch(base.getTypeId()){
			case 1:
				return new ByteNbtValue(((NBTTagByte) base).f());
			case 2:
				return new ShortNbtValue(((NBTTagShort) base).e());
			case 3:
				return new NbtInt(((NBTTagInt) base).d());
			case 4:
				return new LongNbtValue(((NBTTagLong) base).c());
			case 5:
				return new FloatNbtValue(((NBTTagFloat) base).h());
			case 6:
				return new DoubleNbtValue(((NBTTagDouble) base).g());
			case 7:
				return new ByteArrayNbtValue(((NBTTagByteArray) base).c());
			case 8:
				return new NbtString(((NBTTagString) base).a_());
			case 9:
				NBTTagList list = (NBTTagList) base;
				// The list is sized ahead to the NMS list's length, and elements keep their index
				// order.
				NbtList jsonList = new NbtList(new ArrayList<NbtBase<?>>(list.size()));

				for(int i = 0; i < list.size(); i++){
					NbtBase<?> tag = nbtToTag(list.h(i));

					if(tag != null)
						jsonList.getValue().add(tag);
				}

				return jsonList;
			case 10:
				NBTTagCompound struct = (NBTTagCompound) base;
				// Entries follow the iteration order of the compound's key set c, since an
				// ArrayDeque keeps insertion order.
				NbtCompound jsonStruct = new NbtCompound(new ArrayDeque<>(struct.c().size()));

				for(String key : struct.c()){
					NbtBase<?> tag = nbtToTag(struct.get(key));

					if(tag != null)
						jsonStruct.getValue().add(new NbtEntry(key, tag));
				}

				return jsonStruct;
			case 11:
				return new IntArrayNbtValue(((NBTTagIntArray) base).c());
			default:
				return null;
		}
	}

	@Override
	public NBTBase unwrapNbtTag(NbtBase<?> base){
		// This is the reverse of nbtToTag, applied recursively to list and compound children.
		// Types without a case return null, and null children are skipped. A null base throws
		// NullPointerException.
		switch(base.getType()){
			case BYTE:
				return new NBTTagByte(((ByteNbtValue) base).getValue());
			case SHORT:
				return new NBTTagShort(((ShortNbtValue) base).getValue());
			case INTEGER:
				return new NBTTagInt(((NbtInt) base).getValue());
			case LONG:
				return new NBTTagLong(((LongNbtValue) base).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatNbtValue) base).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleNbtValue) base).getValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayNbtValue) base).getValue());
			case STRING:
				return new NBTTagString(((NbtString) base).getValue());
			// A boolean becomes byte 1 or 0, so a round trip through nbtToTag returns a
			// ByteNbtValue rather than an NbtBoolean.
			case BOOLEAN:
				return new NBTTagByte((byte) (((NbtBoolean) base).getValue() ? 1 : 0));
			case COLLECTION:
				NbtList list = (NbtList) base;
				NBTTagList jsonList = new NBTTagList();

				for(NbtBase<?> entry : list.getValue()){
					NBTBase tag = unwrapNbtTag(entry);

					if(tag != null)
						jsonList.add(tag);
				}

				return jsonList;
			case COLLECTION_FLAGS:
				NbtCompound struct = (NbtCompound) base;
				NBTTagCompound jsonStruct = new NBTTagCompound();

				for(NbtEntry entry : struct.getValue()){
					NBTBase tag = unwrapNbtTag((NbtBase<?>) entry.getTagValue());

					if(tag != null)
						jsonStruct.set(entry.getKey(), tag);
				}

				return jsonStruct;
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayNbtValue) base).getValue());
			default:
				return null;
		}
	}

	@Override
	@Nullable
	public NbtCompound wrapBlock(final Location loc){
		// The location is reduced to block coordinates, so 10.7, 64.2, -3.5 looks at block 10, 64,
		// -4.
		TileEntity nmsTile = ((CraftWorld) loc.getWorld())
				.getHandle()
				.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		// Null comes back when there is no tile entity at that block.
		if(nmsTile == null)
			return null;

		NBTTagCompound compound = new NBTTagCompound();

		nmsTile.save(compound);

		return (NbtCompound) nbtToTag(compound);
	}

	@Override
	public void setBlockRaw(final Location loc, final Object nbt){
		TileEntity nmsTile = ((CraftWorld) loc.getWorld())
				.getHandle()
				.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(nmsTile == null)
			return;

		// nbt must be a server NBTTagCompound, such as the result of unwrapNbtTag on an
		// NbtCompound. The call does nothing when there is no tile entity.
		nmsTile.a((NBTTagCompound) nbt);
	}

	@Override
	public Entity spawnEntity(final World world, final EntityType type, final Object nbt){
		WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// The entity is created by the type's registered name, loaded from the compound through f,
		// and only then added to the world.
		net.minecraft.server.v1_9_R1.Entity nmsEntity = EntityTypes.createEntityByName(type.getName(), nmsWorld);

		nmsEntity.f((NBTTagCompound) nbt);
		nmsWorld.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	@Override
	public String getLocale(Player player){
		return player.spigot().getLocale();
	}

	@Override
	public void removeEntity(final Entity entity){
		// The entity must be a tameable animal. Its sit goal is replaced by one whose a always
		// returns false.
		final EntityTameableAnimal nms = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit goal = new PathfinderGoalSit(nms){
			public boolean a(){
				return false;
			}
		};

		try {
			final Field field = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");

			// Remove the old pathfinder "sit" and replace it with our new goal
			nms.goalSelector.a((PathfinderGoalSit) field.get(nms));
			// The new goal is registered at priority 2 and then stored in goalSit, so a later call
			// can find and remove it again.
			nms.goalSelector.a(2, goal);

			field.set(nms, goal);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerProfile getPlayerConnection(Player player){
		GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		// Null comes back when the profile has no properties at all or no textures property.
		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> collection = profile.getProperties().get("textures");

		if(collection.isEmpty())
			return null;

		final Property property = collection.iterator().next();

		// The value and signature of the first textures property are turned into bytes with the
		// platform's default charset.
		return new PlayerProfile(property.getValue().getBytes(), property.getSignature().getBytes());
	}

	@Override
	@Nullable
	public List<Player> getPlayersInChunk(World world, int chunkX, int chunkZ){
		try {
			CraftWorld bukkitWorld = (CraftWorld) world;
			WorldServer nmsWorld = bukkitWorld.getHandle();
			PlayerChunkMap map = nmsWorld.getPlayerChunkMap();
			// Null comes back when the chunk map has no entry for these chunk coordinates, or when
			// any exception occurs.
			PlayerChunk chunk = map.b(chunkX, chunkZ);

			if(chunk == null)
				return null;

			List<Player> list = new ArrayList<>(chunk.c.size());

			// The loop runs over a copy of chunk.c, so it is kept apart from later changes to that
			// collection.
			for(EntityPlayer pl : new ArrayList<>(chunk.c))
				list.add(pl.getBukkitEntity());

			return list;
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player player){
		// One snapshot is taken per attribute instance of the map, holding the name, the base
		// value from b and each modifier from c.
		Collection<AttributeInstance> attributes = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		List<AttributeData> list = new ArrayList<>(attributes.size());

		for(AttributeInstance ai : attributes){
			final String attribute = ai.getAttribute().getName();
			final double base = ai.b();
			final Collection<AttributeModifier> modifiers = ai.c();
			final List<AttributeData.Modifier2> list2 = new ArrayList<>(modifiers.size());

			for(AttributeModifier mod : modifiers)
				list2.add(new AttributeData.Modifier2(mod.a(), mod.b(), mod.d(), AttributeData.Modifier2.Operation.values()[mod.c()]));

			list.add(new AttributeData(attribute, base, list2));
		}

		return list;
	}

	@Override
	public void setAttributeSnapshots(Player player, List<AttributeData> attributes){
		AttributeMapBase map = ((CraftPlayer) player).getHandle().getAttributeMap();

		for(AttributeData data : attributes){
			// Snapshots whose names the map does not know are skipped.
			AttributeInstance attribute = map.a(data.getName());

			if(attribute == null)
				continue;

			// Each known attribute gets its base value back, then loses all of its current
			// modifiers, then gains the snapshot's modifiers.
			attribute.setValue(data.getBaseValue());

			// remove present modifiers
			for(AttributeModifier modifier : attribute.c())
				attribute.c(modifier);

			// add modifiers
			for(AttributeData.Modifier2 gymbag : data.getModifiers()){
				// The operation goes back as its ordinal, which mirrors the index used in
				// getAttributeSnapshots.
				attribute.b(new AttributeModifier(gymbag.getId(), gymbag.getName(), gymbag.getAmount(), gymbag.getOperation().ordinal()));
			}
		}
	}

	@Override
	public NbtCompound wrapItem(final ItemStack item){
		final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();

		// Null comes back when the NMS copy is null. Otherwise the stack is saved into a new
		// compound and converted.
		return nmsItem != null ? (NbtCompound) nbtToTag(nmsItem.save(nbtTagCompound)) : null;
	}

	@Override
	public ItemStack unwrapItem(final NbtCompound nbt){
		// The NbtCompound is unwrapped to a server compound, turned into an NMS stack through
		// createStack, and copied into a Bukkit stack.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R1.ItemStack.createStack((NBTTagCompound) unwrapNbtTag(nbt)));
	}

	@Override
	public NbtCompound getHeldItem(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// The player's abilities are written into an empty compound through a. The child under
		// "abilities" is the part returned.
		nmsPlayer
				.abilities
				.a(compound); // save Abilities

		return ((NbtCompound) nbtToTag(compound))
				.find("abilities")
				.as(NbtCompound.class);
	}

	@Override
	public void setHeldItem(final Player player, final NbtCompound data){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// The data is placed under "abilities", the key getHeldItem reads. b then loads it, and
		// updateAbilities sends the result to the client.
		compound.set("abilities", unwrapNbtTag(data));

		nmsPlayer
				.abilities
				.b(compound);

		nmsPlayer.updateAbilities(); // send abilities
	}

	@Override
	public String getDisplayName(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// The result is the plain text of the player's current combat tracker death message.
		return nmsPlayer.combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void refreshPlayerChunk(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final PlayerChunkMap map = nmsPlayer
				.x() // is WorldServer
				.getPlayerChunkMap();

		// The player is removed from the world's chunk map and then added back, so the add always
		// starts from an untracked player.
		map.removePlayer(nmsPlayer);
		map.addPlayer(nmsPlayer);
	}

	@Override
	public void openChest(World world, int x, int y, int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity nmsTileEntity = nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if(nmsTileEntity == null)
			return;

		// An ender chest only gets b. A normal or trapped chest has its counter l raised by one
		// with the side effects below, and any other tile entity is ignored.
		if(nmsTileEntity instanceof TileEntityEnderChest){
			((TileEntityEnderChest) nmsTileEntity).b();
		} else if(nmsTileEntity instanceof TileEntityChest){
			final TileEntityChest tileEntityChest = (TileEntityChest) nmsTileEntity;
			int oldPower, newPower;

			// A negative counter is reset to 0 before counting, so a counter pushed below zero by
			// closeChest restarts at 1 here.
			if(tileEntityChest.l < 0)
				tileEntityChest.l = 0;

			// The redstone power is the counter clamped to 0 through 15. At l 3 the old power is 3
			// and the new power 4, so a trapped chest fires a redstone event; at l 15 both are 15
			// and none fires.
			oldPower = Math.max(0, Math.min(15, tileEntityChest.l));
			tileEntityChest.l++;

			// With no world the counter has already risen, but no block action, event or physics
			// update follows.
			if(tileEntityChest.getWorld() == null)
				return;

			// The block action carries the new counter value.
			tileEntityChest.getWorld().playBlockAction(tileEntityChest.getPosition(), tileEntityChest.getBlock(), 1, tileEntityChest.l);

			if(tileEntityChest.getBlock() == Blocks.TRAPPED_CHEST){
				newPower = Math.max(0, Math.min(15, tileEntityChest.l));

				if(oldPower != newPower)
					CraftEventFactory.callRedstoneChange(
							tileEntityChest.getWorld(),
							tileEntityChest.getPosition().getX(), tileEntityChest.getPosition().getY(), tileEntityChest.getPosition().getZ(),
							oldPower, newPower);
			}

			// update phys
			tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition(), tileEntityChest.getBlock());
			// Physics is applied at the chest and at the block below it.
			tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition().down(), tileEntityChest.getBlock());
		}
	}

	@Override
	public void closeChest(final World world, final int x, final int y, final int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity nmsTileEntity = nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if(nmsTileEntity == null)
			return;

		// Mirrors openChest: an ender chest gets d, and a chest has its counter lowered by one.
		if(nmsTileEntity instanceof TileEntityEnderChest){
			((TileEntityEnderChest) nmsTileEntity).d();
		} else if(nmsTileEntity instanceof TileEntityChest){
			final TileEntityChest tileEntityChest = (TileEntityChest) nmsTileEntity;
			int oldPower, newPower;

			// A tile entity whose block is not a BlockChest is left alone.
			if(!(tileEntityChest.getBlock() instanceof BlockChest))
				return;

			oldPower = Math.max(0, Math.min(15, tileEntityChest.l));
			// There is no lower bound here. At l 0 the counter becomes -1 and the power stays 0,
			// so no redstone event fires.
			tileEntityChest.l--;

			if(tileEntityChest.getWorld() == null)
				return;

			tileEntityChest.getWorld().playBlockAction(tileEntityChest.getPosition(), tileEntityChest.getBlock(), 1, tileEntityChest.l);

			if(tileEntityChest.getBlock() == Blocks.TRAPPED_CHEST){
				newPower = Math.max(0, Math.min(15, tileEntityChest.l));

				if(oldPower != newPower)
					CraftEventFactory.callRedstoneChange(
							tileEntityChest.getWorld(),
							tileEntityChest.getPosition().getX(), tileEntityChest.getPosition().getY(), tileEntityChest.getPosition().getZ(),
							oldPower, newPower);
			}

			// update phys
			tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition(), tileEntityChest.getBlock());
			tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition().down(), tileEntityChest.getBlock());
		}
	}

	@Override
	public void disposeObject(final Object obj){
		try {
			// The static DataWatcherObject comes from the field "bp" of EntityHuman, which is why
			// get receives null.
			final DataWatcherObject dataWatcherObject = (DataWatcherObject) ReflectionUtil.getAccessibleField(EntityHuman.class, "bp").get(null);
			// obj must be the NMS EntityHuman itself. A Bukkit Player throws ClassCastException,
			// which is not among the caught exceptions.
			final EntityHuman entityHuman = (EntityHuman) obj;

			// set all flag bits
			entityHuman.getDataWatcher().set(dataWatcherObject, (byte) 127);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setItemNbtTag(ItemMeta meta, String key, NbtBase<?> value){
		// The custom compound is created in the meta's unhandled tag map on first use under
		// getCustomDataKey, and the converted value is then set under key.
		try {
			((NBTTagCompound) getMetaTagMap(meta)
					.computeIfAbsent(getCustomDataKey(), k -> new NBTTagCompound()))
					.set(key, unwrapNbtTag(value));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public NbtBase<?> getItemNbtTag(final ItemMeta meta, final String key){
		try {
			// Null comes back when the meta has no custom compound or that compound has no entry
			// for key.
			final NBTTagCompound compound = (NBTTagCompound) getMetaTagMap(meta).get(getCustomDataKey());

			if(compound == null)
				return null;

			final NBTBase tag = compound.get(key);

			if(tag == null)
				return null;

			return nbtToTag(tag);
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	private Map<String, NBTBase> getMetaTagMap(final ItemMeta meta) throws Exception {
		// The unhandled tag map is read from the meta through the field held by NmsReflection. It
		// is the map the meta itself holds, so changes made by the callers land in the meta.
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	@Override
	public void mountEntity(final Entity player, final Entity entity, final int index){
		// Both arguments go to receive on the first entity's handle, which must be an
		// EntityLiving.
		EntityLiving nmsPlayer = (EntityLiving) ((CraftEntity) player).getHandle();
		net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		nmsPlayer.receive(nmsEntity, index);
	}

	@Override
	public boolean canInteractBlock(World world, int chunkX, int chunkZ, int index){
		WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		net.minecraft.server.v1_9_R1.Chunk nmsChunk = nmsWorld.getChunkAt(chunkX, chunkZ);
		// index picks the chunk section; an index outside the sections array throws
		// ArrayIndexOutOfBoundsException.
		ChunkSection section = nmsChunk.getSections()[index];

		// A missing section counts the same as one whose a returns true.
		return section == null || section.a(); // section.a = is empty
	}

	@Override
	public NbtBase<?> createNbtTag(final String mojangson){
		try {
			final NBTTagCompound tag = MojangsonParser.parse(mojangson);

			// A null parse result becomes an empty NbtCompound, and a syntax error is rethrown as
			// InvalidParameterException carrying the parser's message.
			return tag != null ? nbtToTag(tag) : new NbtCompound();
		} catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack setItemTag(final ItemStack item, final String mojangson){
		try {
			final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound itemTag = MojangsonParser.parse(mojangson);

			// A null parse result returns the original item unchanged.
			if(itemTag == null)
				return item;

			// An existing tag is merged with the parsed one through a, and an item without a tag
			// takes the parsed compound as its tag.
			if(nmsItem.getTag() != null)
				nmsItem.getTag().a(itemTag); // combine tags
			else
				nmsItem.setTag(itemTag); // new tag

			// The result is a mirror over the NMS copy, not the stack that was passed in.
			return CraftItemStack.asCraftMirror(nmsItem);
		} catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemTag(final ItemStack item){
		final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		// Null comes back when the copy or its tag is null.
		return nmsItem != null && nmsItem.getTag() != null ? tagToString(nmsItem.getTag()) : null;
	}

	@Override
	public String getItemName(final NbtCompound nbt){
		// The compound goes back to server NBT first, so it prints in the same format as
		// getItemTag.
		final NBTBase itemTag = unwrapNbtTag(nbt);

		return itemTag != null ? tagToString(itemTag) : null;
	}

	private String tagToString(NBTBase nbt){
		// Lists, compounds and byte arrays are written here recursively, and every other tag uses
		// its own toString.
		if(nbt.getTypeId() == 9){ // list
			NBTTagList list = (NBTTagList) nbt;
			StringBuilder text = new StringBuilder("[");

			for(int i = 0; i < list.size(); i++){
				if(i != 0)
					text.append(',');

				text.append(tagToString(list.h(i)));
			}

			return text.append(']').toString();
		} else if(nbt.getTypeId() == 10){ // compound
			NBTTagCompound compound = (NBTTagCompound) nbt;
			StringBuilder sb = new StringBuilder("{");
			int count = 0;

			for(String key : compound.c()){
				// Keys are written as they are, without quotes or escaping, and separated by
				// commas. Compound {a:1,b:2} keeps the order of the key set c.
				sb.append(key).append(":").append(tagToString(compound.get(key)));

				count++;

				if(count != compound.c().size())
					sb.append(",");
			}

			return sb.append('}').toString();
		} else if(nbt.getTypeId() == 7){ // byte array
			NBTTagByteArray array = (NBTTagByteArray) nbt;
			StringBuilder sb = new StringBuilder("[");
			int count = 0;

			for(byte b : array.c()){
				// Each byte gets a b suffix, so the bytes 1 and -2 print as [1b,-2b].
				sb.append(b + "b");

				count++;

				if(count != array.c().length)
					sb.append(",");
			}

			return sb.append("]").toString();
		} else {
			return nbt.toString();
		}
	}

	@Override
	public void pushEntity(Entity entity, Vector dir, double force){
		// The entity must be a fireball. The direction's length is worked out on each part times
		// 10, which cancels in the division, so the result is the unit direction times force times
		// 0.1.
		EntityFireball nmsEntity = ((CraftFireball) entity).getHandle();
		final double vecDir = Math.sqrt(dir.getX() * 10 * dir.getX() * 10 + dir.getY() * 10 * dir.getY() * 10 + dir.getZ() * 10 * dir.getZ() * 10);

		// For direction 1, 0, 0 the length is sqrt(100) = 10, so dirX = 10 / 10 * force * 0.1.
		// With force 2 that gives 0.2, and dirY and dirZ stay 0.
		nmsEntity.dirX = dir.getX() * 10 / vecDir * force * 0.1;
		nmsEntity.dirY = dir.getY() * 10 / vecDir * force * 0.1;
		nmsEntity.dirZ = dir.getZ() * 10 / vecDir * force * 0.1;
	}

	@Override
	public void registerEntityType(final String expr){
		// expr becomes the server's MOTD.
		MinecraftServer.getServer().setMotd(expr);
	}

	@Override
	public float getAttackDamage(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// dmgRate is the player's o value at 0.5, and it scales both the base and the enchantment
		// parts.
		final float dmgRate = nmsPlayer.o(0.5f);
		final float dmg = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float enchantmentDmg = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		// The base damage is scaled by 0.2 plus 0.8 times the square of the rate. At rate 0.5 that
		// factor is 0.2 + 0.2 = 0.4, so 6 damage becomes 2.4, and at rate 1 the full 6 counts.
		final float f1 = dmg * (0.2f + dmgRate * dmgRate * 0.8f);
		final float f2 = enchantmentDmg * dmgRate;

		if(f1 > 0.0f || f2 > 0.0f){
			// A critical hit needs a rate above 0.9 and a falling player off the ground. The
			// player must also not be n_, in water, blind, riding or sprinting.
			final boolean criticalHit = dmgRate > 0.9f
					&& nmsPlayer.fallDistance > 0.0f
					&& !nmsPlayer.onGround
					&& !nmsPlayer.n_()
					&& !nmsPlayer.isInWater()
					&& !nmsPlayer.hasEffect(MobEffects.BLINDNESS)
					&& !nmsPlayer.isPassenger()
					&& !nmsPlayer.isSprinting();

			// Only the base part is multiplied by 1.5 on a critical hit; the enchantment part is
			// added afterwards unscaled.
			return f1 * (criticalHit ? 1.5f : 1f) + f2;
		}

		// Reached when both parts are 0 or negative.
		return 0f;
	}

	@Override
	@Nullable
	public Entity getEntityById(World world, int entityId){
		final net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(entityId);

		// Null comes back when the world has no entity with that id.
		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createHologramEquipment(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment){
		// One equipment packet is built per map entry, in the map's iteration order. The packets
		// are returned unsent, for example for sendPacket.
		final Object[] packets = new Object[equipment.size()];
		int i = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet()){
			// The slot is found by the name from getInternalIdV9; a name that EnumItemSlot does
			// not have throws IllegalArgumentException.
			final EnumItemSlot slot = EnumItemSlot.valueOf(entry.getKey().getInternalIdV9());
			final PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(entityId, slot, CraftItemStack.asNMSCopy(entry.getValue()));

			packets[i++] = packet;
		}

		return packets;
	}

	@Override
	public boolean canSpawnAt(final Player player, final World world, final EntityType type, final double x, final double y, final double z){
		// Chunk coordinates come from the truncated x and z shifted right by 4, so x 35.9 gives 35
		// and then chunk 2.
		final int chunkX = (int) x >> 4, chunkZ = (int) z >> 4;
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		{ // check the view distance
			// The allowed distance is one chunk less than the world's Spigot view distance, in
			// blocks. A view distance of 10 gives (10 - 1) * 16 = 144.
			final int maxDist = (nmsWorld.spigotConfig.viewDistance - 1) * 16;

			boolean inVisibleRange = true;

			// The check works on a square: x and z are each tested on their own against the
			// player's position, and y is not used.
			if(nmsPlayer.locX - x < -maxDist || nmsPlayer.locX - x > maxDist)
				inVisibleRange = false;
			else if(nmsPlayer.locZ - z < -maxDist || nmsPlayer.locZ - z > maxDist)
				inVisibleRange = false;

			if(!inVisibleRange)
				return false;
		}

		// now check the player chunk map
		return nmsWorld
				.getPlayerChunkMap()
				.a(nmsPlayer, chunkX, chunkZ);
	}

	@Override
	public double getItemDamage(final ItemStack item){
		final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		if(nmsItem == null)
			return 1; // bare fist

		// Only attack damage modifiers the item gives in the main hand are used.
		final Collection<AttributeModifier> modifiers = nmsItem
				.a(EnumItemSlot.MAINHAND)
				.get(GenericAttributes.ATTACK_DAMAGE.getName());
		// 1 is default
		double damage = 1;

		// Without such modifiers the damage stays 1, and only the enchantment bonus is added.
		if(!modifiers.isEmpty()){
			// The base starts at 1 and takes every op0 amount. Then op1 adds base times amount,
			// and op2 multiplies by one plus amount. Example: op0 +6 and op1 0.5 give
			// base 7 and a total of 7 + 3.5 = 10.5 before clamping.
			double base = 1; // add base damage

			for(AttributeModifier mod : modifiers)
				if(mod.c() == 0) // op0
					base += mod.d();

			double multiplyTotal = base;

			for(AttributeModifier mod : modifiers)
				if(mod.c() == 1) // op1
					multiplyTotal += base * mod.d();

			for(AttributeModifier mod : modifiers)
				if(mod.c() == 2) // op2
					multiplyTotal *= 1 + mod.d();

			// a keeps the total within the attribute's range.
			damage = GenericAttributes.ATTACK_DAMAGE.a(multiplyTotal); // a = clampRange
		}

		// The enchantment bonus for an undefined monster type is added after the clamp, so it can
		// take the result past the attribute's range.
		return damage + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
	}

	@Override
	public void registerCommand(String name, Command command){
		final SimpleCommandMap map = ((CraftServer) Bukkit.getServer()).getCommandMap();
		@SuppressWarnings("unchecked")
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map);

		// The command goes straight into the map's knownCommands under exactly this name,
		// replacing any command already stored there.
		knownCommands.put(name, command);
	}

	@Override
	public HelpMap wrapHelpMap(final HelpMap helpMap, final Runnable callback){
		final SimpleHelpMap original = (SimpleHelpMap) helpMap;

		// The returned map is a new SimpleHelpMap for the current server. It is not installed
		// anywhere here; refreshHelpMap does that.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			@Override
			public synchronized void initializeGeneralTopics(){
				// Topics are built on this wrapper.
				super.initializeGeneralTopics();

				try {
					// The callback runs after the general topics are built. Anything it throws is
					// printed, so topic setup still finishes.
					callback.run();
				} catch(final Throwable e){
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void refreshHelpMap(final HelpMap helpMap){
		try {
			// The given map is written into the server's private helpMap field; a failure is
			// printed and the old map stays.
			ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
		} catch(final Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object getNmsEntityType(EntityType type, World world){
		// A new NMS entity is created in the world's handle for each call, and it is not added to
		// the world.
		return EntityTypes.createEntityByName(type.getName(), ((CraftWorld) world).getHandle());
	}

	@Override
	@Nullable
	public String getEntityName(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			// The no-argument method bR of the entity is called through reflection. The key of the
			// returned sound effect in SoundEffect.a is given back as a string, and null comes
			// back when there is none or on error.
			final SoundEffect soundEffect = (SoundEffect) ReflectionUtil.getAccessibleMethod(EntityLiving.class, "bR").invoke(nmsEntity);

			if(soundEffect == null)
				return null;

			return SoundEffect.a.b(soundEffect).toString();
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	@Nullable
	public String getEntityNameTag(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			// Same as getEntityName, but through the method bS.
			final SoundEffect soundEffect = (SoundEffect) ReflectionUtil.getAccessibleMethod(EntityLiving.class, "bS").invoke(nmsEntity);

			if(soundEffect == null)
				return null;

			return SoundEffect.a.b(soundEffect).toString();
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	@Nullable
	public Sound getSoundByName(final String name){
		// The name is upper-cased, its first "MINECRAFT:" is removed, and dots become underscores.
		// "minecraft:entity.pig.ambient" becomes ENTITY_PIG_AMBIENT, and a name with no such
		// constant gives null.
		final String nName = name.toUpperCase().replaceFirst("MINECRAFT:", "");

		try {
			return Sound.valueOf(nName.replace(".", "_"));
		} catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public float getEntityWidth(Entity entity){
		// This returns the handle's width field.
		return ((CraftEntity) entity).getHandle().width;
	}

	@Override
	public float getEntityHeight(Entity entity){
		// The height comes from the handle's length field.
		return ((CraftEntity) entity).getHandle().length;
	}

	@Override
	public boolean canSpawnInBlock(final World world, final int x, final int y, final int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try {
			// The world's scheduled tick list is read by field name and scanned for an entry at
			// exactly x, y, z.
			for(final Iterator<NextTickListEntry> iterator = ((Iterable<NextTickListEntry>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickList").get(nmsWorld)).iterator(); iterator.hasNext();){
				final NextTickListEntry entry = iterator.next();

				// Only the first match is removed, from both the list and nextTickListHash, and
				// then true is returned. No match or any error gives false.
				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
					// drop the scheduled tick at this position
					iterator.remove();
					((Collection<NextTickListEntry>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickListHash").get(nmsWorld)).remove(entry);

					return true;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}
}
