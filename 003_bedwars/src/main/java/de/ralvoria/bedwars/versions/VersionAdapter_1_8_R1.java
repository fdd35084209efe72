/*
 * Implements the NmsAdapter3 operations against the v1_8_R1 server internals. Each method unwraps
 * Bukkit objects to their CraftBukkit handles, then does one of three things: sends hand-built
 * packets to player connections, edits NBT, attributes, chunks and tile entities directly, or
 * writes non-public fields by reflection. The class declares no fields, so all state it touches
 * belongs to the server objects passed in. The private fromNbt and toNbt pair converts between NBT
 * tags and the plugin's Value/Flag tree, and the entity, tile entity, item, player-ability and
 * item-meta methods all use it. closeRegionFile is shared by refreshChunk and cleanWorld, and
 * several reflective steps print their exceptions and return without effect instead of throwing.
 */
package de.ralvoria.bedwars.versions;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.flag.ByteArrayFlag;
import de.ralvoria.bedwars.flag.ByteFlag;
import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.DoubleFlag;
import de.ralvoria.bedwars.flag.FlagEntry;
import de.ralvoria.bedwars.flag.FloatFlag;
import de.ralvoria.bedwars.flag.IntArrayFlag;
import de.ralvoria.bedwars.flag.IntFlag;
import de.ralvoria.bedwars.flag.ListFlag;
import de.ralvoria.bedwars.flag.LongFlag;
import de.ralvoria.bedwars.flag.ShortFlag;
import de.ralvoria.bedwars.flag.StringFlag;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.ChatUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.util.SkinData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_8_R1.AttributeInstance;
import net.minecraft.server.v1_8_R1.AttributeMapBase;
import net.minecraft.server.v1_8_R1.AttributeModifier;
import net.minecraft.server.v1_8_R1.BlockPosition;
import net.minecraft.server.v1_8_R1.Blocks;
import net.minecraft.server.v1_8_R1.ChatComponentText;
import net.minecraft.server.v1_8_R1.ChatMessage;
import net.minecraft.server.v1_8_R1.ChatSerializer;
import net.minecraft.server.v1_8_R1.Chunk;
import net.minecraft.server.v1_8_R1.ChunkProviderServer;
import net.minecraft.server.v1_8_R1.ChunkSection;
import net.minecraft.server.v1_8_R1.ContainerAnvil;
import net.minecraft.server.v1_8_R1.ContainerMerchant;
import net.minecraft.server.v1_8_R1.DamageSource;
import net.minecraft.server.v1_8_R1.DedicatedServer;
import net.minecraft.server.v1_8_R1.EntityHuman;
import net.minecraft.server.v1_8_R1.EntityInsentient;
import net.minecraft.server.v1_8_R1.EntityLiving;
import net.minecraft.server.v1_8_R1.EntityPlayer;
import net.minecraft.server.v1_8_R1.EntityTameableAnimal;
import net.minecraft.server.v1_8_R1.EntityTypes;
import net.minecraft.server.v1_8_R1.EnumClientCommand;
import net.minecraft.server.v1_8_R1.EnumCreatureType;
import net.minecraft.server.v1_8_R1.EnumGamemode;
import net.minecraft.server.v1_8_R1.EnumPlayerInfoAction;
import net.minecraft.server.v1_8_R1.EnumTitleAction;
import net.minecraft.server.v1_8_R1.GenericAttributes;
import net.minecraft.server.v1_8_R1.IBlockData;
import net.minecraft.server.v1_8_R1.IChatBaseComponent;
import net.minecraft.server.v1_8_R1.IChunkProvider;
import net.minecraft.server.v1_8_R1.IMerchant;
import net.minecraft.server.v1_8_R1.InventoryMerchant;
import net.minecraft.server.v1_8_R1.LongHashMap;
import net.minecraft.server.v1_8_R1.MerchantRecipe;
import net.minecraft.server.v1_8_R1.MerchantRecipeList;
import net.minecraft.server.v1_8_R1.MinecraftServer;
import net.minecraft.server.v1_8_R1.MojangsonParser;
import net.minecraft.server.v1_8_R1.NBTBase;
import net.minecraft.server.v1_8_R1.NBTTagByte;
import net.minecraft.server.v1_8_R1.NBTTagByteArray;
import net.minecraft.server.v1_8_R1.NBTTagCompound;
import net.minecraft.server.v1_8_R1.NBTTagDouble;
import net.minecraft.server.v1_8_R1.NBTTagFloat;
import net.minecraft.server.v1_8_R1.NBTTagInt;
import net.minecraft.server.v1_8_R1.NBTTagIntArray;
import net.minecraft.server.v1_8_R1.NBTTagList;
import net.minecraft.server.v1_8_R1.NBTTagLong;
import net.minecraft.server.v1_8_R1.NBTTagShort;
import net.minecraft.server.v1_8_R1.NBTTagString;
import net.minecraft.server.v1_8_R1.Packet;
import net.minecraft.server.v1_8_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_8_R1.PacketPlayOutChat;
import net.minecraft.server.v1_8_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_8_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_8_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_8_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_8_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_8_R1.PathEntity;
import net.minecraft.server.v1_8_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_8_R1.PathfinderGoalSit;
import net.minecraft.server.v1_8_R1.PlayerChunkMap;
import net.minecraft.server.v1_8_R1.PlayerInfoData;
import net.minecraft.server.v1_8_R1.RegionFile;
import net.minecraft.server.v1_8_R1.RegionFileCache;
import net.minecraft.server.v1_8_R1.ScoreboardTeam;
import net.minecraft.server.v1_8_R1.TileEntity;
import net.minecraft.server.v1_8_R1.TileEntityEnderChest;
import net.minecraft.server.v1_8_R1.TileEntitySkull;
import net.minecraft.server.v1_8_R1.World;
import net.minecraft.server.v1_8_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_8_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_8_R1.CraftServer;
import org.bukkit.craftbukkit.v1_8_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * With no fields, every call works only on its arguments and the server objects reached through
 * them; the unchecked suppression covers the raw casts of reflected lists and maps.
 */
@SuppressWarnings("unchecked")
public class VersionAdapter_1_8_R1 extends NmsAdapter3 {

	/**
	 * Feeds a respawn client command into the player's own connection handler as though the client
	 * had sent it; nothing is sent to the client by this method itself.
	 */
	@Override
	public void resetPlayer(Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * Sets the base value of the attribute instance for GenericAttributes.b on the handle; the
	 * entity must be an EntityInsentient or the cast throws.
	 */
	@Override
	public void setEntityInt(Entity entity, int value){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.b).setValue(value);
	}

	/**
	 * Same as setEntityInt but for the instance of GenericAttributes.d and with a double value.
	 */
	@Override
	public void setEntityDouble(Entity entity, double value){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.d).setValue(value);
	}

	@Override
	public void teleportEntity(Entity entity, Location loc){
		// Only insentient entities have a navigation; any other entity fails this cast.
		final EntityInsentient ei = ((EntityInsentient) ((CraftEntity) entity).getHandle());

		// With a null location a null path is handed to the navigation; otherwise the navigation
		// computes a path to the exact coordinates and that path is handed back with the same
		// speed argument 1.
		if (loc == null)
			ei.getNavigation().a(null, 1);
		else {
			final PathEntity pe = ei.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());

			ei.getNavigation().a(pe, 1);
		}
	}

	@Override
	public ItemStack setUnbreakable(ItemStack item, boolean paramBoolean){
		// Works on an NMS copy, so the argument stack is not changed and a mirror of the copy is
		// returned.
		net.minecraft.server.v1_8_R1.ItemStack i = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = null;

		if (!i.hasTag()){
			tag = new NBTTagCompound();
			i.setTag(tag);
		}
		// tag stays null only when the item already had a tag, so this picks up the existing one;
		// a fresh tag was already attached above.
		if (tag == null)
			tag = i.getTag();

		NBTTagList ench = new NBTTagList();

		// true stores an empty "ench" list and false removes that key if present; no other tag
		// entries change.
		if (paramBoolean)
			tag.set("ench", ench);
		else if (tag.hasKey("ench"))
			tag.remove("ench");

		i.setTag(tag);

		return CraftItemStack.asCraftMirror(i);
	}

	@Override
	public ItemStack removeAttributes(ItemStack item){
		// Null and BOOK_AND_QUILL stacks are returned as the same object, untouched.
		if (item == null)
			return item;
		if (item.getType() == Material.BOOK_AND_QUILL)
			return item;

		// Clones before copying, then edits and returns a mirror of the NMS copy, so the caller's
		// stack keeps its attributes.
		net.minecraft.server.v1_8_R1.ItemStack i = CraftItemStack.asNMSCopy(item.clone());
		NBTTagCompound tag = null;

		if (!i.hasTag()){
			tag = new NBTTagCompound();
			i.setTag(tag);
		}else
			tag = i.getTag();

		// An empty list replaces any existing AttributeModifiers list, so a tag holding two
		// modifiers comes back with none.
		tag.set("AttributeModifiers", new NBTTagList());

		i.setTag(tag);

		return CraftItemStack.asCraftMirror(i);
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type){
		// Mutates and returns the same stack; the type id lives in the durability, which
		// getSpawnEggType reads back through EntityType.fromId.
		item.setDurability(type.getTypeId());
		return item;
	}

	@Override
	public EntityType getSpawnEggType(ItemStack item){
		return EntityType.fromId(item.getDurability());
	}

	@Override
	public void sendTime(Player player, long time){
		// Sent only to this player with its current player time, the given time and false as the
		// third argument; the world's own time is not changed.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void playSound(Player player, int id, float volume){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, volume));
	}

	/**
	 * Sends two team packets for the color's team to every receiver, the one from
	 * sendColoredMessage first and then the one built here.
	 */
	@Override
	public void sendTeamMessage(List<Player> players, List<Player> receivers, ChatColor color){
		// Runs first, so each receiver gets the packet with h=1 before the packet with h=0 built
		// below.
		sendColoredMessage(receivers, color);

		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString());
		// Names come from EntityUtil.getNames for players and are stripped of color codes before
		// being stored in field g.
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g"), packet, ChatUtil.stripChatColors(EntityUtil.getNames(players)));
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, 0);

		// One packet instance goes to every receiver; players only supply the names inside it.
		for (Player player : receivers)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendColoredMessage(List<Player> players, ChatColor color){
		// Only fields a and h are set; every other field keeps the value left by the packet's
		// constructor.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, 1);

		for (Player player : players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Deals damage equal to volume to the entity, recorded as a player attack by target.
	 */
	@Override
	public void playSoundFor(Entity entity, Player target, float volume){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) target).getHandle()), volume);
	}

	/**
	 * Deals value as damage using the STUCK damage source.
	 */
	@Override
	public void setEntityFloat(Entity entity, float value){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.STUCK, value);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}

	@Override
	public void setBlockAt(Location loc, Material mat, byte data){
		final net.minecraft.server.v1_8_R1.World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final net.minecraft.server.v1_8_R1.Block block = net.minecraft.server.v1_8_R1.Block.getById(mat.getId());
		final int x = loc.getBlockX();
		final int y = loc.getBlockY();
		final int z = loc.getBlockZ();

		// Block to chunk coordinates by arithmetic shift: x=35 gives chunk 2 and x=-1 gives chunk
		// -1, because the shift rounds toward negative infinity.
		final net.minecraft.server.v1_8_R1.Chunk chunk = nmsWorld.getChunkAt(x >> 4, z >> 4);
		final ChunkSection[] sections = chunk.getSections();
		// y >> 4 picks the 16-block section, so y=70 uses section 4; a y outside the array's range
		// throws an index exception.
		ChunkSection section = sections[y >> 4];

		if (section == null){
			// A new section's base height is y rounded down to a multiple of 16 (70 >> 4 << 4 =
			// 64), and it is stored back into the array so later writes reuse it.
			section = new ChunkSection(y >> 4 << 4, !nmsWorld.worldProvider.o());
			sections[y >> 4] = section;
		}

		@SuppressWarnings("deprecation")
		final IBlockData blockData = block.fromLegacyData(data);

		// Local coordinates are the low four bits, so x=-1 becomes 15 and x=35 becomes 3. The
		// write goes straight into the section and no packet is sent here; sendChunk can push the
		// changed chunk to clients.
		section.setType(x & 15, y & 15, z & 15, blockData);
		// Drops any tile entity registered at the position, so the previous block's tile entity is
		// not left behind for the new block.
		chunk.getTileEntities().remove(new BlockPosition(x, y, z));
	}

	@Override
	public void sendChunk(org.bukkit.Chunk bukkitChunk, Player... players){
		final Chunk chunk = ((CraftChunk) bukkitChunk).getHandle();

		// Built once and shared by all recipients; an empty players array sends nothing.
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(chunk, true, 65535);

		for (Player player : players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Reuses the game-state-change packet with the fixed id 3 and the level as its value, sent to
	 * this player only.
	 */
	@Override
	public void setLevel(Player player, int level){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}

	@Override
	public void showPlayersWithin(Player player, List<Player> list, int gameMode){
		final EntityPlayer patronEp = ((CraftPlayer) player).getHandle();
		final List<EntityPlayer> to = new ArrayList<>();

		for (Player p2 : list)
			to.add(((CraftPlayer) p2).getHandle());

		// Created with an empty list; field b is replaced below by the hand-built entry list.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(EnumPlayerInfoAction.UPDATE_GAME_MODE, new ArrayList<>());
		final List<PlayerInfoData> plist = new ArrayList<PlayerInfoData>();

		try {
			// The single entry describes player with its profile, ping, list name and the mode
			// from EnumGamemode.getById, built through PlayerInfoData's first constructor with
			// null as first argument. If that fails, the trace is printed and the packet still
			// goes out with an empty list.
			plist.add((PlayerInfoData) PlayerInfoData.class.getConstructors()[0].newInstance(null, patronEp.getProfile(), patronEp.ping, EnumGamemode.getById(gameMode), patronEp.getPlayerListName()));
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1){
			e1.printStackTrace();
		}

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutPlayerInfo.class, "b"), packet, plist);

		// Only players in list receive the update; player gets it only if it is itself in list.
		for (EntityPlayer ep : to)
			ep.playerConnection.sendPacket(packet);
	}

	@Override
	public void applyFlagTo(VillagerMerchant merchant, Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList recipes = new MerchantRecipeList();
		// LinkedHashMap keeps offer order, and its keys are the very recipe objects put into
		// recipes, so the recipe the trade window reports maps back to its Trade.
		final Map<MerchantRecipe, VillagerMerchant.Trade> offerMap = new LinkedHashMap<>();

		for (VillagerMerchant.Trade flag : merchant.getOffers()){
			// Ingredients 0 and 1 become the two buy items; each recipe starts at 0 uses with the
			// trade's use limit.
			final MerchantRecipe recipe = new MerchantRecipe(
				CraftItemStack.asNMSCopy(flag.getIngredients()[0]),
				CraftItemStack.asNMSCopy(flag.getIngredients()[1]),
				CraftItemStack.asNMSCopy(flag.getResult()),
				0,
				flag.getMaxUses()
			);

			offerMap.put(recipe, flag);
		}

		recipes.addAll(offerMap.keySet());

		// The merchant is bound to this player and these recipes. Its callbacks read the player's
		// active container, so they only work while that container is the ContainerMerchant opened
		// here.
		handle.openTrade(new IMerchant(){

			@Override
			public EntityHuman u_(){
				return handle;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman h){
				return recipes;
			}

			@Override
			public void a(MerchantRecipe r){
				// The recipe is taken from the merchant inventory, not from r; a recipe with no
				// Trade, or a Trade without a buy listener, does nothing.
				final InventoryMerchant inv = getMerchantInventory();

				final VillagerMerchant.Trade trade = offerMap.get(inv.getRecipe());
				if (trade == null || trade.getBuyListener() == null)
					return;

				trade.getBuyListener().run();
			}

			@Override
			public void a_(net.minecraft.server.v1_8_R1.ItemStack itemStack){
				final InventoryMerchant inv = getMerchantInventory();

				// Slot 2 is replaced only when it already holds an item, and then with a copy of
				// getActualResult, so the slot shows that item rather than getResult.
				if (inv.getItem(2) != null){
					final VillagerMerchant.Trade trade = offerMap.get(inv.getRecipe());

					if (trade != null)
						inv.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
				}
			}

			@Override
			public void a_(EntityHuman paramEntityHuman){}

			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				// The merchant title passes through getPlayerDisplayName with a null team.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, merchant.getTitle()));
			}

			private InventoryMerchant getMerchantInventory(){
				return ((ContainerMerchant) handle.activeContainer).e();
			}
		});
	}

	@Override
	public Inventory createAnvilInventory(final AnvilGUI gui, Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();

		// The container is tied to position (0,0,0); its overridden a method returns true for
		// every human.
		final ContainerAnvil c = new ContainerAnvil(handle.inventory, handle.world, new BlockPosition(0, 0, 0), handle){

			public boolean a(EntityHuman paramEntityHuman){
				return true;
			}
		};

		// The Bukkit view's top inventory is what callers get. Slot 0 receives paper named with
		// the GUI's default message before the window is opened.
		final Inventory inv = c.getBukkitView().getTopInventory();

		inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// One counter value is used both in the open packet and as the container's windowId, so
		// the client's window and this container share the same id.
		final int nextCounter = handle.nextContainerCounter();
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(nextCounter, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[]{}));

		handle.playerConnection.sendPacket(packet);

		// The container becomes active only after the open packet has gone out, and the player is
		// registered as slot listener last, once the window id is set.
		handle.activeContainer = c;
		c.windowId = nextCounter;
		c.addSlotListener(handle);

		return inv;
	}

	@Override
	public void sendTitle(String title, String subtitle, Player player, int fadeIn, int stay, int fadeOut){
		// Unless titles are forced into chat, three packets go out in this order: times, subtitle,
		// title. The times constructor receives stay, fadeIn and fadeOut in that order, and the
		// text is escaped and wrapped in a minimal JSON object.
		if (!ConfigValue.title_inchat){
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(stay, fadeIn, fadeOut));
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(EnumTitleAction.SUBTITLE, ChatSerializer.a("{\"text\":\"" + escapeJson(subtitle) + "\"}")));
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(EnumTitleAction.TITLE, ChatSerializer.a("{\"text\":\"" + escapeJson(title) + "\"}")));
		} else {
			// Chat mode sends the title unchanged and the subtitle only when it is not empty; the
			// fade times are unused.
			player.sendMessage(title);

			if (!subtitle.equals(""))
				player.sendMessage(subtitle);
		}
	}

	// escapes text so that it stays a plain JSON string value
	private static String escapeJson(String text){
		// Null stays null; callers concatenate the result, so a null text puts the word null into
		// the JSON.
		if (text == null)
			return null;

		// Backslashes are doubled before quotes are escaped, so a"b becomes a\"b. In the reverse
		// order the quote would first become \" and its new backslash would then be doubled,
		// giving a\\"b and ending the string early.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public String translateColor(String give){
		// Looks up give as a key in the dedicated server's property manager properties; an absent
		// key yields null, as Properties.getProperty does.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(give);
	}

	@Override
	public void setEntityFlag(Entity entity, boolean flag){
		((CraftEntity) entity).getHandle().b(flag);
	}

	@Override
	public void moveEntity(Entity entity, Location target){
		if (!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_8_R1.Entity nmsEnt = ((CraftEntity) entity).getHandle();

			// A target in another world first moves the entity with teleportTo; setLocation then
			// applies the exact coordinates, yaw and pitch in both cases.
			if (!target.getWorld().equals(entity.getWorld()))
				nmsEnt.teleportTo(target, false);

			nmsEnt.setLocation(target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
		} else {
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();

			// Within one world the connection's teleport is used; across worlds the server's
			// player list moves the player into the target world's dimension at target.
			if (entity.getWorld().equals(target.getWorld()))
				handle.playerConnection.teleport(target);
			else {
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer worldServer = ((CraftWorld) target.getWorld()).getHandle();

				server.getHandle().moveToWorld(handle, worldServer.dimension, true, target, true);
			}
		}
	}

	@Override
	public void sendActionBar(Player player, String msg){
		// The message is escaped and wrapped in a JSON text object, then sent in a chat packet
		// with type byte 2 to this player only.
		final IChatBaseComponent b = ChatSerializer.a("{\"text\": \"" + escapeJson(msg) + "\"}");
		final PacketPlayOutChat ppoc = new PacketPlayOutChat(b, (byte) 2);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(ppoc);
	}

	/**
	 * packet must be an NMS Packet; any other object fails the cast with ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
	}

	@Override
	public void hidePlayers(List<Player> list, List<Player> to){
		final List<EntityPlayer> entPlayers = new ArrayList<>();

		for (Player player : list)
			entPlayers.add(((CraftPlayer) player).getHandle());

		// One REMOVE_PLAYER packet listing every player in list goes to every player in to; an
		// empty list still sends an empty packet.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(EnumPlayerInfoAction.REMOVE_PLAYER, entPlayers);

		for (Player player : to)
			sendPacket(player, packet);
	}

	@Override
	public void showPlayers(List<Player> list, List<Player> to){
		final List<EntityPlayer> entPlayers = new ArrayList<>();

		for (Player player : list)
			entPlayers.add(((CraftPlayer) player).getHandle());

		// Mirror of hidePlayers with ADD_PLAYER: one shared packet listing list, sent to each
		// player in to.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(EnumPlayerInfoAction.ADD_PLAYER, entPlayers);

		for (Player player : to)
			sendPacket(player, packet);
	}

	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk chunk){
		final int x = chunk.getX();
		final int z = chunk.getZ();
		final WorldServer world = ((CraftWorld) chunk.getWorld()).getHandle();
		final Chunk nmsChunk = world.getChunkAt(x, z);
		// Regions span 32 by 32 chunks, hence the shift by 5: chunk (33, -1) gives r.1.-1.mca.
		final File file = new File(new File(chunk.getWorld().getWorldFolder(), "region"), "r." + (x >> 5) + "." + (z >> 5) + ".mca");

		// The region file is closed and dropped from the cache before the chunk is detached, so a
		// later read reopens it from disk.
		closeRegionFile(file);

		nmsChunk.removeEntities();
		world.chunkProviderServer.unloadQueue.remove(x, z);

		// Iterates a copy of the entry set so entries can be removed from the live map; every key
		// mapped to this chunk is removed, not just the first one found.
		for (Map.Entry<Long, Chunk> entry : new ArrayList<Map.Entry<Long, Chunk>>(world.chunkProviderServer.chunks.entrySet())){
			if (world.chunkProviderServer.chunks.get(entry.getKey()).equals(nmsChunk))
				world.chunkProviderServer.chunks.remove(entry.getKey());
		}
	}

	private void closeRegionFile(final File file){
		// Removing the entry before closing means a later lookup in RegionFileCache.a no longer
		// finds this file. A file not in the map is skipped, and an IOException while closing is
		// printed.
		final RegionFile regionFile = RegionFileCache.a.remove(file);
		
		if(regionFile == null)
			return;
		
		try{
			regionFile.c();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setSkullOwner(Skull skull, String value){
		final org.bukkit.block.Block block = skull.getBlock();
		final TileEntitySkull tile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		// The profile has a random id, no name and a single textures property carrying value.
		final GameProfile gp = new GameProfile(UUID.randomUUID(), null);
		gp.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", value));

		tile.setGameProfile(gp);

		// Forces the block state update so the new profile is applied.
		block.getState().update(true);
	}

	@Override
	@Nullable
	public String getSkullOwner(Skull skull){
		final org.bukkit.block.Block block = skull.getBlock();
		final TileEntitySkull tile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		if(tile.getGameProfile() == null)
			return null;

		// Only the first textures property counts; an empty collection yields null, as does a tile
		// without a profile.
		final Collection<Property> col = tile.getGameProfile().getProperties().get("textures");

		return col.size() >= 1 ? col.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaOwner(SkullMeta meta, String value){
		final GameProfile gp = new GameProfile(UUID.randomUUID(), null);
		gp.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", value));

		Field field;
		try {
			// getDeclaredField looks only at meta's runtime class, not its superclasses. On any
			// reflection error the trace is printed and meta is left unchanged.
			field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);
			field.set(meta, gp);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1){
			e1.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaOwner(SkullMeta meta){
		try {
			// Reads the same profile field as setSkullMetaOwner; a missing profile, no textures
			// property or a reflection error all give null.
			final Field profile = meta.getClass().getDeclaredField("profile");
			profile.setAccessible(true);
			if(profile.get(meta) == null)
				return null;

			final Collection<Property> col = ((GameProfile) profile.get(meta)).getProperties().get("textures");

			return col.size() >= 1 ? col.iterator().next().getValue() : null;
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1){
			e1.printStackTrace();
		}
		return null;
	}

	@Override
	public void applyWorldRules(org.bukkit.World world){
		final WorldServer handle = ((CraftWorld) world).getHandle();
		final ChunkProviderServer chunkProvider = handle.chunkProviderServer;

		// First removes entities from each loaded chunk, then empties the chunk map, then the
		// unload queue, each step under the lock of the collection it touches. No save call
		// happens here.
		synchronized (handle.chunkProviderServer.chunks){
			for (net.minecraft.server.v1_8_R1.Chunk chunk : handle.chunkProviderServer.chunks.values())
				chunk.removeEntities();
		}

		synchronized (chunkProvider.chunks){
			chunkProvider.chunks.clear();
		}

		synchronized (chunkProvider.unloadQueue){
			chunkProvider.unloadQueue.clear();
		}
	}

	@Override
	public void setWorldFlag(org.bukkit.World world, boolean flag){
		final WorldServer handle = ((CraftWorld) world).getHandle();

		try {
			// getField searches public fields, inherited ones included; the value is written
			// exactly as passed.
			ReflectionUtil.setField(handle.getClass().getField("isClientSide"), handle, flag);
		} catch (NoSuchFieldException | SecurityException e1){
			e1.printStackTrace();
		}
	}

	@Override
	public void setWorldRule(org.bukkit.World world, boolean flag){
		final WorldServer handle = ((CraftWorld) world).getHandle();

		try {
			// Same reflective write as setWorldFlag, for the captureBlockStates field.
			ReflectionUtil.setField(handle.getClass().getField("captureBlockStates"), handle, flag);
		} catch (NoSuchFieldException | SecurityException e1){
			e1.printStackTrace();
		}
	}

	@Override
	@Deprecated
	public boolean isModernVersion(){
		return false;
	}

	@Override
	public CompoundFlag getEntityFlag(Entity entity){
		// The handle fills a fresh compound, and fromNbt's type-10 case turns it into a
		// CompoundFlag, so the cast holds.
		final NBTTagCompound compound = new NBTTagCompound();
		((CraftEntity) entity).getHandle().e(compound);

		return (CompoundFlag) fromNbt(compound);
	}

	@Override
	public void setEntityFlagValue(Entity entity, CompoundFlag compound){
		loadEntityFlags(((CraftEntity) entity).getHandle(), compound);
	}

	/**
	 * Converts the flag tree back to a compound and hands it to the handle. spawnEntity uses this
	 * before the entity is added to the world.
	 */
	private void loadEntityFlags(net.minecraft.server.v1_8_R1.Entity nmsEntity, CompoundFlag flag){
		nmsEntity.f((NBTTagCompound) toNbt(flag));
	}

	/**
	 * Recursive mapping from tag type id to the matching Flag class. Ids without a case, such as
	 * 0, return null, and list and compound conversion skip null children. For example, a compound
	 * {a: int 5, b: list of two strings} becomes a CompoundFlag with a→IntFlag(5) and b→ListFlag
	 * of two StringFlags.
	 */
	private Value<?> fromNbt(NBTBase nbt){
		switch (nbt.getTypeId()){
			case 1:
				return new ByteFlag(((NBTTagByte) nbt).f());
			case 2:
				return new ShortFlag(((NBTTagShort) nbt).e());
			case 3:
				return new IntFlag(((NBTTagInt) nbt).d());
			case 4:
				return new LongFlag(((NBTTagLong) nbt).c());
			case 5:
				return new FloatFlag(((NBTTagFloat) nbt).h());
			case 6:
				return new DoubleFlag(((NBTTagDouble) nbt).g());
			case 8:
				return new StringFlag(((NBTTagString) nbt).a_());
			case 9: {
				final NBTTagList tagList = (NBTTagList) nbt;
				// Capacity matches the list size, and elements are read by index from 0 to size-1,
				// keeping list order.
				final ListFlag col = new ListFlag(new ArrayDeque<>(tagList.size()));

				for (int i = 0; i < tagList.size(); i++){
					final Value<?> value = fromNbt(tagList.g(i));
					if (value != null)
						col.getValue().add(value);
				}

				return col;
			}case 10: {
				final NBTTagCompound tagCompound = (NBTTagCompound) nbt;
				final CompoundFlag col = new CompoundFlag(new ArrayDeque<>(tagCompound.c().size()));

				// Each key from the compound's key set is looked up again to fetch its tag;
				// entries whose conversion gives null are left out.
				for (Object k : tagCompound.c()){
					final String key = (String) k;
					final Value<?> tvalue = fromNbt(tagCompound.get(key));
					if (tvalue != null)
						col.getValue().add(new FlagEntry(key, tvalue));
				}

				return col;
			}case 7:
				return new ByteArrayFlag(((NBTTagByteArray) nbt).c());
			case 11:
				return new IntArrayFlag(((NBTTagIntArray) nbt).c());
		}
		return null;
	}

	/**
	 * Inverse of fromNbt, dispatching on the flag's declared type. A type without a case gives
	 * null, and lists and compounds skip null children, so callers casting to NBTTagCompound must
	 * pass a COLLECTION_FLAGS flag.
	 */
	private NBTBase toNbt(Value<?> flag){
		switch (flag.getType()){
			case BYTE:
				return new NBTTagByte(((ByteFlag) flag).getValue().byteValue());
			case SHORT:
				return new NBTTagShort(((ShortFlag) flag).getValue().shortValue());
			case INTEGER:
				return new NBTTagInt(((IntFlag) flag).getValue().intValue());
			case LONG:
				return new NBTTagLong(((LongFlag) flag).getValue().longValue());
			case FLOAT:
				return new NBTTagFloat(((FloatFlag) flag).getValue().floatValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) flag).getValue().doubleValue());
			case STRING:
				return new NBTTagString(((StringFlag) flag).getValue());
			case COLLECTION: {
				final ListFlag col = (ListFlag) flag;
				final NBTTagList tagList = new NBTTagList();

				for (Value<?> v : col.getValue()){
					final NBTBase value = toNbt(v);
					if (value != null)
						tagList.add(value);
				}

				return tagList;
			}case COLLECTION_FLAGS: {
				final CompoundFlag col = (CompoundFlag) flag;
				final NBTTagCompound tagCompound = new NBTTagCompound();

				for (FlagEntry entry : col.getValue()){
					final NBTBase value = toNbt(entry.getValue());
					if (value != null)
						tagCompound.set(entry.getKey(), value);
				}

				return tagCompound;
			}case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) flag).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) flag).getValue());
		}
		return null;
	}

	@Override
	@Nullable
	public CompoundFlag getLocationFlag(Location loc){
		// Null when no tile entity sits at the block; otherwise the compound the tile entity fills
		// is converted.
		final TileEntity tileEntity = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if (tileEntity == null)
			return null;

		final NBTTagCompound compound = new NBTTagCompound();
		tileEntity.b(compound);

		return (CompoundFlag) fromNbt(compound);
	}

	@Override
	public void setLocationFlag(Location loc, CompoundFlag compound){
		// Does nothing when the block has no tile entity; otherwise the converted compound is
		// handed to it.
		final TileEntity tileEntity = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if (tileEntity == null)
			return;

		tileEntity.a((NBTTagCompound) toNbt(compound));
	}

	@Override
	public Object getWorldHandle(org.bukkit.World world){
		// Returned as a plain Object; setWorldHandle accepts such an object back.
		return ((CraftWorld) world).getHandle().chunkProviderServer;
	}

	@Override
	public void setWorldHandle(org.bukkit.World world, Object newHandle){
		// The same object goes into World.chunkProvider by reflection and into chunkProviderServer
		// directly, so both references agree; newHandle must be a ChunkProviderServer.
		final Field field = ReflectionUtil.findField(World.class, "chunkProvider");

		try {
			field.set(((CraftWorld) world).getHandle(), newHandle);
			((CraftWorld) world).getHandle().chunkProviderServer = (ChunkProviderServer) newHandle;
		} catch (IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public Object getWorldSettings(org.bukkit.World world){
		// Creates a ChunkProviderServer for this world with two null constructor arguments without
		// installing it. Every overridden load or lookup returns null or does nothing, and
		// unloadChunks reports true.
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null){

			@Override
			public Chunk originalGetChunkAt(int x, int z){
				return null;
			}

			@Override
			public Chunk loadChunk(int i, int j){
				return null;
			}

			@Override
			public void getChunkAt(IChunkProvider paramIChunkProvider, int paramInt1, int paramInt2){

			}

			@Override
			public boolean unloadChunks(){
				return true;
			}

			@Override
			public List<?> getMobsFor(EnumCreatureType paramEnumCreatureType, BlockPosition blockPosition){
				return null;
			}

			@Override
			public BlockPosition findNearestMapFeature(net.minecraft.server.v1_8_R1.World paramWorld, String paramString, BlockPosition paramBlockPosition){
				return null;
			}

			@Override
			public Chunk getChunkAt(int i, int j, final Runnable paramRunnable){
				return null;
			}
		};
	}

	@Override
	public void killEntity(Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, CompoundFlag generalFlags){
		final WorldServer handle = ((CraftWorld) world).getHandle();
		// The NMS entity is created from the Bukkit type's name. Flags are loaded before
		// addEntity, so the entity enters the world already carrying that data.
		final net.minecraft.server.v1_8_R1.Entity nmsEnt = EntityTypes.createEntityByName(type.getName(), handle);

		loadEntityFlags(nmsEnt, generalFlags);
		handle.addEntity(nmsEnt);

		return nmsEnt.getBukkitEntity();
	}

	@Override
	public String getPlayerTeam(Player player){
		// Returns the client locale string reported through the Spigot API.
		return player.spigot().getLocale();
	}

	@Override
	public void hideEntity(Entity entity){
		// The entity must be tameable; this cast sits outside the try, so other types throw.
		final EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit pfs = new PathfinderGoalSit(handle){

			@Override
			public boolean a(){
				return false; // the replacement sit goal never starts
			}
		};

		try {
			final Field entityPfField = ReflectionUtil.findField(EntityTameableAnimal.class, "pf");
			// The old goal stored in field pf is removed from the selector and the new one is
			// added with 2 as first argument. The field is then set to the new goal, so selector
			// and field refer to the same object; any failure is printed.
			final PathfinderGoalSit oldPf = (PathfinderGoalSit) entityPfField.get(handle);
			final Field goalSelectorField = ReflectionUtil.findField(EntityInsentient.class, "goalSelector");
			final PathfinderGoalSelector pfgs = (PathfinderGoalSelector) goalSelectorField.get(handle);

			pfgs.a(oldPf);
			pfgs.a(2, pfs);

			entityPfField.set(handle, pfs);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public SkinData loadPlayerData(File file, Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final GameProfile profile = handle.getProfile();

		// With no profile properties both byte arrays are empty. Otherwise the first property's
		// value and signature are encoded with getBytes(), which uses the platform default
		// charset.
		if (profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[0], new byte[0]);
		else {
			final com.mojang.authlib.properties.Property property = profile.getProperties().values().iterator().next();

			return new SkinData(file, profile.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
		}
	}

	@Override
	public void setEntityMetadata(Entity entity, int index, Object value){
		((CraftEntity) entity).getHandle().getDataWatcher().a(index, value);
	}

	@Override
	@Nullable
	public List<Player> getPlayersInChunk(org.bukkit.World world, int chunkX, int chunkY){
		try {
			final PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			// Packs both chunk coordinates into one long, each offset by 2147483647 because
			// addition binds tighter than the shift and the or; the second coordinate is shifted
			// 32 bits up. For chunkX 0 the low half is 2147483647, and for chunkX -1 it is
			// 2147483646.
			final Object playerChunk = ((LongHashMap) ReflectionUtil.findField(PlayerChunkMap.class, "d").get(playerChunkMap)).getEntry(2147483647L + chunkX | 2147483647L + chunkY << 32);

			// null means no entry exists for that chunk; any reflection failure is printed and
			// also ends in null.
			if (playerChunk == null)
				return null;

			final List<EntityPlayer> players = (List<EntityPlayer>) ReflectionUtil.findField(playerChunk.getClass(), "b").get(playerChunk);
			final List<Player> bukkitPlayers = new ArrayList<>(players.size());

			// Iterates a copy of the reflected list rather than the live one.
			for (EntityPlayer thePlayer : new ArrayList<>(players))
				bukkitPlayers.add(thePlayer.getBukkitEntity());

			return bukkitPlayers;
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<AttributeData> getHotbarFlags(Player player){
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();
		final Collection<AttributeInstance> attributes = attributeMap.a();
		final List<AttributeData> newHotbar = new ArrayList<>(attributes.size());

		for (AttributeInstance attrInstance : attributes){
			final String name = attrInstance.getAttribute().getName();
			final double baseValue = attrInstance.b();
			final Collection<AttributeModifier> modifiers = attrInstance.c();
			final List<AttributeData.Modifier> newModifiers = new ArrayList<>(modifiers.size());

			for (AttributeModifier modif : modifiers){
				final UUID uuid = modif.a();
				final String modName = modif.b();
				final double amount = modif.d();
				final int operation = modif.c();

				// The NMS operation number indexes Operation.values(), so the enum constants must
				// follow operation-number order: operation 1 maps to values()[1], and a number
				// past the last constant throws.
				newModifiers.add(new AttributeData.Modifier(uuid, modName, amount, AttributeData.Modifier.Operation.values()[operation]));
			}

			newHotbar.add(new AttributeData(name, baseValue, newModifiers));
		}

		return newHotbar;
	}

	@Override
	public void setHotbarFlags(Player player, List<AttributeData> newHotbar){
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();

		for (AttributeData newAttr : newHotbar){
			// Attributes the player does not have under that name are skipped.
			final AttributeInstance attrInstance = attributeMap.a(newAttr.getName());

			if (attrInstance == null)
				continue;

			// The base value is set, every existing modifier removed, then the new ones added, so
			// the instance ends up with exactly the listed modifiers.
			attrInstance.setValue(newAttr.getBaseValue());

			for (AttributeModifier modif : (Collection<AttributeModifier>) attrInstance.c())
				attrInstance.c(modif);

			for (AttributeData.Modifier newModif : newAttr.getModifiers()){
				// ordinal() is the reverse of the values() indexing in getHotbarFlags.
				final AttributeModifier nmsModif = new AttributeModifier(newModif.getId(), newModif.getName(), newModif.getAmount(), newModif.getOperation().ordinal());

				attrInstance.b(nmsModif);
			}
		}
	}

	@Override
	public CompoundFlag getItemFlag(ItemStack item){
		final net.minecraft.server.v1_8_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		// The whole stack is saved into the compound, not only its tag, and that full form is what
		// createItemFromFlag expects back.
		final NBTTagCompound nbtTag = nmsItem.save(new NBTTagCompound());

		return (CompoundFlag) fromNbt(nbtTag);
	}

	@Override
	public ItemStack createItemFromFlag(CompoundFlag flag){
		final NBTTagCompound compound = (NBTTagCompound) toNbt(flag);
		// Builds the NMS stack from the converted compound and returns a Bukkit copy, detached
		// from the NMS stack.
		final net.minecraft.server.v1_8_R1.ItemStack nmsItem = net.minecraft.server.v1_8_R1.ItemStack.createStack(compound);

		return CraftItemStack.asBukkitCopy(nmsItem);
	}

	@Override
	public CompoundFlag getPlayerFlag(Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound entityTag = new NBTTagCompound();

		entityPlayer.abilities.a(entityTag);

		// The abilities write into a wrapper compound, and only the sub-compound under its
		// abilities key is returned.
		return ((CompoundFlag) fromNbt(entityTag)).get("abilities").cast(CompoundFlag.class);
	}

	@Override
	public void setPlayerFlag(Player player, CompoundFlag flag){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound entityTag = new NBTTagCompound();

		// Wraps the flag under the same abilities key that the abilities read from, then calls
		// updateAbilities after loading.
		entityTag.set("abilities", toNbt(flag));
		entityPlayer.abilities.b(entityTag);
		entityPlayer.updateAbilities();
	}

	@Override
	public void cleanWorld(org.bukkit.World world){
		try {
			final ChunkProviderServer provider = ((CraftWorld) world).getHandle().chunkProviderServer;
			final Field chunkLoaderField = ReflectionUtil.findField(ChunkProviderServer.class, "chunkLoader");
			final Object chunkLoader = chunkLoaderField.get(provider);
			// The loader's field e is read as a File, and its region subfolder is scanned; without
			// that folder nothing is closed.
			final Field e = ReflectionUtil.findField(chunkLoader.getClass(), "e");
			final File file = (File) e.get(chunkLoader);
			final File region = new File(file, "region");

			if (!region.exists())
				return;

			// Each file goes through closeRegionFile, which skips files the region cache does not
			// hold. Reflection errors are printed.
			for (File dirFile : region.listFiles())
				closeRegionFile(dirFile);
		} catch (IllegalArgumentException | IllegalAccessException e1){
			e1.printStackTrace();
		}
	}

	@Override
	public String getPlayerDisplayName(Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The returned text is the component from the combat tracker's b method, converted with
		// c().
		final IChatBaseComponent base = entityPlayer.combatTracker.b();

		return base.c();
	}

	@Override
	public void resetPlayerChunks(Player player){
		final PlayerChunkMap chunk = ((CraftPlayer) player).getHandle().u().getPlayerChunkMap();
		final EntityPlayer e = ((CraftPlayer) player).getHandle();

		// Removing and then adding the player re-registers it with the world's chunk map; in the
		// reverse order the player would end up removed.
		chunk.removePlayer(e);
		chunk.addPlayer(e);
	}

	@Override
	public void loadChunkArea(org.bukkit.World world, int x, int z){
		((CraftWorld) world).getHandle().getChunkAt(x, z).initLighting();
	}

	@Override
	public void clearPlayerEffects(Player player){
		final WorldServer worldserver = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();
		final int viewDistance = worldserver.spigotConfig.viewDistance;
		final PlayerChunkMap playerChunkMap = worldserver.getPlayerChunkMap();
		final int playerChunkX = player.getLocation().getBlockX() >> 4;
		final int playerChunkZ = player.getLocation().getBlockZ() >> 4;

		try {
			// Scans a square of (2·viewDistance+1)² chunks around the player's chunk, for example
			// 441 for view distance 10. Each chunk whose entry lists this player is resent with 0
			// as the packet's last argument.
			for (int chunkX = -viewDistance; chunkX <= viewDistance; chunkX++){
				for (int chunkZ = -viewDistance; chunkZ <= viewDistance; chunkZ++){
					// Same key packing as getPlayersInChunk, applied to the absolute chunk
					// coordinates; the reflected field is looked up again in every iteration.
					final long k = 2147483647L + (playerChunkX + chunkX) | 2147483647L + (playerChunkZ + chunkZ) << 32;
					final Object playerChunk = ((LongHashMap) ReflectionUtil.findField(PlayerChunkMap.class, "d").get(playerChunkMap)).getEntry(k);

					if (playerChunk != null && ((List<?>) ReflectionUtil.findField(playerChunk.getClass(), "b").get(playerChunk)).contains(entityplayer))
						entityplayer.playerConnection.sendPacket(new PacketPlayOutMapChunk(worldserver.getChunkAt(playerChunkX + chunkX, playerChunkZ + chunkZ), true, 0));
				}
			}
		} catch (Exception e1){
			e1.printStackTrace();
		}
	}

	@Override
	public void setBlockRegion(org.bukkit.World world, int x, int y, int z){
		final TileEntity tileEntity = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if (null == tileEntity)
			return;

		// Acts only on ender chest tile entities, calling b(); clearBlockRegion below does the
		// same with d().
		if (tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).b();
	}

	@Override
	public void clearBlockRegion(org.bukkit.World world, int x, int y, int z){
		final TileEntity tileEntity = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if (null == tileEntity)
			return;

		if (tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).d();
	}

	@Override
	public void releaseHandle(Object handle){
		final EntityHuman entityHuman = (EntityHuman) handle;
		// handle must be an EntityHuman; data watcher index 10 is set to the byte 127.
		entityHuman.getDataWatcher().watch(10, (byte) 127);
	}

	@Override
	public void setMetaValue(ItemMeta meta, String key, Value<?> value){
		// Stores the converted value under key inside one sub-compound held in the meta's
		// unhandled-tags map under getNbtKey(). computeIfAbsent creates it on first use, so later
		// keys share it; errors are printed, not thrown.
		try {
			((NBTTagCompound) getMetaTagMap(meta)
				.computeIfAbsent(getNbtKey(), s -> new NBTTagCompound()))
				.set(key, toNbt(value));
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Value<?> getMetaValue(ItemMeta meta, String key){
		try {
			// Null when the sub-compound or the key is missing, or when reading fails.
			final NBTTagCompound subCompound = (NBTTagCompound) getMetaTagMap(meta).get(getNbtKey());

			if (subCompound == null)
				return null;

			final NBTBase nbt = subCompound.get(key);

			if (nbt == null)
				return null;

			return fromNbt(nbt);
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	private Map<String, NBTBase> getMetaTagMap(ItemMeta meta) throws Exception {
		// Field.get returns the meta's live map, so writes through it change the meta itself.
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	@Override
	public void setLeashTarget(Entity dog, Entity player, int distance){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) dog).getHandle();
		nmsEntity.receive(((CraftEntity) player).getHandle(), distance);
	}

	@Override
	public boolean isProtectedBlock(org.bukkit.World world, int x, int y, int z){
		// x and y are passed as chunk coordinates and z as the section index. A missing section
		// gives true, otherwise the section's a() result.
		final ChunkSection chunkSection = ((CraftWorld) world).getHandle().getChunkAt(x, y).getSections()[z];

		return chunkSection != null ? chunkSection.a() : true;
	}

	@Override
	public ItemStack setItemTag(ItemStack item, String tag){
		final net.minecraft.server.v1_8_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		// Parses tag as Mojangson and replaces the copy's whole tag; the argument stack is
		// unchanged and a mirror of the copy is returned.
		nmsItem.setTag(MojangsonParser.parse(tag));

		return CraftItemStack.asCraftMirror(nmsItem);
	}

	@Override
	public String getItemTag(ItemStack item){
		final net.minecraft.server.v1_8_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		// Null for a null copy or a stack without tag, otherwise the tag's string form.
		return nmsItem == null || nmsItem.getTag() == null ? null : nmsItem.getTag().toString();
	}

	@Override
	public void pushEntity(org.bukkit.entity.Entity entity, Vector vector){
		// The entity must be a fireball. The direction becomes the vector scaled to length 0.1,
		// and the factor 10 cancels out: (3, 4, 0) gives d0=30, d1=40, d3=50, so dirX=0.06,
		// dirY=0.08, dirZ=0.
		final net.minecraft.server.v1_8_R1.EntityFireball nmsEntity = ((org.bukkit.craftbukkit.v1_8_R1.entity.CraftFireball) entity).getHandle();

		double d0 = vector.getX() * 10;
		double d1 = vector.getY() * 10;
		double d2 = vector.getZ() * 10;
		double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

		nmsEntity.dirX = d0 / d3 * 0.1D;
		nmsEntity.dirY = d1 / d3 * 0.1D;
		nmsEntity.dirZ = d2 / d3 * 0.1D;
	}

	@Override
	@Nullable
	public String[] getPlayerSignLines(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Only the first textures property is used; without one the method returns null, otherwise
		// its value and signature.
		final Optional<com.mojang.authlib.properties.Property> property = nmsPlayer.getProfile().getProperties().get("textures").stream().findFirst();

		if (!property.isPresent())
			return null;

		return new String[]{property.get().getValue(), property.get().getSignature()};
	}
}
