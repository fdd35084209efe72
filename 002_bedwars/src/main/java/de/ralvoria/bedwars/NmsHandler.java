/*
 * Bridges plugin requests to the server's internal entity, packet, NBT and world classes. It casts
 * Bukkit objects to their CraftBukkit types and works on the handles underneath. Most methods take
 * a player, entity, item or world, get its internal handle, and then either send a built packet
 * over the player's connection or read and write internal state, often through private fields
 * reached by reflection. NBT moves between the internal tag tree and the plugin's NbtValue
 * wrappers through the paired fromNbt and toNbt converters, which recurse through lists and
 * compounds and support the item, entity, tile-entity and string helpers. The class holds no
 * fields of its own, and most reflection failures are printed and turned into null, false or no
 * effect.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_10_R1.AttributeInstance;
import net.minecraft.server.v1_10_R1.AttributeMapBase;
import net.minecraft.server.v1_10_R1.AttributeModifier;
import net.minecraft.server.v1_10_R1.BlockChest;
import net.minecraft.server.v1_10_R1.BlockPosition;
import net.minecraft.server.v1_10_R1.Blocks;
import net.minecraft.server.v1_10_R1.ChatComponentText;
import net.minecraft.server.v1_10_R1.ChatMessage;
import net.minecraft.server.v1_10_R1.ChunkSection;
import net.minecraft.server.v1_10_R1.ContainerAnvil;
import net.minecraft.server.v1_10_R1.DataWatcherObject;
import net.minecraft.server.v1_10_R1.DedicatedServer;
import net.minecraft.server.v1_10_R1.EnchantmentManager;
import net.minecraft.server.v1_10_R1.EntityFireball;
import net.minecraft.server.v1_10_R1.EntityHuman;
import net.minecraft.server.v1_10_R1.EntityInsentient;
import net.minecraft.server.v1_10_R1.EntityLiving;
import net.minecraft.server.v1_10_R1.EntityPlayer;
import net.minecraft.server.v1_10_R1.EntityTameableAnimal;
import net.minecraft.server.v1_10_R1.EntityTypes;
import net.minecraft.server.v1_10_R1.EnumGamemode;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.EnumMonsterType;
import net.minecraft.server.v1_10_R1.GenericAttributes;
import net.minecraft.server.v1_10_R1.IChatBaseComponent;
import net.minecraft.server.v1_10_R1.IMerchant;
import net.minecraft.server.v1_10_R1.MerchantRecipe;
import net.minecraft.server.v1_10_R1.MerchantRecipeList;
import net.minecraft.server.v1_10_R1.MinecraftKey;
import net.minecraft.server.v1_10_R1.MinecraftServer;
import net.minecraft.server.v1_10_R1.MobEffects;
import net.minecraft.server.v1_10_R1.MojangsonParseException;
import net.minecraft.server.v1_10_R1.MojangsonParser;
import net.minecraft.server.v1_10_R1.NBTBase;
import net.minecraft.server.v1_10_R1.NBTTagByte;
import net.minecraft.server.v1_10_R1.NBTTagByteArray;
import net.minecraft.server.v1_10_R1.NBTTagCompound;
import net.minecraft.server.v1_10_R1.NBTTagDouble;
import net.minecraft.server.v1_10_R1.NBTTagFloat;
import net.minecraft.server.v1_10_R1.NBTTagInt;
import net.minecraft.server.v1_10_R1.NBTTagIntArray;
import net.minecraft.server.v1_10_R1.NBTTagList;
import net.minecraft.server.v1_10_R1.NBTTagLong;
import net.minecraft.server.v1_10_R1.NBTTagShort;
import net.minecraft.server.v1_10_R1.NBTTagString;
import net.minecraft.server.v1_10_R1.NextTickListEntry;
import net.minecraft.server.v1_10_R1.Packet;
import net.minecraft.server.v1_10_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_10_R1.PacketPlayOutChat;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_10_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_10_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_10_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_10_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_10_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_10_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_10_R1.PathEntity;
import net.minecraft.server.v1_10_R1.PathfinderGoalSit;
import net.minecraft.server.v1_10_R1.PlayerChunk;
import net.minecraft.server.v1_10_R1.PlayerChunkMap;
import net.minecraft.server.v1_10_R1.ScoreboardTeam;
import net.minecraft.server.v1_10_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_10_R1.SoundEffect;
import net.minecraft.server.v1_10_R1.TileEntity;
import net.minecraft.server.v1_10_R1.TileEntityChest;
import net.minecraft.server.v1_10_R1.TileEntityEnderChest;
import net.minecraft.server.v1_10_R1.TileEntitySkull;
import net.minecraft.server.v1_10_R1.WorldServer;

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
import org.bukkit.craftbukkit.v1_10_R1.CraftServer;
import org.bukkit.craftbukkit.v1_10_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_10_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_10_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_10_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;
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
 * Methods cast their Bukkit arguments straight to CraftBukkit or internal classes, so objects of
 * another kind fail with ClassCastException rather than being handled.
 */
public class NmsHandler extends DamageAdapter {

	/**
	 * The version number goes straight to DamageAdapter; nothing else is set up here.
	 */
	public NmsHandler(int version){
		super(version);
	}
	
	/**
	 * The entity's data is read into a fresh compound through c, one key is overwritten, and the
	 * same compound goes back through f, so the flag travels together with every other key c put
	 * in.
	 */
	public void setEntityNbtFlag(Entity e, String key, boolean value){
		net.minecraft.server.v1_10_R1.Entity entity = ((CraftEntity) e).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		entity.c(compound);
		
		// The flag is stored as an int, so true becomes 1 and false becomes 0, not a byte tag.
		if(value)
			compound.setInt(key, 1);
		else
			compound.setInt(key, 0);
		
		entity.f(compound);
	}
	
	/**
	 * Builds the same respawn command a client would send and passes it to the connection's a
	 * method in-process, without anything going over the network.
	 */
	@Override
	public void respawnPlayer(Player p){
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * Only EntityInsentient handles have this attribute lookup here; any other entity fails the
	 * cast.
	 */
	@Override
	public void setFollowRange(Entity entity, double range){
		net.minecraft.server.v1_10_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		
		((EntityInsentient) nmsEntity).getAttributeInstance(GenericAttributes.FOLLOW_RANGE)
			.setValue(range);
	}

	/**
	 * The given speed is doubled before it is stored, so a caller passing 0.25 sets the attribute
	 * to 0.5.
	 */
	@Override
	public void setMovementSpeed(Entity entity, double speed){
		net.minecraft.server.v1_10_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		((EntityInsentient) nmsEntity).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED)
			.setValue(speed * 2);
	}
	
	/**
	 * Both branches end by passing a path and the value 1 to the navigation's a method; with a
	 * null target that path is null.
	 */
	@Override
	public void pathTo(Entity entity, Location target){
		EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
		
		if(target == null){
			handle.getNavigation().a((PathEntity) null, 1);
			return;
		}
		
		// Only the target's x, y and z are used; its world is never compared with the entity's
		// world.
		PathEntity path = handle.getNavigation()
			.a(target.getX(), target.getY(), target.getZ());
		
		handle.getNavigation().a(path, 1);
	}
	
	/**
	 * Returns a changed copy because the input is cloned before conversion, so the caller's stack
	 * is left as it was; a null input or a book-and-quill item comes back as the same object.
	 */
	@Override
	public ItemStack stripAttributeModifiers(ItemStack itemStack){
		if(itemStack == null)
			return itemStack;
		
		// workaround: book&quill
		if(itemStack.getType() == Material.BOOK_AND_QUILL)
			return itemStack;
		
		net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(itemStack.clone());
		NBTTagCompound compound;
		
		
		// An item without a tag gets a new compound attached so the empty list has somewhere to
		// live.
		if(!stack.hasTag()){
			compound = new NBTTagCompound();
			stack.setTag(compound);
			
		}else
			compound = stack.getTag();
		
		// Any modifier entries the tag held are replaced by an empty list; the other keys of the
		// tag stay in place.
		NBTTagList l = new NBTTagList();
		compound.set("AttributeModifiers", l);
		stack.setTag(compound);
		// asCraftMirror wraps the internal stack instead of copying it again, so the returned item
		// is backed by this converted copy.
		return CraftItemStack.asCraftMirror(stack);
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack itemStack, EntityType type){
		// Works on an internal copy, so the caller's stack is not modified and a new Bukkit copy
		// is returned.
		net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(itemStack);
		NBTTagCompound compound = stack.getTag();
		
		if(compound == null)
			compound = new NBTTagCompound();
		
		final NBTTagCompound entityTag = new NBTTagCompound();
		// The entity id is the type's saved entity name. For example, ZOMBIE becomes "Zombie" and
		// PIG_ZOMBIE becomes "PigZombie". Other keys in the existing tag are kept; only EntityTag
		// is replaced.
		entityTag.setString("id", type.getName());
		
		compound.set("EntityTag", entityTag);
		stack.setTag(compound);
		// asBukkitCopy produces a plain Bukkit stack from the edited internal one.
		return CraftItemStack.asBukkitCopy(stack);
	}
	
	/**
	 * Reverses setSpawnEggType: it reads EntityTag.id, drops a minecraft: prefix and matches the
	 * rest in findEntityType, so "minecraft:PigZombie" becomes "PigZombie" and resolves to
	 * PIG_ZOMBIE.
	 */
	@Override
	public EntityType getSpawnEggType(ItemStack itemStack){
		final NBTTagCompound compound = CraftItemStack.asNMSCopy(itemStack).getTag();

		if(compound != null){
			// EntityTag, when present, is assumed to be a compound; a tag of another type under
			// that key fails the cast.
			final NBTTagCompound entityTag = (NBTTagCompound) compound.get("EntityTag");
			
			if(entityTag == null)
				return null;
			
			final String id = entityTag.getString("id");
			if(id != null)
				return findEntityType(id.replace("minecraft:", ""));
		}
		
		// Items with no tag, no EntityTag, or an id that matches no type all end up as null.
		return null;
	}
	
	@Override
	public void sendWorldTimePacket(Player player, long time){
		// The player's own current time goes in as the first value and the requested time as the
		// second; only this player receives the packet, and the world's stored time is not changed
		// here.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
			
		((CraftPlayer) player).getHandle().playerConnection
			.sendPacket(packet);
	}

	
	/**
	 * A linear scan where the first type whose enum name or saved name equals id, ignoring case,
	 * wins. Both "PIG_ZOMBIE" and "pigzombie" therefore resolve, and types whose getName() is null
	 * simply never match, because equalsIgnoreCase(null) is false.
	 */
	private EntityType findEntityType(String id){
		if(id == null)
			return null;
		
		for(EntityType type:EntityType.values())
			if(type.name().equalsIgnoreCase(id) || id.equalsIgnoreCase(type.getName()))
				return type;
			
		return null;
	}
	
	/**
	 * The state code and value are passed through unchecked; their meaning is left to the caller.
	 */
	@Override
	public void sendGameStateChange(Player player, int state, float value){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
			new PacketPlayOutGameStateChange(state, value));
	}
	
	@Override
	public void sendTeamColorPacket(Collection<Player> players, Collection<Player> recipients, ChatColor color){
		// The color team is prepared for the recipients before the empty check, so that setup
		// happens even when no players are to be added.
		prepareColorTeam(recipients, color);
		
		if(players.isEmpty())
			return;
		
		/*
		 * Combination of both packets: Creation and Entity-Adding
		 */
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// The packet is built with its no-argument constructor, so its fields are filled by
		// reflection: the team name goes into a, the color text into c, the players' names into h
		// and the value 0 into i.
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "a"),
				packet,
				getColorTeamName(color));
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "c"),
				packet,
				color.toString());
		// Every color code is stripped from the display names before they are stored, so the names
		// match the uncolored entries the client compares against.
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "h"),
				packet,
				StringUtil.stripColorsAll(AutoWearGiver.getDisplayNames(players)));
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "i"),
				packet,
                0);
		
		// send packet to each player
		for(Player p:recipients)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void hideNameTags(Collection<Player> players, Collection<Player> recipients){
		// Follows the same packet shape as sendTeamColorPacket, but uses the name-tag team's name
		// and puts the NEVER visibility string into field e instead of a color.
		prepareNameTagTeam(recipients);
		
		if(players.isEmpty())
			return;
		
		// form the team
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "a"),
				packet,
				getNameTagTeamName()); // team name
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "e"),
				packet,
				ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "h"),
				packet,
				StringUtil.stripColorsAll(AutoWearGiver.getDisplayNames(players)));
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "i"),
				packet,
				0);
		
		// send packet to each player
		for(Player p:recipients)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void removeTeam(Collection<Player> players, String team){
		// Only the team name and the value 1 in field i are set, unlike the 0 used by the two
		// builders above; the packet goes to every given player.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "a"),
				packet,
				team);
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(packet.getClass(), "i"),
				packet,
				1);
		
		for(Player p:players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends game state code 3 with the id as its value; the server-side game mode of the player is
	 * not touched by this method.
	 */
	@Override
	public void setGameMode(Player player, int id){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
				new PacketPlayOutGameStateChange(3, id));
	}
	
	@Override
	public void updateGameModeFor(Player about, List<Player> receivers, int id){
		// Builds an info update about one player and rewrites the game mode inside it before
		// sending. Receivers see the given id while the player's real mode stays as it is.
		final EntityPlayer player = ((CraftPlayer) about).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
				PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, player);
		
		// get accesable members to manipulate
		try{
			Field f = null;
			Object o;

			// Field b is read as a list, and its entry 0 belongs to about, since the packet was
			// built for that single player.
			f = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			f.setAccessible(true);
			
			o = ((List<?>) f.get(packet)).get(0);
			f = o.getClass().getDeclaredField("c");
			f.setAccessible(true);
			
			f.set(o, EnumGamemode.getById(id));
			
		}catch(final Exception e){
			// If reflection fails, the packet is still sent, carrying the mode it was built with.
			e.printStackTrace();
		}
	
		for(Player p:receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void openVillagerGUI(VillagerGUI gui, Player p){
		// Builds a throwaway merchant whose offers come from the GUI and whose trader is the
		// viewer itself; the merchant is not kept anywhere after the trade window opens.
		final EntityPlayer handle = ((CraftPlayer) p).getHandle();
		
		final MerchantRecipeList list = new MerchantRecipeList();
		
		for(VillagerOffer offer:gui.getOffers()){
			// Each offer is converted from its two prices and result, with 0 and Integer.MAX_VALUE
			// as the two int arguments; a missing second price is passed through asNMSCopy as
			// given.
			list.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0,
					Integer.MAX_VALUE));
		}
		
		handle.openTrade(new IMerchant(){

			// setTradingPlayer and both a callbacks have empty bodies, so trade activity reported
			// back to this merchant changes none of its state.
			@Override
			public void setTradingPlayer(EntityHuman entityhuman){}

			@Override
			public EntityHuman getTrader(){
				return handle;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman){
				return list;
			}

			@Override
			public void a(MerchantRecipe merchantrecipe){}

			@Override
			public void a(net.minecraft.server.v1_10_R1.ItemStack itemstack){}

			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				// The GUI title is run through getPlayerDisplayName with a null team and wrapped
				// as a plain text component for the window header.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}
			
		});
	}

	@Override
	@SuppressWarnings("deprecation")
	public Inventory openAnvilGUI(AnvilGUI gui, Player p){
		// Opens an anvil window that belongs to no anvil block: the container gets position 0,0,0,
		// its a override returns true and its b override does nothing.
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		
		// create inventory container
		final ContainerAnvil container = new ContainerAnvil(
				player.inventory,
				player.world,
				new BlockPosition(0, 0, 0),
				player){

			@Override
			public boolean a(EntityHuman entityhuman){
				return true;
			}
			
			@Override
			public void b(EntityHuman entityhuman){}
		};
		
		// The top inventory is the anvil's own input grid, so the paper placed in slot 0 and
		// anything typed later are read from this returned object.
		final Inventory inventory = container.getBukkitView().getTopInventory();
		
		// set inventory content
		inventory.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		
		// open up the inventory
		final int containerId = player.nextContainerCounter();
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
				containerId, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));
		
		player.playerConnection.sendPacket(packet);
		
		// Without activeContainer and windowId matching the id in the open packet, clicks in this
		// window would not be matched to this container.
		player.activeContainer = container;
		container.windowId = containerId;
		container.addSlotListener(player);
		
		return inventory;
	}

	@Override
	public void sendTitle(final String title, final String subtitle, final Player p, final int stayDuration, final int fadeInDuration, final int fadeOutDuration){
		// With title_inchat off, timing, subtitle and title packets are sent in that order;
		// otherwise the text falls back to chat lines and an empty subtitle is skipped.
		if(!ConfigValue.title_inchat){ // send title packets
			
			// times
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(
					new PacketPlayOutTitle(fadeInDuration, stayDuration, fadeOutDuration));
			
			// subtitle
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(
					new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(subtitle) + "\"}")));
			
			// title
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(
					new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(title) + "\"}")));
			
		}else{ // send ingame-messages
			
			// title
			p.sendMessage(title);
			
			// subtitle
			if(!subtitle.equals(""))
				p.sendMessage(subtitle);
			
		}
	}
	
	// escapes quotes and backslashes so the text can be placed inside a JSON string
	private static String escapeJson(String text){
		if(text == null)
			return null;
		
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again;
		// a\b becomes a\\b and say "hi" becomes say \"hi\".
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public String getServerProperty(String key){
		// The cast requires the running server to be a DedicatedServer; a key missing from the
		// properties returns null.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}
	
	@Override
	public void teleportWithoutEvent(Entity entity, Location location){
		// Non-player entities moving to another world go through teleportTo. In the same world
		// they get their coordinates and rotation set directly and are then passed to the world's
		// entityJoinedWorld.
		if(!(entity instanceof CraftPlayer)){
			
			net.minecraft.server.v1_10_R1.Entity handle = ((CraftEntity) entity).getHandle();
			
			if(!location.getWorld().equals(entity.getWorld()))
				handle.teleportTo(location, false);
			else{
				handle.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
				handle.world.entityJoinedWorld(handle, false);
			}
			
		}else{
			/**
			 * Teleporting a player does NOT trigger teleport-event for its actions
			 */
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();
			
			if(entity.getWorld().equals(location.getWorld())){
				// Same-world player moves go through the connection's teleport with the full
				// location, yaw and pitch included.
				handle.playerConnection.teleport(location);
				
			}else{ // change world
				
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
				
	            // Cross-world player moves go through the player list's moveToWorld with the
	            // target world's dimension and the exact location.
	            server.getHandle().moveToWorld(handle, nmsWorld.dimension, true, location, true);
			}
		}
	}
	
	/**
	 * Send action bar message
	 * @param player is the player to receive a message
	 * @param message is the message to state
	 */
	@Override
	public void sendActionBar(Player player, String message){
		// The message is escaped so that quotes or backslashes inside it stay within the JSON
		// string.
		final IChatBaseComponent icbc = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + escapeJson(message) + "\"}");
		// Chat position byte 2 shows the text in the action bar area above the hotbar instead of
		// the chat box.
		final PacketPlayOutChat bar = new PacketPlayOutChat(icbc, (byte) 2);
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(bar);
	}
	
	@Override
	public void sendPacket(Player player, Object abstractPacket){
		((CraftPlayer) player).getHandle()
			.playerConnection.sendPacket((Packet<?>) abstractPacket);
	}
	
	@Override
	public void setSkullTexture(Skull skull, String skinData){
		// Gives the skull a new profile with a random UUID, no name and one textures property
		// holding the skin data with a null signature. The block state is not applied here, so
		// callers update it themselves.
		final CraftSkull b = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
	    final PropertyMap propertyMap = profile.getProperties();
	    propertyMap.put("textures", new Property("textures", skinData, null));
	    b.setSkullType(SkullType.PLAYER);		
	    
	    // set the header to be the 'profile'-field of the skull block
	    ReflectionUtil.setFieldValue(
	    			ReflectionUtil.getAccessibleField(b.getClass(), "profile"), b, profile);
	}
	
	/**
	 * Reads the tile entity at the skull's block in the world rather than the passed state, so
	 * changes from setSkullTexture that were not yet applied are not seen.
	 */
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
 		final Block b = skull.getBlock();
		final int x = b.getX(), y = b.getY(), z = b.getZ();
		
		// The cast fails if the block no longer holds a skull tile entity.
		final TileEntitySkull s = (TileEntitySkull) ((CraftWorld) b.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(x, y, z));
		
		final GameProfile profile = s.getGameProfile();
		if(profile == null)
			return null;
		
		final Collection<Property> textures = profile.getProperties().get("textures");
		// Only the first textures entry is returned; a profile without any yields null.
		return textures.size() < 1 ? null : textures.iterator().next().getValue();
	}
	
	@Override
	public void setSkullMetaTexture(SkullMeta meta, String autoWearData){
		// pushes data into a giveable skull meta
	    final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
	    final PropertyMap propertyMap = profile.getProperties();
	    propertyMap.put("textures", new Property("textures", autoWearData));

	    try{
		    Field profileField = meta.getClass().getDeclaredField("profile");
		    profileField.setAccessible(true);
		    profileField.set(meta, profile);
	    }catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
	    	e.printStackTrace();
	    }
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
		    Field field = meta.getClass().getDeclaredField("profile");
		    field.setAccessible(true);
		    final GameProfile p = (GameProfile) field.get(meta);		    
		    if(p == null)
		    	return null;
			
			final Collection<Property> textures = p.getProperties().get("textures");
			return textures.size() < 1 ? null : textures.iterator().next().getValue();
	    }catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
	    	e.printStackTrace();
	    	return null;
	    }
	}
	
	@Override
	public CompoundNbtValue getEntityNbt(final Entity entity){
		// The handle's e writes the entity into the fresh compound, and the whole tree is then
		// converted.
		final NBTTagCompound compound = new NBTTagCompound();
		
		((CraftEntity) entity).getHandle()
			.e(compound);
		
		return (CompoundNbtValue) fromNbt(compound);
	}
	
	/**
	 * Maps tag type ids 1 to 11 to matching wrappers, recursing into lists and compounds. Any
	 * other id returns null, and list and compound children that convert to null are dropped.
	 * Compound entries become EnchantTag key-value pairs in an ArrayDeque, in the compound's key
	 * order.
	 */
	private NbtValue<?> fromNbt(final NBTBase nbt){
		switch(nbt.getTypeId()){
		case 1:	return new ByteNbtValue(((NBTTagByte) nbt).g());
		case 2: return new ShortNbtValue(((NBTTagShort) nbt).f());
		case 3: return new IntNbtValue(((NBTTagInt) nbt).e());
		case 4: return new LongNbtValue(((NBTTagLong) nbt).d());
		case 5: return new FloatNbtValue(((NBTTagFloat) nbt).i());
		case 6: return new DoubleNbtValue(((NBTTagDouble) nbt).h());
		case 7: return new ByteArrayNbtValue(((NBTTagByteArray) nbt).c());
		case 8: return new StringNbtValue(((NBTTagString) nbt).c_());
		case 9:
			final NBTTagList list = (NBTTagList) nbt;
			// The list is presized to the tag's length; skipped null children can make the result
			// shorter than the source.
			final NbtList nbtList = new NbtList(new ArrayList<NbtValue<?>>(list.size()));
			
			
			for(int i = 0; i < list.size(); i++){
				NbtValue<?> value = fromNbt(list.h(i));
				
				if(value != null)
					nbtList.getValue().add(value);
			}
			
			return nbtList;
			
		case 10:
			final NBTTagCompound compound = (NBTTagCompound) nbt;
			final CompoundNbtValue compoundNbt = new CompoundNbtValue(new ArrayDeque<>(compound.c().size()));
			
			
			for(String key:compound.c()){
				NbtValue<?> value = fromNbt(compound.get(key));
				
				if(value != null)
					compoundNbt.getValue().add(new EnchantTag(key, value));
			}
			
			return compoundNbt;
		case 11: return new IntArrayNbtValue(((NBTTagIntArray) nbt).d());
		}
		
		return null;
	}
	
	/**
	 * The inverse of fromNbt, chosen by wrapper type. BOOLEAN has no NBT kind of its own and is
	 * written as byte 1 or 0, so true round-tripped through fromNbt comes back as a ByteNbtValue
	 * of 1 rather than an NbtBoolean.
	 */
	@Override
	public NBTBase toNbt(NbtValue<?> value){
		switch(value.getType()){
		case BYTE: return new NBTTagByte(((ByteNbtValue) value).getValue());
		case SHORT: return new NBTTagShort(((ShortNbtValue) value).getValue());
		case INTEGER: return new NBTTagInt(((IntNbtValue) value).getValue());
		case LONG: return new NBTTagLong(((LongNbtValue) value).getValue());
		case FLOAT: return new NBTTagFloat(((FloatNbtValue) value).getValue());
		case DOUBLE: return new NBTTagDouble(((DoubleNbtValue) value).getValue());
		case ARRAY_BYTE: return new NBTTagByteArray(((ByteArrayNbtValue) value).getValue());
		case STRING: return new NBTTagString(((StringNbtValue) value).getValue());
		case BOOLEAN: return new NBTTagByte((byte) (((NbtBoolean) value).getValue() ? 1 : 0));
		// Children that convert to null are left out of the new list.
		case COLLECTION:
			final NbtList nbtList = (NbtList) value;
			final NBTTagList list = new NBTTagList();
			
			for(NbtValue<?> val:nbtList.getValue()){
				final NBTBase base = toNbt(val);
				
				if(base != null)
					list.add(base);
			}
			
			return list;
		case COLLECTION_FLAGS:
			final CompoundNbtValue nbtCompound = (CompoundNbtValue) value;
			final NBTTagCompound compound = new NBTTagCompound();
			
			// Each EnchantTag key becomes the compound key, and entries whose value converts to
			// null are skipped.
			for(EnchantTag e:nbtCompound.getValue()){
				final NBTBase base = toNbt((NbtValue<?>) e.getValue());
				
				if(base != null)
					compound.set(e.getKey(), base);
			}
			
			return compound;
		case ARRAY_INTEGER: return new NBTTagIntArray(((IntArrayNbtValue) value).getValue());
		}
		
		return null;
	}
	
	@Override
	@Nullable
	public CompoundNbtValue getTileEntityNbt(Location location){
		// The location is reduced to block coordinates; a position without a tile entity returns
		// null.
		TileEntity tile = ((CraftWorld) location.getWorld()).getHandle().getTileEntity(
				new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
		
		if(tile == null)
			return null;
		
		final NBTTagCompound compound = new NBTTagCompound();
		// save writes the tile's state into the fresh compound, which is then wrapped as a
		// CompoundNbtValue.
		tile.save(compound);
		return (CompoundNbtValue) fromNbt(compound);
	}
	
	@Override
	public void setTileEntityNbt(Location location, Object nmsNBTTagCompound){
		// Expects a raw internal compound typed as Object; any other object fails the cast, and a
		// missing tile entity is silently skipped.
		TileEntity tile = ((CraftWorld) location.getWorld()).getHandle().getTileEntity(
				new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
		
		if(tile == null)
			return;
		
		tile.a((NBTTagCompound) nmsNBTTagCompound);
	}
	
	@Override
	public Entity spawnEntityFromNbt(World world, final EntityType type, Object data){
		final WorldServer handle = ((CraftWorld) world).getHandle();
		
		// The entity is created from the type's saved name. The data is applied through f before
		// addEntity, so the entity enters the world already carrying it.
		final net.minecraft.server.v1_10_R1.Entity entity =
				EntityTypes.createEntityByName(type.getName(), handle);

		entity.f((NBTTagCompound) data);
		handle.addEntity(entity);
		
		return entity.getBukkitEntity();
	}
	
 	@Override
 	public String getLocale(Player player){
 		// Delegates to the Spigot player API without touching internal classes.
 		return player.spigot().getLocale();
 	}
	
	@Override
	public void replaceSitGoal(Entity entity){
		// Swaps a tameable animal's sit goal for a subclass whose a returns false. The old goal is
		// taken from the goalSit field and removed from goalSelector, and the replacement is added
		// with the number 2.
		EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit disabledSit;
		
		disabledSit = new PathfinderGoalSit(handle){

			@Override
			public boolean a(){
				return false; // disabled
			}
		};
		
		try{
			
			// remove 'goalSit'
			final Field goalSitField = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit goalSit = (PathfinderGoalSit) goalSitField.get(handle);
			
			// Removal uses the instance read from the field, so it has to be the same object that
			// was registered in goalSelector.
			handle.goalSelector.a(goalSit);
			
			// add the replacement
			handle.goalSelector.a(2, disabledSit);
			
			// goalSit is pointed at the replacement so later code that reads that field gets the
			// disabled goal instead of the removed one.
			goalSitField.set(handle, disabledSit);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public SkinData2 getTextureProperty(Player player){
		// Returns null when the profile has no properties or no textures entry. Otherwise the
		// first textures value and signature are turned into bytes using the platform default
		// charset.
		GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();
		if(profile.getProperties().isEmpty())
			return null;
		
		Collection<Property> properties = profile.getProperties().get("textures");
		if(properties.isEmpty())
			return null;
		
		Property property = properties.iterator().next();

		return new SkinData2(property.getValue().getBytes(), property.getSignature().getBytes());
	}
	
	@Override
	public @Nullable List<Player> getChunkPlayers(World world, int x, int z){
		// Returns null when the chunk map has no entry for x and z, and also on any exception.
		try{
			final WorldServer handle = ((CraftWorld) world).getHandle();
			final PlayerChunk chunk = handle.getPlayerChunkMap().getChunk(x, z);
			
			if(chunk == null)
				return null;
			
			// Field c is copied before iterating, so changes to it during the loop do not disturb
			// the walk.
			final List<EntityPlayer> list = chunk.c;
			final List<Player> players = new ArrayList<>(list.size());
			
			for(EntityPlayer entityPlayer:new ArrayList<>(list))
				players.add(entityPlayer.getBukkitEntity());

			return players;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public List<AttributeData> getAttributes(Player player){
		// Snapshots every attribute instance as plain AttributeData holding its name, the value
		// from b and each modifier from c with its id, name, amount and operation index.
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();
		final Collection<AttributeInstance> attributeInstances = attributeMap.a();
		final List<AttributeData> list = new ArrayList<>(attributeInstances.size());
		
		for(AttributeInstance instance:attributeInstances){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.b();
			
			final Collection<AttributeModifier> modifiers = instance.c();
			final List<AttributeData.Modifier2> modifierList = new ArrayList<>(modifiers.size());
			
			for(AttributeModifier modifier:modifiers){
				final UUID id = modifier.a();
				final String modName = modifier.b();
				final double amount = modifier.d();
				final int operationI = modifier.c();
				
				// The operation int indexes Operation.values(), so the enum's declaration order
				// must match the internal numbering 0, 1 and 2 that setAttributes writes back with
				// ordinal().
				modifierList.add(new AttributeData.Modifier2(id, modName, amount, 
						AttributeData.Modifier2.Operation.values()[operationI]));
			}
			
			list.add(new AttributeData(name, baseValue, modifierList));
		}
		
		return list;
	}
	
	@Override
	public void setAttributes(Player player, List<AttributeData> list){
		// Names unknown to the player's attribute map are skipped. For known ones the value is
		// set, each existing modifier from c is handed to c, and then the saved modifiers are
		// added through b.
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();
		
		for(AttributeData data:list){
			final AttributeInstance instance = attributeMap.a(data.getName());
			if(instance == null)
				continue;
			
			instance.setValue(data.getBaseValue());
			
			for(AttributeModifier modifier:instance.c())
				instance.c(modifier);
			
			for(AttributeData.Modifier2 modifierData:data.getModifiers()){
				// ordinal() turns the operation back into the same int that getAttributes read.
				final AttributeModifier modifier = new AttributeModifier(modifierData.getId(), modifierData.getName(),
						modifierData.getAmount(), modifierData.getOperation().ordinal());
				
				instance.b(modifier);
			}
		}
	}
	
	@Override
	public CompoundNbtValue getItemNbt(ItemStack itemStack){
		// The whole saved stack is converted, not just its tag; the result is null only when
		// asNMSCopy gives null.
		final net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(itemStack);
		final NBTTagCompound compound = new NBTTagCompound();
		
		return stack != null ? (CompoundNbtValue) fromNbt(stack.save(compound)) : null;
	}
	
	@Override
	public ItemStack createItemFromNbt(CompoundNbtValue nbt){
		// Pairs with getItemNbt: the compound it produces, fed back here, rebuilds a stack through
		// createStack.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_10_R1.ItemStack
				.createStack((NBTTagCompound) toNbt(nbt)));
	}
	
	@Override
	public CompoundNbtValue getAbilitiesNbt(Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		// The abilities are written by a into a wrapper compound, and only the child under
		// "abilities" is returned, since that is the key the data is read from.
		handle.abilities.a(compound);
		
		return ((CompoundNbtValue) fromNbt(compound)).getCompound("abilities").castTo(CompoundNbtValue.class);
	}
	
	@Override
	public void setAbilitiesNbt(Player player, CompoundNbtValue abilities){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		// The given compound is wrapped under the abilities key so b reads it in the same layout a
		// wrote, and updateAbilities is called after loading.
		compound.set("abilities", toNbt(abilities));
		
		handle.abilities.b(compound);
		handle.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player player){
		// The combat tracker's current death message is returned as plain text, with formatting
		// dropped.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void refreshPlayerChunks(Player player){
		// x() supplies the world whose chunk map is used; the player is removed from it and then
		// added straight back.
		final PlayerChunkMap manager = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		
		manager.removePlayer(handle);
		manager.addPlayer(handle);
	}
	
	@Override
	public void playChestOpenAnimation(World world, int x, int y, int z){
		TileEntity entity = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));
		if(entity == null)
			return;
		
		// Ender chests are handed to d. For ordinary and trapped chests the open step is done by
		// hand on field l: a negative l is first reset to 0, the old value capped to 0..15 is
		// kept, and l is incremented.
		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).d();
		else if(entity instanceof TileEntityChest){
			final TileEntityChest finalTile = (TileEntityChest) entity;
			

			if(finalTile.l < 0)
				finalTile.l = 0;
			
			int old = Math.max(0, Math.min(15, finalTile.l));
			finalTile.l++;
			
			
			if(finalTile.getWorld() == null)
				return;
			
			// Block action 1 is sent with the new l. For example, with l at -2 it is reset to 0
			// and becomes 1, so a trapped chest fires a redstone change from 0 to 1. At l of 15
			// the capped value stays 15 and no event fires.
			finalTile.getWorld().playBlockAction(finalTile.getPosition(), finalTile.getBlock(), 1, finalTile.l);
			if(finalTile.getBlock() == Blocks.TRAPPED_CHEST){
				int newLvl = Math.max(0, Math.min(15, finalTile.l));
				
				if(old != newLvl)
					CraftEventFactory.callRedstoneChange(finalTile.getWorld(), finalTile.getPosition().getX(),
							finalTile.getPosition().getY(), finalTile.getPosition().getZ(), old, newLvl);
			}
			
			// Physics are applied at the chest and at the block under it, so neighbours at both
			// positions are updated.
			finalTile.getWorld().applyPhysics(finalTile.getPosition(), finalTile.getBlock());
			finalTile.getWorld().applyPhysics(finalTile.getPosition().down(), finalTile.getBlock());
		}
	}
	
	@Override
	public void playChestCloseAnimation(World world, int x, int y, int z){
		TileEntity entity = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));
		if(entity == null)
			return;
		
		// Mirrors the open step with e for ender chests. Chests whose block is not a BlockChest
		// are skipped, and l is decremented without clamping.
		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).e();
		else if(entity instanceof TileEntityChest){
			final TileEntityChest finalTile = (TileEntityChest) entity;
			
			if(!(finalTile.getBlock() instanceof BlockChest))
				return;
			
			int old = Math.max(0, Math.min(15, finalTile.l));
			// For example, l of 1 becomes 0 and a trapped chest fires 1 to 0. At 0 it drops to -1,
			// and the capped values are both 0, so no event fires; the next open call resets l to
			// 0 first.
			finalTile.l--;
			
			if(finalTile.getWorld() == null)
				return;
			
			finalTile.getWorld().playBlockAction(finalTile.getPosition(), finalTile.getBlock(), 1, finalTile.l);
			if(finalTile.getBlock() == Blocks.TRAPPED_CHEST){
				int newLvl = Math.max(0, Math.min(15, finalTile.l));
				
				if(old != newLvl)
					CraftEventFactory.callRedstoneChange(finalTile.getWorld(), finalTile.getPosition().getX(),
							finalTile.getPosition().getY(), finalTile.getPosition().getZ(), old, newLvl);
			}
			
			finalTile.getWorld().applyPhysics(finalTile.getPosition(), finalTile.getBlock());
			finalTile.getWorld().applyPhysics(finalTile.getPosition().down(), finalTile.getBlock());
		}
	}
	
	@Override
	public void setAllDataFlags(Object nmsEntity){
		try{
			// Static field br of EntityHuman is read as a byte data watcher key and set to
			// 0b1111111, which is 127 with the seven low bits on; nmsEntity must be an
			// EntityHuman.
			DataWatcherObject<Byte> dwo = (DataWatcherObject<Byte>) 
					ReflectionUtil.getAccessibleField(EntityHuman.class, "br").get(null);
			
			((EntityHuman) nmsEntity).getDataWatcher().set(dwo, (byte) 0b1111111);
			
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setNbtTag(ItemMeta meta, String key, NbtValue<?> value){
		try{
			// The value is written into the meta's own unhandled-tags map under getCustomTagKey(),
			// and that compound is created on first use, so all custom keys share one
			// sub-compound.
			final Map<String, NBTBase> map = getMetaNbtMap(meta);
			
			final NBTTagCompound compound = (NBTTagCompound) map.computeIfAbsent(getCustomTagKey(), 
					k -> new NBTTagCompound());
			
			compound.set(key, toNbt(value));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public NbtValue<?> getNbtTag(ItemMeta meta, String key){
		// Returns null when the custom compound or the key is missing, and also on any error.
		try{
			final Map<String, NBTBase> map = getMetaNbtMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) map.get(getCustomTagKey());
			
			if(compound == null)
				return null;
			
			final NBTBase tag = compound.get(key);
			
			return tag != null ? fromNbt(tag) : null;
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta) throws Exception{
		// Returns the map object held by the meta itself, not a copy, so the callers' edits change
		// the meta directly.
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}
	
	@Override
	public void collectItem(Entity adder, Entity item, int amount){
		((EntityLiving) ((CraftEntity) adder).getHandle())
			.receive(((CraftEntity) item).getHandle(), amount);
	}
	
	@Override
	public boolean isSectionEmpty(World world, int chunkX, int chunkZ, int sectionY){
		// sectionY indexes the chunk's section array directly and must lie within it. A null
		// section counts as empty; otherwise the private nonEmptyBlockCount is read, and 0 means
		// empty.
		ChunkSection section = ((CraftWorld) world).getHandle()
			.getChunkAt(chunkX, chunkZ)
			.getSections()[sectionY];

		if(section == null)
			return true;
		
		try{
			final Field field = ChunkSection.class.getDeclaredField("nonEmptyBlockCount");
			field.setAccessible(true);
			
			return field.getInt(section) == 0;
			
		}catch(Exception e){
			e.printStackTrace();
			// Reflection failure answers false, so the section is treated as not empty.
			return false;
		}
	}
	
	@Override
	public NbtValue<?> parseNbtString(String s){
		// Parse errors become an InvalidParameterException carrying the parser's message, and a
		// null parse result becomes an empty compound.
		try{
			NBTTagCompound tag = MojangsonParser.parse(s);

			return tag != null ? fromNbt(tag) : new CompoundNbtValue();
			
		}catch(final MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public ItemStack applyNbtString(ItemStack item, String s){
		try{
			// Works on an internal copy and returns a mirror of it, leaving the input item
			// unchanged. The parsed tag is merged into an existing tag through a, or becomes the
			// tag when there is none.
			net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);
			NBTTagCompound tag = MojangsonParser.parse(s);
			
			if(tag == null)
				return item;
			
			if(stack.getTag() != null)
				stack.getTag().a(tag);
			else
				stack.setTag(tag);
			
			return CraftItemStack.asCraftMirror(stack);
			
		}catch(final MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public String getNbtString(ItemStack item){
		// Only the item's tag is rendered, not its type or count; an item without a tag gives
		// null.
		final net.minecraft.server.v1_10_R1.ItemStack is = CraftItemStack.asNMSCopy(item);
		return is != null && is.getTag() != null ? nbtToString(is.getTag()) : null;
	}
	
	@Override
	public String toNbtString(CompoundNbtValue value){
		final NBTBase tag = toNbt(value);
		
		return tag != null ? nbtToString(tag) : null;
	}
	
	/**
	 * Renders lists, compounds and byte arrays itself and leaves every other tag to its own
	 * toString. Compound keys are written bare with a colon, and a byte array holding 1 and -2
	 * becomes [1b,-2b].
	 */
	private String nbtToString(NBTBase tag){
		if(tag.getTypeId() == 9){ // list
			final NBTTagList list = (NBTTagList) tag;
			final StringBuilder sb = new StringBuilder("[");
			
			for(int i = 0; i < list.size(); i++){
				if(i != 0)
					sb.append(',');
				
				sb.append(nbtToString(list.h(i)));
			}
			
			return sb.append(']').toString();
			
		}else if(tag.getTypeId() == 10){ // compound
			final NBTTagCompound compound = (NBTTagCompound) tag;
			final StringBuilder sb = new StringBuilder("{");
			
			int i = 0;
			for(String key:compound.c()){
				sb.append(key);
				sb.append(":");
				sb.append(nbtToString(compound.get(key)));
				
				i++;
				// A comma follows every key except the last, counted against c().size(), so two
				// keys a and b come out as {a:…,b:…} with no trailing comma.
				if(i != compound.c().size())
					sb.append(",");
			}
			
			return sb.append('}').toString();
			
		}else if(tag.getTypeId() == 7){ // byte array
			final NBTTagByteArray list = (NBTTagByteArray) tag;
			final StringBuilder sb = new StringBuilder("[");
			
			int i = 0;
			for(byte b:list.c()){
				sb.append(b+"b");
				
				i++;
				if(i != list.c().length)
					sb.append(",");
			}
			
			return sb.append("]").toString();
		}
		
		return tag.toString();
	}
	
	@Override
	public void setFireballVelocity(Entity entity, Vector vec, double speed){
		// The vector is scaled by 10 and then divided by its own length, so the factor cancels and
		// only its direction counts. For example, vec (3,0,4) with speed 2 scales to (30,0,40)
		// with length 50, giving dir (0.12, 0, 0.16). A zero vector divides by zero and gives NaN.
		final EntityFireball fireball = ((CraftFireball) entity).getHandle();
		
		double abstand = 10;
		double x = (vec.getX()*abstand);
		double y = (vec.getY()*abstand);
		double z = (vec.getZ()*abstand);
		
		double g = Math.sqrt(x*x + y*y + z*z);
		fireball.dirX = x/g*speed *0.1;
		fireball.dirY = y/g*speed *0.1;
		fireball.dirZ = z/g*speed *0.1;
	}
	
	@Override
	public void setMotd3(String motd){
		MinecraftServer.getServer().setMotd(motd);
	}
	
	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer entityplayer = ((CraftPlayer) player).getHandle(); 
		
		// Scales the attack value by 0.2 + 0.8·s², where s is the strength from o(0.5F), scales
		// the enchantment bonus by s, and multiplies by 1.5 when s is above 0.9 and every crit
		// condition holds. For example, attack 7 at s 1 with a 1.25 bonus gives 7, then 10.5 on a
		// crit, then 11.75.
		float attackStrength = entityplayer.o(0.5F); // get attack strength
		float damage = (float) entityplayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue(); // total attack value
		float enchantmentDamage = EnchantmentManager.a(entityplayer.getItemInMainHand(), EnumMonsterType.UNDEFINED); // enchantment damage
		
		// At s of 0.5 the factor is 0.2 + 0.25·0.8 = 0.4, so an attack of 7 becomes 2.8.
		damage *= 0.2F + attackStrength * attackStrength * 0.8F;
		enchantmentDamage *= attackStrength;
		
		// When neither part is positive the result is 0, and no crit or bonus is applied.
		if((damage > 0.0F) || (enchantmentDamage > 0.0F)){
			boolean fullyCharged = (attackStrength > 0.9F);
			
			// critical hit
			if(fullyCharged && entityplayer.fallDistance > 0.0F && !entityplayer.onGround && !entityplayer.m_() && !entityplayer.isInWater() && !entityplayer.hasEffect(MobEffects.BLINDNESS) && !entityplayer.isPassenger() && !entityplayer.isSprinting())
				damage *= 1.5F;
			
			damage += enchantmentDamage;
			
		}else
			return 0.0F;
		
		return damage;
	}

	@Override
	public @Nullable Entity getEntityById(World world, int id){
		// The id is looked up within this world only; an unknown id gives null.
		net.minecraft.server.v1_10_R1.Entity entity = ((CraftWorld) world).getHandle().getEntity(id);
		
		return entity != null ? entity.getBukkitEntity() : null;
	}
	
	@Override
	public Object[] createEquipmentPackets(int holoId, Map<HologramEquipment.Slot, ItemStack> equipment){
		// Builds one equipment packet per map entry, in the map's iteration order, all for entity
		// id holoId. EnumItemSlot.valueOf throws on a slot name it does not know.
		final Object[] packets = new Object[equipment.size()];

		int i = 0;
		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipment.entrySet()){
			packets[i++] = new PacketPlayOutEntityEquipment(
					holoId, EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(entry.getValue()));
		}
		
		return packets;
	}

	@Override
	public boolean isChunkInViewRange(Player p, World world, EntityType type, double posX, double posY, double posZ){
		// Two checks in turn. The x and z distance must fit a square of (viewDistance - 1) × 16
		// blocks from the world's Spigot config, and then the chunk map's a is asked about the
		// chunk holding the position.
		final int chunkX = (int) posX >> 4, chunkZ = (int) posZ >> 4;
		
		final WorldServer handle = ((CraftWorld) world).getHandle();
		final EntityPlayer playerEntity = ((CraftPlayer) p).getHandle();
		
		// For example, a view distance of 10 gives 144 blocks, so a point 150 blocks east returns
		// false without asking the chunk map.
		final int viewDistance = (handle.spigotConfig.viewDistance-1)*16;
		double xDiff = playerEntity.locX - posX;
		double zDiff = playerEntity.locZ - posZ;
		
		if(!(xDiff >= -viewDistance && xDiff <= viewDistance && zDiff >= -viewDistance && zDiff <= viewDistance))
			return false;
		
		return handle.getPlayerChunkMap().a(playerEntity, chunkX, chunkZ);
	}

	@Override
	public double getItemDamage(ItemStack item){
		final net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);
		
		if(stack == null)
			return 1; // bare fist
		
		// Only main-hand modifiers stored under the attack damage attribute's name are used.
		final Collection<AttributeModifier> modifiers = stack
				.a(EnumItemSlot.MAINHAND)
				.get(GenericAttributes.ATTACK_DAMAGE.getName());
		
		double value = 1;
		
		if(!modifiers.isEmpty()){			
			// Modifiers are applied in three passes by operation number, starting from 1.
			// Operation 0 adds to the base, operation 1 adds base times amount, and operation 2
			// multiplies by one plus amount. For example, a single operation-0 modifier
			// of 6 gives base 7 and result 7. An item with no attack modifiers keeps value 1
			// before enchantments.
			double base = 1;
			
			for(AttributeModifier a:modifiers)
				if(a.c() == 0)
					base += a.d();
			
			double result = base;
			
			for(AttributeModifier a:modifiers)
				if(a.c() == 1)
					result += base*a.d();
			
			for(AttributeModifier a:modifiers)
				if(a.c() == 2)
					result *= 1 + a.d();
			
			// The attribute's a is applied to the computed result before the enchantment bonus is
			// added.
			value = GenericAttributes.ATTACK_DAMAGE.a(result);
		}
		
		// The enchantment bonus for an undefined monster type is added whether or not the item had
		// modifiers.
		value += EnchantmentManager.a(stack, EnumMonsterType.UNDEFINED);
		
		return value;
	}

	@Override
	public void registerCommand(final String alias, final Command cmd){
		// The command goes straight into the command map's private knownCommands under alias,
		// replacing any entry already stored under that key.
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		
		Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(
				SimpleCommandMap.class, "knownCommands", commandMap);
		knownCommands.put(alias, cmd);
	}
	
	@Override
	public HelpMap wrapHelpMap(final HelpMap helpL, final Runnable r){
		// The given map must be a SimpleHelpMap for the cast. The returned map runs the normal
		// general-topic setup and then r, and errors thrown by r are printed so they do not stop
		// the setup.
		final SimpleHelpMap original = (SimpleHelpMap) helpL;
		
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			
			@Override
			public synchronized void initializeGeneralTopics(){
				
				// let the original code do it's logic
				super.initializeGeneralTopics();
				
				// process our own logic
				try{ r.run(); }catch(Throwable ex){ ex.printStackTrace(); }
			}
		};
	}
	
	@Override
	public void setHelpMap(HelpMap help){
		try{
			// Replaces the server's private helpMap field; an error is printed and leaves the old
			// map in place.
			ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), help);
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	@Override
	public Object createEntity(final EntityType type, final World world){
		// Creates an internal entity from the type's saved name without adding it to any world,
		// and returns it untyped.
		return EntityTypes.createEntityByName(type.getName(), ((CraftWorld) world).getHandle());
	}

	@Override
	public @Nullable String getLivingSound(Entity entity){
		// Method bV is called reflectively on the living handle. Its SoundEffect key is looked up
		// through SoundEffect.a.b and returned as text, and the result is null when no sound is
		// set or the call fails.
		EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			
			SoundEffect effect = (SoundEffect) ReflectionUtil.
					getAccessibleMethod(EntityLiving.class, "bV").invoke(handle);
			
			return effect == null ? null : ((MinecraftKey) SoundEffect.a.b(effect)).toString();
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public @Nullable String getHurtSound(Entity entity){
		// Works the same as getLivingSound but calls method bW.
		EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			
			SoundEffect effect = (SoundEffect) ReflectionUtil.
					getAccessibleMethod(EntityLiving.class, "bW").invoke(handle);
			
			return effect == null ? null : ((MinecraftKey) SoundEffect.a.b(effect)).toString();
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public @Nullable Sound getSoundByName(String name){
		// Turns a namespaced key into a Bukkit enum name by upper-casing it, dropping the first
		// MINECRAFT: prefix and replacing dots with underscores, so
		// minecraft:entity.zombie.ambient becomes ENTITY_ZOMBIE_AMBIENT. A name with no matching
		// constant gives null.
		name = name.toUpperCase().replaceFirst("MINECRAFT:", "");
		
		try{
			
			return Sound.valueOf(name.replace(".", "_"));
			
		}catch(IllegalArgumentException ex){
			return null;
		}
	}
	
	@Override
	public float getEntityWidth(Entity e){
		return ((CraftEntity) e).getHandle().width;
	}
	
	@Override
	public float getEntityHeight(Entity e){
		// The height comes from the handle's length field.
		return ((CraftEntity) e).getHandle().length;
	}
	
	@Override
	public boolean removeScheduledTick(World bukkitWorld, int x, int y, int z){
		// Finds the first scheduled tick at x, y and z in the private nextTickList and removes it
		// through the iterator. It also removes it from nextTickListHash so the two collections
		// stay in step. Only one entry goes per call.
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		
		try{
			final Field f = ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickList");
			final Iterator<?> iterator = ((Iterable<?>) f.get(world)).iterator();
			
			while(iterator.hasNext()){
				final NextTickListEntry e = (NextTickListEntry) iterator.next();

				if(e.a.getX() == x && e.a.getY() == y && e.a.getZ() == z){
					iterator.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(WorldServer.class, "nextTickListHash").get(world)).remove(e);
					return true;
				}
			}
			
		}catch(Exception exc){
			// Reflection errors are printed and reported as false, the same as finding no entry.
			exc.printStackTrace();
		}
		
		return false;
	}
	
}
