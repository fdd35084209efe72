/*
 * Maps plugin-level requests onto the 1.9 R2 server internals by casting Bukkit objects to their
 * CraftBukkit wrappers and working on the handles. Many methods build protocol packets and send
 * them on a player's connection. Others edit entity, block, item or player data, and reflection
 * reaches private or version-specific fields. Two recursive converters, flagFromNbt and
 * nbtFromFlag, turn NBT tags into the plugin's Value tree and back; the entity, tile-entity, item,
 * ability and item-meta methods all go through them. No state is held here: refreshChunk and
 * cleanWorld share closeRegionFile, and everything else acts on the live server objects passed in.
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
import de.ralvoria.bedwars.util.CollectionUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.util.SkinData;

import it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_9_R2.AttributeInstance;
import net.minecraft.server.v1_9_R2.AttributeMapBase;
import net.minecraft.server.v1_9_R2.AttributeModifier;
import net.minecraft.server.v1_9_R2.Block;
import net.minecraft.server.v1_9_R2.BlockPosition;
import net.minecraft.server.v1_9_R2.Blocks;
import net.minecraft.server.v1_9_R2.ChatComponentText;
import net.minecraft.server.v1_9_R2.ChatMessage;
import net.minecraft.server.v1_9_R2.Chunk;
import net.minecraft.server.v1_9_R2.ChunkProviderServer;
import net.minecraft.server.v1_9_R2.ChunkSection;
import net.minecraft.server.v1_9_R2.ContainerAnvil;
import net.minecraft.server.v1_9_R2.ContainerMerchant;
import net.minecraft.server.v1_9_R2.DamageSource;
import net.minecraft.server.v1_9_R2.DataWatcherObject;
import net.minecraft.server.v1_9_R2.DedicatedServer;
import net.minecraft.server.v1_9_R2.EntityFireball;
import net.minecraft.server.v1_9_R2.EntityHuman;
import net.minecraft.server.v1_9_R2.EntityInsentient;
import net.minecraft.server.v1_9_R2.EntityLiving;
import net.minecraft.server.v1_9_R2.EntityPlayer;
import net.minecraft.server.v1_9_R2.EntityTameableAnimal;
import net.minecraft.server.v1_9_R2.EntityTypes;
import net.minecraft.server.v1_9_R2.GenericAttributes;
import net.minecraft.server.v1_9_R2.IBlockData;
import net.minecraft.server.v1_9_R2.IChatBaseComponent;
import net.minecraft.server.v1_9_R2.IChunkLoader;
import net.minecraft.server.v1_9_R2.IChunkProvider;
import net.minecraft.server.v1_9_R2.IMerchant;
import net.minecraft.server.v1_9_R2.InventoryMerchant;
import net.minecraft.server.v1_9_R2.MerchantRecipe;
import net.minecraft.server.v1_9_R2.MerchantRecipeList;
import net.minecraft.server.v1_9_R2.MinecraftServer;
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
import net.minecraft.server.v1_9_R2.Packet;
import net.minecraft.server.v1_9_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_9_R2.PacketPlayOutChat;
import net.minecraft.server.v1_9_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_9_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_9_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_9_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_9_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_9_R2.PacketPlayOutTitle;
import net.minecraft.server.v1_9_R2.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_9_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_9_R2.PathEntity;
import net.minecraft.server.v1_9_R2.PathfinderGoalSit;
import net.minecraft.server.v1_9_R2.PlayerChunk;
import net.minecraft.server.v1_9_R2.PlayerChunkMap;
import net.minecraft.server.v1_9_R2.RegionFile;
import net.minecraft.server.v1_9_R2.RegionFileCache;
import net.minecraft.server.v1_9_R2.ScoreboardTeam;
import net.minecraft.server.v1_9_R2.TileEntity;
import net.minecraft.server.v1_9_R2.TileEntityEnderChest;
import net.minecraft.server.v1_9_R2.TileEntitySkull;
import net.minecraft.server.v1_9_R2.World;
import net.minecraft.server.v1_9_R2.WorldServer;
import net.minecraft.server.v1_9_R2.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_9_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_9_R2.CraftServer;
import org.bukkit.craftbukkit.v1_9_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class NmsAdapter2 extends NmsAdapter3 {

	/**
	 * Fills a fresh compound through the handle's c, writes the flag as int 1 or 0 under the key,
	 * then hands the compound back through f. Keys the compound did not hold before are added.
	 */
	public void setEntityNbtFlag(Entity handle, String key, boolean value){
		net.minecraft.server.v1_9_R2.Entity e = ((CraftEntity) handle).getHandle();
		NBTTagCompound nbt = new NBTTagCompound();

		e.c(nbt);

		if(value)
			nbt.setInt(key, 1);
		else
			nbt.setInt(key, 0);

		e.f(nbt);
	}

	/**
	 * Feeds the player's own connection a PERFORM_RESPAWN client command, so the server handles it
	 * as if that client had sent it.
	 */
	@Override
	public void resetPlayer(Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * Sets the FOLLOW_RANGE base value. Only handles that are EntityInsentient pass the cast, so
	 * other entity kinds throw ClassCastException.
	 */
	@Override
	public void setEntityInt(Entity he, int value){
		EntityInsentient nmse = (EntityInsentient) ((CraftEntity) he).getHandle();
		AttributeInstance attributes = nmse.getAttributeInstance(GenericAttributes.FOLLOW_RANGE);

		attributes.setValue(value);
	}

	/**
	 * Same pattern as setEntityInt, but for the MOVEMENT_SPEED base value.
	 */
	@Override
	public void setEntityDouble(Entity he, double value){
		EntityInsentient nmse = (EntityInsentient) ((CraftEntity) he).getHandle();
		AttributeInstance attributes = nmse.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED);

		attributes.setValue(value);
	}

	/**
	 * Needs a mob handle (EntityInsentient). A null location hands the navigation a null path and
	 * returns. Otherwise a path is built to the exact coordinates and passed on with speed 1.
	 */
	@Override
	public void teleportEntity(Entity ent, Location loc){
		EntityInsentient nmse = (EntityInsentient) ((CraftEntity) ent).getHandle();
		PathEntity path;

		if(loc == null){
			nmse.getNavigation().a((PathEntity) null, 1D);
			return;
		}

		path = nmse.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
		nmse.getNavigation().a(path, 1D);
	}

	/**
	 * Works on an NMS copy and returns a mirror of that copy, so the caller must use the returned
	 * stack. When the copy has no tag, a new compound is created and attached, and the second
	 * check then keeps it.
	 */
	@Override
	public ItemStack setUnbreakable(ItemStack stack, boolean status){
		net.minecraft.server.v1_9_R2.ItemStack is = CraftItemStack.asNMSCopy(stack);
		NBTTagCompound nbt = null;

		if(!is.hasTag()){
			nbt = new NBTTagCompound();
			is.setTag(nbt);
		}
		if(nbt == null)
			nbt = is.getTag();

		NBTTagList ench = new NBTTagList();

		// true stores an empty "ench" list; false removes "ench" only if present, so a stack
		// without it is left unchanged.
		if(status)
			nbt.set("ench", ench);
		else if(nbt.hasKey("ench"))
			nbt.remove("ench");

		is.setTag(nbt);

		return CraftItemStack.asCraftMirror(is);
	}

	/**
	 * Null and writable books come back untouched. Any other stack is cloned, and its
	 * AttributeModifiers entry is replaced by an empty list, so all earlier entries are dropped.
	 */
	@Override
	public ItemStack removeAttributes(ItemStack stack){
		if(stack == null)
			return stack;

		if(stack.getType() == Material.BOOK_AND_QUILL)
			return stack;

		net.minecraft.server.v1_9_R2.ItemStack item = CraftItemStack.asNMSCopy(stack.clone());
		NBTTagCompound tag = null;

		if(!item.hasTag()){
			tag = new NBTTagCompound();
			item.setTag(tag);
		}else{
			tag = item.getTag();
		}

		NBTTagList am = new NBTTagList();

		tag.set("AttributeModifiers", am);
		item.setTag(tag);

		return CraftItemStack.asCraftMirror(item);
	}

	/**
	 * Replaces any existing EntityTag with a new compound that holds only "id". The result is a
	 * Bukkit copy, and the input stack is not changed.
	 */
	@Override
	public ItemStack setSpawnEggType(ItemStack stack, EntityType type){
		net.minecraft.server.v1_9_R2.ItemStack is = CraftItemStack.asNMSCopy(stack);
		NBTTagCompound nbt = is.getTag();

		if(nbt == null)
			nbt = new NBTTagCompound();

		NBTTagCompound inbt = new NBTTagCompound();

		// The id is the entity's save name, so PIG_ZOMBIE becomes "PigZombie"; types without one
		// keep the enum name with only the first letter upper case.
		inbt.setString("id", type.getName() != null ? type.getName() : type.name().charAt(0) + type.name().toLowerCase().substring(1));

		nbt.set("EntityTag", inbt);

		is.setTag(nbt);

		return CraftItemStack.asBukkitCopy(is);
	}

	/**
	 * Returns null when there is no tag or no EntityTag. The "minecraft:" prefix is stripped
	 * before lookup, so "minecraft:PigZombie" is searched as "PigZombie".
	 */
	@Override
	public EntityType getSpawnEggType(ItemStack stack){
		net.minecraft.server.v1_9_R2.ItemStack is = CraftItemStack.asNMSCopy(stack);
		NBTTagCompound nbt = is.getTag();
		NBTTagCompound inbt;
		String id;

		if(nbt != null){
			inbt = (NBTTagCompound) nbt.get("EntityTag");

			if(inbt == null)
				return null;

			id = inbt.getString("id");

			if(id != null)
				return findEntityType(id.replace("minecraft:", ""));
		}

		return null;
	}

	/**
	 * Matches either the enum name or the save name, ignoring case, in enum order. Both
	 * "pig_zombie" and "PigZombie" therefore resolve to PIG_ZOMBIE, and the first match wins.
	 */
	private EntityType findEntityType(String name){
		if(name == null)
			return null;

		for(EntityType type : EntityType.values()){
			if(type.name().equalsIgnoreCase(name) || name.equalsIgnoreCase(type.getName()))
				return type;
		}

		return null;
	}

	/**
	 * Sends a time packet built from the player's own current time and the given value, with false
	 * as the third argument. Only this client receives it, and the world time stays as it is.
	 */
	@Override
	public void sendTime(Player p, long time){
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends a game-state-change packet with the raw id and float as given. No check is made on the
	 * id.
	 */
	@Override
	public void playSound(Player p, int id, float pitch){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, pitch));
	}

	/**
	 * Sends the packet built by sendColoredMessage first, for the same team name. It then sends a
	 * second packet whose fields a, c, h and i hold the team name, the color string, the member
	 * names and 0. Each recipient gets both, in that order.
	 */
	@Override
	public void sendTeamMessage(List<Player> members, List<Player> recipents, ChatColor color){
		sendColoredMessage(recipents, color);

		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// Fields are set by their short names through reflection, so this depends on this server
		// revision's packet layout.
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString());
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, CollectionUtil.toList(EntityUtil.getNames(members)));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		for(Player p : recipents)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The packet carries only the team name in field a and 1 in field i. It is built once and sent
	 * unchanged to every recipient.
	 */
	@Override
	public void sendColoredMessage(List<Player> recipents, ChatColor color){
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player p : recipents)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Damages the entity by the given amount through a player-attack damage source credited to the
	 * target player. No sound packet is sent here.
	 */
	@Override
	public void playSoundFor(Entity ep, Player target, float damage){
		net.minecraft.server.v1_9_R2.Entity e = ((CraftEntity) ep).getHandle();

		e.damageEntity(DamageSource.playerAttack(((CraftPlayer) target).getHandle()), damage);
	}

	/**
	 * Applies the given amount as damage of the STUCK source to the entity.
	 */
	@Override
	public void setEntityFloat(Entity ep, float damage){
		net.minecraft.server.v1_9_R2.Entity e = ((CraftEntity) ep).getHandle();

		e.damageEntity(DamageSource.STUCK, damage);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}

	/**
	 * Writes straight into the chunk section and skips the world's block-update path. Example:
	 * x=-3, y=70, z=18 gives chunk (-1, 1), section 70>>4=4 with base y 64, and local position
	 * (13, 6, 2).
	 */
	@Override
	public void setBlockAt(Location loc, Material mat, byte data){
		net.minecraft.server.v1_9_R2.World w = ((CraftWorld) loc.getWorld()).getHandle();
		// The block comes from the legacy material id plus data byte, so the material must have a
		// legacy id.
		IBlockData blockData = Block.getById(mat.getId()).fromLegacyData(data);
		int x = loc.getBlockX();
		int y = loc.getBlockY();
		int z = loc.getBlockZ();
		BlockPosition position = new BlockPosition(x, y, z);

		Chunk chunk = w.getChunkAt(x >> 4, z >> 4);
		ChunkSection[] sections = chunk.getSections();
		ChunkSection section = sections[(y >> 4)];

		// A missing section is created at base y (y>>4)<<4. The second argument is the negation of
		// the world provider's m().
		if(section == null)
			sections[(y >> 4)] = (section = new ChunkSection(y >> 4 << 4, !w.worldProvider.m()));

		section.setType(x & 0xF, y & 0xF, z & 0xF, blockData);

		// Drops any tile entity mapped at this position from the chunk's map so it cannot outlive
		// the replaced block. No packet is sent, so clients see the change only after something
		// like sendChunkTo.
		chunk.getTileEntities().remove(position);
	}

	/**
	 * The mask 65535 has all sixteen low bits set, one per section, so the packet covers the whole
	 * column. One packet object is shared by all the given players.
	 */
	@Override
	public void sendChunkTo(org.bukkit.Chunk bc, Player... players){
		Chunk c = ((CraftChunk) bc).getHandle();
		PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(c, 65535);

		for(Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends a game-state-change packet with reason 3 and the int as its float value. The player's
	 * stored experience is not touched.
	 */
	@Override
	public void setLevel(Player player, int xp){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, xp));
	}

	/**
	 * Builds an UPDATE_GAME_MODE entry for this one player, then rewrites field c of the packet's
	 * first list entry to the mode for gamemodeId.
	 */
	@Override
	public void showPlayersWithin(Player player, List<Player> showPlayers, int gamemodeId){
		EntityPlayer EP = ((CraftPlayer) player).getHandle();
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, EP);

		// If the reflection fails, the trace is printed and the packet still goes out with the
		// player's real mode.
		try{
			Object b = null;
			Field bField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			bField.setAccessible(true);
			b = ((List<?>) bField.get(packet)).get(0);

			Field cField = b.getClass().getDeclaredField("c");
			cField.setAccessible(true);
			cField.set(b, WorldSettings.EnumGamemode.getById(gamemodeId));
		}catch(Exception e){
			e.printStackTrace();
		}

		for(Player sendTo : showPlayers)
			((CraftPlayer) sendTo).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Opens a trading window for the player, backed by an anonymous merchant rather than a
	 * villager entity. Each trade reads prices[0] and prices[1], so each price array needs at
	 * least two entries.
	 */
	@Override
	public void applyFlagTo(VillagerMerchant merchant, Player player){
		EntityPlayer handle = ((CraftPlayer) player).getHandle();
		MerchantRecipeList list = new MerchantRecipeList();
		// Insertion order keeps the recipe list in offer order. The map also leads back from a
		// recipe to its trade inside the callbacks.
		final Map<MerchantRecipe, VillagerMerchant.Trade> tradeMap = new LinkedHashMap<>();

		for(VillagerMerchant.Trade trade : merchant.getOffers()){
			MerchantRecipe recipe = new MerchantRecipe(
					CraftItemStack.asNMSCopy(trade.getPrices()[0]),
					CraftItemStack.asNMSCopy(trade.getPrices()[1]),
					CraftItemStack.asNMSCopy(trade.getResult()),
					0, trade.getMaxUses());

			tradeMap.put(recipe, trade);
		}

		list.addAll(tradeMap.keySet());

		handle.openTrade(new IMerchant(){
			@Override
			public void setTradingPlayer(EntityHuman entityhuman){}

			@Override
			public EntityHuman getTrader(){
				// The player acts as its own trader.
				return handle;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman){
				return list;
			}

			// Looks up the trade from the merchant inventory's current recipe, not from the passed
			// recipe, and runs its buy listener if one is set.
			@Override
			public void a(final MerchantRecipe recipe){
				final InventoryMerchant inventory = getMerchantInventory();
				final VillagerMerchant.Trade trade = tradeMap.get(inventory.getRecipe());

				if(trade != null && trade.getBuyListener() != null)
					trade.getBuyListener().run();
			}

			// Slot 2 is overwritten only when it holds an item. It then gets the trade's actual
			// result in place of the item the recipe shows.
			@Override
			public void a(net.minecraft.server.v1_9_R2.ItemStack itemstack){
				final InventoryMerchant inventory = getMerchantInventory();

				if(inventory.getItem(2) == null) return;
				else{
					final VillagerMerchant.Trade trade = tradeMap.get(inventory.getRecipe());

					if(trade != null)
						inventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
				}
			}

			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, merchant.getTitle()));
			}

			// Assumes the player's active container is still this merchant container. Any other
			// open container makes the cast throw.
			private InventoryMerchant getMerchantInventory(){
				final ContainerMerchant container = (ContainerMerchant) handle.activeContainer;

				return container.e();
			}
		});
	}

	/**
	 * Slot 0 gets paper named with the GUI's default message. The container's a(EntityHuman)
	 * returns true for every player.
	 */
	@Override
	public Inventory createAnvilInventory(AnvilGUI gui, Player player){
		final EntityPlayer ep = ((CraftPlayer) player).getHandle();
		final ContainerAnvil container = new ContainerAnvil(ep.inventory, ep.world, new BlockPosition(0, 0, 0), ep){
			@Override
			public boolean a(EntityHuman entityhuman){
				return true;
			}
		};
		final Inventory inventory = container.getBukkitView().getTopInventory();

		inventory.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// The same counter value goes into the open-window packet and into the container's
		// windowId. The client's clicks then match this container.
		final int containerId = ep.nextContainerCounter();
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

		ep.playerConnection.sendPacket(packet);

		// The container becomes the player's active one only after the packet is sent, and then it
		// is registered as a slot listener of the player.
		ep.activeContainer = container;
		container.windowId = containerId;
		container.addSlotListener(ep);

		return inventory;
	}

	/**
	 * With title_inchat off, three packets are sent: timings first, then subtitle, then title.
	 * Text goes through escapeJson before it is wrapped in JSON.
	 */
	@Override
	public void sendTitle(String title, String subtitle, Player p, int stay, int fadein, int fadeout){
		if(!ConfigValue.title_inchat){
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadein, stay, fadeout));
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(subtitle) + "\"}")));
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(title) + "\"}")));
		}else{
			// With title_inchat on, the lines go to chat, and an empty subtitle is skipped.
			p.sendMessage(title);

			if(!subtitle.equals(""))
				p.sendMessage(subtitle);
		}
	}

	/**
	 * Returns the value stored under the given key in the dedicated server's properties, or null
	 * when the key is absent.
	 */
	@Override
	public String translateColor(String color){
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(color);
	}

	@Override
	public void setEntityFlag(Entity entity, boolean isInvisible){
		((CraftEntity) entity).getHandle().b(isInvisible);
	}

	/**
	 * A non-player in another world is first moved with teleportTo, then its position and rotation
	 * are set exactly.
	 */
	@Override
	public void moveEntity(Entity entity, Location location){
		if(!(entity instanceof CraftPlayer)){
			net.minecraft.server.v1_9_R2.Entity teleportGoal = ((CraftEntity) entity).getHandle();

			if(!location.getWorld().equals(entity.getWorld()))
				teleportGoal.teleportTo(location, false);

			teleportGoal.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}else{
			// A player in the same world is teleported through the connection. Across worlds, the
			// server player list moves them to the target world's dimension at the location.
			EntityPlayer teleportGoal = ((CraftPlayer) entity).getHandle();

			if(entity.getWorld().equals(location.getWorld()))
				teleportGoal.playerConnection.teleport(location);
			else{
				CraftServer craftServer = (CraftServer) Bukkit.getServer();
				WorldServer newWorld = ((CraftWorld) location.getWorld()).getHandle();

				craftServer.getHandle().moveToWorld(teleportGoal, newWorld.dimension, true, location, true);
			}
		}
	}

	/**
	 * Chat position 2 is the action bar above the hotbar. The message is escaped before it is
	 * embedded in JSON.
	 */
	@Override
	public void sendActionBar(Player p, String msg){
		IChatBaseComponent chat = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + escapeJson(msg) + "\"}");
		PacketPlayOutChat packet = new PacketPlayOutChat(chat, (byte) 2);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The object must be an NMS Packet, or the cast throws.
	 */
	@Override
	public void sendPacket(Player p, Object packet){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	/**
	 * One REMOVE_PLAYER packet lists every hidden player and is sent to each receiver. Their
	 * entities are not despawned here.
	 */
	@Override
	public void hidePlayers(List<Player> hidePlayers, List<Player> sendTo){
		PacketPlayOutPlayerInfo packet;
		List<EntityPlayer> EPs = new ArrayList<>();

		for(Player p : hidePlayers)
			EPs.add(((CraftPlayer) p).getHandle());

		packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, EPs);

		for(Player p : sendTo)
			sendPacket(p, packet);
	}

	/**
	 * Counterpart of hidePlayers: one ADD_PLAYER packet covering all showPlayers goes to each
	 * receiver.
	 */
	@Override
	public void showPlayers(List<Player> showPlayers, List<Player> sendTo){
		PacketPlayOutPlayerInfo packet;
		List<EntityPlayer> EPs = new ArrayList<>();

		for(Player p : showPlayers)
			EPs.add(((CraftPlayer) p).getHandle());

		packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, EPs);

		for(Player p : sendTo)
			sendPacket(p, packet);
	}

	/**
	 * Synchronized on this adapter, so two calls cannot interleave. The region file is named from
	 * cx>>5 and cz>>5. cx=33, cz=-1 gives r.1.-1.mca, since the arithmetic shift rounds down.
	 */
	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk bChunk){
		int cx = bChunk.getX();
		int cz = bChunk.getZ();
		WorldServer ws = ((CraftWorld) bChunk.getWorld()).getHandle();
		Chunk chunk = ws.getChunkAt(cx, cz);
		File file = new File(new File(bChunk.getWorld().getWorldFolder(), "region"), "r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
		// Removes and closes the cached region file so that it is opened again on the next access.
		closeRegionFile(file);

		// Entities are removed before the chunk leaves the map.
		chunk.removeEntities();

		// Iterates a copy, so entries can be removed from the live map during the loop.
		Long2ObjectMap<Chunk> chunkMap = new Long2ObjectArrayMap<>(ws.getChunkProviderServer().chunks);

		for(Entry<Long, Chunk> e : chunkMap.entrySet()){
			if(ws.getChunkProviderServer().chunks.get(e.getKey()).equals(chunk)){
				ws.getChunkProviderServer().chunks.remove(e.getKey());

				// Revisions up to 3 expose unloadQueue directly. Later ones are read by reflection
				// from the provider's runtime class.
				if(Version.getCurrent().getRevision() <= 3)
					ws.getChunkProviderServer().unloadQueue.remove(e.getKey());
				else{
					try{
						IChunkProvider provider = ws.getChunkProvider();
						Class<? extends IChunkProvider> providerClass = provider.getClass();
						Field unloadQueueField = providerClass.getDeclaredField("unloadQueue");

						@SuppressWarnings("unchecked")
						Set<Long> unloadQueue = (Set<Long>) unloadQueueField.get(ws.getChunkProvider());

						unloadQueue.remove(e.getKey());
					}catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e1){
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The profile gets a random UUID and no name, and carries only a textures property with the
	 * given data. update(true) forces the block state to be written back.
	 */
	@Override
	public void setSkullOwner(Skull skull, String data){
		org.bukkit.block.Block B = skull.getBlock();
		WorldServer W = ((CraftWorld) B.getWorld()).getHandle();
		TileEntitySkull s = (TileEntitySkull) W.getTileEntity(new BlockPosition(B.getX(), B.getY(), B.getZ()));
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", data));
		s.setGameProfile(profile);

		skull.getBlock().getState().update(true);
	}

	/**
	 * Returns the first textures value, or null when the skull has no profile or no textures
	 * property.
	 */
	@Nullable
	@Override
	public String getSkullOwner(Skull skull){
		org.bukkit.block.Block B = skull.getBlock();
		WorldServer W = ((CraftWorld) B.getWorld()).getHandle();
		TileEntitySkull s = (TileEntitySkull) W.getTileEntity(new BlockPosition(B.getX(), B.getY(), B.getZ()));

		if(s.getGameProfile() == null)
			return null;

		final Collection<Property> textures = s.getGameProfile().getProperties().get("textures");
		final String value;

		if(textures.size() >= 1)
			value = textures.iterator().next().getValue();
		else
			value = null;

		return value;
	}

	/**
	 * Sets the meta's private profile field by reflection. A failure only prints the trace, and
	 * the meta is left unchanged.
	 */
	@Override
	public void setSkullMetaOwner(SkullMeta meta, String data){
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", data));

		try{
			Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);

			profileField.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Reads the same private profile field as setSkullMetaOwner. Null covers no profile, no
	 * textures and reflection failure.
	 */
	@Nullable
	@Override
	public String getSkullMetaOwner(SkullMeta skullMeta){
		try{
			final Field profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);

			if(profileField.get(skullMeta) == null)
				return null;

			final Collection<Property> textures = ((GameProfile) profileField.get(skullMeta)).getProperties().get("textures");
			final String value;

			if(textures.size() >= 1)
				value = textures.iterator().next().getValue();
			else
				value = null;

			return value;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes entities from every loaded chunk, then empties the chunk map and the unload queue,
	 * each under its own lock. Chunks are dropped from the provider, not unloaded through it.
	 */
	@Override
	public void applyWorldRules(org.bukkit.World world){
		final ChunkProviderServer provider = ((CraftWorld) world).getHandle().getChunkProviderServer();

		synchronized(provider.chunks){
			for(Chunk chunk : provider.chunks.values())
				chunk.removeEntities();
		}

		synchronized(provider.chunks){
			provider.chunks.clear();
		}

		synchronized(provider.unloadQueue){
			provider.unloadQueue.clear();
		}
	}

	/**
	 * Writes the public isClientSide field of the world handle by reflection.
	 */
	@Override
	public void setWorldFlag(org.bukkit.World world, boolean status){
		final WorldServer server = ((CraftWorld) world).getHandle();

		try{
			ReflectionUtil.setValue(server.getClass().getField("isClientSide"), server, status);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes the public captureBlockStates field by reflection.
	 */
	@Override
	public void setWorldRule(org.bukkit.World world, boolean status){
		final WorldServer server = ((CraftWorld) world).getHandle();

		try{
			ReflectionUtil.setValue(server.getClass().getField("captureBlockStates"), server, status);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Deprecated
	@Override
	public boolean isModernVersion(){
		return false;
	}

	/**
	 * Fills a fresh compound through the handle's e and converts the whole tree. The top level is
	 * a compound, so the cast holds.
	 */
	@Override
	public CompoundFlag getEntityFlag(Entity entity){
		final NBTTagCompound nbt = new NBTTagCompound();

		((CraftEntity) entity).getHandle().e(nbt);

		return (CompoundFlag) flagFromNbt(nbt);
	}

	@Override
	public void setEntityFlagValue(Entity entity, CompoundFlag value){
		applyEntityFlags(((CraftEntity) entity).getHandle(), value);
	}

	/**
	 * Converts the flag tree to a compound and hands it to the handle's f. spawnEntity and
	 * setEntityFlagValue share this step.
	 */
	private void applyEntityFlags(net.minecraft.server.v1_9_R2.Entity nmsEntity, CompoundFlag value){
		nmsEntity.f((NBTTagCompound) nbtFromFlag(value));
	}

	/**
	 * Switches on the NBT type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte
	 * array, 8 string, 9 list, 10 compound, 11 int array. Any other id yields null. Lists and
	 * compounds recurse, and null children are dropped.
	 */
	private Value<?> flagFromNbt(NBTBase base){
		switch(base.getTypeId()){
			case 1:
				return new ByteFlag(((NBTTagByte) base).f());
			case 2:
				return new ShortFlag(((NBTTagShort) base).e());
			case 3:
				return new IntFlag(((NBTTagInt) base).d());
			case 4:
				return new LongFlag(((NBTTagLong) base).c());
			case 5:
				return new FloatFlag(((NBTTagFloat) base).h());
			case 6:
				return new DoubleFlag(((NBTTagDouble) base).g());
			case 7:
				return new ByteArrayFlag(((NBTTagByteArray) base).c());
			case 8:
				return new StringFlag(((NBTTagString) base).a_());
			case 9:{
				final NBTTagList list = (NBTTagList) base;
				final ListFlag flag = new ListFlag(new ArrayDeque<> (list.size()));

				for(int i=0; i<list.size(); i++){
					final Value value = flagFromNbt(list.h(i));

					if(value != null) //should never happen
						flag.getValue().add(value);
				}

				return flag;
			}
			case 10:{
				final NBTTagCompound _nbt = (NBTTagCompound) base;
				// Keys keep the order in which the compound hands them out. For example {Health:
				// 20.0f} becomes a CompoundFlag with one FlagEntry("Health", FloatFlag 20.0).
				final CompoundFlag flag = new CompoundFlag(new ArrayDeque<> (_nbt.c().size()));

				for(final String key : _nbt.c()){
					final Value value = flagFromNbt(_nbt.get(key));

					if(value != null) //should never happen
						flag.getValue().add(new FlagEntry(key, value));
				}

				return flag;
			}
			case 11:
				return new IntArrayFlag(((NBTTagIntArray) base).c());
			default:
				return null;
		}
	}

	/**
	 * Inverse of flagFromNbt, keyed by the flag's type: COLLECTION becomes a list and
	 * COLLECTION_FLAGS a compound, both built recursively. Unmapped types return null and are left
	 * out of their parent.
	 */
	private NBTBase nbtFromFlag(Value<?> flag){
		switch(flag.getType()){
			case BYTE:
				return new NBTTagByte(((ByteFlag) flag).getValue());
			case SHORT:
				return new NBTTagShort(((ShortFlag) flag).getValue());
			case INTEGER:
				return new NBTTagInt(((IntFlag) flag).getValue());
			case LONG:
				return new NBTTagLong(((LongFlag) flag).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatFlag) flag).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) flag).getValue());
			case STRING:
				return new NBTTagString(((StringFlag) flag).getValue());
			case COLLECTION:{
				final ListFlag _flag = (ListFlag) flag;
				final NBTTagList list = new NBTTagList();

				for(final Value value : _flag.getValue()){
					final NBTBase nbt = nbtFromFlag(value);

					if(nbt != null) //shouldn't happen
						list.add(nbt);
				}

				return list;
			}
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) flag).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) flag).getValue());
			case COLLECTION_FLAGS:{
				final CompoundFlag _flag = (CompoundFlag) flag;
				final NBTTagCompound nbt = new NBTTagCompound();

				for(final FlagEntry entry : _flag.getValue()){
					final NBTBase base = nbtFromFlag(entry.getValue());

					if(base != null) //shouldn't happen
						nbt.set(entry.getKey(), base);
				}

				return nbt;
			}
			default:
				return null;
		}
	}

	/**
	 * Returns null when no tile entity exists at the block. Otherwise the tile entity is saved
	 * into a new compound and converted.
	 */
	@Nullable
	@Override
	public CompoundFlag getLocationFlag(Location location){
		final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final TileEntity te = nmsWorld.getTileEntity(new BlockPosition(
				location.getBlockX(), location.getBlockY(), location.getBlockZ()));

		if(te == null)
			return null;

		final NBTTagCompound nbt = new NBTTagCompound();

		te.save(nbt);

		return (CompoundFlag) flagFromNbt(nbt);
	}

	/**
	 * Does nothing when the block has no tile entity. The converted compound is handed to the tile
	 * entity's a.
	 */
	@Override
	public void setLocationFlag(Location location, CompoundFlag value){
		final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final TileEntity te = nmsWorld.getTileEntity(new BlockPosition(
				location.getBlockX(), location.getBlockY(), location.getBlockZ()));

		if(te == null)
			return;

		final NBTTagCompound nbt = (NBTTagCompound) nbtFromFlag(value);

		te.a(nbt);
	}

	/**
	 * Returns the live chunk provider. setWorldHandle can later write it back.
	 */
	@Override
	public Object getWorldHandle(org.bukkit.World world){
		return ((CraftWorld) world).getHandle().getChunkProviderServer();
	}

	/**
	 * Replaces the world's chunkProvider field by reflection with any object, such as the one
	 * returned by getWorldHandle or getWorldSettings.
	 */
	@Override
	public void setWorldHandle(org.bukkit.World world, Object handle){
		final Field chunkProviderField = ReflectionUtil.getField(World.class, "chunkProvider");

		try{
			chunkProviderField.set(((CraftWorld) world).getHandle(), handle);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new provider for the world whose chunk lookups and loads return null, whose
	 * saveChunkNOP and c do nothing, and whose unloadChunks returns true. It only takes effect
	 * once installed through setWorldHandle.
	 */
	@Override
	public Object getWorldSettings(org.bukkit.World world){
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null){
			@Override
			public Chunk originalGetChunkAt(int i, int j){
				return null;
			}

			@Override
			public Chunk loadChunk(int i, int j){
				return null;
			}

			@Override
			public void saveChunkNOP(Chunk chunk){}

			@Override
			public void c(){}

			@Override
			public boolean unloadChunks(){
				return true;
			}
		};
	}

	@Override
	public void killEntity(Entity bukkitEntity){
		((CraftWorld) bukkitEntity.getWorld()).getHandle().removeEntity(((CraftEntity) bukkitEntity).getHandle());
	}

	/**
	 * Flags are applied before the entity is added to the world, so it enters with those values.
	 * The type is looked up by its save name.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World bukkitWorld, EntityType entityType, CompoundFlag value){
		final net.minecraft.server.v1_9_R2.World handle = ((CraftWorld) bukkitWorld).getHandle();
		final net.minecraft.server.v1_9_R2.Entity nmsEntity = EntityTypes.createEntityByName(entityType.getName(), handle);

		applyEntityFlags(nmsEntity, value);

		handle.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	/**
	 * Returns the client's locale string, not a team.
	 */
	@Override
	public String getPlayerTeam(Player player){
		return player.spigot().getLocale();
	}

	/**
	 * Needs a tameable handle. The current goalSit is removed from the goal selector, and a sit
	 * goal whose a() always returns false is added at priority 2. It is also stored in goalSit so
	 * later lookups find the new one.
	 */
	@Override
	public void hideEntity(Entity entity){
		net.minecraft.server.v1_9_R2.EntityTameableAnimal mcEntity = (net.minecraft.server.v1_9_R2.EntityTameableAnimal) ((CraftEntity) entity).getHandle();

		PathfinderGoalSit irrelevantGoalSit = new PathfinderGoalSit(mcEntity){
			public boolean a(){
				return false;
			}
		};

		try{
			Field goalSitField = ReflectionUtil.getField(EntityTameableAnimal.class, "goalSit");
			PathfinderGoalSit goalSit = ((PathfinderGoalSit) goalSitField.get(mcEntity));

			mcEntity.goalSelector.a(goalSit);
			mcEntity.goalSelector.a(2, irrelevantGoalSit);
			goalSitField.set(mcEntity, irrelevantGoalSit);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * With no profile properties, both byte arrays are empty. Otherwise the first property's value
	 * and signature are turned into bytes with the platform default charset.
	 */
	@Override
	public SkinData loadPlayerData(File file, Player player){
		net.minecraft.server.v1_9_R2.EntityPlayer playerHandle = ((CraftPlayer) player).getHandle();
		GameProfile profile = (GameProfile) playerHandle.getProfile();

		if(profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[0], new byte[0]);
		else{
			final Property prop = profile.getProperties().values().iterator().next();
			return new SkinData(file, profile.getId(), prop.getValue().getBytes(), prop.getSignature().getBytes());
		}
	}

	/**
	 * Always throws.
	 */
	@Deprecated
	@Override
	public void setEntityMetadata(Entity handle, int index, Object value){
		throw new RuntimeException("Unsupported");
	}

	/**
	 * Copies field c of the tracked chunk before iterating, so later changes to that list do not
	 * affect the loop. Returns null if the chunk is not tracked or anything throws.
	 */
	@Nullable
	@Override
	public List<Player> getPlayersInChunk(org.bukkit.World world, int chunkX, int chunkZ){
		try{
			final PlayerChunk chunk = ((CraftWorld) world).getHandle().getPlayerChunkMap().getChunk(chunkX, chunkZ);

			if(chunk == null)
				return null;

			@SuppressWarnings("unchecked") final List<EntityPlayer> nmsPlayers = chunk.c;
			final List<Player> list = new ArrayList<>(nmsPlayers.size());

			for(final EntityPlayer player : new ArrayList<>(nmsPlayers))
				list.add(player.getBukkitEntity());

			return list;
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads each attribute from the map's a() as its name, the value from b(), and every modifier
	 * from c(). The int operation is mapped by position in
	 * AttributeData.Modifier.Operation.values().
	 */
	@Override
	public List<AttributeData> getHotbarFlags(Player player){
		final Collection<AttributeInstance> instances = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		final List<AttributeData> attrs = new ArrayList<>(instances.size());

		for(final AttributeInstance attrValue : instances){
			final String name = attrValue.getAttribute().getName();
			final double originalValue = attrValue.b();

			final Collection<AttributeModifier> mods = attrValue.c();
			final List<AttributeData.Modifier> modifiers = new ArrayList<>(mods.size());

			for(final AttributeModifier mod : mods){
				final UUID id = mod.a();
				final String modName = mod.b();
				final double amount = mod.d();
				final int operation = mod.c();

				modifiers.add(new AttributeData.Modifier(id, modName, amount, AttributeData.Modifier.Operation.values()[operation]));
			}

			attrs.add(new AttributeData(name, originalValue, modifiers));
		}

		return attrs;
	}

	/**
	 * Names the map does not know are skipped. Each modifier the instance currently lists is
	 * passed to c(AttributeModifier) before the stored ones are added through b, so the stored
	 * list ends up the only one.
	 */
	@Override
	public void setHotbarFlags(Player player, List<AttributeData> attrs){
		final AttributeMapBase map = ((CraftPlayer) player).getHandle().getAttributeMap();

		for(final AttributeData attr : attrs){
			final AttributeInstance instance = map.a(attr.getName());

			if(instance == null)
				continue;

			instance.setValue(attr.getBaseValue());

			for(final AttributeModifier mod : instance.c())
				instance.c(mod);

			for(final AttributeData.Modifier mod : attr.getModifiers())
				instance.b(new AttributeModifier(mod.getId(), mod.getName(), mod.getAmount(), mod.getOperation().ordinal()));
		}
	}

	/**
	 * Saves an NMS copy of the item into a new compound, so the tree carries the item's full saved
	 * form.
	 */
	@Override
	public CompoundFlag getItemFlag(ItemStack bukkitItem){
		return (CompoundFlag) flagFromNbt(CraftItemStack.asNMSCopy(bukkitItem).save(new NBTTagCompound()));
	}

	/**
	 * Builds a new NMS stack from the converted compound and returns a Bukkit copy of it.
	 */
	@Override
	public ItemStack createItemFromFlag(CompoundFlag value){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R2.ItemStack.createStack((NBTTagCompound) nbtFromFlag(value)));
	}

	/**
	 * abilities.a writes into a wrapper compound, and only its "abilities" child is returned.
	 */
	@Override
	public CompoundFlag getPlayerFlag(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		nmsPlayer.abilities.a(nbt);

		return ((CompoundFlag) flagFromNbt(nbt)).get("abilities").cast(CompoundFlag.class);
	}

	/**
	 * Wraps the value under "abilities" to match what getPlayerFlag unwraps, passes it to
	 * abilities.b, then calls updateAbilities.
	 */
	@Override
	public void setPlayerFlag(Player player, CompoundFlag value){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		nbt.set("abilities", (NBTBase) nbtFromFlag(value));

		nmsPlayer.abilities.b(nbt);
		nmsPlayer.updateAbilities();
	}

	/**
	 * Finds the region folder through the provider's chunkLoader and that loader's field d. Each
	 * file in it goes to closeRegionFile, and the method returns early if the folder is missing.
	 */
	@Override
	public void cleanWorld(org.bukkit.World world){
		try{
			final ChunkProviderServer provider = ((CraftWorld) world).getHandle().getChunkProviderServer();
			final Field chunkLoaderField = ReflectionUtil.getField(ChunkProviderServer.class, "chunkLoader");
			final IChunkLoader chunkLoader = (IChunkLoader) chunkLoaderField.get(provider);
			final Field regionDirectoryField = ReflectionUtil.getField(chunkLoader.getClass(), "d");
			final File regionDirectory = (File) regionDirectoryField.get(chunkLoader);
			final File directory = new File(regionDirectory, "region");

			if(!directory.exists())
				return;

			for(final File file : directory.listFiles())
				closeRegionFile(file);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the combat tracker's current death message as plain text.
	 */
	@Override
	public String getPlayerDisplayName(Player player){
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	/**
	 * Removes the player from the player chunk map and adds them again, which runs the map's own
	 * remove and add steps for this player.
	 */
	@Override
	public void refreshInventory(Player player){
		final PlayerChunkMap chunk = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		chunk.removePlayer(entityPlayer);
		chunk.addPlayer(entityPlayer);
	}

	/**
	 * Gets the chunk at the coordinates from the world and calls initLighting on it.
	 */
	@Override
	public void loadChunkArea(org.bukkit.World bWorld, int chunkX, int chunkZ){
		final Chunk chunk = ((CraftWorld) bWorld).getHandle().getChunkAt(chunkX, chunkZ);
		chunk.initLighting();
	}

	/**
	 * Scans a square of (2v+1)² chunk positions around the player's chunk. A view distance of 10
	 * gives 21×21=441. An unload packet goes out only for chunks whose tracked list c contains the
	 * player, and server-side tracking stays as it is.
	 */
	@Override
	public void clearPlayerEffects(Player bPlayer){
		final net.minecraft.server.v1_9_R2.WorldServer world = ((CraftWorld) bPlayer.getWorld()).getHandle();
		final net.minecraft.server.v1_9_R2.EntityPlayer player = ((CraftPlayer) bPlayer).getHandle();
		final int viewDistance = world.spigotConfig.viewDistance;
		final PlayerChunkMap playerChunkMap = world.getPlayerChunkMap();
		final int pcX = bPlayer.getLocation().getBlockX() >> 4;
		final int pcZ = bPlayer.getLocation().getBlockZ() >> 4;

		for(int x=-viewDistance; x<=viewDistance; x++){
			for(int z=-viewDistance; z<=viewDistance; z++){
				final int chunkX = x + pcX;
				final int chunkZ = z + pcZ;
				final PlayerChunk chunk = playerChunkMap.getChunk(chunkX, chunkZ);
				final boolean containsPlayer = (chunk != null && chunk.c.contains(player));

				if(containsPlayer)
					player.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(chunkX, chunkZ));
			}
		}
	}

	/**
	 * Only ender chests react: d() is called on them. Other tile entities and empty positions are
	 * ignored.
	 */
	@Override
	public void setBlockRegion(org.bukkit.World bukkitWorld, int x, int y, int z){
		final net.minecraft.server.v1_9_R2.World world = ((CraftWorld) bukkitWorld).getHandle();
		final BlockPosition position = new BlockPosition(x, y, z);
		final TileEntity tileEntity = world.getTileEntity(position);

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).d();
	}

	/**
	 * Counterpart of setBlockRegion, calling e() on an ender chest at the position.
	 */
	@Override
	public void clearBlockRegion(org.bukkit.World bukkitWorld, int x, int y, int z){
		final net.minecraft.server.v1_9_R2.World world = ((CraftWorld) bukkitWorld).getHandle();
		final BlockPosition position = new BlockPosition(x, y, z);
		final TileEntity tileEntity = world.getTileEntity(position);

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).e();
	}

	/**
	 * Reads the static DataWatcherObject from EntityHuman's field bq and sets it to 127 on the
	 * given handle. The handle must be an EntityHuman.
	 */
	@Override
	public void releaseHandle(Object handle){
		try{
			DataWatcherObject<Byte> object = (DataWatcherObject<Byte>) ReflectionUtil.getField(EntityHuman.class, "bq").get(null);

			((EntityHuman) handle).getDataWatcher().set(object, (byte) 127);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes into the meta's unhandled-tags map, creating the custom compound under
	 * getCustomTagKey() on first use. Errors are printed, not thrown.
	 */
	@Override
	public void setMetaValue(ItemMeta bukkitMeta, String key, Value<?> value){
		try{
			final Map<String, NBTBase> map = getMetaNbtMap(bukkitMeta);
			final NBTTagCompound compound = (NBTTagCompound) map.computeIfAbsent(getCustomTagKey(), k -> new NBTTagCompound());
			final NBTBase nbt = nbtFromFlag(value);

			compound.set(key, nbt);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null when the custom compound or the key is missing, or when reading fails.
	 */
	@Override
	public Value<?> getMetaValue(ItemMeta bukkitMeta, String key){
		try{
			final Map<String, NBTBase> map = getMetaNbtMap(bukkitMeta);
			final NBTTagCompound compound = (NBTTagCompound) map.get(getCustomTagKey());

			if(compound == null)
				return null;

			final NBTBase nbt = compound.get(key);

			if(nbt == null)
				return null;

			return flagFromNbt(nbt);
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	/**
	 * Calls receive on the leashed living entity with the holder's handle and the reason value
	 * unchanged.
	 */
	@Override
	public void setLeashTarget(Entity bukkitLeashed, Entity bukkitLeashHolder, int reason){
		((EntityLiving) ((CraftEntity) bukkitLeashed).getHandle()).receive(((CraftEntity) bukkitLeashHolder).getHandle(), reason);
	}

	/**
	 * sectionY indexes the section array directly, so it must be within it. A missing section
	 * counts as true, and so does a().
	 */
	@Override
	public boolean isProtectedBlock(org.bukkit.World world, int chunkX, int chunkZ, int sectionY){
		final Chunk chunk = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ);
		final ChunkSection section = chunk.getSections()[sectionY];

		return (section == null || section.a());
	}

	/**
	 * Replaces the item's whole tag with the parsed string and returns a mirror of that copy. A
	 * parse error is thrown again as InvalidParameterException with the parser's message.
	 */
	@Override
	public ItemStack setItemTag(ItemStack bukkitItem, String value){
		try{
			final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
			final NBTTagCompound nbt = MojangsonParser.parse(value);

			nmsItem.setTag(nbt);

			return CraftItemStack.asCraftMirror(nmsItem);
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Returns the tag's string form, or null when the copy or its tag is null.
	 */
	@Override
	public String getItemTag(ItemStack bukkitItem){
		final net.minecraft.server.v1_9_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);

		if(nmsItem == null || nmsItem.getTag() == null)
			return null;
		else
			return nmsItem.getTag().toString();
	}

	/**
	 * The vector is scaled by 10, divided by its own length, then multiplied by 0.1, so only its
	 * direction counts. (3,0,4) becomes (30,0,40) with length 50, giving (0.06,0,0.08). A zero
	 * vector gives 0/0, so all three become NaN.
	 */
	@Override
	public void pushEntity(Entity projectile, Vector direction){
		final EntityFireball nmsEntity = ((CraftFireball) projectile).getHandle();
		final double accelerationStrength = 10D;
		final double accelerationX = direction.getX() * accelerationStrength;
		final double accelerationY = direction.getY() * accelerationStrength;
		final double accelerationZ = direction.getZ() * accelerationStrength;
		final double xz = Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);

		nmsEntity.dirX = accelerationX / xz * 0.1D;
		nmsEntity.dirY = accelerationY / xz * 0.1D;
		nmsEntity.dirZ = accelerationZ / xz * 0.1D;
	}

	/**
	 * Returns the first textures property's value and signature, or null when the profile has
	 * none.
	 */
	@Nullable
	@Override
	public String[] getPlayerSignLines(Player bukkitPlayer){
		final Optional<Property> textureOptional = ((CraftPlayer) bukkitPlayer).getHandle().getProfile().getProperties().get("textures").stream().findFirst();

		if(!textureOptional.isPresent())
			return null;

		return new String[]{textureOptional.get().getValue(), textureOptional.get().getSignature()};
	}

	// keeps quotes and backslashes in the text from breaking out of the JSON string
	private static String escapeJson(String text){
		if(text == null)
			return null;

		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Takes the file's entry out of the static cache map a. Files not in the cache are skipped,
	 * and an IOException from c() is printed rather than thrown.
	 */
	private void closeRegionFile(File file){
		final RegionFile regionFile = RegionFileCache.a.remove(file);

		if(regionFile == null)
			return;

		try{
			regionFile.c();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
