/*
 * Version-neutral server operations are carried out here against the 1.8 R3 server internals. Each
 * method casts a Bukkit object (player, world, entity, chunk, item) to its Craft class, takes the
 * native handle, and then either sends a packet or edits the native object directly. Private
 * native members are reached through reflection, using ReflectionUtil or getDeclaredField. Many of
 * those paths print any exception and return, so a failed lookup turns the call into a no-op.
 * Entity, tile entity, item, ability and item-meta flag methods all convert through the recursive
 * fromNbt and toNbt pair. The chunk methods share the world's ChunkProviderServer, its chunks map
 * and its unload queue.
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
import de.ralvoria.bedwars.util.Synchronizer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.AttributeInstance;
import net.minecraft.server.v1_8_R3.AttributeMapBase;
import net.minecraft.server.v1_8_R3.AttributeModifier;
import net.minecraft.server.v1_8_R3.BiomeBase;
import net.minecraft.server.v1_8_R3.Block;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.Blocks;
import net.minecraft.server.v1_8_R3.ChatComponentText;
import net.minecraft.server.v1_8_R3.ChatMessage;
import net.minecraft.server.v1_8_R3.Chunk;
import net.minecraft.server.v1_8_R3.ChunkProviderServer;
import net.minecraft.server.v1_8_R3.ChunkRegionLoader;
import net.minecraft.server.v1_8_R3.ChunkSection;
import net.minecraft.server.v1_8_R3.ContainerAnvil;
import net.minecraft.server.v1_8_R3.ContainerMerchant;
import net.minecraft.server.v1_8_R3.DamageSource;
import net.minecraft.server.v1_8_R3.DedicatedServer;
import net.minecraft.server.v1_8_R3.EntityFireball;
import net.minecraft.server.v1_8_R3.EntityHuman;
import net.minecraft.server.v1_8_R3.EntityInsentient;
import net.minecraft.server.v1_8_R3.EntityLiving;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.EntityTameableAnimal;
import net.minecraft.server.v1_8_R3.EntityTypes;
import net.minecraft.server.v1_8_R3.EnumCreatureType;
import net.minecraft.server.v1_8_R3.GenericAttributes;
import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.IChunkLoader;
import net.minecraft.server.v1_8_R3.IChunkProvider;
import net.minecraft.server.v1_8_R3.IMerchant;
import net.minecraft.server.v1_8_R3.InventoryMerchant;
import net.minecraft.server.v1_8_R3.LongHashMap;
import net.minecraft.server.v1_8_R3.MerchantRecipe;
import net.minecraft.server.v1_8_R3.MerchantRecipeList;
import net.minecraft.server.v1_8_R3.MinecraftServer;
import net.minecraft.server.v1_8_R3.MojangsonParseException;
import net.minecraft.server.v1_8_R3.MojangsonParser;
import net.minecraft.server.v1_8_R3.NBTBase;
import net.minecraft.server.v1_8_R3.NBTTagByte;
import net.minecraft.server.v1_8_R3.NBTTagByteArray;
import net.minecraft.server.v1_8_R3.NBTTagCompound;
import net.minecraft.server.v1_8_R3.NBTTagDouble;
import net.minecraft.server.v1_8_R3.NBTTagFloat;
import net.minecraft.server.v1_8_R3.NBTTagInt;
import net.minecraft.server.v1_8_R3.NBTTagIntArray;
import net.minecraft.server.v1_8_R3.NBTTagList;
import net.minecraft.server.v1_8_R3.NBTTagLong;
import net.minecraft.server.v1_8_R3.NBTTagShort;
import net.minecraft.server.v1_8_R3.NBTTagString;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayInClientCommand;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;
import net.minecraft.server.v1_8_R3.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_8_R3.PacketPlayOutMapChunk;
import net.minecraft.server.v1_8_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R3.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_8_R3.PathEntity;
import net.minecraft.server.v1_8_R3.PathfinderGoalSit;
import net.minecraft.server.v1_8_R3.PlayerChunkMap;
import net.minecraft.server.v1_8_R3.RegionFile;
import net.minecraft.server.v1_8_R3.RegionFileCache;
import net.minecraft.server.v1_8_R3.ScoreboardTeam;
import net.minecraft.server.v1_8_R3.TileEntity;
import net.minecraft.server.v1_8_R3.TileEntityEnderChest;
import net.minecraft.server.v1_8_R3.TileEntitySkull;
import net.minecraft.server.v1_8_R3.World;
import net.minecraft.server.v1_8_R3.WorldServer;
import net.minecraft.server.v1_8_R3.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_8_R3.CraftChunk;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_8_R3.util.LongHashSet;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * The class has no instance fields, so every method works only from its arguments. The unchecked
 * suppression covers the reflective reads that are cast to generic types, such as the player lists
 * in getChunkViewers and resendChunks and the tag map in getMetaNbtMap.
 */
@SuppressWarnings("unchecked")
public class Version18R3Adapter extends NmsAdapter3 {

	/**
	 * Builds the inbound PERFORM_RESPAWN client command, the packet a client itself would send,
	 * and passes it to the player's connection through its a method. No input from the client is
	 * needed.
	 */
	@Override
	public void respawn(final Player p){
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The cast to EntityInsentient means any entity that is not a mob (a player, an item, a
	 * projectile) throws ClassCastException before the attribute is touched.
	 */
	@Override
	public void setFollowRange(final Entity entity, final int range){
		final EntityInsentient nmsEntity = ((EntityInsentient)((CraftEntity) entity).getHandle());

		// Sets the base value of the attribute. Modifiers already on the attribute still apply on
		// top of it.
		nmsEntity.getAttributeInstance(GenericAttributes.FOLLOW_RANGE)
			.setValue(range);
	}

	/**
	 * Uses the same mob-only cast as setFollowRange, so non-mob entities throw ClassCastException.
	 */
	@Override
	public void setMovementSpeed(final Entity entity, final double speed){
		final EntityInsentient nmsEntity = ((EntityInsentient)((CraftEntity) entity).getHandle());

		nmsEntity.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED)
			.setValue(speed);
	}

	/**
	 * A null location and a real location both end in the navigation's a(PathEntity, double) with
	 * 1.0 as the second argument. The only difference is which path object is passed in.
	 */
	@Override
	public void navigateTo(final Entity entity, final Location loc){
		final EntityInsentient nmsEntity = ((EntityInsentient)((CraftEntity) entity).getHandle());

		// The cast on null selects the PathEntity overload of a. Without it the call would not
		// compile, because the name has coordinate-based overloads as well.
		if(loc == null)
			nmsEntity.getNavigation().a((PathEntity) null, 1.);
		else{
			// The PathEntity computed for the target coordinates is passed straight back into the
			// navigation. It may be null when a returns no path.
			final PathEntity pathEntity = nmsEntity.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
			nmsEntity.getNavigation().a(pathEntity, 1.);
		}
	}

	/**
	 * Works on a native copy of the item, so the argument is never modified and the caller must
	 * use the returned stack.
	 */
	@Override
	public ItemStack setGlowing(final ItemStack item, final boolean enabled){
		net.minecraft.server.v1_8_R3.ItemStack stack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound = null;

		// A stack with no tag gets a fresh compound attached, so the code below always has a
		// compound to edit.
		if(!stack.hasTag()){
			compound = new NBTTagCompound();
			stack.setTag(compound);
		}

		// compound is still null here only when the stack already had a tag. In that case the
		// existing tag is edited in place.
		if(compound == null)
			compound = stack.getTag();

		NBTTagList list = new NBTTagList();

		// Enabling stores an empty ench list, so no real enchantment is added. Disabling removes
		// the key only if it is present.
		if(enabled)
			compound.set("ench", list);
		else{
			if(compound.hasKey("ench"))
				compound.remove("ench");
		}

		stack.setTag(compound);

		// asCraftMirror wraps the native copy rather than copying it again, so the returned item
		// reflects the edited tag.
		return CraftItemStack.asCraftMirror(stack);
	}

	/**
	 * Both null items and BOOK_AND_QUILL items are returned unchanged, and no copy is made for
	 * them.
	 */
	@Override
	public ItemStack removeAttributes(final ItemStack item){
		if(item == null || item.getType() == Material.BOOK_AND_QUILL)
			return item;

		// The item is cloned before the native copy is taken, so the caller's stack is never
		// altered.
		net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item.clone());

		// A null native copy also falls back to returning the original item.
		if(nmsStack == null)
			return item;

		NBTTagCompound compound;

		if(!nmsStack.hasTag()){
			compound = new NBTTagCompound();
			nmsStack.setTag(compound);
		}else
			compound = nmsStack.getTag();

		// Any existing AttributeModifiers entry is overwritten with an empty list, and any other
		// tags are kept.
		compound.set("AttributeModifiers", new NBTTagList());
		nmsStack.setTag(compound);

		return CraftItemStack.asCraftMirror(nmsStack);
	}

	/**
	 * Stores the entity type id in the item's durability. The same item object is changed and then
	 * returned.
	 */
	@Override
	public ItemStack setSpawnEggType(final ItemStack item, final EntityType type){
		item.setDurability(type.getTypeId());
		return item;
	}

	/**
	 * Reads the durability back as an entity type id. EntityType.fromId gives null for an id that
	 * matches no type.
	 */
	@Override
	public EntityType getSpawnEggType(final ItemStack item){
		return EntityType.fromId(item.getDurability());
	}

	/**
	 * Only this player receives the packet, and the world's real time is left unchanged. The first
	 * argument is the player's current time, and the requested time is the second argument.
	 */
	@Override
	public void sendTime(final Player player, long time){
		final PacketPlayOutUpdateTime packetPlayOutUpdateTime = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutUpdateTime);
	}

	/**
	 * Sends a raw game state change with the caller's mode and value. sendGameMode below is the
	 * special case using reason code 3.
	 */
	@Override
	public void sendGameStateChange(final Player player, final int mode, final float state){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(mode, state));
	}

	/**
	 * Teams are keyed by chat color: every color maps to one team name through getTeamName. Each
	 * recipient gets the same packet instance.
	 */
	@Override
	public void setTeam(final List<Player> list, final List<Player> to, final ChatColor color){
		// The color's team is removed first for the same recipients. A later call for that color
		// then recreates the team on the client instead of clashing with a team of the same name
		// that is already there.
		removeTeam(to, color);

		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		// Uses the color string as the prefix, so the listed player names are drawn in that color
		// on the recipients' clients.
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color)); // Name
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString()); // Prefix

		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "g"), packet, ChatUtil.asCollection(EntityUtil.getNames(list))); // Players
		// Mode 0 is the team packet's create action. removeTeam sends mode 1 for the same name.
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, 0);

		// Nothing changes on the server scoreboard; only the recipients' clients learn about the
		// team.
		for(final Player tp: to)
			((CraftPlayer) tp).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Only the name and mode are filled in, because a removal in the team packet needs no prefix
	 * or member list.
	 */
	@Override
	public void removeTeam(final List<Player> to, final ChatColor color){
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color)); // Name
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, 1); // Mode

		for(final Player tp: to)
			((CraftPlayer) tp).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Damage goes through playerAttack with the player's handle, so the hit is credited to that
	 * player rather than left without a source.
	 */
	@Override
	public void damageByPlayer(final Entity entity, final Player player, final float dmg){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) player).getHandle()), dmg);
	}

	/**
	 * Uses the STUCK source, which names no entity, so no player or mob gets credit for this
	 * damage.
	 */
	@Override
	public void damage(final Entity entity, final float dmg){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.STUCK, dmg);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}

	/**
	 * Writes the block straight into the chunk section and sends nothing to clients. Players only
	 * see the change after sendChunk or some other resend of that chunk.
	 */
	@Override
	public void setBlockFast(final Location loc, final Material mat, final byte data){
		final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		// The block comes from the material's legacy numeric id, and the data byte below selects
		// its legacy variant through fromLegacyData.
		final Block nmsBlock = Block.getById(mat.getId());
		final int x = loc.getBlockX();
		final int y = loc.getBlockY();
		final int z = loc.getBlockZ();
		// The arithmetic shift floors toward negative infinity, so chunk coordinates are correct
		// for negative blocks. For example, x = -17 gives chunk -2 and x = 17 gives chunk 1.
		final Chunk chunk = nmsWorld.chunkProviderServer.getChunkAt(x >> 4, z >> 4);
		final ChunkSection[] sections = chunk.getSections();

		// The section index is y >> 4, so y = 70 uses section 4. A y outside the sections array
		// throws ArrayIndexOutOfBoundsException.
		ChunkSection chunksection = sections[y >> 4];

		if(chunksection == null){
			// A missing section is created and stored in the array before it is written. Its base
			// height is y with the low four bits cleared, so y = 70 gives 64.
			sections[y >> 4] = chunksection = new ChunkSection(y >> 4 << 4, !nmsWorld.worldProvider.o());
		}

		// The low four bits give the position inside the section. For example, x = -17 gives 15
		// and y = 70 gives 6.
		chunksection.setType(x & 15, y & 15, z & 15, nmsBlock.fromLegacyData(data));

		// Drops any tile entity stored at this position. Data from the old block, such as
		// container contents, then does not stay attached to the new block.
		chunk.getTileEntities().remove(new BlockPosition(x, y, z));
	}

	/**
	 * Sends the current state of the chunk once to each listed player. An empty varargs array
	 * sends nothing.
	 */
	@Override
	public void sendChunk(final org.bukkit.Chunk nativeChunk, final Player... players){
		final net.minecraft.server.v1_8_R3.Chunk chunk = ((CraftChunk) nativeChunk).getHandle();
		// true requests a whole-chunk packet, and 65535 sets all 16 section bits, so every section
		// is included.
		final PacketPlayOutMapChunk packetPlayOutMapChunk = new PacketPlayOutMapChunk(chunk, true, 65535);

		for(final Player p: players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packetPlayOutMapChunk);
	}

	/**
	 * Reason code 3 in the game state packet is the game mode change, and the id is passed as its
	 * float value. Only the client is told; the server-side game mode stays the same.
	 */
	@Override
	public void sendGameMode(final Player player, final int gameMode){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, gameMode));
	}

	/**
	 * Tells the recipients that the player's tab-list game mode changed, while the player's real
	 * game mode stays as it is. Any reflective failure is printed and then nothing is sent.
	 */
	@Override
	public void sendFakeGameMode(final Player player, final List<Player> to, final int gameModeId){
		try{
			final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
			final PacketPlayOutPlayerInfo changeGameModePacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE);
			final WorldSettings.EnumGamemode gameMode = WorldSettings.EnumGamemode.getById(gameModeId);
			// PlayerInfoData is an inner class, so its constructor takes the enclosing packet as
			// its first parameter. The constructor is looked up with that exact parameter list.
			final Constructor<?> con = PacketPlayOutPlayerInfo.PlayerInfoData.class.getConstructor(PacketPlayOutPlayerInfo.class, GameProfile.class, int.class, WorldSettings.EnumGamemode.class, IChatBaseComponent.class);
			final PacketPlayOutPlayerInfo.PlayerInfoData data = (PacketPlayOutPlayerInfo.PlayerInfoData) con.newInstance(changeGameModePacket, nmsPlayer.getProfile(), nmsPlayer.ping, gameMode, nmsPlayer.getPlayerListName());
			// The packet was built with the action only, so the one-entry data list is written
			// into its b field by reflection.
			final Field field = ReflectionUtil.getField(PacketPlayOutPlayerInfo.class, "b");

			ReflectionUtil.setValue(field, changeGameModePacket, Arrays.asList(data));

			// One packet instance is sent to every recipient. An empty list sends nothing.
			for(final Player p: to)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(changeGameModePacket);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a custom trade window that has no villager behind it. Each Trade becomes a native
	 * recipe, and the map links each recipe back to its Trade so the callbacks can find the
	 * listener and the actual result.
	 */
	@Override
	public void openMerchant(final VillagerMerchant merchant, final Player p){
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		final MerchantRecipeList trades = new MerchantRecipeList();
		// LinkedHashMap keeps the order of getOffers, so the recipes added to trades below appear
		// in the same order as the offers.
		final Map<MerchantRecipe, VillagerMerchant.Trade> recipeTrades = new LinkedHashMap<>();

		for(final VillagerMerchant.Trade trade: merchant.getOffers()){
			// getIngredients() must have at least two elements, or the [1] access throws
			// ArrayIndexOutOfBoundsException. The recipe starts at 0 uses, and its limit is taken
			// from getMaxUses().
			final MerchantRecipe recipe = new MerchantRecipe(
				CraftItemStack.asNMSCopy(trade.getIngredients()[0]),
				CraftItemStack.asNMSCopy(trade.getIngredients()[1]),
				CraftItemStack.asNMSCopy(trade.getResult()),
				0,
				trade.getMaxUses()
			);

			recipeTrades.put(recipe, trade);
		}

		// The recipe list is filled only once, before the window opens. Later changes to the
		// merchant's offers do not reach this window.
		trades.addAll(recipeTrades.keySet());

		// An anonymous merchant bound to this one player. Its a_(EntityHuman) override does
		// nothing, and v_ always returns ep.
		ep.openTrade(new IMerchant(){
			@Override
			public void a_(final EntityHuman h){}

			@Override
			public EntityHuman v_(){
				return ep;
			}

			@Override
			public MerchantRecipeList getOffers(final EntityHuman h){
				return trades;
			}

			// The trade is looked up from the merchant inventory's current recipe, not from the
			// recipe argument. An unknown recipe, or a trade without a buy listener, does nothing.
			@Override
			public void a(final MerchantRecipe recipe){
				final InventoryMerchant inv = getMerchantInventory();
				final VillagerMerchant.Trade trade = recipeTrades.get(inv.getRecipe());

				if(trade == null || trade.getBuyListener() == null)
					return;

				trade.getBuyListener().run();
			}

			// Acts only while slot 2 holds an item. The recipe list shows trade.getResult(), but
			// slot 2 is swapped for a copy of getActualResult(), so the shown result and the
			// delivered item can differ.
			@Override
			public void a_(final net.minecraft.server.v1_8_R3.ItemStack item){
				final InventoryMerchant inv = getMerchantInventory();

				if(inv.getItem(2) == null)
					return;

				final VillagerMerchant.Trade trade = recipeTrades.get(inv.getRecipe());

				if(trade == null)
					return;

				inv.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
			}

			// The name shown comes from merchant.getTitle(), passed through getPlayerDisplayName
			// with no team.
			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, merchant.getTitle()));
			}

			// Assumes the player's open container is still this trade window. If some other
			// container is active, the ContainerMerchant cast throws.
			private InventoryMerchant getMerchantInventory(){
				return ((ContainerMerchant) ep.activeContainer).e();
			}
		});
	}

	/**
	 * Opens an anvil window without a real anvil block, with a paper named after the GUI's default
	 * message placed in the first slot. The returned top inventory is how callers read and change
	 * the slots.
	 */
	@Override
	public Inventory openAnvil(final AnvilGUI gui, final Player p){
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		// Position 0, 0, 0 is just a placeholder. The override of a returns true for any player.
		final ContainerAnvil container = new ContainerAnvil(player.inventory, player.world, new BlockPosition(0, 0, 0), player){

			@Override
			public boolean a(EntityHuman human){
				return true;
			}
		};
		final Inventory inventory = container.getBukkitView().getTopInventory();

		// The paper goes in before the window is sent, so it is already present when the slot
		// listener is attached below.
		inventory.setItem(0, ItemUtil.setDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// One counter value is used for both the open-window packet and the container's windowId.
		// Client and server then refer to the same window.
		int c = player.nextContainerCounter();
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(c, "minecraft:anvil",
				new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

		// The order of the next four steps matters. The client opens window c first, then the
		// server marks the container active and gives it id c. The slot listener is added last, so
		// whatever it syncs carries the id the client already knows.
		player.playerConnection.sendPacket(packet);
		player.activeContainer = container;
		container.windowId = c;
		container.addSlotListener(player);

		return inventory;
	}

	/**
	 * Picks between a real on-screen title and plain chat lines, based on the title_inchat config
	 * value.
	 */
	@Override
	public void sendTitle(final String title, final String subTitle, final Player player, final int fadeIn, final int stay, final int fadeOut){
		// The timing packet goes first and the subtitle before the title, so both are already set
		// when the TITLE packet shows.
		if(!ConfigValue.title_inchat){
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(stay, fadeIn, fadeOut));
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + subTitle + "\"}")));
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + title + "\"}")));
		}else{
			// In chat mode the timings are ignored. An empty subtitle sends no second line, and a
			// null subTitle throws NullPointerException.
			player.sendMessage(title);

			if(!subTitle.equals(""))
				player.sendMessage(subTitle);
		}
	}

	/**
	 * Reads straight from the dedicated server's properties file. A missing key gives null, and a
	 * server that is not a DedicatedServer throws on the cast.
	 */
	@Override
	public String getServerProperty(final String key){
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}

	@Override
	public void setEntityState(final Entity entity, final boolean state){
		((CraftEntity) entity).getHandle().b(state);
	}

	/**
	 * Non-players are moved by changing the native entity directly. Players go through their
	 * connection, or through the server's player list when the world changes.
	 */
	@Override
	public void teleport(final Entity entity, final Location loc){
		// Checks for CraftPlayer, the concrete class, rather than for the Player interface.
		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_8_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			// A change of world first moves the native entity with teleportTo. setLocation then
			// applies the exact coordinates, yaw and pitch in both cases.
			if(!loc.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(loc, false);

			nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		}else{
			final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

			// A teleport within the same world stays on the player's connection. A teleport to
			// another world uses moveToWorld with the target world's dimension and location.
			if(entity.getWorld().equals(loc.getWorld()))
				nmsPlayer.playerConnection.teleport(loc);
			else{
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer to = ((CraftWorld) loc.getWorld()).getHandle();

				server.getHandle().moveToWorld(nmsPlayer, to.dimension, true, loc, true);
			}
		}
	}

	/**
	 * The message is placed inside a JSON text component before it is parsed into a chat
	 * component.
	 */
	@Override
	public void sendActionBar(final Player p, final String msg){
		final IChatBaseComponent comp = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + msg + "\"}");
		// Chat position byte 2 is the action bar, the line above the hotbar, instead of the chat
		// box.
		final PacketPlayOutChat packetPlayOutChat = new PacketPlayOutChat(comp, (byte) 2);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packetPlayOutChat);
	}

	/**
	 * The packet is typed as Object to keep native types out of the interface. Anything that is
	 * not a native Packet throws ClassCastException.
	 */
	@Override
	public void sendPacket(final Player player, final Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	/**
	 * All players go into one REMOVE_PLAYER packet, and that packet is sent to each recipient.
	 * Only the recipients' tab lists change.
	 */
	@Override
	public void sendPlayerInfoRemove(List<Player> players, List<Player> to){
		final List<EntityPlayer> list = new ArrayList<>();

		for(Player p: players){
			list.add(((CraftPlayer) p).getHandle());
		}

		// The packet is built from the native handles collected above, so every element of players
		// must be a CraftPlayer.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, list);

		for(final Player p: to)
			sendPacket(p, packet);
	}

	/**
	 * The counterpart of sendPlayerInfoRemove: one ADD_PLAYER packet that lists every given
	 * player, sent to each recipient.
	 */
	@Override
	public void sendPlayerInfoAdd(List<Player> players, List<Player> to){
		final List<EntityPlayer> list = new ArrayList<>();

		for(Player p: players){
			list.add(((CraftPlayer) p).getHandle());
		}

		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, list);

		for(final Player p: to)
			sendPacket(p, packet);
	}

	/**
	 * Starts the forced unload in non-retry mode, so a ConcurrentModificationException can lead to
	 * one scheduled retry.
	 */
	@Override
	public void unloadChunk(final org.bukkit.Chunk chunk){
		unloadChunkForced(chunk, false);
	}

	/**
	 * Removes the chunk from the world without saving. The cached region file is closed, the
	 * chunk's entities are removed, and the chunk is taken off the unload queue and out of the
	 * provider's chunks map. sync marks the retry call; a conflict on that call falls back to
	 * Bukkit's own unload.
	 */
	private void unloadChunkForced(final org.bukkit.Chunk chunk, final boolean sync){
		try{
			final int x = chunk.getX();
			final int z = chunk.getZ();
			final WorldServer nmsWorld = ((CraftWorld) chunk.getWorld()).getHandle();
			final net.minecraft.server.v1_8_R3.Chunk nmsChunk = nmsWorld.getChunkAt(x, z);

			final File dir = new File(chunk.getWorld().getWorldFolder(), "region");
			// A region file covers 32 by 32 chunks, so the shift by 5 picks the file. For example,
			// chunk x = 33, z = -1 gives r.1.-1.mca.
			final File file = new File(dir, "r." + (x >> 5) + "." + (z >> 5) + ".mca");

			// The region file is closed before anything else changes, so no cached handle to it is
			// left open.
			closeRegionFile(file);

			// Entities are removed from the world before the chunk itself is dropped from the
			// provider.
			nmsChunk.removeEntities();

			// Failures while reaching the unload queue are printed and the method goes on, so the
			// chunks-map removal below still runs.
			try{
				final Class<?> cls = nmsWorld.chunkProviderServer.getClass();
				final Field unloadQueueField = cls.getDeclaredField("unloadQueue");
				final LongHashSet queue = (LongHashSet) unloadQueueField.get(nmsWorld.chunkProviderServer);

				queue.remove(x, z);
			}catch(IllegalArgumentException ex){
				ex.printStackTrace();
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(NoSuchFieldException ex){
				ex.printStackTrace();
			}catch(SecurityException ex){
				ex.printStackTrace();
			}

			// Iterates over a copy of the entry set, so removing keys does not change the
			// collection being looped over. Every key that maps to this chunk is removed.
			for(final Map.Entry<Long, net.minecraft.server.v1_8_R3.Chunk> entry: new ArrayList<>(nmsWorld.chunkProviderServer.chunks.entrySet())){
				if(entry.getValue().equals(nmsChunk)){
					nmsWorld.chunkProviderServer.chunks.remove(entry.getKey());
				}
			}
		}catch(ConcurrentModificationException ex){
			// The first conflict schedules one retry through a Synchronizer with sync set. A
			// conflict during that retry falls back to Bukkit's chunk.unload(false) instead of
			// retrying again.
			if(!sync){
				new Synchronizer(true){

					@Override
					public void run(){
						unloadChunkForced(chunk, true);
					}
				};
			}else{
				chunk.unload(false);
			}
		}
	}

	/**
	 * Takes a region file out of the cache and calls its c(). A file with no cache entry is
	 * skipped, and an IOException from c() is printed.
	 */
	private void closeRegionFile(final File file){
		// File.equals compares abstract path names, so the path passed in must match the form used
		// as the cache's key.
		final RegionFile regionFile = RegionFileCache.a.remove(file);
		
		if(regionFile == null)
			return;
		
		try{
			regionFile.c();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Puts a skull profile with the given string as its textures value onto the skull's tile
	 * entity. The tile at the block must be a TileEntitySkull, or the cast throws.
	 */
	@Override
	public void setSkullTexture(final Skull skull, final String url){
		final org.bukkit.block.Block block = skull.getBlock();
		final TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		// A random UUID and a null name give each call a new, anonymous profile.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", url));

		skullTile.setGameProfile(profile);
		// update(true) forces the block state back onto the block, even if its type changed in the
		// meantime.
		block.getState().update(true);
	}

	/**
	 * Returns the first textures value of the tile's profile. It returns null when there is no
	 * profile or no textures property.
	 */
	@Override
	public @Nullable String getSkullTexture(final Skull skull){
		final org.bukkit.block.Block block = skull.getBlock();
		final TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		if(skullTile.getGameProfile() == null)
			return null;

		final Collection<Property> col = skullTile.getGameProfile().getProperties().get("textures");

		// A profile can hold several textures properties; only the first one the iterator returns
		// is used.
		return col.size() >= 1 ? col.iterator().next().getValue() : null;
	}

	/**
	 * Writes the profile into the private profile field declared by the meta's runtime class. If
	 * that class does not declare the field, the NoSuchFieldException is printed and the meta is
	 * left unchanged.
	 */
	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String url){
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", url));

		try{
			// getDeclaredField searches only the concrete class and not its superclasses, so this
			// works only on the exact class that declares profile.
			final Field field = meta.getClass().getDeclaredField("profile");

			field.setAccessible(true);
			field.set(meta, profile);
		}catch(NoSuchFieldException ex){
			ex.printStackTrace();
		}catch(SecurityException ex){
			ex.printStackTrace();
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}catch(IllegalAccessException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the same private profile field. The result is null when the field is missing, the
	 * profile is null, or the profile has no textures property.
	 */
	@Override
	public @Nullable String getSkullMetaTexture(final SkullMeta meta){
		try{
			final Field field = meta.getClass().getDeclaredField("profile");

			field.setAccessible(true);

			final GameProfile profile = ((GameProfile) field.get(meta));
			if(profile == null)
				return null;

			final Collection<Property> col = profile.getProperties().get("textures");

			return col.size() >= 1 ? col.iterator().next().getValue() : null;
		}catch(NoSuchFieldException ex){
			ex.printStackTrace();
		}catch(SecurityException ex){
			ex.printStackTrace();
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}catch(IllegalAccessException ex){
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Collects the top-level tags that a declared a(Chunk, World, NBTTagCompound) of a
	 * ChunkRegionLoader writes for the chunk, and keeps the ones readFlag can convert. If
	 * reflection fails, the compound stays empty and an empty collection is returned.
	 */
	public static Collection<FlagEntry> loadChunkFlags(final org.bukkit.Chunk bukkitChunk){
		// The loader is created with a null file, so only its in-memory method is used, through
		// the reflective call below.
		final ChunkRegionLoader loader = new ChunkRegionLoader(null);
		final World world = ((CraftWorld) bukkitChunk.getWorld()).getHandle();
		final Chunk chunk = world.getChunkAt(bukkitChunk.getX(), bukkitChunk.getZ());
		final NBTTagCompound nbttagcompound = new NBTTagCompound();

		try{
			// getDeclaredMethod needs exact parameter types. Using chunk.getClass() means the
			// chunk's runtime class must be the declared Chunk type.
			final Method method = loader.getClass().getDeclaredMethod("a", chunk.getClass(), World.class, nbttagcompound.getClass());

			method.setAccessible(true);
			method.invoke(loader, chunk, world, nbttagcompound);
		}catch(NoSuchMethodException ex){
			ex.printStackTrace();
		}catch(SecurityException ex){
			ex.printStackTrace();
		}catch(IllegalAccessException ex){
			ex.printStackTrace();
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}catch(InvocationTargetException ex){
			ex.printStackTrace();
		}

		// The deque is sized to the number of keys. Keys that readFlag rejects simply leave part
		// of that space unused.
		final Collection<FlagEntry> entries = new ArrayDeque<>(nbttagcompound.c().size());

		for(final String key: nbttagcompound.c()){
			final FlagEntry entry = readFlag(nbttagcompound, key);

			if(entry != null)
				entries.add(entry);
		}

		return entries;
	}

	/**
	 * Converts one top-level tag by its standard NBT type id. Unlike fromNbt it does not recurse,
	 * so lists (9), compounds (10) and any unknown id give null and are left out.
	 */
	private static @Nullable FlagEntry readFlag(final NBTTagCompound nbt, final String key){
		final int id = nbt.get(key).getTypeId();
		final FlagEntry entry;

		switch(id){
			case 1: // byte
				entry = new FlagEntry(key, new ByteFlag(nbt.getByte(key)));
				break;

			case 2: // short
				entry = new FlagEntry(key, new ShortFlag(nbt.getShort(key)));
				break;

			case 3: // int
				entry = new FlagEntry(key, new IntFlag(nbt.getInt(key)));
				break;

			case 4: // long
				entry = new FlagEntry(key, new LongFlag(nbt.getLong(key)));
				break;

			case 5: // float
				entry = new FlagEntry(key, new FloatFlag(nbt.getFloat(key)));
				break;

			case 6: // double
				entry = new FlagEntry(key, new DoubleFlag(nbt.getDouble(key)));
				break;

			case 7: // byte array
				entry = new FlagEntry(key, new ByteArrayFlag(nbt.getByteArray(key)));
				break;

			case 8: // string
				entry = new FlagEntry(key, new StringFlag(nbt.getString(key)));
				break;

			case 11: // int array
				entry = new FlagEntry(key, new IntArrayFlag(nbt.getIntArray(key)));
				break;

			// Lists and compounds land here too. For example, a chunk's sections list is dropped
			// from loadChunkFlags' result.
			default:
				entry = null;
				break;
		}

		return entry;
	}

	/**
	 * Empties the world's loaded chunks in memory without saving them. Entities are removed first,
	 * and then the chunks map and unload queue are cleared.
	 */
	@Override
	public void clearChunks(final org.bukkit.World bworld){
		final WorldServer nworld = ((CraftWorld) bworld).getHandle();
		final ChunkProviderServer cps = nworld.chunkProviderServer;

		// Each block locks the collection it touches. That only keeps out other code that locks
		// the same objects.
		synchronized(cps.chunks){
			for(final net.minecraft.server.v1_8_R3.Chunk chunk: cps.chunks.values()){
				chunk.removeEntities();
			}
		}

		synchronized(cps.chunks){
			cps.chunks.clear();
		}

		synchronized(cps.unloadQueue){
			cps.unloadQueue.clear();
		}
	}

	/**
	 * Sets the world's public isClientSide field by reflection. getField also searches
	 * superclasses, which matters because the handle's runtime class is a subclass of World.
	 */
	@Override
	public void setClientSide(final org.bukkit.World bworld, final boolean state){
		final net.minecraft.server.v1_8_R3.World nworld = ((CraftWorld) bworld).getHandle();

		try{
			Field isClientSideField = nworld.getClass().getField("isClientSide");

			ReflectionUtil.setValue(isClientSideField, nworld, state);
		}catch(NoSuchFieldException ex){
			ex.printStackTrace();
		}catch(SecurityException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Toggles the world's public captureBlockStates field, found through getField the same way as
	 * isClientSide.
	 */
	@Override
	public void setCaptureBlockStates(final org.bukkit.World bworld, final boolean state){
		final net.minecraft.server.v1_8_R3.World nworld = ((CraftWorld) bworld).getHandle();

		try{
			Field captureField = nworld.getClass().getField("captureBlockStates");

			ReflectionUtil.setValue(captureField, nworld, state);
		}catch(NoSuchFieldException ex){
			ex.printStackTrace();
		}catch(SecurityException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Always reports that the feature is unsupported on this server version.
	 */
	@Deprecated
	@Override
	public boolean isFeatureSupported(){
		return false;
	}

	/**
	 * Fills an empty compound through the entity's e method and converts it. The cast holds
	 * because a type 10 tag always turns into a CompoundFlag in fromNbt.
	 */
	@Override
	public CompoundFlag getEntityFlags(final Entity entity){
		final NBTTagCompound nbt = new NBTTagCompound();

		((CraftEntity) entity).getHandle().e(nbt);

		return (CompoundFlag) fromNbt(nbt);
	}

	/**
	 * Shares setNmsEntityFlag with spawnEntity, so both paths apply flags in the same way.
	 */
	@Override
	public void setEntityFlags(final Entity entity, final CompoundFlag flags){
		setNmsEntityFlag(((CraftEntity) entity).getHandle(), flags);
	}

	/**
	 * The cast holds only when flags reports COLLECTION_FLAGS, because that is the only branch of
	 * toNbt that builds a compound.
	 */
	private void setNmsEntityFlag(final net.minecraft.server.v1_8_R3.Entity nmsEntity, final CompoundFlag flags){
		nmsEntity.f((NBTTagCompound) toNbt(flags));
	}

	/**
	 * Converts a native tag into the matching flag value, recursing into lists and compounds.
	 * Unknown ids give null, and children that give null are left out, so the tree is kept without
	 * its unsupported leaves.
	 */
	private Value<?> fromNbt(final NBTBase nbt){
		final Value<?> value;

		switch(nbt.getTypeId()){
			case 1: // byte
				value = new ByteFlag(((NBTTagByte) nbt).f());
				break;

			case 2: // short
				value = new ShortFlag(((NBTTagShort) nbt).e());
				break;

			case 3: // integer
				value = new IntFlag(((NBTTagInt) nbt).d());
				break;

			case 4: // long
				value = new LongFlag(((NBTTagLong) nbt).c());
				break;

			case 5: // float
				value = new FloatFlag(((NBTTagFloat) nbt).h());
				break;

			case 6: // double
				value = new DoubleFlag(((NBTTagDouble) nbt).g());
				break;

			case 7: // byte array
				value = new ByteArrayFlag(((NBTTagByteArray) nbt).c());
				break;

			case 8: // string
				value = new StringFlag(((NBTTagString) nbt).a_());
				break;

			// For example, a list of three doubles becomes a ListFlag holding three DoubleFlags in
			// the same order.
			case 9: // list
				final NBTTagList nbtList = (NBTTagList) nbt;
				final ListFlag list = new ListFlag(new ArrayDeque<Value<?>>(nbtList.size()));

				for(int i = 0; i < nbtList.size(); i++){
					final Value<?> listItem = fromNbt(nbtList.g(i));

					if(listItem != null)
						list.getValue().add(listItem);
				}

				value = list;
				break;

			// For example, {Health: 20.0f, Pos: [three doubles]} becomes a CompoundFlag with a
			// FloatFlag entry and a ListFlag entry under the same keys.
			case 10: // compound (map)
				final NBTTagCompound nbtCompound = (NBTTagCompound) nbt;
				final CompoundFlag compound = new CompoundFlag(new ArrayDeque<FlagEntry>(nbtCompound.c().size()));

				for(final String key: nbtCompound.c()){
					final Value<?> mapItem = fromNbt(nbtCompound.get(key));

					if(mapItem != null)
						compound.getValue().add(new FlagEntry(key, mapItem));
				}

				value = compound;
				break;

			case 11: // integer array
				value = new IntArrayFlag(((NBTTagIntArray) nbt).c());
				break;

			// Ids not handled above, including 0, give null. Callers that cast the top-level
			// result rely on it being a compound.
			default:
				value = null;
				break;
		}

		return value;
	}

	/**
	 * The inverse of fromNbt, choosing the branch by the flag's declared type. An unsupported type
	 * gives null at the top level, and inside lists and compounds such elements are skipped.
	 */
	private NBTBase toNbt(final Value<?> val){
		final NBTBase result;

		switch(val.getType()){
			case BYTE:
				result = new NBTTagByte(((ByteFlag) val).getValue());
				break;

			case SHORT:
				result = new NBTTagShort(((ShortFlag) val).getValue());
				break;

			case INTEGER:
				result = new NBTTagInt(((IntFlag) val).getValue());
				break;

			case LONG:
				result = new NBTTagLong(((LongFlag) val).getValue());
				break;

			case FLOAT:
				result = new NBTTagFloat(((FloatFlag) val).getValue());
				break;

			case DOUBLE:
				result = new NBTTagDouble(((DoubleFlag) val).getValue());
				break;

			case STRING:
				result = new NBTTagString(((StringFlag) val).getValue());
				break;

			// Each element is converted on its own. The list keeps the flag's iteration order,
			// without the elements that convert to null.
			case COLLECTION:
				final ListFlag list = (ListFlag) val;
				final NBTTagList nbtList = new NBTTagList();

				for(final Value<?> value: list.getValue()){
					final NBTBase obj = toNbt(value);

					if(obj != null)
						nbtList.add(obj);
				}

				result = nbtList;
				break;

			case ARRAY_BYTE:
				result = new NBTTagByteArray(((ByteArrayFlag) val).getValue());
				break;

			case ARRAY_INTEGER:
				result = new NBTTagIntArray(((IntArrayFlag) val).getValue());
				break;

			// Entries are set by key, so two entries with the same key leave only the value
			// written last.
			case COLLECTION_FLAGS:
				final CompoundFlag compound = (CompoundFlag) val;
				final NBTTagCompound nbtCompound = new NBTTagCompound();

				for(final FlagEntry entry: compound.getValue()){
					final NBTBase obj = toNbt(entry.getValue());

					if(obj != null)
						nbtCompound.set(entry.getKey(), obj);
				}

				result = nbtCompound;
				break;

			// Types not covered above give null, so a top-level cast of the result to
			// NBTTagCompound also passes null through.
			default:
				result = null;
				break;
		}

		return result;
	}

	/**
	 * Reads the tile entity at the block position of the location. It returns null when that block
	 * has no tile entity.
	 */
	@Override
	public @Nullable CompoundFlag getTileEntityFlags(final Location loc){
		final TileEntity nmsTile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		// A null return here means no tile entity exists at the position. It is not an empty flag
		// set.
		if(nmsTile == null)
			return null;

		final NBTTagCompound nbt = new NBTTagCompound();

		nmsTile.b(nbt);

		return (CompoundFlag) fromNbt(nbt);
	}

	/**
	 * Positions without a tile entity are ignored and nothing is reported.
	 */
	@Override
	public void setTileEntityFlags(final Location loc, final CompoundFlag flags){
		final TileEntity nmsTile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(nmsTile == null)
			return;

		nmsTile.a((NBTTagCompound) toNbt(flags));
	}

	/**
	 * The provider is returned as Object so callers can keep it and later hand it back to
	 * setChunkProvider.
	 */
	@Override
	public Object getChunkProvider(final org.bukkit.World world){
		return ((CraftWorld) world).getHandle().chunkProviderServer;
	}

	/**
	 * Points both provider references at one object: World.chunkProvider through reflection, and
	 * WorldServer.chunkProviderServer directly. The argument must be a ChunkProviderServer.
	 */
	@Override
	public void setChunkProvider(final org.bukkit.World world, final Object chunkProvider){
		// World's chunkProvider field is not set directly here; it is written through the Field
		// that ReflectionUtil returns.
		final Field field = ReflectionUtil.getField(World.class, "chunkProvider");

		try{
			// The general field is written before the typed field, so the assignment on the next
			// line is the one that can fail on a wrong type.
			field.set(((CraftWorld) world).getHandle(), chunkProvider);
			((CraftWorld) world).getHandle().chunkProviderServer = (ChunkProviderServer) chunkProvider;
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}catch(IllegalAccessException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a provider with null arguments whose overrides never supply a chunk. The lookup
	 * overrides return null, the populate override does nothing, unloadChunks reports true, and
	 * the mob and feature queries come back empty. It can be installed with setChunkProvider, and
	 * the earlier provider restored from getChunkProvider.
	 */
	@Override
	public Object createEmptyChunkProvider(final org.bukkit.World world){
		// The world handle is passed to the superclass together with two null arguments. All the
		// overrides below avoid touching them.
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null){
			@Override
			public net.minecraft.server.v1_8_R3.Chunk originalGetChunkAt(final int arg0, final int arg1){
				return null;
			}

			@Override
			public net.minecraft.server.v1_8_R3.Chunk loadChunk(final int arg0, final int arg1){
				return null;
			}

			@Override
			public void getChunkAt(final IChunkProvider arg0, final int arg1, final int arg2){}

			@Override
			public boolean unloadChunks(){
				return true;
			}

			@Override
			public List<BiomeBase.BiomeMeta> getMobsFor(final EnumCreatureType arg0, final BlockPosition arg1){
				return new ArrayList<>(0);
			}

			@Override
			public BlockPosition findNearestMapFeature(final World arg0, final String arg1, final BlockPosition arg2){
				return null;
			}

			@Override
			public net.minecraft.server.v1_8_R3.Chunk getChunkAt(final int arg0, final int arg1, final Runnable arg2){
				return null;
			}
		};
	}

	@Override
	public void removeEntity(final Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	/**
	 * Creates the native entity by the type's name, applies the flags, and only then adds it to
	 * the world.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final CompoundFlag flags){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// The Bukkit type name is used to look up the native entity registry.
		final net.minecraft.server.v1_8_R3.Entity nmsEntity = EntityTypes.createEntityByName(type.getName(), nmsWorld);

		// The flags go on before addEntity, so the entity enters the world already carrying them.
		setNmsEntityFlag(nmsEntity, flags);
		nmsWorld.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	/**
	 * The deprecation warning comes from the Spigot locale getter used here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public String getLocale(final Player player){
		return player.spigot().getLocale();
	}

	/**
	 * Swaps the animal's sit goal for a subclass whose a() always returns false. The entity must
	 * be an EntityTameableAnimal, and any reflective failure is printed and leaves the goals as
	 * they were.
	 */
	@Override
	public void disableSitting(final Entity entity){
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal)((CraftEntity) entity).getHandle();
		// The override of a is the only change from the standard sit goal.
		final PathfinderGoalSit stopSitting = new PathfinderGoalSit(nmsEntity){

			@Override
			public boolean a(){
				return false;
			}
		};
		final PathfinderGoalSit sitting;
		final Field field;

		try{
			// The current goal object is read from the bm field, so it can be passed to
			// goalSelector.a before the replacement goes in.
			field = ReflectionUtil.getField(EntityTameableAnimal.class, "bm");
			sitting = (PathfinderGoalSit) field.get(nmsEntity);

			nmsEntity.goalSelector.a(sitting);
			nmsEntity.goalSelector.a(2, stopSitting);
			// The new goal is written back into bm, so any later code that reads that field gets
			// the replacement.
			field.set(nmsEntity, stopSitting);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Captures the player's profile id and first profile property. String.getBytes uses the
	 * platform default charset.
	 */
	@Override
	public SkinData getSkinData(final File file, final Player player){
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		// A profile with no properties gives empty value and signature arrays instead of null.
		if(profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[0], new byte[0]);
		else{
			// The first property of any name is used, in the iteration order of the profile's
			// property map.
			final Property property = profile.getProperties().values().iterator().next();

			return new SkinData(file, profile.getId(),
					property.getValue().getBytes(),
					property.getSignature().getBytes());
		}
	}

	@Override
	public void setDataWatcherValue(final Entity entity, final int pos, final Object dataObject){
		((CraftEntity) entity).getHandle().getDataWatcher().a(pos, dataObject);
	}

	/**
	 * Looks up the players registered on one chunk in the world's player chunk map. The result is
	 * null when the chunk has no entry or reflection fails, and an empty list when the entry has
	 * no players.
	 */
	@Override
	public @Nullable List<Player> getChunkViewers(final org.bukkit.World world, final int chunkX, final int chunkZ){
		try{
			final PlayerChunkMap map = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			// + binds tighter than << and | is applied last, so the key is (x + MAX) | ((z + MAX)
			// << 32). For chunk 0, 0 both halves are 0x7FFFFFFF; for chunk x = 1 the low half is
			// 0x80000000.
			final Object playerChunk = ((LongHashMap) ReflectionUtil.getField(PlayerChunkMap.class, "d").get(map)).getEntry(chunkX + (long) Integer.MAX_VALUE | chunkZ + (long) Integer.MAX_VALUE << 32);

			if(playerChunk == null)
				return null;

			// The entry's b field is read as the list of native players, with an unchecked cast.
			final List<EntityPlayer> list = (List<EntityPlayer>) ReflectionUtil.getField(playerChunk.getClass(), "b").get(playerChunk);
			final List<Player> result = new ArrayList<>(list.size());

			// Iterates over a copy, so the chunk entry's own list is not walked while it is being
			// converted.
			for(final EntityPlayer ep: new ArrayList<>(list))
				result.add((Player) ep.getBukkitEntity());

			return result;
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Converts each of the player's attribute instances into a name, a value and a list of
	 * modifiers.
	 */
	@Override
	public List<AttributeData> getAttributes(final Player p){
		final Collection<AttributeInstance> attributes = ((CraftPlayer) p).getHandle().getAttributeMap().a();
		final List<AttributeData> serializedList = new ArrayList<>(attributes.size());

		for(final AttributeInstance attribute: attributes){
			final String name = attribute.getAttribute().getName();
			final double value = attribute.b();
			final Collection<AttributeModifier> attributeModifiers = attribute.c();
			final List<AttributeData.Modifier> serializedModifiers = new ArrayList<>(attributeModifiers.size());

			for(final AttributeModifier modifier: attributeModifiers){
				final UUID id = modifier.a();
				final String key = modifier.b();
				final double amount = modifier.d();
				final int operation = modifier.c();

				// The native operation int is used as an index into the Operation enum. For
				// example, 1 maps to values()[1]. An int outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				serializedModifiers.add(new AttributeData.Modifier(id, key, amount, AttributeData.Modifier.Operation.values()[operation]));
			}

			serializedList.add(new AttributeData(name, value, serializedModifiers));
		}

		return serializedList;
	}

	/**
	 * Applies saved attributes by name, and names the player does not have are skipped. Each
	 * matched attribute gets its base value set, then its current modifiers are each passed to
	 * c(mod), then the saved modifiers are passed to b.
	 */
	@Override
	public void setAttributes(final Player p, final List<AttributeData> list){
		final AttributeMapBase map = ((CraftPlayer) p).getHandle().getAttributeMap();

		for(final AttributeData data: list){
			final AttributeInstance attribute = map.a(data.getName());

			// The lookup gives null for a name the player's map does not hold, and that entry is
			// skipped.
			if(attribute == null)
				continue;

			attribute.setValue(data.getBaseValue());

			for(final AttributeModifier mod: attribute.c())
				attribute.c(mod);

			// ordinal() turns the enum back into the native int, the reverse of
			// values()[operation] in getAttributes.
			for(final AttributeData.Modifier mod: data.getModifiers())
				attribute.b(new AttributeModifier(mod.getId(), mod.getName(), mod.getAmount(), mod.getOperation().ordinal()));
		}
	}

	/**
	 * Saves the whole native item, including type, count and tag, into a compound and converts it
	 * to a CompoundFlag.
	 */
	@Override
	public CompoundFlag itemToFlags(final ItemStack item){
		final NBTTagCompound tag = CraftItemStack.asNMSCopy(item).save(new NBTTagCompound());

		return (CompoundFlag) fromNbt(tag);
	}

	/**
	 * The reverse of itemToFlags. The flag must have the compound layout that save produces for
	 * createStack to rebuild the item.
	 */
	@Override
	public ItemStack flagsToItem(final CompoundFlag flag){
		final NBTTagCompound tag = (NBTTagCompound) toNbt(flag);
		final net.minecraft.server.v1_8_R3.ItemStack stack = net.minecraft.server.v1_8_R3.ItemStack.createStack(tag);

		return CraftItemStack.asBukkitCopy(stack);
	}

	/**
	 * Fills a compound through abilities.a and returns its abilities sub-compound, the same layout
	 * setAbilities writes.
	 */
	@Override
	public CompoundFlag getAbilities(final Player p){
		final NBTTagCompound logic = new NBTTagCompound();
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();

		entityPlayer.abilities.a(logic);

		final CompoundFlag tag = (CompoundFlag) fromNbt(logic);

		return tag.get("abilities").cast(CompoundFlag.class);
	}

	/**
	 * Wraps the flag under the abilities key so it matches the layout read by getAbilities, then
	 * passes it to abilities.b.
	 */
	@Override
	public void setAbilities(final Player p, final CompoundFlag flag){
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		final NBTTagCompound logic = new NBTTagCompound();

		logic.set("abilities", toNbt(flag));
		entityPlayer.abilities.b(logic);
		// updateAbilities is called after the change so that the new abilities reach the client.
		entityPlayer.updateAbilities();
	}

	/**
	 * Closes every cached region file of the world by listing its region folder. The folder is
	 * found through the chunk loader's d field.
	 */
	@Override
	public void clearRegionFileCache(final org.bukkit.World world){
		try{
			final ChunkProviderServer server = ((CraftWorld) world).getHandle().chunkProviderServer;
			final IChunkLoader nmsChunkLoader = (IChunkLoader) ReflectionUtil.getField(ChunkProviderServer.class, "chunkLoader").get(server);
			// The File read from the loader is used as the parent folder of the region directory.
			final File parentFile = (File) ReflectionUtil.getField(nmsChunkLoader.getClass(), "d").get(nmsChunkLoader);
			final File chunkFile = new File(parentFile, "region");

			// A world whose region folder does not exist has nothing to close.
			if(!chunkFile.exists())
				return;

			// Each file found goes through closeRegionFile, which skips files that are not in the
			// cache.
			for(final File f: chunkFile.listFiles())
				closeRegionFile(f);
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}catch(IllegalAccessException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public String getDeathMessage(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		return nmsPlayer.combatTracker.b().c();
	}

	/**
	 * Calls PlayerChunkMap's declared a(EntityPlayer, boolean) reflectively with false. Any
	 * failure is printed.
	 */
	public void updatePlayerChunkMap(final Player player){
		final WorldServer worldServer = ((CraftPlayer) player).getHandle().u();

		try{
			final Method method = PlayerChunkMap.class.getDeclaredMethod("a", EntityPlayer.class, boolean.class);

			method.setAccessible(true);
			method.invoke(worldServer.getPlayerChunkMap(), ((CraftPlayer) player).getHandle(), false);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void reloadPlayerChunks(final Player player){
		// removes and re-adds the player to the player chunk map

		final PlayerChunkMap map = ((CraftPlayer) player).getHandle().u().getPlayerChunkMap();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// Removal comes first, so addPlayer registers the player again from its current position.
		map.removePlayer(nmsPlayer);
		map.addPlayer(nmsPlayer);
	}

	@Override
	public void initLighting(final org.bukkit.World world, final int x, final int z){
		final net.minecraft.server.v1_8_R3.Chunk nmsChunk = ((CraftWorld) world).getHandle().getChunkAt(x, z);

		nmsChunk.initLighting();
	}

	/**
	 * Sends map chunk packets for the chunks around the player that the player's chunk map entry
	 * lists this player as watching.
	 */
	@Override
	public void resendChunks(final Player player){
		final WorldServer world = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		// The loop covers (2 * dis + 1)^2 chunks. For example, a view distance of 10 checks 441
		// chunk keys.
		final int dis = world.spigotConfig.viewDistance;
		final PlayerChunkMap chunkMap = world.getPlayerChunkMap();
		final int cx = player.getLocation().getBlockX() >> 4;
		final int cz = player.getLocation().getBlockZ() >> 4;

		try{
			for(int x = -dis; x <= dis; x++){
				for(int z = -dis; z <= dis; z++){
					final int rx = x + cx;
					final int rz = z + cz;
					// The key is packed the same way as in getChunkViewers. The map field is
					// looked up again on each pass.
					final Object playerChunk = ((LongHashMap) ReflectionUtil.getField(PlayerChunkMap.class, "d").get(chunkMap)).getEntry(rx + (long) Integer.MAX_VALUE | rz + (long) Integer.MAX_VALUE << 32);

					if(playerChunk == null) // out of map
						continue;

					final List<EntityPlayer> list = (List<EntityPlayer>) ReflectionUtil.getField(playerChunk.getClass(), "b").get(playerChunk);

					// Only chunks whose watcher list contains this player get a packet, and it is
					// sent with a section mask of 0.
					if(list.contains(handle))
						handle.playerConnection.sendPacket(new PacketPlayOutMapChunk(world.getChunkAt(rx, rz), true, 0));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Only an ender chest tile entity at the position is affected; any other tile or empty block
	 * is ignored.
	 */
	@Override
	public void playEnderChestOpen(final org.bukkit.World world, final int x, final int y, final int z){
		final net.minecraft.server.v1_8_R3.World nmsWorld = ((CraftWorld) world).getHandle();
		final BlockPosition pos = new BlockPosition(x, y, z);
		final TileEntity chestTile = nmsWorld.getTileEntity(pos);

		if(chestTile == null)
			return;

		// Calls the ender chest tile's b(); playEnderChestClose calls d() on the same kind of
		// tile.
		if(chestTile instanceof TileEntityEnderChest){
			((TileEntityEnderChest) chestTile).b();
		}
	}

	/**
	 * Same lookup and type check as playEnderChestOpen.
	 */
	@Override
	public void playEnderChestClose(final org.bukkit.World world, final int x, final int y, final int z){
		final net.minecraft.server.v1_8_R3.World nmsWorld = ((CraftWorld) world).getHandle();
		final BlockPosition pos = new BlockPosition(x, y, z);
		final TileEntity chestTile = nmsWorld.getTileEntity(pos);

		if(chestTile == null)
			return;

		if(chestTile instanceof TileEntityEnderChest){
			((TileEntityEnderChest) chestTile).d();
		}
	}

	/**
	 * Writes 127 into data watcher index 10, which sets the low seven bits of that byte. The
	 * argument must be a native EntityHuman.
	 */
	@Override
	public void enableSkinLayers(final Object entityHuman){
		((EntityHuman) entityHuman).getDataWatcher().watch(10, (byte) 127);
	}

	/**
	 * Stores a flag inside the item meta's unhandled tag map, under the compound named by
	 * getNbtKey(). Any failure is printed.
	 */
	@Override
	public void setItemFlag(final ItemMeta meta, final String key, final Value<?> value){
		try{
			final Map<String, NBTBase> map = getMetaNbtMap(meta);
			// computeIfAbsent puts a new compound into the meta's own map, so the write below is
			// kept in the meta.
			final NBTTagCompound nbt = (NBTTagCompound) map.computeIfAbsent(getNbtKey(), (k) -> new NBTTagCompound());

			nbt.set(key, toNbt(value));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reads one flag from that same compound. It returns null when the compound or the key is
	 * missing, or when reading fails.
	 */
	@Override
	public Value<?> getItemFlag(final ItemMeta meta, final String key){
		try{
			final Map<String, NBTBase> map = getMetaNbtMap(meta);
			final NBTTagCompound nbt = (NBTTagCompound) map.get(getNbtKey());

			if(nbt == null)
				return null;

			final NBTBase base = nbt.get(key);

			if(base == null)
				return null;

			return fromNbt(base);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the field held by NMSClass from the meta. The unchecked cast assumes it holds a
	 * String-to-NBTBase map.
	 */
	private Map<String, NBTBase> getMetaNbtMap(final ItemMeta meta) throws Exception{
		final Field field = NMSClass.unhandledTagsField;
		final Map<String, NBTBase> map = (Map<String, NBTBase>) field.get(meta);

		return map;
	}

	/**
	 * The attacker must be a living entity; the victim can be any entity.
	 */
	@Override
	public void playCollectAnimation(final Entity attacker, final Entity victim, final int ticks){
		EntityLiving nmsAttacker = (EntityLiving) ((CraftEntity) attacker).getHandle();
		net.minecraft.server.v1_8_R3.Entity nmsVictim = ((CraftEntity) victim).getHandle();

		nmsAttacker.receive(nmsVictim, ticks);
	}

	/**
	 * A null section counts as empty. The section index must fall inside the chunk's sections
	 * array, or the access throws.
	 */
	@Override
	public boolean isSectionEmpty(final org.bukkit.World worldBukkit, final int chunkX, final int chunkZ, final int section){
		final net.minecraft.server.v1_8_R3.World world = ((CraftWorld) worldBukkit).getHandle();
		final ChunkSection chunksection = world.getChunkAt(chunkX, chunkZ).getSections()[section];

		return chunksection != null ? chunksection.a() : true;
	}

	/**
	 * Replaces the item's entire tag with the parsed text and returns a mirror of a native copy,
	 * so the argument is left unchanged.
	 */
	@Override
	public ItemStack setNbt(ItemStack item, String json){
		try{
			net.minecraft.server.v1_8_R3.ItemStack stack = CraftItemStack.asNMSCopy(item);

			stack.setTag(MojangsonParser.parse(json));
			item = CraftItemStack.asCraftMirror(stack);
		}catch(MojangsonParseException ex){
			// Parse errors are rethrown as InvalidParameterException, which is unchecked and
			// carries the parser's message.
			throw new InvalidParameterException(ex.getMessage());
		}

		return item;
	}

	/**
	 * Gives the string form of the tag, or null when the native copy or its tag is null.
	 */
	@Override
	public String getNbt(ItemStack item){
		net.minecraft.server.v1_8_R3.ItemStack stack = CraftItemStack.asNMSCopy(item);

		return stack == null || stack.getTag() == null ? null : stack.getTag().toString();
	}

	/**
	 * Points the fireball along the given vector at a fixed length of 0.1 for dirX, dirY and dirZ.
	 */
	@Override
	public void setFireballDirection(Entity projectile, Vector direction){
		EntityFireball proj = ((CraftFireball) projectile).getHandle();

		// The multiplication by 10 cancels out in the normalisation below. For example, (3, 0, 4)
		// gives d3 = 50 and dir values (0.06, 0, 0.08).
		double d0 = direction.getX() * 10;
		double d1 = direction.getY() * 10;
		double d2 = direction.getZ() * 10;
		// A zero vector gives d3 = 0, which makes every component NaN.
		double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
		proj.dirX = d0 / d3 * 0.1D;
		proj.dirY = d1 / d3 * 0.1D;
		proj.dirZ = d2 / d3 * 0.1D;
	}

	/**
	 * Returns the value and signature of the first textures property. It returns null when there
	 * is none, and the signature element may be null.
	 */
	@Override
	public @Nullable String[] getTextures(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Only the first textures entry is used, in the iteration order of the profile's property
		// map.
		final Optional<Property> img = nmsPlayer.getProfile().getProperties().get("textures").stream().findFirst();

		if(img.isPresent())
			return new String[]{img.get().getValue(), img.get().getSignature()};
		else
			return null;
	}

}
