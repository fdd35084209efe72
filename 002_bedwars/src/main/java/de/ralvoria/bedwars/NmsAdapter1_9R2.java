/*
 * Bridges the plugin's adapter calls to the 1.9 R2 server internals: most methods take the
 * CraftBukkit handle behind a Bukkit object and then work on server entities, packets, tile
 * entities, attributes and NBT, either directly or through reflection. NBT moves through one
 * private pair of converters. wrapNbt turns server tags into the plugin's NbtValue tree, and
 * unwrapNbtTag turns that tree back. The entity, block, item, abilities and item-tag methods all
 * share this one mapping. The team and player-list methods build one packet and send that same
 * instance to every receiver. Many reflective steps catch their exceptions and print the stack
 * trace, so a failure leaves the call without effect or returns null instead of throwing.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Multimap;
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
import net.minecraft.server.v1_9_R2.AttributeInstance;
import net.minecraft.server.v1_9_R2.AttributeMapBase;
import net.minecraft.server.v1_9_R2.AttributeModifier;
import net.minecraft.server.v1_9_R2.BlockChest;
import net.minecraft.server.v1_9_R2.BlockPosition;
import net.minecraft.server.v1_9_R2.Blocks;
import net.minecraft.server.v1_9_R2.ChatComponentText;
import net.minecraft.server.v1_9_R2.ChatMessage;
import net.minecraft.server.v1_9_R2.ChunkSection;
import net.minecraft.server.v1_9_R2.ContainerAnvil;
import net.minecraft.server.v1_9_R2.DamageSource;
import net.minecraft.server.v1_9_R2.DataWatcherObject;
import net.minecraft.server.v1_9_R2.DedicatedServer;
import net.minecraft.server.v1_9_R2.EnchantmentManager;
import net.minecraft.server.v1_9_R2.EntityFireball;
import net.minecraft.server.v1_9_R2.EntityHuman;
import net.minecraft.server.v1_9_R2.EntityInsentient;
import net.minecraft.server.v1_9_R2.EntityLiving;
import net.minecraft.server.v1_9_R2.EntityPlayer;
import net.minecraft.server.v1_9_R2.EntityTameableAnimal;
import net.minecraft.server.v1_9_R2.EntityTypes;
import net.minecraft.server.v1_9_R2.EnumItemSlot;
import net.minecraft.server.v1_9_R2.EnumMonsterType;
import net.minecraft.server.v1_9_R2.GenericAttributes;
import net.minecraft.server.v1_9_R2.IChatBaseComponent;
import net.minecraft.server.v1_9_R2.IMerchant;
import net.minecraft.server.v1_9_R2.MerchantRecipe;
import net.minecraft.server.v1_9_R2.MerchantRecipeList;
import net.minecraft.server.v1_9_R2.MinecraftKey;
import net.minecraft.server.v1_9_R2.MinecraftServer;
import net.minecraft.server.v1_9_R2.MobEffects;
import net.minecraft.server.v1_9_R2.MojangsonParseException;
import net.minecraft.server.v1_9_R2.MojangsonParser;
import net.minecraft.server.v1_9_R2.NBTBase;
import net.minecraft.server.v1_9_R2.NBTTagByte;
import net.minecraft.server.v1_9_R2.NBTTagByteArray;
import net.minecraft.server.v1_9_R2.NBTTagCompound;
import net.minecraft.server.v1_9_R2.NBTTagDouble;
import net.minecraft.server.v1_9_R2.NBTTagFloat;
import net.minecraft.server.v1_9_R2.NBTTagInt;
import net.minecraft.server.v1_9_R2.NBTTagIntArray;
import net.minecraft.server.v1_9_R2.NBTTagList;
import net.minecraft.server.v1_9_R2.NBTTagLong;
import net.minecraft.server.v1_9_R2.NBTTagShort;
import net.minecraft.server.v1_9_R2.NBTTagString;
import net.minecraft.server.v1_9_R2.NextTickListEntry;
import net.minecraft.server.v1_9_R2.Packet;
import net.minecraft.server.v1_9_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_9_R2.PacketPlayOutChat;
import net.minecraft.server.v1_9_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_9_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_9_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_9_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_9_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_9_R2.PacketPlayOutTitle;
import net.minecraft.server.v1_9_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_9_R2.PathEntity;
import net.minecraft.server.v1_9_R2.PathfinderGoalSit;
import net.minecraft.server.v1_9_R2.PlayerChunk;
import net.minecraft.server.v1_9_R2.PlayerChunkMap;
import net.minecraft.server.v1_9_R2.ScoreboardTeam;
import net.minecraft.server.v1_9_R2.ScoreboardTeamBase;
import net.minecraft.server.v1_9_R2.SoundEffect;
import net.minecraft.server.v1_9_R2.TileEntity;
import net.minecraft.server.v1_9_R2.TileEntityChest;
import net.minecraft.server.v1_9_R2.TileEntityEnderChest;
import net.minecraft.server.v1_9_R2.TileEntitySkull;
import net.minecraft.server.v1_9_R2.WorldServer;
import net.minecraft.server.v1_9_R2.WorldSettings;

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
import org.bukkit.craftbukkit.v1_9_R2.CraftServer;
import org.bukkit.craftbukkit.v1_9_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_9_R2.block.CraftSkull;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_9_R2.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_9_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;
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
 * Version-specific subclass of NmsAdapter7. Every override casts Bukkit types to their v1_9_R2
 * CraftBukkit classes, so it only works on a server of that build.
 */
public class NmsAdapter1_9R2 extends NmsAdapter7 {
	
	/**
	 * Passes the version id straight to NmsAdapter7 and keeps no state of its own.
	 */
	public NmsAdapter1_9R2(final int mcVersionId) {
		super(mcVersionId);
	}
	
	/**
	 * Reads the entity into a new compound with c, replaces only the given key with int 1 or 0,
	 * and hands the whole compound to f, so every other key read by c is passed back as it was.
	 */
	public void setEntityNbtFlag(final Entity bukkitEntity, final String key, final boolean value) {
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		
		nmsEntity.c(compound);
		
		compound.setInt(key, value ? 1 : 0);
		
		nmsEntity.f(compound);
	}

	/**
	 * Does not touch inventory slots. It passes a PERFORM_RESPAWN client-command packet to the
	 * player's connection through its a method, as if the client had sent it.
	 */
	@Override
	public void refreshInventory(Player player) {
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		
		nmsPlayer.playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * The entity must be an EntityInsentient, or the cast throws ClassCastException. The value
	 * replaces the base value of the FOLLOW_RANGE attribute instance.
	 */
	@Override
	public void setFollowRange(Entity bukkitEntity, double value) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		
		nmsEntity.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	/**
	 * The stored base value is twice the argument, so 0.25 becomes 0.5. Callers pass half of the
	 * speed they want on the attribute.
	 */
	@Override
	public void setMovementSpeed(Entity bukkitEntity, double value) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		
		nmsEntity.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value*2);
	}
	
	/**
	 * Works through the entity's navigation object and not by moving the entity directly. A null
	 * location hands a null path to navigation's a method with 1. Otherwise the path that
	 * navigation builds for the location's coordinates is passed the same way.
	 */
	@Override
	public void teleportEntity(Entity bukkitEntity, Location loc) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		
		if (loc == null) {
			nmsEntity.getNavigation().a((PathEntity) null, 1);
		
		}else{
			PathEntity path = nmsEntity.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
			
			nmsEntity.getNavigation().a(path, 1);
		}
	}

	/**
	 * Null input and BOOK_AND_QUILL stacks come back unchanged. Any other stack is cloned before
	 * conversion, so the caller's stack is not modified. Its tag, or a fresh one when it has none,
	 * gets an empty AttributeModifiers list, and the result is a new mirror of the edited server
	 * stack.
	 */
	@Override
	public ItemStack clearAttributeModifiers(ItemStack bukkitStack) {
		if (bukkitStack == null)
			return bukkitStack;
		
		if (bukkitStack.getType() == Material.BOOK_AND_QUILL)
			return bukkitStack;
		
		final net.minecraft.server.v1_9_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitStack.clone());
		final NBTTagCompound compound;
		
		if (!nmsStack.hasTag()) {
			compound = new NBTTagCompound();
			
			nmsStack.setTag(compound);
		
		}else{
			compound = nmsStack.getTag();
		}
		
		compound.set("AttributeModifiers", new NBTTagList());
		nmsStack.setTag(compound);
		
		return CraftItemStack.asCraftMirror(nmsStack);
	}
	
	/**
	 * Keeps the existing tag when there is one and creates one otherwise. It replaces any
	 * EntityTag compound with a new compound holding only an id, then returns a Bukkit copy.
	 */
	@Override
	public ItemStack setSpawnEggType(ItemStack bukkitStack, EntityType type) {
		final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitStack);
		NBTTagCompound compound = nmsItem.getTag();
		
		if (compound == null)
			compound = new NBTTagCompound();
		
		final NBTTagCompound c2 = new NBTTagCompound();
		
		// The id is the entity type's saved name. PIG becomes "Pig" and CAVE_SPIDER becomes
		// "CaveSpider".
		c2.setString("id", type.getName());
		compound.set("EntityTag", c2);
		nmsItem.setTag(compound);
		
		return CraftItemStack.asBukkitCopy(nmsItem);
	}
	
	/**
	 * Returns null when the item has no tag or no EntityTag. Otherwise the id has its "minecraft:"
	 * prefix removed and is matched by findEntityType, so "minecraft:Pig" and "Pig" both give PIG.
	 */
	@Override
	public EntityType getSpawnEggType(ItemStack bukkitStack) {
		final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitStack);
		final NBTTagCompound compound = nmsItem.getTag();
		
		if (compound != null) {
			final NBTTagCompound c2 = (NBTTagCompound) compound.get("EntityTag");
			
			if (c2 == null)
				return null;
			
			final String id = c2.getString("id");
			
			if (id != null)
				return findEntityType(id.replace("minecraft:", ""));
		}
		
		return null;
	}
	
	/**
	 * Linear scan over all EntityType constants that takes the first match, ignoring case, against
	 * either the enum name or getName. Both "cave_spider" (enum name CAVE_SPIDER) and "CaveSpider"
	 * (getName) give CAVE_SPIDER. No match returns null.
	 */
	private EntityType findEntityType(final String text) {
		if (text == null)
			return null;
		
		for (EntityType t:EntityType.values()) {
			if (t.name().equalsIgnoreCase(text) || text.equalsIgnoreCase(t.getName()))
				return t;
		}
		
		return null;
	}
	
	/**
	 * The packet is sent only to this player and is not applied to the world. The player's own
	 * getPlayerTime is the first argument, ticks the second, and false the third.
	 */
	@Override
	public void sendWorldTimePacket(Player player, long ticks) {
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), ticks, false);
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		
		nmsPlayer.playerConnection.sendPacket(packet);
	}

	/**
	 * Both numbers are passed unchanged into a game-state-change packet for this one player.
	 * setLevel builds the same packet with 3 as its first argument, so setLevel(p, 5) sends what
	 * playLevelSound(p, 3, 5) sends.
	 */
	@Override
	public void playLevelSound(Player player, int arg1, float arg2) {
		PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(arg1, arg2);
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * sendTeamColor runs first, even when teamMembers is empty, so receivers always get that
	 * update. With members present, one team packet is built, its fields a, c, h and i are filled
	 * by reflection, and the same instance goes to every receiver.
	 */
	@Override
	public void sendTeamTabs(Collection<Player> teamMembers, Collection<Player> receivers, ChatColor color) {
		sendTeamColor(receivers, color);
		
		if (teamMembers.isEmpty())
			return;
		
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamColorKey(color));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString()); // prefix
		// Field h gets the names of all team members as a list, so a single packet covers the
		// whole team.
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(PlayerUtil.getNames(teamMembers)));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);
		
		for (Player player: receivers)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * resetTeam runs for the receivers first and always runs. The team packet under getPlayerKey
	 * is sent only when there are members, and it carries the NEVER name-tag visibility value in
	 * field e.
	 */
	@Override
	public void updateTeam(Collection<Player> teamMembers, Collection<Player> receivers) {
		resetTeam(receivers);
			
		if (teamMembers.isEmpty())
			return;
		
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getPlayerKey());
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(PlayerUtil.getNames(teamMembers)));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);
		
		for (Player player: receivers)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Unlike the two methods above, the packet goes to the team members themselves, and only
	 * fields a and i are filled, with the name and 1.
	 */
	@Override
	public void setTeamName(Collection<Player> teamMembers, String name) {
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, name);
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);
		
		for (Player player: teamMembers)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * The damage is recorded with a player-attack source built from the given player, so the
	 * server treats it as that player's hit.
	 */
	@Override
	public void damageFromPlayer(Entity bukkitEntity, Player from, float damage) {
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
		final net.minecraft.server.v1_9_R2.EntityPlayer nmsPlayer = ((CraftPlayer) from).getHandle();
		
		nmsEntity.damageEntity(DamageSource.playerAttack(nmsPlayer), damage);
	}
	
	/**
	 * Applies the damage with DamageSource.STUCK, so no entity is recorded as its source.
	 */
	@Override
	public void damageEntity2(Entity bukkitEntity, float damage) {
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
		
		nmsEntity.damageEntity(DamageSource.STUCK, damage);
	}

	@Override
	public void setLevel(Player player, int level) {
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(3, level);
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Starts from an UPDATE_GAME_MODE info packet for the player and then overwrites the game mode
	 * in its single entry by reflection: field c of element 0 of list b. The mode is looked up by
	 * id, so 3 gives spectator. If the reflection fails, the trace is printed and the packet is
	 * still sent with the player's real mode. The player is not included unless listed in
	 * receivers.
	 */
	@Override
	public void sendListPackets(Player player, List<Player> receivers, int mode) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, nmsPlayer);
		
		try {
			Object data = null;
			Field field = null;
			Field field2 = null;
			Class<?> cl = null;
			
			field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);
			// The packet was built for one player, so its list b holds exactly one entry, at index
			// 0.
			data = ((List<?>) field.get(packet)).get(0);
			
			cl = data.getClass();
			
			field2 = cl.getDeclaredField("c");
			field2.setAccessible(true);
			field2.set(data, WorldSettings.EnumGamemode.getById(mode));
			
		}catch (Exception e) {e.printStackTrace();}
		
		for (Player p:receivers)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Every offer becomes a recipe, with the first price, the second price and the result
	 * converted to server copies. The last two constructor arguments are 0 and Integer.MAX_VALUE.
	 */
	@Override
	public void openVillagerGui(VillagerGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList trades = new MerchantRecipeList();
		
		for (VillagerOffer offer:gui.getOffers()) {
			trades.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0,
					Integer.MAX_VALUE));
		}
		
		// The anonymous merchant names the opening player as trader and returns the same prepared
		// list for any human. Its setter and both a callbacks do nothing, so trades change no
		// state here.
		nmsPlayer.openTrade(new IMerchant() {
			
			public void setTradingPlayer(EntityHuman human) {}
			public EntityHuman getTrader() {return nmsPlayer;}
			public MerchantRecipeList getOffers(EntityHuman human) {return trades;}
			public void a(MerchantRecipe recipe) {}
			public void a(net.minecraft.server.v1_9_R2.ItemStack stack) {}

			// Builds the window title from the GUI title through getPlayerDisplayName with a null
			// team.
			public IChatBaseComponent getScoreboardDisplayName() {
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}
		});
	}

	/**
	 * The container is tied to block 0,0,0 and overrides a to always return true and b to do
	 * nothing. Its Bukkit top inventory is returned to the caller.
	 */
	@Override
	public Inventory createAnvilInventory(final AnvilGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final ContainerAnvil container = new ContainerAnvil(nmsPlayer.inventory, nmsPlayer.world, new BlockPosition(0, 0, 0), nmsPlayer) {
			
			public boolean a(EntityHuman entityhuman) {
                return true;
            }

            public void b(EntityHuman entityhuman) {}
		};
		
		final Inventory inv = container.getBukkitView().getTopInventory(); // get the inventory
		final ItemStack paper = new ItemStack(Material.PAPER); // create default item to display

		inv.setItem(0, ItemUtils.withDisplayName(paper, gui.getDefaultMessage())); // display the default text
		
		// The id sent in the open-window packet must equal the container's windowId assigned
		// below, or the client window and the server container would not refer to the same id.
		final int id = nmsPlayer.nextContainerCounter(); // get the next container ID for the player
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));
		
		// send the packet
		nmsPlayer.playerConnection.sendPacket(packet);
		
		// setup the anvil container
		nmsPlayer.activeContainer = container;
		container.windowId = id;
		// Called last, after activeContainer and windowId are set, so the listener is registered
		// on a fully set-up container.
		container.addSlotListener(nmsPlayer);
		
		return inv;
	}

	/**
	 * Sends three packets in fixed order: the timing packet first, then the subtitle, then the
	 * title. The strings are placed inside a JSON text object as given.
	 */
	@Override
	public void sendTitle(String title, String subtitle, Player player, int stayTimer, int startTimer, int endTimer) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(startTimer, stayTimer, endTimer));
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + subtitle + "\"}")));
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + title + "\"}")));
	}
	
	/**
	 * Does no formatting. It returns the server properties entry whose key is the input, and null
	 * when that key is absent, as java.util.Properties does.
	 */
	@Override
	public String formatMessage(String input) {
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(input);
	}

	/**
	 * Passes the flag unchanged to the entity's b method.
	 */
	@Override
	public void setEntitySilent(Entity bukkitEntity, boolean enabled) {
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();

		nmsEntity.b(enabled);
	}
	
	/**
	 * Non-player entities move with setLocation in the same world and with teleportTo across
	 * worlds. Players move with their connection's teleport in the same world, and across worlds
	 * with moveToWorld using the target world's dimension.
	 */
	@Override
	public void teleportWithoutEvent(Entity bukkitEntity, Location newLoc) {
		if (!(bukkitEntity instanceof CraftPlayer)) {
			final net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
			
			if (!newLoc.getWorld().equals(bukkitEntity.getWorld())) // is in different world?
				nmsEntity.teleportTo(newLoc, false);
			
			else
				nmsEntity.setLocation(newLoc.getX(), newLoc.getY(), newLoc.getZ(), newLoc.getYaw(), newLoc.getPitch());
			
		}else{
			final EntityPlayer player = ((CraftPlayer) bukkitEntity).getHandle();
			
			if (bukkitEntity.getWorld().equals(newLoc.getWorld())) // is not in different world?
				player.playerConnection.teleport(newLoc);
			
			else{
				final CraftServer craftServer = (CraftServer) Bukkit.getServer();
				final WorldServer worldServer = ((CraftWorld) newLoc.getWorld()).getHandle();
				
				craftServer.getHandle().moveToWorld(player, worldServer.dimension, true, newLoc, true);
			}
		}
	}
	
	/**
	 * Chat position byte 2 is the action-bar slot, so the text appears above the hotbar rather
	 * than in chat.
	 */
	@Override
	public void sendActionBar(Player player, String msg) {
		final IChatBaseComponent component = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + msg + "\"}");
		final PacketPlayOutChat packet = new PacketPlayOutChat(component, (byte) 2);
		
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * The object must be a server Packet, or the cast throws ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	/**
	 * Each call creates a profile with a new random UUID and no name, so two skulls set with the
	 * same texture still get different profile ids. The texture goes in as an unsigned textures
	 * property, and the profile is written into CraftSkull's profile field by reflection.
	 */
	@Override
	public void setSkullOwner(Skull skull, String texture) {
		final CraftSkull craftSkull = (CraftSkull) skull;
		final GameProfile gp = new GameProfile(UUID.randomUUID(), null);
		
		gp.getProperties().put("textures", new Property("textures", texture, null));
		craftSkull.setSkullType(SkullType.PLAYER);
		
		ReflectionUtil.setField(ReflectionUtil.getField(CraftSkull.class, "profile"), craftSkull, gp);
	}
	
	@Override
	@Nullable
	public String getSkullOwner(Skull skull) {
		// Reads the tile entity at the skull's block position and expects it to be a
		// TileEntitySkull.
		final Block block = skull.getBlock();
		final CraftWorld world = (CraftWorld) block.getWorld();
		final TileEntitySkull te = (TileEntitySkull) world.getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = te.getGameProfile();
		
		if (profile == null)
			return null;
		
		// Several textures properties may exist. Only the first one in iteration order is
		// returned, and null comes back when there is none or no profile.
		final Collection<Property> props = profile.getProperties().get("textures");
		
		return props.size() >= 1 ? props.iterator().next().getValue() : null;
	}
	
	/**
	 * Same random-UUID profile as setSkullOwner, but stored in the runtime class's declared
	 * profile field of the meta. Reflection errors are printed and leave the meta unchanged.
	 */
	@Override
	public void setSkullMetaOwner(SkullMeta meta, String texture) {
		final GameProfile gp = new GameProfile(UUID.randomUUID(), null);
		
		gp.getProperties().put("textures", new Property("textures", texture));
		
        try {
            final Field field = meta.getClass().getDeclaredField("profile");
            
            field.setAccessible(true);
            field.set(meta, gp);
            
        }catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException error) {
        	error.printStackTrace();
        }
	}

	/**
	 * Reads back the profile that setSkullMetaOwner writes. It returns the first textures value,
	 * or null when there is no profile, no property or a reflection error.
	 */
	@Override
	@Nullable
	public String getSkullMetaOwner(SkullMeta meta) {
		try {
			Field field = meta.getClass().getDeclaredField("profile");
			
			field.setAccessible(true);
			
			final GameProfile profile = (GameProfile) field.get(meta);
			
			if (profile == null)
				return null;
			
			final Collection<Property> props = profile.getProperties().get("textures");
			
			return props.size() >= 1 ? props.iterator().next().getValue() : null;
			
		}catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException error) {
        	error.printStackTrace();
        	return null;
        }
	}
	
	/**
	 * A fresh compound is filled by the entity handle's e method and converted with wrapNbt. The
	 * cast holds because a compound always wraps to a CompoundNbtValue.
	 */
	@Override
	public CompoundNbtValue wrapEntity(Entity entity) {
		final NBTTagCompound rawTag = new NBTTagCompound();
		
		((CraftEntity) entity).getHandle().e(rawTag);
		
		return (CompoundNbtValue) wrapNbt(rawTag);
	}
	
	/**
	 * Maps server tag type ids 1 to 11 to the plugin's value types and rebuilds lists and
	 * compounds recursively. Any other id returns null, and children that wrap to null are skipped
	 * rather than stored.
	 */
	private NbtValue<?> wrapNbt(final NBTBase rawTag) {
		switch (rawTag.getTypeId()) {
			case 1:
				return new ByteNbtValue(((NBTTagByte) rawTag).f());
			case 2:
				return new ShortNbtValue(((NBTTagShort) rawTag).e());
			case 3:
				return new IntNbtValue(((NBTTagInt) rawTag).d());
			case 4:
				return new LongNbtValue(((NBTTagLong) rawTag).c());
			case 5:
				return new FloatNbtValue(((NBTTagFloat) rawTag).h());
			case 6:
				return new DoubleNbtValue(((NBTTagDouble) rawTag).g());
			case 7: {
				final NBTTagByteArray origin = (NBTTagByteArray) rawTag;
				
				return new ByteArrayNbtValue(origin.c());
			}
			case 8: {
				final NBTTagString origin = (NBTTagString) rawTag;
				
				return new StringNbtValue(origin.a_());
			}
			case 9: {
				final NBTTagList origin = (NBTTagList) rawTag;
				// The list is sized to the source length, and items are read by index with h in
				// their stored order.
				final NbtList dest = new NbtList(new ArrayList(origin.size()));
				
				for (int i=0; i < origin.size(); i++) {
					final NbtValue<?> tag = wrapNbt(origin.h(i));
					
					if (tag != null)
						dest.getValue().add(tag);
				}
				
				return dest;
			}
			case 10: {
				final NBTTagCompound origin = (NBTTagCompound) rawTag;
				// Compound entries are stored as EnchantTag key-value pairs in an ArrayDeque that
				// keeps the order in which the keys are iterated.
				final CompoundNbtValue dest = new CompoundNbtValue(new ArrayDeque(origin.c().size()));
				
				for (String key:origin.c()) {
					final NbtValue<?> tag = wrapNbt(origin.get(key));
					
					if (tag != null)
						dest.getValue().add(new EnchantTag(key, tag));
				}
				
				return dest;
			}
			case 11:
				return new IntArrayNbtValue(((NBTTagIntArray) rawTag).c());
		}
		
		return null;
	}
	
	/**
	 * Reverses wrapNbt type by type. BOOLEAN has no server tag of its own and becomes a byte of 1
	 * or 0, so true comes back from wrapNbt as a ByteNbtValue of 1 and not as a boolean. Types
	 * with no case return null.
	 */
	@Override
	public NBTBase unwrapNbtTag(NbtValue<?> tag) {
		switch (tag.getType()) {
			case BYTE:
				return new NBTTagByte(((ByteNbtValue) tag).getValue().byteValue());
			case ARRAY_BYTE: {
				final ByteArrayNbtValue byteArrayTag = (ByteArrayNbtValue) tag;
				
				return new NBTTagByteArray(byteArrayTag.getValue());
			}
			case SHORT:
				return new NBTTagShort(((ShortNbtValue) tag).getValue());
			case INTEGER:
				return new NBTTagInt(((IntNbtValue) tag).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayNbtValue) tag).getValue());
			case LONG:
				return new NBTTagLong(((LongNbtValue) tag).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatNbtValue) tag).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleNbtValue) tag).getValue());
			case STRING:
				return new NBTTagString(((StringNbtValue) tag).getValue());
			case BOOLEAN:
				return new NBTTagByte((byte) (((NbtBoolean) tag).getValue() ? 1 : 0));
			case COLLECTION: {
				final NbtList collectionTag = (NbtList) tag;
				final NBTTagList list = new NBTTagList();
				
				// Entries that unwrap to null are dropped, so the resulting list can be shorter
				// than the source.
				for (NbtValue<?> e:collectionTag.getValue()) {
					final NBTBase entry = unwrapNbtTag(e);
					
					if (entry != null)
						list.add(entry);
				}
				
				return list;
			}
			case COLLECTION_FLAGS: {
				final CompoundNbtValue collectionTag = (CompoundNbtValue) tag;
				final NBTTagCompound list = new NBTTagCompound();
				
				// COLLECTION_FLAGS holds the key-value pairs made by wrapNbt's compound case, so
				// each pair becomes one key of the compound.
				for (EnchantTag e:collectionTag.getValue()) {
					final NBTBase entry = unwrapNbtTag((NbtValue<?>) e.getNbtValue());
					
					if (entry != null)
						list.set(e.getKey(), entry);
				}
				
				return list;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the block has no tile entity. Otherwise the tile's save output is wrapped,
	 * the same way wrapEntity does.
	 */
	@Override
	@Nullable
	public CompoundNbtValue wrapBlock(final Location loc) {
		final TileEntity tile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if (tile == null)
			return null;
		
		final NBTTagCompound rawTag = new NBTTagCompound();
		
		tile.save(rawTag);
		
		return (CompoundNbtValue) wrapNbt(rawTag);
	}
	
	/**
	 * The nbt argument must be a server NBTTagCompound. Blocks without a tile entity are left
	 * unchanged, and otherwise the compound is passed to the tile's a method.
	 */
	@Override
	public void setBlockRaw(final Location loc, final Object nbt) {
		final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final TileEntity tile = nmsWorld.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if (tile == null)
			return;
		
		final NBTTagCompound rawTag = (NBTTagCompound) nbt;
		
		tile.a(rawTag);
	}

	/**
	 * The server entity is created from the Bukkit type's getName, gets the compound through f
	 * before addEntity, and is then returned as its Bukkit entity.
	 */
	@Override
	public Entity spawnEntity(World bukkitWorld, EntityType bukkitType, Object nbt) {
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = EntityTypes.createEntityByName(bukkitType.getName(), nmsWorld);
		final NBTTagCompound rawTag = (NBTTagCompound) nbt;
		
		nmsEntity.f(rawTag);
		nmsWorld.addEntity(nmsEntity);
		
		return nmsEntity.getBukkitEntity();
	}
	
	@Override
	public String getLocale(Player player) {
		return player.spigot().getLocale();
	}
	
	/**
	 * Does not remove the entity. It swaps its sit goal for a PathfinderGoalSit whose a always
	 * returns false. The old goal leaves goalSelector, the new one is added at priority 2, and it
	 * is stored back in goalSit so later reads of that field find the replacement. Any error is
	 * printed and can leave the goals half changed.
	 */
	@Override
	public void removeEntity(Entity bukkitEntity) {
		final Class<EntityTameableAnimal> tameableClass = EntityTameableAnimal.class;
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();
		
		@SuppressWarnings("serial")
		final PathfinderGoalSit newPathfinder = new PathfinderGoalSit(nmsEntity) {
			public boolean a() {return false;} // canUse
		};
		
		try {
			final Field field = ReflectionUtil.getField(tameableClass, "goalSit");
			final PathfinderGoalSit oldPathfinder = (PathfinderGoalSit) field.get(nmsEntity);
			
			nmsEntity.goalSelector.a(oldPathfinder);
			
			nmsEntity.goalSelector.a(2, newPathfinder);
			field.set(nmsEntity, newPathfinder);
			
		}catch (Exception error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Returns the first textures property of the player's profile as value bytes and signature
	 * bytes in the platform's default charset. Null comes back when the profile has no properties
	 * at all or no textures entry.
	 */
	@Override
	public SkinData2 getPlayerConnection(Player player) {
		final GameProfile gp = ((CraftPlayer) player).getHandle().getProfile();
		
		if (gp.getProperties().isEmpty())
			return null;
		
		final Collection<Property> property = gp.getProperties().get("textures");
		
		if (property.isEmpty())
			return null;
		
		final Property prop = property.iterator().next();
		
		return new SkinData2(prop.getValue().getBytes(), prop.getSignature().getBytes());
	}
	
	/**
	 * Returns null when the chunk map has no entry for these chunk coordinates or anything throws.
	 * The chunk's player list c is copied before iterating, so changes to it during the loop do
	 * not reach this iteration.
	 */
	@Override
	@Nullable
	public List<Player> getPlayersInChunk(final World world, final int chunkX, final int chunkZ) {
		try {
			final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
			final PlayerChunkMap cm = nmsWorld.getPlayerChunkMap();
			final PlayerChunk chunk = cm.getChunk(chunkX, chunkZ);
			
			if (chunk == null)
				return null;
			
			final List<EntityPlayer> players = chunk.c;
			final List<Player> result = new ArrayList<>(players.size());
			
			for (EntityPlayer ep:new ArrayList<>(players))
				result.add(ep.getBukkitEntity());
			
			return result;
		}catch (Exception error) {
			error.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Takes a snapshot of every attribute instance in the map: name, base value and modifiers. The
	 * Operation is chosen by index, so it relies on Operation's constant order matching the
	 * server's operation numbers 0, 1 and 2.
	 */
	@Override
	public List<AttributeData> getAttributeSnapshots(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final AttributeMapBase attributes = nmsPlayer.getAttributeMap();
		final Collection<AttributeInstance> attributeInstances = attributes.a();
		final List<AttributeData> result = new ArrayList<>(attributeInstances.size());
		
		for (AttributeInstance attr:attributeInstances) {
			final String name = attr.getAttribute().getName();
			final double baseValue = attr.b();
			final Collection<AttributeModifier> rawModifiers = attr.c();
			final List<AttributeData.Modifier> modifiers = new ArrayList<>(rawModifiers.size());
			
			for (AttributeModifier rawModifier:rawModifiers)
				modifiers.add(new AttributeData.Modifier(rawModifier.a(), rawModifier.b(), rawModifier.d(), AttributeData.Modifier.Operation.values()[rawModifier.c()]));
		
			result.add(new AttributeData(name, baseValue, modifiers));
		}
		
		return result;
	}
	
	/**
	 * Restores snapshots by name and skips names the player's map does not know. For each one the
	 * base value is set, every current modifier is removed, and the saved modifiers are added, so
	 * the result holds only the saved modifiers and not the old plus the new.
	 */
	@Override
	public void setAttributeSnapshots(Player player, List<AttributeData> snapshots) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final AttributeMapBase attributes = nmsPlayer.getAttributeMap();
		
		for (AttributeData ad:snapshots) {
			final AttributeInstance attr = attributes.a(ad.getName());
			
			if (attr == null)
				continue;
			
			attr.setValue(ad.getBaseValue());
			
			for (AttributeModifier am:attr.c())
				attr.c(am);
			
			for (AttributeData.Modifier am:ad.getModifiers())
				attr.b(new AttributeModifier(am.getId(), am.getName(), am.getAmount(), am.getOperation().ordinal()));
		}
	}
	
	/**
	 * Returns null when the server copy is null. Otherwise the stack is saved into a fresh
	 * compound and wrapped.
	 */
	@Override
	public CompoundNbtValue wrapItem(final ItemStack item) {
		final net.minecraft.server.v1_9_R2.ItemStack itemStack = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound rawTag = new NBTTagCompound();
		
		return itemStack != null ? (CompoundNbtValue) wrapNbt(itemStack.save(rawTag)) : null;
	}
	
	/**
	 * The tag must unwrap to a compound, because it is cast straight to NBTTagCompound before
	 * createStack.
	 */
	@Override
	public ItemStack unwrapItem(final CompoundNbtValue tag) {
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R2.ItemStack.createStack((NBTTagCompound) unwrapNbtTag(tag)));
	}
	
	/**
	 * Returns no item. It writes the player's abilities into a compound with abilities.a and
	 * returns the wrapped entry stored under the "abilities" key.
	 */
	@Override
	public CompoundNbtValue getHeldItem(final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound rawTag = new NBTTagCompound();
		
		nmsPlayer.abilities.a(rawTag);
		
		return ((CompoundNbtValue) wrapNbt(rawTag)).get("abilities").cast(CompoundNbtValue.class);
	}
	
	/**
	 * Accepts what getHeldItem returns: the tag is placed under "abilities" in a wrapper compound
	 * for abilities.b, and updateAbilities then runs so the loaded values take effect.
	 */
	@Override
	public void setHeldItem(final Player player, final CompoundNbtValue tag) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound base = new NBTTagCompound();
		
		base.set("abilities", unwrapNbtTag(tag));
		
		nmsPlayer.abilities.b(base);
		nmsPlayer.updateAbilities();
	}
	
	/**
	 * Returns the plain text of the combat tracker's death message for the player, not a display
	 * name.
	 */
	@Override
	public String getDisplayName(final Player player) {
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}
	
	/**
	 * Removing the player from the chunk map before adding them back makes the map register the
	 * player again from scratch. Doing it the other way round would leave the player removed.
	 */
	@Override
	public void reloadChunks(final Player player) {
		final PlayerChunkMap chunkMap = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		
		chunkMap.removePlayer(nmsPlayer);
		chunkMap.addPlayer(nmsPlayer);
	}
	
	/**
	 * Ender chests go to their d method. Ordinary chests raise counter l by one after lifting a
	 * negative value to 0, send l as block action 1, and for trapped chests compare the clamped 0
	 * to 15 value before and after. For example, l = -3 becomes 0, i = 0, l becomes 1, j2 = 1, so
	 * a redstone change from 0 to 1 fires. With l = 20, i and j2 are both 15 and no event fires.
	 */
	@Override
	public void openChest(final World world, final int x, final int y, final int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity tile = nmsWorld.getTileEntity(new BlockPosition(x, y, z));
		
		if (tile == null)
			return;
		
		if (tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).d();

		else if (tile instanceof TileEntityChest) {
			final TileEntityChest chest = (TileEntityChest) tile;
            
            if (chest.l < 0)
            	chest.l = 0;
            
            int i = Math.max(0, Math.min(15, chest.l));
            chest.l++;
            
            if (chest.getWorld() == null)
            	return;
            
            chest.getWorld().playBlockAction(chest.getPosition(), chest.getBlock(), 1, chest.l); // update viewers
            
            if (chest.getBlock() == Blocks.TRAPPED_CHEST){
                int j2 = Math.max(0, Math.min(15, chest.l));
                
                if (i != j2)
                    CraftEventFactory.callRedstoneChange(chest.getWorld(), chest.getPosition().getX(), chest.getPosition().getY(), chest.getPosition().getZ(), i, j2);
            }

            // Physics are applied at the chest and at the block below it, after the counter and
            // the redstone event are updated.
            chest.getWorld().applyPhysics(chest.getPosition(), chest.getBlock());
            chest.getWorld().applyPhysics(chest.getPosition().down(), chest.getBlock());
        }
	}
	
	/**
	 * Mirrors openChest with a decrement, and returns early when the block is not a BlockChest.
	 * With l = 1, i = 1, l becomes 0 and j2 = 0, so a trapped chest reports a redstone change from
	 * 1 to 0. With l = 0, l becomes -1 and j2 clamps to 0, so no event fires.
	 */
	@Override
	public void closeChest(final World world, final int x, final int y, final int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity tile = nmsWorld.getTileEntity(new BlockPosition(x, y, z));
		
		if (tile == null)
			return;
		
		if (tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).e();

		else if (tile instanceof TileEntityChest) {
			final TileEntityChest chest = (TileEntityChest) tile;
			
			if (!(chest.getBlock() instanceof BlockChest))
				return;
			
			int i = Math.max(0, Math.min(15, chest.l));
            chest.l--;
            
            if (chest.getWorld() == null)
            	return;
            
            chest.getWorld().playBlockAction(chest.getPosition(), chest.getBlock(), 1, chest.l); // update viewers
            
            if (chest.getBlock() == Blocks.TRAPPED_CHEST){
                int j2 = Math.max(0, Math.min(15, chest.l));
                
                if (i != j2)
                    CraftEventFactory.callRedstoneChange(chest.getWorld(), chest.getPosition().getX(), chest.getPosition().getY(), chest.getPosition().getZ(), i, j2);
            }

            chest.getWorld().applyPhysics(chest.getPosition(), chest.getBlock());
            chest.getWorld().applyPhysics(chest.getPosition().down(), chest.getBlock());
		}
	}
	
	/**
	 * rawPlayer must be a server EntityHuman. The static data-watcher key held in EntityHuman's bq
	 * field is read by reflection, and that entry is set to byte 127.
	 */
	@Override
	public void disposeObject(Object rawPlayer) {
		try {
			@SuppressWarnings("unchecked")
			final DataWatcherObject<Byte> dataObject = (DataWatcherObject<Byte>) ReflectionUtil.getField(EntityHuman.class, "bq").get(null);
			final EntityHuman player = (EntityHuman) rawPlayer;
			
			player.getDataWatcher().set(dataObject, (byte) 127);
			
		}catch (IllegalArgumentException | IllegalAccessException error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Returns the live map held by the meta's unhandled-tags field, so changes made to it change
	 * the meta itself.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(final ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}
	
	/**
	 * The first write creates the compound under getCustomTagKey. Later writes add keys to that
	 * same compound, and a repeated key replaces its earlier value.
	 */
	@Override
	public void setItemNbtTag(final ItemMeta meta, final String key, final NbtValue<?> value) {
		try {
			((NBTTagCompound) getMetaNbtMap(meta).computeIfAbsent(getCustomTagKey(), k -> new NBTTagCompound())).set(key, unwrapNbtTag(value));
		
		}catch (Exception error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Reads from the compound that setItemNbtTag fills. It returns null when the compound or the
	 * key is missing, or when reflection fails.
	 */
	@Override
	public NbtValue<?> getItemNbtTag(final ItemMeta meta, final String key) {
		try {
			final NBTTagCompound compound = (NBTTagCompound) getMetaNbtMap(meta).get(getCustomTagKey());
			
			if (compound == null)
				return null;
			
			final NBTBase rawTag = compound.get(key);
			
			if (rawTag == null)
				return null;
			
			return wrapNbt(rawTag);
		
		}catch (Exception error) {
			error.printStackTrace();
		}
		
		return null;
	}

	/**
	 * The entity must be an EntityLiving. The other entity and the amount are passed to its
	 * receive method.
	 */
	@Override
	public void mountEntity(Entity bukkitEntity, Entity bukkitDamager, int damage) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();
		final net.minecraft.server.v1_9_R2.Entity nmsDamager = ((CraftEntity) bukkitDamager).getHandle();
		
		nmsEntity.receive(nmsDamager, damage);
	}

	/**
	 * y is used directly as an index into the chunk's section array, not as a block height. The
	 * result is true for a null section or when the section's a returns true.
	 */
	@Override
	public boolean canInteractBlock(final World bukkitWorld, final int chunkX, final int chunkZ, final int y) {
		final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
		final net.minecraft.server.v1_9_R2.Chunk chunk = nmsWorld.getChunkAt(chunkX, chunkZ);
		final ChunkSection section = chunk.getSections()[y];
		
		if (section == null || section.a())
			return true;
		
		return false;
	}

	/**
	 * Blank parser output becomes an empty CompoundNbtValue. Syntax errors are rethrown as
	 * InvalidParameterException carrying the parser's message.
	 */
	@Override
	public NbtValue<?> createNbtTag(String data) {
		try {
			final NBTTagCompound nmsCompound = MojangsonParser.parse(data);
			
			if (nmsCompound != null)
				return wrapNbt(nmsCompound);
			else
				return new CompoundNbtValue();
			
		}catch (MojangsonParseException error) {
			throw new InvalidParameterException(error.getMessage());
		}
	}

	/**
	 * Parsed keys are merged into the existing tag with a when there is one, and otherwise become
	 * the whole tag. A null parse returns the original item untouched, and syntax errors surface
	 * as InvalidParameterException.
	 */
	@Override
	public ItemStack setItemTag(ItemStack bukkitItem, String data) {
		try {
			final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
			final NBTTagCompound nmsCompound = MojangsonParser.parse(data);
			
			if (nmsCompound == null)
				return bukkitItem;
			
			if (nmsItem.getTag() != null)
				nmsItem.getTag().a(nmsCompound);
			else
				nmsItem.setTag(nmsCompound);
			
			return CraftItemStack.asCraftMirror(nmsItem);
			
		}catch (MojangsonParseException error) {
			throw new InvalidParameterException(error.getMessage());
		}
	}
	
	/**
	 * Returns the item's tag in formatNbt's text form, or null when the item has no server copy or
	 * no tag.
	 */
	@Override
	public String getItemTag(ItemStack bukkitItem) {
		final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
		
		return nmsItem != null && nmsItem.getTag() != null ? formatNbt(nmsItem.getTag()) : null;
	}
	
	/**
	 * Converts the value back to a server tag and prints it with formatNbt, so a compound holding
	 * key a with int 1 gives "{a:1}".
	 */
	@Override
	public String getItemName(CompoundNbtValue tag) {
		final NBTBase rawTag = (NBTBase) unwrapNbtTag(tag);
		
		if (rawTag == null)
			return null;
		
		return formatNbt(rawTag);
	}
	
	/**
	 * Lists, compounds and byte arrays are rebuilt here element by element. Every other tag uses
	 * its own toString. A byte array holding 1 and 2 prints "[1b,2b]", and an empty compound
	 * prints "{}".
	 */
	private String formatNbt(final NBTBase tag) {
		if (tag.getTypeId() == 9) {// list
			final NBTTagList tagList = (NBTTagList) tag;
			final StringBuilder stringBuilder = new StringBuilder("[");
			
			for (int i=0; i < tagList.size(); i++) {
				if (i != 0)
					stringBuilder.append(',');
				
				stringBuilder.append(formatNbt(tagList.h(i)));
			}
			
			return stringBuilder.append(']').toString();
		
		}else if (tag.getTypeId() == 10) { // compound
			final NBTTagCompound tagCompound = (NBTTagCompound) tag;
			final StringBuilder stringBuilder = new StringBuilder("{");
			
			int added = 0;
			
			for (String key:tagCompound.c()) {
				stringBuilder.append(key);
				stringBuilder.append(":");
				stringBuilder.append(formatNbt(tagCompound.get(key)));
				
				added++;
				
				// The count is compared with the key-set size so that a comma goes between entries
				// but not after the last one.
				if (added != tagCompound.c().size())
					stringBuilder.append(",");
			}
			
			return stringBuilder.append('}').toString();
			
		}else if (tag.getTypeId() == 7) {
			final NBTTagByteArray array = (NBTTagByteArray) tag;
			final StringBuilder stringBuilder = new StringBuilder("[");
			
			int added = 0;
			
			for (byte b:array.c()) {
				stringBuilder.append(b + "b");
				
				added++;
				
				if (added != array.c().length)
					stringBuilder.append(",");
			}
			
			stringBuilder.append("]");
			
			return stringBuilder.toString();
		}
		
		return tag.toString();
	}

	/**
	 * The entity must be a fireball. The direction is scaled by 10 and then divided by its own
	 * length, so the factor cancels and only the unit direction remains. For direction (1,0,0) and
	 * strength 2, d0 = 10, w = 10 and dirX = 1 × 2 × 0.1 = 0.2. A zero direction gives w = 0 and
	 * NaN components.
	 */
	@Override
	public void pushEntity(Entity bukkitEntity, Vector direction, double strength) {
		final EntityFireball nmsEntity = ((CraftFireball) bukkitEntity).getHandle();
		final double d0 = direction.getX() * 10;
		final double d1 = direction.getY() * 10;
		final double d2 = direction.getZ() * 10;
		final double w = Math.sqrt(d0*d0 + d1*d1 + d2*d2);
		
		nmsEntity.dirX = d0 / w * strength * 0.1D;
		nmsEntity.dirY = d1 / w * strength * 0.1D;
		nmsEntity.dirZ = d2 / w * strength * 0.1D;
	}

	/**
	 * Does not register an entity type. It sets the server's MOTD to the given text.
	 */
	@Override
	public void registerEntityType(String typeId) {
		MinecraftServer.getServer().setMotd(typeId);
	}
	
	/**
	 * Charge strength comes from o(0.5F). Base damage is attack × (0.2 + 0.8 × strength²), and a
	 * critical hit multiplies it by 1.5. With attack 4 and strength 1 this gives 4, or 6 as a
	 * critical, and strength 0.5 gives 4 × 0.4 = 1.6. The enchantment bonus scaled by strength is
	 * added at the end.
	 */
	@Override
	public float getAttackDamage(final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final float strength = nmsPlayer.o(0.5F);
		final float attack = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float xtra = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		float f = attack * (0.2F + strength*strength * 0.8F);
		final float f2 = xtra * strength;
		boolean crit = strength > 0.9F;
		boolean bool;
		
		// A critical needs charge above 0.9, a nonzero fall distance, and the player not on
		// ground, not in water, not blind, not riding and not sprinting, and n_ must return false.
		if (crit && nmsPlayer.fallDistance > 0.0F && !nmsPlayer.onGround && !nmsPlayer.n_() && !nmsPlayer.isInWater()
				&& !nmsPlayer.hasEffect(MobEffects.BLINDNESS) && !nmsPlayer.isPassenger() && !(nmsPlayer.isSprinting()))
			bool = true;
		else
			bool = false;
		
		if (bool)
			f *= 1.5F;
		
		// Returns exactly 0 only when both parts are non-positive. A negative base with a positive
		// bonus still returns their sum.
		if (f <= 0.0F && f2 <= 0.0F)
			return 0;
		
		return f + f2;
	}
	
	@Override
	@Nullable
	public Entity getEntityById(final World world, final int id) {
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(id);
		
		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	/**
	 * Builds one equipment packet per map entry in the map's iteration order, all for the same
	 * entity id, and returns them unsent. An empty map gives an empty array. A slot name that
	 * EnumItemSlot does not contain makes valueOf throw IllegalArgumentException.
	 */
	@Override
	public Object[] createHologramEquipment(final int holoEntityId, final Map<HologramEquipment.Slot,ItemStack> equipments) {
		final Object[] result = new Object[equipments.size()];
		int index = 0;
		
		for (Map.Entry<HologramEquipment.Slot,ItemStack> entry:equipments.entrySet()) {
			result[index++] = new PacketPlayOutEntityEquipment(holoEntityId,
					EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(entry.getValue()));
		}
		
		return result;
	}

	/**
	 * Chunk coordinates come from an arithmetic shift of the truncated position, so x = -17 gives
	 * -17 >> 4 = -2. The allowed square reaches one chunk less than the spigot view distance: a
	 * distance of 10 allows 144 blocks in x and in z. Positions outside it fail before the chunk
	 * map is asked about the player and the chunk.
	 */
	@Override
	public boolean canSpawnAt(Player player, World world, EntityType type, double x, double y, double z) {
		final int chunkX = (int) x >> 4;
		final int chunkZ = (int) z >> 4;
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final int viewDistance = (nmsWorld.spigotConfig.viewDistance - 1) * 16;
		double xDist = nmsPlayer.locX - x;
		double zDist = nmsPlayer.locZ - z;

    	if (!(xDist >= -viewDistance && xDist <= viewDistance && zDist >= -viewDistance && zDist <= viewDistance))
    		return false;
    	
		return nmsWorld.getPlayerChunkMap().a(nmsPlayer, chunkX, chunkZ);
	}
	
	/**
	 * A null server copy counts as a bare fist and returns 1 with no enchantment bonus. Otherwise
	 * the computed value is passed through ATTACK_DAMAGE.a before the enchantment bonus against
	 * UNDEFINED monsters is added.
	 */
	@Override
	public double getItemDamage(final ItemStack itemStack) {
		final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);
		
		if (nmsItem == null)
			return 1D; // bare fist
		
        final Multimap<String, AttributeModifier> attribs = nmsItem.a(EnumItemSlot.MAINHAND);
        final Collection<AttributeModifier> damages = attribs.get(GenericAttributes.ATTACK_DAMAGE.getName());
        // Start at 1, add every operation-0 amount, add value * amount for each operation-1
        // amount, then multiply by (1 + amount) for each operation-2 amount. Amounts 3 (op
        // 0) and 0.5 (op 1) give value 4, then value2 = 4 + 4 * 0.5 = 6.
        double damage = 1D; // bare fist
        
        if (!damages.isEmpty()) {
            double value = 1;
            
            for (AttributeModifier attr:damages)
            	if (attr.c() == 0)
            		value += attr.d();
            
            double value2 = value;
            
            for (AttributeModifier attr:damages)
            	if (attr.c() == 1)
            		value2 += (value * attr.d());
            
            for (AttributeModifier attr:damages)
            	if (attr.c() == 2)
            		value2 *= (1 + attr.d());
            
            damage = GenericAttributes.ATTACK_DAMAGE.a(value2);
        }
        
        return damage + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
	}

	/**
	 * Writes straight into the command map's knownCommands by reflection, so an existing command
	 * with the same name is replaced. No alias or prefixed name is added.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String name, Command command) {
		final SimpleCommandMap cmdMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String,Command> knownCmds = (Map<String,Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", cmdMap);
		
		knownCmds.put(name, command);
	}
	
	/**
	 * The returned map is new and not installed; refreshHelpMap is what puts it into the server.
	 */
	@SuppressWarnings("serial")
	@Override
	public HelpMap wrapHelpMap(HelpMap helpmap, Runnable func) {
		final SimpleHelpMap copy = (SimpleHelpMap) helpmap;
		
		// initializeGeneralTopics builds the new map's topics, then runs func. Any throwable from func is
		// printed so topic setup still completes.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
			@Override
			public synchronized void initializeGeneralTopics() {
				super.initializeGeneralTopics();
				
				try {
					func.run();
				}catch (Throwable error) {
					error.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Replaces CraftServer's helpMap field with the given map, for example one built by
	 * wrapHelpMap. Failures are printed and leave the old map in place.
	 */
	@Override
	public void refreshHelpMap(HelpMap helpmap) {
		try {
			ReflectionUtil.getField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpmap);
		}catch (Exception error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Creates a fresh server entity for the type's getName in the given world without adding it to
	 * that world.
	 */
	@Override
	public Object getNmsEntityType(EntityType type, World world) {
		return EntityTypes.createEntityByName(type.getName(), ((CraftWorld) world).getHandle());
	}
	
	/**
	 * Calls method bS on the living entity by reflection and returns the key of the SoundEffect it
	 * yields, looked up through SoundEffect.a. Null comes back when the effect is null or on any
	 * error.
	 */
	@Override
	@Nullable
	public String getEntityName(final Entity entity) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try {
			final Method func = ReflectionUtil.getMethod(EntityLiving.class, "bS");
			final SoundEffect soundEffect = (SoundEffect) func.invoke(nmsEntity);
			
			if (soundEffect == null)
				return null;
			
			return ((MinecraftKey) SoundEffect.a.b(soundEffect)).toString();
			
		}catch (Exception error) {
			error.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getEntityName, but through method bT.
	 */
	@Override
	@Nullable
	public String getEntityNameTag(final Entity entity) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try {
			final Method func = ReflectionUtil.getMethod(EntityLiving.class, "bT");
			final SoundEffect soundEffect = (SoundEffect) func.invoke(nmsEntity);
			
			if (soundEffect == null)
				return null;
			
			return ((MinecraftKey) SoundEffect.a.b(soundEffect)).toString();
			
		}catch (Exception error) {
			error.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Normalises a sound key to a Bukkit enum name. "minecraft:entity.pig.ambient" becomes
	 * "MINECRAFT:ENTITY.PIG.AMBIENT", then "ENTITY.PIG.AMBIENT", then "ENTITY_PIG_AMBIENT". Names
	 * with no enum constant return null.
	 */
	@Override
	@Nullable
	public Sound getSoundByName(String name) {
		name = name.toUpperCase()
					.replaceFirst("MINECRAFT:", "");
		
		try {
			return Sound.valueOf(name.replace(".", "_"));
		}catch (IllegalArgumentException e) {}
		
		return null;
	}
	
	/**
	 * Returns the handle's width field.
	 */
	@Override
	public float getEntityWidth(final Entity entity) {
		return ((CraftEntity) entity).getHandle().width;
	}
	
	/**
	 * Returns the handle's length field, which is used here as the height.
	 */
	@Override
	public float getEntityHeight(final Entity entity) {
		return ((CraftEntity) entity).getHandle().length;
	}
	
	/**
	 * Only clears a scheduled block tick; nothing is spawned. The entry is removed from both
	 * nextTickList and nextTickListHash so the two collections stay in step. The result is true
	 * when an entry was removed, and false when none matched or reflection failed.
	 */
	@Override
	public boolean canSpawnInBlock(final World world, final int blockX, final int blockY, final int blockZ) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		
		try {
			final Iterator<?> it = ((Iterable<?>) ReflectionUtil.getField(WorldServer.class, "nextTickList").get(nmsWorld)).iterator();
			final Collection<?> tickHash = (Collection<?>) ReflectionUtil.getField(WorldServer.class, "nextTickListHash").get(nmsWorld);
			
			// removes the first scheduled tick at the given position
			while (it.hasNext()) {
				final NextTickListEntry nextTickList = (NextTickListEntry) it.next();
				
				if (nextTickList.a.getX() == blockX && nextTickList.a.getY() == blockY && nextTickList.a.getZ() == blockZ) {
					it.remove();
					tickHash.remove(nextTickList);
					
					return true;
				}
			}
			
		}catch (Exception error) {
			error.printStackTrace();
		}
		
		return false;
	}
}
