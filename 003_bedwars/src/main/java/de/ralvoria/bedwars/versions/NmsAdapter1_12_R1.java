/*
 * Carries out the plugin's version-specific tasks against the 1.12 R1 server internals. Each
 * override unwraps its Bukkit arguments to CraftBukkit handles, then calls server methods, builds
 * and sends raw packets, or writes non-public fields by reflection. Two private converters,
 * toFlagValue and toNbt, translate between server NBT tags and the plugin's flag values. Entity,
 * tile, item, player-ability and item-meta methods all pass through these converters. The chunk
 * methods work on the world's chunk provider map and unload queue, and closeRegionFile evicts and
 * closes cached region files. The class declares no fields, so every call reads state from the
 * objects it is given.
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
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_12_R1.AttributeInstance;
import net.minecraft.server.v1_12_R1.AttributeMapBase;
import net.minecraft.server.v1_12_R1.AttributeModifier;
import net.minecraft.server.v1_12_R1.Block;
import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.Blocks;
import net.minecraft.server.v1_12_R1.ChatComponentText;
import net.minecraft.server.v1_12_R1.ChatMessage;
import net.minecraft.server.v1_12_R1.ChatMessageType;
import net.minecraft.server.v1_12_R1.Chunk;
import net.minecraft.server.v1_12_R1.ChunkProviderServer;
import net.minecraft.server.v1_12_R1.ChunkSection;
import net.minecraft.server.v1_12_R1.ContainerAnvil;
import net.minecraft.server.v1_12_R1.ContainerMerchant;
import net.minecraft.server.v1_12_R1.DamageSource;
import net.minecraft.server.v1_12_R1.DataWatcherObject;
import net.minecraft.server.v1_12_R1.DedicatedServer;
import net.minecraft.server.v1_12_R1.EntityFireball;
import net.minecraft.server.v1_12_R1.EntityHuman;
import net.minecraft.server.v1_12_R1.EntityInsentient;
import net.minecraft.server.v1_12_R1.EntityLiving;
import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.EntityTameableAnimal;
import net.minecraft.server.v1_12_R1.EntityTypes;
import net.minecraft.server.v1_12_R1.EnumGamemode;
import net.minecraft.server.v1_12_R1.GenericAttributes;
import net.minecraft.server.v1_12_R1.IChatBaseComponent;
import net.minecraft.server.v1_12_R1.IChunkLoader;
import net.minecraft.server.v1_12_R1.IMerchant;
import net.minecraft.server.v1_12_R1.InventoryMerchant;
import net.minecraft.server.v1_12_R1.MerchantRecipe;
import net.minecraft.server.v1_12_R1.MerchantRecipeList;
import net.minecraft.server.v1_12_R1.MinecraftKey;
import net.minecraft.server.v1_12_R1.MinecraftServer;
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
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_12_R1.PacketPlayOutChat;
import net.minecraft.server.v1_12_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_12_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_12_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_12_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_12_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_12_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_12_R1.PathEntity;
import net.minecraft.server.v1_12_R1.PathfinderGoalSit;
import net.minecraft.server.v1_12_R1.PlayerChunk;
import net.minecraft.server.v1_12_R1.PlayerChunkMap;
import net.minecraft.server.v1_12_R1.RegionFile;
import net.minecraft.server.v1_12_R1.RegionFileCache;
import net.minecraft.server.v1_12_R1.ScoreboardTeam;
import net.minecraft.server.v1_12_R1.TileEntity;
import net.minecraft.server.v1_12_R1.TileEntityEnderChest;
import net.minecraft.server.v1_12_R1.TileEntitySkull;
import net.minecraft.server.v1_12_R1.World;
import net.minecraft.server.v1_12_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;
import org.bukkit.craftbukkit.v1_12_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Adapter for the 1_12_R1 server package; raw types are suppressed because values such as the
 * Packet passed to sendPacket are used without type arguments.
 */
@SuppressWarnings({"rawtypes"})
public class NmsAdapter1_12_R1 extends NmsAdapter3 {

	// Works as read-modify-write: the entity's data is first loaded into a fresh compound, one key
	// is set, and the whole compound is handed back, so the entity's other keys travel back along
	// with path.
	public void setNbtFlag(org.bukkit.entity.Entity entity, String path, boolean value) {
		net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		NBTTagCompound tag = new NBTTagCompound();
		nmsEntity.c(tag); // getNBTTag
		
		// The boolean is stored as an int tag, 1 for true and 0 for false.
		if(value)
			tag.setInt(path, 1);
		else
			tag.setInt(path, 0);
		
		nmsEntity.f(tag); // setNBTTag
	}
	
	// Hands a respawn client command to the player's connection as if it had arrived from the
	// client, so the server processes a respawn for that player.
	@Override
	public void resetPlayer(final Player player){
		final PacketPlayInClientCommand packet = new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN);
		
		((CraftPlayer) player).getHandle().playerConnection.a(packet);
	}
	
	// Sets the base value of the follow-range attribute to i. The cast to EntityInsentient throws
	// ClassCastException for handles that are not mobs, players included.
	@Override
	public void setEntityInt(org.bukkit.entity.Entity bukkitEntity, int i){
		EntityInsentient entity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		entity.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(i);
	}
	
	// Sets the base value of the movement-speed attribute to d. It has the same mob-only cast as
	// setEntityInt.
	@Override
	public void setEntityDouble(org.bukkit.entity.Entity bukkitEntity, double d){
		EntityInsentient entity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		entity.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(d);
	}
	
	// Drives the mob's own navigation rather than moving it directly. A null location hands a null
	// path to the navigation. Otherwise a path toward the location's coordinates is computed and
	// handed over in the same call, both times with speed factor 1.0.
	@Override
	public void teleportEntity(org.bukkit.entity.Entity bukkitEntity, Location location){
		final EntityInsentient entity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		
		if(location == null)
			entity.getNavigation().a(null, 1.0D);
		else{
			final PathEntity path = entity.getNavigation().a(location.getX(), location.getY(), location.getZ());
			entity.getNavigation().a(path, 1.0D);
		}
	}
	
	// Works on a clone, so the caller's stack is left as it was. Enabling adds Unbreaking level 1
	// (the true flag ignores level limits) and hides enchantments. Disabling removes both,
	// including an Unbreaking enchant the item had before.
	@Override
	public ItemStack setUnbreakable(final ItemStack item, final boolean unbreakable){
		final ItemStack nItem = item.clone();
		final ItemMeta meta = nItem.getItemMeta();
		
		if(unbreakable){
			meta.addEnchant(Enchantment.DURABILITY, 1, true);
			meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}else{
			meta.removeEnchant(Enchantment.DURABILITY);
			meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}
		
		nItem.setItemMeta(meta);
		return nItem;
	}
	
	// A null stack and a writable book are returned unchanged. Any other stack is copied to a
	// server stack, its AttributeModifiers entry is replaced by an empty list, and a mirror of
	// that copy is returned, so the input stack is not modified.
	@Override
	public ItemStack removeAttributes(ItemStack bukkitStack){
		if(bukkitStack == null) return bukkitStack;
		if(bukkitStack.getType() == Material.BOOK_AND_QUILL) return bukkitStack;
		
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitStack.clone());
		// An item with no tag gets a new compound, so the empty list is written either way.
		NBTTagCompound toset = nmsStack.hasTag() ? nmsStack.getTag() : new NBTTagCompound();
		toset.set("AttributeModifiers", new NBTTagList());
		
		nmsStack.setTag(toset);
		return CraftItemStack.asCraftMirror(nmsStack);
	}
	
	// Replaces any existing EntityTag with a compound holding only id. The id keeps the enum
	// name's first character and lower-cases the rest, so ZOMBIE becomes "Zombie" and PIG_ZOMBIE
	// becomes "Pig_zombie".
	@Override
	public ItemStack setSpawnEggType(ItemStack bukkitStack, EntityType type){
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitStack);
		NBTTagCompound tag = nmsStack.getTag();
		
		if(tag == null)
			tag = new NBTTagCompound();
		
		NBTTagCompound inner = new NBTTagCompound();
		inner.setString("id", type.name().charAt(0) + type.name().toLowerCase().substring(1));
		tag.set("EntityTag", inner);
		
		nmsStack.setTag(tag);
		
		return CraftItemStack.asBukkitCopy(nmsStack);
	}
	
	// Reads EntityTag.id, strips a "minecraft:" prefix and matches the rest against EntityType
	// names. For example, "minecraft:zombie" gives "zombie" and then ZOMBIE. Returns null when the
	// stack has no tag, no EntityTag, or no matching name.
	@Override
	public EntityType getSpawnEggType(ItemStack bukkitStack){
		NBTTagCompound tag = CraftItemStack.asNMSCopy(bukkitStack).getTag();
		if(tag != null){
			NBTTagCompound inner = (NBTTagCompound) tag.get("EntityTag");
			
			if(inner == null)
				return null;
			
			String id = inner.getString("id");
			if(id != null)
				return findEntityType(id.replace("minecraft:", ""));
		}
		
		return null;
	}
	
	// Linear scan over every EntityType, comparing enum names without regard to case and returning
	// the first match; null input or no match gives null.
	private EntityType findEntityType(String dbname){
		if(dbname == null)
			return null;
		
		for(EntityType et : EntityType.values()){
			if(et.name().equalsIgnoreCase(dbname))
				return et;
		}
		
		return null;
	}
	
	// Sends a time packet to this player only. The player's own time is passed as the first value
	// and daytime as the second; no world state changes.
	@Override
	public void sendTime(Player player, long daytime){
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
				player.getPlayerTime(),
				daytime,
				false
		);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	// Sends a game state change with reason state and value pitch to this player alone; nothing
	// audible is chosen here, the meaning depends entirely on the state number.
	@Override
	public void playSound(Player player, int state, float pitch){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(state, pitch));
	}
	
	// Viewers first get the option-1 packet from sendColoredMessage for the same team name. The
	// option-0 packet carrying prefix and players follows it, so the two arrive in that order.
	// Member names have colour codes stripped before being placed in the packet.
	@SuppressWarnings("deprecation")
	@Override
	public void sendTeamMessage(List<Player> members, List<Player> viewers, ChatColor team){
		sendColoredMessage(viewers, team);
		
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(team)); // name
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c"), packet, team.toString()); // prefix
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatUtil.stripChatColors(EntityUtil.toNames(members))); // players
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0); // option
		
		for(Player viewer:viewers)
			((CraftPlayer) viewer).getHandle().playerConnection.sendPacket(packet);
	}
	
	// Only the team name and option 1 are set; every other packet field keeps the value the
	// no-argument constructor gives it.
	@Override
	public void sendColoredMessage(List<Player> viewers, ChatColor color){
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color)); // name
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1); // option
		
		for(Player viewer:viewers)
			((CraftPlayer) viewer).getHandle().playerConnection.sendPacket(packet);
	}
	
	// Damages entity by loudness points with a player-attack source built from damager, so the hit
	// is attributed to that player.
	@Override
	public void playSoundFor(org.bukkit.entity.Entity entity, Player damager, float loudness){
		net.minecraft.server.v1_12_R1.Entity toDamage = ((CraftEntity) entity).getHandle();
		DamageSource damageSource = DamageSource.playerAttack(((CraftPlayer) damager).getHandle());
		toDamage.damageEntity(damageSource, loudness);
	}
	
	// Deals damage with the STUCK source, which names no attacking entity.
	@Override
	public void damageEntity(org.bukkit.entity.Entity entity, float damage){
		net.minecraft.server.v1_12_R1.Entity toDamage = ((CraftEntity) entity).getHandle();
		DamageSource damageSource = DamageSource.STUCK;
		toDamage.damageEntity(damageSource, damage);
	}
	
	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}
	
	// Writes the block state straight into the chunk section array instead of going through the
	// world. Nothing here sends a packet, so a call such as sendChunkTo is needed to show the
	// change. Coordinates are split with shifts and masks: x = -17 gives chunk -2 and local 15, y
	// = 70 gives section 4 and local 6. y must lie within the section array's bounds.
	@SuppressWarnings("deprecation")
	@Override
	public void setBlockAt(Location l, Material mat, byte data){
		final World nmsWorld = ((CraftWorld) l.getWorld()).getHandle();
		final Block b = Block.getById(mat.getId());
		final int x = l.getBlockX();
		final int y = l.getBlockY();
		final int z = l.getBlockZ();
		final Chunk chunkAccessor = nmsWorld.getChunkAt(x >> 4, z >> 4);
		ChunkSection[] sections = chunkAccessor.getSections();
		ChunkSection section = sections[y >> 4];
		
		// An empty section slot is null, so a new section is created whose base height is the
		// section index shifted back up (section 4 gives 64) before the block can be written.
		if(section == null)
			sections[y >> 4] = section = new ChunkSection(y >> 4 << 4, nmsWorld.worldProvider.m());
		
		section.setType(x & 0xF, y & 0xF, z & 0xF, b.fromLegacyData(data));
		
		final BlockPosition posObj = new BlockPosition(x, y, z);
		// Drops any tile entity recorded for this position in the chunk's map, so an old entry
		// does not stay attached to the new block.
		chunkAccessor.getTileEntities().remove(posObj);
	}
	
	// Sends the whole chunk to each viewer. 65535 is 0xFFFF, so all 16 low bits of the mask passed
	// with the chunk are set. No viewers means nothing is sent.
	@Override
	public void sendChunkTo(org.bukkit.Chunk chunk, Player... viewers){
		final Chunk nmsChunk = ((CraftChunk) chunk).getHandle();
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(
				nmsChunk,
				65535
		);
		
		for(Player viewer:viewers)
			((CraftPlayer) viewer).getHandle().playerConnection.sendPacket(packet);
	}
	
	// Sends a game state change with reason 3 and level as its value; no experience data is
	// touched.
	@Override
	public void setLevel(Player player, int level){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}
	
	// Builds a game-mode update about viewer itself and then rewrites the mode in the packet's
	// single entry by reflection. Each player in toSee is told viewer has mode gameModeTo, while
	// the server-side mode stays unchanged. If reflection fails, the error is printed and the
	// packet still goes out with the real mode.
	@SuppressWarnings("unchecked")
	@Override
	public void showPlayersWithin(Player viewer, List<Player> toSee, int gameModeTo){
		final EntityPlayer entity = ((CraftPlayer) viewer).getHandle();
		final PacketPlayOutPlayerInfo packetWithin = new PacketPlayOutPlayerInfo(
				PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE,
				(EntityPlayer) entity
		);
		
		try{
			final Field fList = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			fList.setAccessible(true);
			
			Object fListInstance = fList.get(packetWithin);
			// The packet was built for one player, so its entry list holds exactly one element at
			// index 0.
			Object infoPlayer = ((List<Object>) fListInstance).get(0);
			
			final Field playerGameMode = infoPlayer.getClass().getDeclaredField("c");
			playerGameMode.setAccessible(true);
			playerGameMode.set(infoPlayer, EnumGamemode.getById(gameModeTo));
		}catch(Exception e2){
			e2.printStackTrace();
		}
		
		for(Player p:toSee)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packetWithin);
	}
	
	// Opens a trade window for player from the plugin's offer list. Each trade becomes a recipe
	// with two price items, a result, zero uses and the trade's use limit, so getPrices must hold
	// at least two entries. The LinkedHashMap keeps offer order and lets the callbacks map a
	// recipe back to its trade.
	@Override
	public void applyFlagTo(final VillagerMerchant trader, final Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		MerchantRecipeList list = new MerchantRecipeList();
		Map<MerchantRecipe, VillagerMerchant.Trade> recipes = new LinkedHashMap<>();
		
		for(VillagerMerchant.Trade recipe:trader.getOffers()){
			recipes.put(
					new MerchantRecipe(
							CraftItemStack.asNMSCopy(recipe.getPrices()[0]),
							CraftItemStack.asNMSCopy(recipe.getPrices()[1]),
							CraftItemStack.asNMSCopy(recipe.getResult()),
							0,
							recipe.getMaxUses()
					),
					recipe
			);
		}
		
		// The list receives the same recipe objects that key the map. Later lookups find a trade
		// as long as the merchant inventory hands back one of these objects.
		list.addAll(recipes.keySet());
		
		p.openTrade(new IMerchant(){
			
			// Left empty, so the merchant keeps no record of the trading player.
			public void setTradingPlayer(EntityHuman entityhuman) {}

			// The merchant reports the viewing player as its own trader.
			public EntityHuman getTrader() {
				return p;
			}

			public MerchantRecipeList getOffers(EntityHuman human) {
				return list;
			}

			// Looks up the trade for the recipe the merchant inventory currently holds and runs
			// its buy listener, if the trade and listener exist.
			public void a(MerchantRecipe merchantrecipe) {
				InventoryMerchant merchantInv = getMerchantInventory();
				VillagerMerchant.Trade trade = recipes.get(merchantInv.getRecipe());
				
				if(trade != null && trade.getBuyListener() != null)
					trade.getBuyListener().run();
			}

			// When slot 2 of the merchant inventory holds an item, it is replaced by a server copy
			// of the matching trade's actual result. The displayed recipe result can therefore
			// differ from what the player receives.
			public void a(net.minecraft.server.v1_12_R1.ItemStack itemstack) {
				InventoryMerchant merchantInv = getMerchantInventory();
				
				if(merchantInv.getItem(2) != null){
					VillagerMerchant.Trade trade = recipes.get(merchantInv.getRecipe());
					
					if(trade != null)
						merchantInv.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
				}
			}

			// The window title comes from the trader's title, passed with a null team.
			public IChatBaseComponent getScoreboardDisplayName() {
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, trader.getTitle()));
			}

			// Reports the player's world as the merchant's world.
			public net.minecraft.server.v1_12_R1.World u_() {
				return p.world;
			}

			// Reports the player's bed position as the merchant's position.
			public BlockPosition v_() {
				return p.bedPosition;
			}
			
			// Casts the player's open container, so these callbacks expect the merchant window to
			// still be the active container.
			private InventoryMerchant getMerchantInventory(){
				return ((ContainerMerchant) p.activeContainer).e();
			}
			
		});
	}
	
	// Opens an anvil window that the plugin controls and returns its top inventory with a paper
	// item, named after the default message, in slot 0. The window id is drawn from the player's
	// counter, the open packet is sent, and the container is installed and given that id. The
	// player is registered as slot listener last, so updates carry the id just sent to the client.
	@Override
	public Inventory createAnvilInventory(final AnvilGUI anvilgui, Player bukkitPlayer){
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		ContainerAnvil container = null;
		
		try{
			// Chooses which method to override by checking whether ContainerAnvil has canUse; both
			// overrides return true unconditionally.
			if(ReflectionUtil.hasMethod(ContainerAnvil.class, "canUse", EntityHuman.class)){
				container = new ContainerAnvil(
						player.inventory,
						player.world,
						new BlockPosition(player),
						player
				){
					public boolean b(EntityHuman human) {
						return true;
					}
				};
			}else{
				container = new ContainerAnvil(
						player.inventory,
						player.world,
						new BlockPosition(player),
						player
				){
					public boolean a(EntityHuman human) {
						return true;
					}
				};
			}
		}catch(SecurityException e){
			e.printStackTrace();
		}
		
		final Inventory inv = container.getBukkitView().getTopInventory();
		final int id = player.nextContainerCounter();
		
		inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), anvilgui.getDefaultMessage()));
		
		PacketPlayOutOpenWindow openWindow = new PacketPlayOutOpenWindow(
				id,
				"minecraft:anvil",
				new ChatMessage(Blocks.ANVIL.a() + ".name"));
		
		player.playerConnection.sendPacket(openWindow);
		player.activeContainer = container;
		container.windowId = id;
		container.addSlotListener(player);
		
		return inv;
	}
	
	// With title_inchat off, three title packets are sent: timings, then subtitle, then title, so
	// the subtitle is already set when the title arrives. With it on, both lines go to chat, and
	// an empty subtitle is skipped.
	@Override
	public void sendTitle(String title, String subtitle, Player toSend, int stay, int fadeIn, int fadeOut){
		if(!ConfigValue.title_inchat){
			((CraftPlayer) toSend).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));
			((CraftPlayer) toSend).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, new ChatComponentText(subtitle)));
			((CraftPlayer) toSend).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, new ChatComponentText(title)));
		}else{
			toSend.sendMessage(title);
			
			if(!subtitle.equals(""))
				toSend.sendMessage(subtitle);
		}
	}
	
	// Returns the server properties value stored under the key color, or null when no such key
	// exists; no colour translation happens here. The cast assumes a dedicated server.
	@Override
	public String translateColor(String color){
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(color);
	}
	
	@Override
	public void setEntityFlag(org.bukkit.entity.Entity entity, boolean invisible){
		net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		nmsEntity.b(invisible);
	}
	
	// Players changing worlds go through the server's moveToWorld with the target world's
	// dimension. Players in the same world are teleported through their connection. Other entities
	// get teleportTo only when the world differs, and then setLocation with position and rotation
	// in every case.
	@Override
	public void moveEntity(org.bukkit.entity.Entity entity, Location location) {
		if(entity instanceof CraftPlayer){
			// player code
			EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();
			
			if(!entity.getWorld().equals(location.getWorld())){
				// can't teleport to another world; change it
				
				final CraftServer bukkitServer = (CraftServer) Bukkit.getServer();
				final WorldServer worldNew = ((CraftWorld) location.getWorld()).getHandle();
				bukkitServer.getHandle().moveToWorld(nmsPlayer, worldNew.dimension, true, location, true);
			}else
				nmsPlayer.playerConnection.teleport(location);
		}else{
			// other entity code
			net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		
			if(!location.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(location, false);
			
			nmsEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}
	}
	
	// Sends text as a plain component with the GAME_INFO chat type, which puts it in the action
	// bar rather than the chat log.
	@Override
	public void sendActionBar(final Player player, final String text){
		final IChatBaseComponent msg = new ChatComponentText(text);
		final PacketPlayOutChat packet = new PacketPlayOutChat(msg, ChatMessageType.GAME_INFO);
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	// Gateway for raw packets; packet must be a server Packet, or the cast throws
	// ClassCastException.
	@Override
	public void sendPacket(Player player, Object packet){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();		
		nmsPlayer.playerConnection.sendPacket((Packet) packet);
	}
	
	// Sends one REMOVE_PLAYER info packet listing every player in toHide to each viewer. Their
	// entries leave the viewers' player lists; entity tracking is not touched.
	@Override
	public void hidePlayers(List<Player> toHide, List<Player> viewers) {
		List<EntityPlayer> players = new ArrayList<>();
		
		for(Player player:toHide)
			players.add(((CraftPlayer) player).getHandle());
		
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, players);
		
		for(Player player:viewers)
			sendPacket(player, packet);
	}
	
	// Counterpart of hidePlayers: one ADD_PLAYER info packet listing every player in toShow goes
	// to each viewer.
	@Override
	public void showPlayers(List<Player> toShow, List<Player> viewers){
		List<EntityPlayer> players = new ArrayList<>();
		
		for(Player player:toShow)
			players.add(((CraftPlayer) player).getHandle());
		
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, players);
		
		for(Player player:viewers)
			sendPacket(player, packet);
	}
	
	// Detaches a loaded chunk from the server. Its region file is evicted from the cache and
	// closed, the chunk's entities are removed, and every provider entry that holds this exact
	// chunk object is taken out of the live map and the unload queue. If an IllegalStateException
	// or ConcurrentModificationException escapes, a retry of the whole call is handed to
	// Synchronizer.
	@SuppressWarnings("unchecked")
	@Override
	public void refreshChunk(final org.bukkit.Chunk bukkitChunk){
		try{
			final int chunkX = bukkitChunk.getX();
			final int chunkZ = bukkitChunk.getZ();
			final WorldServer worldServer = ((CraftWorld) bukkitChunk.getWorld()).getHandle();
			final Chunk chunk = worldServer.getChunkAt(chunkX, chunkZ);
			
			// Region files cover 32 by 32 chunks, so the chunk coordinates are shifted right by 5:
			// chunk (-1, 40) maps to r.-1.1.mca. The path has to be formed so that it equals the
			// cache's key for closeRegionFile to find it.
			final File file = new File(new File(bukkitChunk.getWorld().getWorldFolder(), "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
			closeRegionFile(file);
			
			// unload the entities of the chunk
			chunk.removeEntities();
			
			//Copy it to prevent a CME
			try{
				// Only the entry holding this chunk is dropped. Keys are read from the copy and
				// removed from the live map and the unload queue.
				final Long2ObjectArrayMap<Chunk> tempMap = new Long2ObjectArrayMap<>(worldServer.getChunkProviderServer().chunks);
				
				for(Map.Entry<Long, Chunk> e:tempMap.entrySet()){
					// Entries are compared by identity with the loaded chunk. The containsKey
					// check skips a key that is no longer in the live map.
					if(e.getValue() == chunk && worldServer.getChunkProviderServer().chunks.containsKey(e.getKey())){
						worldServer.getChunkProviderServer().chunks.remove(e.getKey());
						worldServer.getChunkProviderServer().unloadQueue.remove(e.getKey());
					}
				}
			}catch(NoClassDefFoundError e){
				// fall back to the unrelocated fastutil classes
				
				final it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap<Chunk> tempMap = new it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap<>(worldServer.getChunkProviderServer().chunks);
				
				for(Map.Entry<Long, Chunk> entry:tempMap.entrySet()){
					if(entry.getValue() == chunk && worldServer.getChunkProviderServer().chunks.containsKey(entry.getKey())){
						worldServer.getChunkProviderServer().chunks.remove(entry.getKey());
						worldServer.getChunkProviderServer().unloadQueue.remove(entry.getKey());
					}
				}
			}
			
		}catch(IllegalStateException | ConcurrentModificationException e){
			// The anonymous subclass's run calls refreshChunk again with the same chunk. A retry
			// that fails the same way hands over another retry, with no limit on attempts.
			new Synchronizer(true){
				
				@Override
				public void run() {
					refreshChunk(bukkitChunk);
				}
				
			};
		}
	}
	
	// Removes the file's entry from the region file cache map and calls c on the instance that was
	// removed; an IOException is printed. File equality compares path names, so a differently
	// spelled path to the same file finds no entry and nothing happens.
	private static void closeRegionFile(File file){
		final RegionFile regionFile = RegionFileCache.a.remove(file);
		
		if(regionFile != null){
			try{
				regionFile.c();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	// Gives the skull at the state's block a profile with a random UUID, a null name and a single
	// textures property holding texture. The block state is then updated with force. The cast
	// assumes a skull tile entity exists at that position.
	@Override
	public void setSkullOwner(Skull state, String texture){
		final org.bukkit.block.Block bukkitBlock = state.getBlock();
		final WorldServer world = ((CraftWorld) bukkitBlock.getWorld()).getHandle();
        final TileEntitySkull skull = (TileEntitySkull) world.getTileEntity(new BlockPosition(bukkitBlock.getX(), bukkitBlock.getY(), bukkitBlock.getZ()));
        
        final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        profile.getProperties().put("textures", new Property("textures", texture));
        
        skull.setGameProfile(profile);
        
        bukkitBlock.getState().update(true);
	}
	
	// Returns the value of the first textures property on the skull's profile, or null when the
	// skull has no profile or no such property. Like the setter, it assumes a skull tile is
	// present.
	@Nullable
	@Override
	public String getSkullOwner(Skull state){
        final org.bukkit.block.Block bukkitBlock = state.getBlock();
        final WorldServer world = ((CraftWorld) bukkitBlock.getWorld()).getHandle();
        final TileEntitySkull skull = (TileEntitySkull) world.getTileEntity(new BlockPosition(bukkitBlock.getX(), bukkitBlock.getY(), bukkitBlock.getZ()));
        if(skull.getGameProfile() == null)
            return null;

        final Collection<Property> propertyCollection = skull.getGameProfile().getProperties().get("textures");
        
        return propertyCollection.size() < 1 ? null : propertyCollection.iterator().next().getValue();
	}
    
    // Builds the same kind of random-UUID textures profile as setSkullOwner and writes it into the
    // meta's private profile field. getDeclaredField looks only at the meta's runtime class
    // itself, and any reflection failure is printed and the meta is left unchanged.
    @Override
	public void setSkullMetaOwner(SkullMeta meta, String texture) {
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        profile.getProperties().put("textures", new Property("textures", texture));
        
        try {
			final Field fieldProfile = meta.getClass().getDeclaredField("profile");
			fieldProfile.setAccessible(true);
			fieldProfile.set(meta, profile);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
    
    // Reads the private profile field and returns its first textures value. Null is returned for a
    // missing profile, a missing property or a reflection failure.
    @Nullable
    @Override
	public String getSkullMetaOwner(SkullMeta meta) {
        try {
			Field fieldProfile = meta.getClass().getDeclaredField("profile");
			fieldProfile.setAccessible(true);
			GameProfile profile = (GameProfile) fieldProfile.get(meta);
			
			if(profile == null)
				return null;

			final Collection<Property> propertyCollection = profile.getProperties().get("textures");
	        return propertyCollection.size() < 1 ? null : propertyCollection.iterator().next().getValue();
			
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
        
        return null;
    }
	
	/*
	 * WORLD METHODS
	 */
	
	@Override
	public void applyWorldRules(org.bukkit.World bukkitWorld){
		final ChunkProviderServer provider = ((CraftWorld) bukkitWorld).getHandle().getChunkProviderServer();
		
		// optimize chunks
		synchronized(provider.chunks){
			for(Object obj2:provider.chunks.values()){
				final Chunk chunkBukkit = (Chunk) obj2;
				
				chunkBukkit.removeEntities();
			}
		}
		
		synchronized(provider.chunks){
			provider.chunks.clear();
		}
		
		synchronized(provider.unloadQueue){
			provider.unloadQueue.clear();
		}
	}
	
	// Writes togglePlaceability into the world's public isClientSide field. getField finds only
	// public fields, inherited ones included; failure is printed.
	@Override
	public void setWorldFlag(org.bukkit.World bukkitWorld, boolean togglePlaceability){
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		
		try{
			final Field fAllowPlacement = world.getClass().getField("isClientSide");
			ReflectionUtil.setField(fAllowPlacement, world, togglePlaceability);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	// Writes value into the world's public captureBlockStates field by reflection; failure is
	// printed.
	@Override
	public void setWorldRule(org.bukkit.World bukkitWorld, boolean value){
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		
		try{
			final Field fRecordBlocks = world.getClass().getField("captureBlockStates");
			ReflectionUtil.setField(fRecordBlocks, world, value);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	@Deprecated
	@Override
	public boolean isModernVersion(){
		return false;
	}
	
	// retrieving flags
	
	@Override
	public CompoundFlag getEntityFlag(org.bukkit.entity.Entity entity){
		NBTTagCompound tag = new NBTTagCompound();
		((CraftEntity) entity).getHandle().save(tag);
		return (CompoundFlag) toFlagValue((NBTBase) tag);
	}
	
	@Override
	public void setEntityFlagValue(org.bukkit.entity.Entity entity, CompoundFlag value){
		loadEntityFlags(((CraftEntity) entity).getHandle(), value);
	}
	
	// Converts the flag tree back to a compound and hands it to the entity's f, the same call
	// setNbtFlag uses.
	private void loadEntityFlags(net.minecraft.server.v1_12_R1.Entity nmsEntity, CompoundFlag value){
		nmsEntity.f((NBTTagCompound) toNbt(value));
	}
	
	// Recursively maps NBT type ids 1 to 11 onto flag classes. Any other id returns null. A null
	// child is left out of its parent list or compound, so a compound holding a long array loses
	// that key. For example, a list of two int tags becomes a ListFlag holding two IntFlags.
	private Value<?> toFlagValue(NBTBase tag){
		switch(tag.getTypeId()){
			case 1: return new ByteFlag(((NBTTagByte) tag).g());
			case 2: return new ShortFlag(((NBTTagShort) tag).f());
			case 3: return new IntFlag(((NBTTagInt) tag).e());
			case 4: return new LongFlag(((NBTTagLong) tag).d());
			case 5: return new FloatFlag(((NBTTagFloat) tag).i());
			case 6: return new DoubleFlag(((NBTTagDouble) tag).asDouble());
			case 7: return new ByteArrayFlag(((NBTTagByteArray) tag).c());
			case 8: return new StringFlag(((NBTTagString) tag).c_());
			case 9: { // list
				NBTTagList list = (NBTTagList) tag;
				ListFlag flagList = new ListFlag(new ArrayDeque<>(list.size()));
				
				for(int i=0; i<list.size(); i++){
					NBTBase additionalTag = list.i(i);
					Value<?> additionalFlag = toFlagValue(additionalTag);
					
					if(additionalFlag != null)
						flagList.getValue().add(additionalFlag);
				}
				
				return flagList;
			}
			case 10: { // compound (map)
				NBTTagCompound nbtCompound = (NBTTagCompound) tag;
				CompoundFlag flagCompound = new CompoundFlag(new ArrayDeque<>(nbtCompound.c().size()));
				
				// Keys are visited in the compound's own iteration order, so the entry order in
				// the flag follows it.
				for(String key:nbtCompound.c()){
					NBTBase additionalTag = nbtCompound.get(key);
					Value<?> additionalFlag = toFlagValue(additionalTag);
					
					if(additionalFlag != null)
						flagCompound.getValue().add(new FlagEntry(key, additionalFlag));
				}
	
				return flagCompound;
			}
			case 11: // int array
				return new IntArrayFlag(((NBTTagIntArray) tag).d());
			default: return null;
		}
	}
	
	// Inverse of toFlagValue, switching on the flag's declared type rather than its class.
	// ARRAY_LONG and unknown types yield null and are left out of their parent, which keeps the
	// two converters symmetric. A flag whose type and class disagree throws ClassCastException.
	private NBTBase toNbt(Value<?> value){
		switch(value.getType()){
			case BYTE:
				return new NBTTagByte(((ByteFlag) value).getValue());
			case SHORT:
				return new NBTTagShort(((ShortFlag) value).getValue());
			case INTEGER:
				return new NBTTagInt(((IntFlag) value).getValue());
			case LONG:
				return new NBTTagLong(((LongFlag) value).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatFlag) value).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) value).getValue());
			case STRING:
				return new NBTTagString(((StringFlag) value).getValue());
			case COLLECTION:
				ListFlag flagList = (ListFlag) value;
				NBTTagList nbtList = new NBTTagList();
				
				for(Value<?> additionalFlag:flagList.getValue()){
					NBTBase additionalTag = toNbt(additionalFlag);
					
					if(additionalTag != null)
						nbtList.add(additionalTag);
				}
				
				return nbtList;
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) value).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) value).getValue());
			case COLLECTION_FLAGS:
				CompoundFlag flagCompound = (CompoundFlag) value;
				NBTTagCompound nbtCompound = new NBTTagCompound();
				
				for(FlagEntry entry:flagCompound.getValue()){
					NBTBase additionalTag = toNbt(entry.getValue());
					
					if(additionalTag != null)
						nbtCompound.set(entry.getKey(), additionalTag);
				}
				
				return nbtCompound;
			case ARRAY_LONG:
			default:
				return null;
		}
	}
	
	// Saves the tile entity at the block position into a fresh compound and converts it; returns
	// null when the position has no tile entity.
	@Nullable
	@Override
	public CompoundFlag getLocationFlag(Location location){
		final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition bPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		TileEntity tile = nmsWorld.getTileEntity(bPos);
		
		if(tile == null) // not existent (anymore)
			return null;
		
		NBTTagCompound tag = new NBTTagCompound();
		tile.save(tag);
		
		return (CompoundFlag) toFlagValue((NBTBase) tag);
	}
	
	// Loads the flag into the tile entity at the block position and does nothing when there is
	// none. TileEntity is checked for a public load(NBTTagCompound). If absent, a reflective call
	// to a(NBTTagCompound) on the tile's class is tried instead, and failures in either path are
	// printed.
	@Override
	public void setLocationFlag(Location location, CompoundFlag value){
		final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition bPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		TileEntity tile = nmsWorld.getTileEntity(bPos);
		
		if(tile == null) // not existent (anymore)
			return;
		
		try{
			// check for method renaming
			TileEntity.class.getMethod("load", NBTTagCompound.class);
			
			tile.load((NBTTagCompound) toNbt(value));
		}catch(NoSuchMethodException e){
			try{
				tile.getClass().getMethod("a", NBTTagCompound.class).invoke(tile, toNbt(value));
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Returns the world's chunk provider; this is the kind of object setWorldHandle writes back.
	@Override
	public Object getWorldHandle(org.bukkit.World world) {
		return ((CraftWorld) world).getHandle().getChunkProviderServer();
	}

	// Writes nms into the world's chunkProvider field found by ReflectionUtil. A value of the
	// wrong type or an access failure is printed and the field stays as it was.
	@Override
	public void setWorldHandle(org.bukkit.World world, Object nms) {
		final Field chunkProviderField = ReflectionUtil.findField(net.minecraft.server.v1_12_R1.World.class, "chunkProvider");
		
		try {
			chunkProviderField.set(((CraftWorld) world).getHandle(), nms);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	// Builds a chunk provider for this world with a null loader and null generator, and does not
	// install it. The object is meant for setWorldHandle.
	@SuppressWarnings("deprecation")
	@Override
	public Object getWorldSettings(org.bukkit.World currentBukkitWorld) {
		WorldServer world = ((CraftWorld) currentBukkitWorld).getHandle();
		
		// a chunk provider that neither loads nor saves any chunks
		return new ChunkProviderServer(world, null, null) {
			
			// Left empty, so calling c on this provider does nothing.
			public void c() {
			}
			
			public Chunk originalGetChunkAt(int i, int j){
				return null;
			}
			
			public Chunk originalGetOrLoadChunkAt(int i, int j){
				return null;
			}
			
			public Chunk loadChunk(int i, int j){
				return null;
			}
			
			public void saveChunkNOP(Chunk chunk){
				
			}
			
			// Reports success without unloading or saving anything.
			public boolean unloadChunks(){
				return true;
			}
		};
	}
	
	// Removes the entity's handle from its world directly, without dealing damage.
	@Override
	public void killEntity(org.bukkit.entity.Entity entity){
		WorldServer world = ((CraftWorld) entity.getWorld()).getHandle();
		world.removeEntity(((CraftEntity) entity).getHandle());
	}
	
	// Creates the entity from a key built from the type's name and loads the flag tree into it
	// before adding it to the world. Position and other saved data therefore come from flags and
	// are already set when the entity joins the world.
	@Override
	public org.bukkit.entity.Entity spawnEntity(org.bukkit.World world, EntityType type, CompoundFlag flags){
		WorldServer worldServer = ((CraftWorld) world).getHandle();
		net.minecraft.server.v1_12_R1.Entity entity = EntityTypes.a(new MinecraftKey(type.getName()), worldServer);
		
		loadEntityFlags(entity, flags);
		
		worldServer.addEntity(entity);
		return entity.getBukkitEntity();
	}
	
	// Returns the client's locale string; no team lookup is involved.
	@Override
	public String getPlayerTeam(Player player){
		return ((CraftPlayer) player).getLocale();
	}
	
	// Replaces the tameable animal's sit goal with one whose start check returns false. The
	// original goal, read from the goalSit field, is removed from the goal selector and the
	// replacement is added at priority 2. The field is then pointed at the replacement, so code
	// reading goalSit sees the new goal. Non-tameable entities fail the cast.
	@Override
	public void hideEntity(org.bukkit.entity.Entity entity){
		EntityTameableAnimal wolf = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		PathfinderGoalSit aiSit = new PathfinderGoalSit(wolf){
			
			// never start sitting
			@Override
			public boolean a(){
				return false;
			}
			
		};
		
		try {
			final Field goalSitField = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit originalAiSit = (PathfinderGoalSit) goalSitField.get(wolf);
			
			wolf.goalSelector.a(originalAiSit);
			wolf.goalSelector.a(2, aiSit); // replace the normal sitting goal with our own
			
			goalSitField.set(wolf, aiSit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Builds SkinData from the player's profile id. A profile with no properties gives empty value
	// and signature arrays. Otherwise the first property in the map's iteration order supplies
	// both, turned into bytes with the platform default charset.
	@Override
	public SkinData loadPlayerData(File file, Player player) {
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();
		
		if(profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[0], new byte[0]);
		else{
			final Property property = profile.getProperties().values().iterator().next();
			
			return new SkinData(file, profile.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
		}
	}
	
	@Deprecated
	@Override
	public void setEntityMetadata(org.bukkit.entity.Entity entity, int objectID, Object value){
		// Unsupported in this adapter; every call throws.
		throw new RuntimeException("Unsupported");
	}
	
	// Returns the players the server has registered for the chunk, or null when the chunk map has
	// no entry for it or an exception occurs. The EntityPlayer list in field c is copied before
	// iterating, so changes to it during the loop do not reach the iteration.
	@Nullable
	@Override
	public List<Player> getPlayersInChunk(org.bukkit.World bukkitWorld, int chunkX, int chunkZ) {
		try {
			final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
			final PlayerChunk chunk = world.getPlayerChunkMap().getChunk(chunkX, chunkZ); // (ChunkX, ChunkZ)
			
			if(chunk == null)
				return null;
			else{
				final List<EntityPlayer> _nmsPlayers = chunk.c;
				final List<Player> bukkitPlayers = new ArrayList<Player>(_nmsPlayers.size());
				final List<EntityPlayer> nmsPlayers = new ArrayList<EntityPlayer>(_nmsPlayers);
				
				for(EntityPlayer player:nmsPlayers)
					bukkitPlayers.add(player.getBukkitEntity());
				
				return bukkitPlayers;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// Snapshots every attribute instance of the player as name, base value and modifiers. Each
	// modifier's operation number is used as an index into Operation.values(), so that enum's
	// declaration order has to match the server's numbering.
	@Override
	public List<AttributeData> getHotbarFlags(Player player) {
		AttributeMapBase mapServer = ((CraftPlayer) player).getHandle().getAttributeMap();
		Collection<AttributeInstance> instances = mapServer.a();
		List<AttributeData> result = new ArrayList<>(instances.size());
		
		for(AttributeInstance instance:instances) {
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.b();
			final Collection<AttributeModifier> instanceModifiers = instance.c();
			final List<AttributeData.Modifier> modifiers = new ArrayList<>(instanceModifiers.size());
			
			for(AttributeModifier m:instanceModifiers)
				modifiers.add(new AttributeData.Modifier(m.a(), m.b(), m.d(), AttributeData.Modifier.Operation.values()[m.c()]));
			
			result.add(new AttributeData(name, baseValue, modifiers));
		}
		
		return result;
	}

	// Applies snapshots by attribute name and skips names the player's map does not know. For each
	// match, the base value is set, every current modifier is removed, and the snapshot's
	// modifiers are added with their operation's ordinal, the reverse of the mapping in
	// getHotbarFlags.
	@Override
	public void setHotbarFlags(Player player, List<AttributeData> flags) {
		AttributeMapBase mapServer = ((CraftPlayer) player).getHandle().getAttributeMap();
		
		for(AttributeData data:flags) {
			final AttributeInstance instance = mapServer.a(data.getName());
			if(instance == null) continue;
			
			instance.setValue(data.getBaseValue());
			
			for(AttributeModifier mOld:instance.c()) instance.c(mOld);
			for(AttributeData.Modifier mNew:data.getModifiers())
				instance.b(new AttributeModifier(mNew.getId(), mNew.getName(), mNew.getAmount(), mNew.getOperation().ordinal()));
		}
	}
	
	/*
	 * getting in and out NBT data of a Spigot-ItemStack
	 */
    
    @Override
	public CompoundFlag getItemFlag(ItemStack bukkitItem) {
		// Converts a server copy of the item, saved into a fresh compound, into a flag tree.
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
		final NBTTagCompound flag = nmsItem.save(new NBTTagCompound());
		
		return (CompoundFlag) toFlagValue((NBTBase) flag);
	}

	@Override
	public ItemStack createItemFromFlag(CompoundFlag item) {
		// Builds a server item from the flag tree's compound and returns a Bukkit copy of it.
		NBTTagCompound tag = (NBTTagCompound) toNbt(item);
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = new net.minecraft.server.v1_12_R1.ItemStack(tag);
		
		return CraftItemStack.asBukkitCopy(nmsItem);
	}
	
	/*
	 * manipulating player data NBT tags
	 */
	
	@Override
	public CompoundFlag getPlayerFlag(Player player) {
		// abilities.a writes into the compound under an "abilities" key, which is why the result
		// unwraps that key before returning.
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		
		final NBTTagCompound netTag = new NBTTagCompound();
		nmsPlayer.abilities.a(netTag);
		final CompoundFlag flag = (CompoundFlag) toFlagValue((NBTBase) netTag);
		
		return flag.getFlag("abilities").cast(CompoundFlag.class);
	}

	@Override
	public void setPlayerFlag(Player player, CompoundFlag abilities) {
		// Wraps the flag under an "abilities" key, the shape getPlayerFlag reads, then passes it
		// to abilities.b and calls updateAbilities.
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		
		final NBTTagCompound netTag = new NBTTagCompound();
		netTag.set("abilities", (NBTBase) toNbt(abilities));
		nmsPlayer.abilities.b(netTag);
		nmsPlayer.updateAbilities();
	}
	
	@Override
	public void cleanWorld(org.bukkit.World bukkitWorld) {
		// Locates the world directory through the provider's private chunkLoader field and that
		// loader's d field, then evicts and closes every cached file in its region folder. The
		// call returns early when the folder is missing, and reflection failures are printed.
		try {
			final ChunkProviderServer provider = ((CraftWorld) bukkitWorld).getHandle().getChunkProviderServer();
			final IChunkLoader chunkloader = (IChunkLoader) ReflectionUtil.findField(net.minecraft.server.v1_12_R1.ChunkProviderServer.class, "chunkLoader").get(provider);
			
			// remove from regionfilecache
			final File worldDirFolder = (File) ReflectionUtil.findField(chunkloader.getClass(), "d").get(chunkloader);
			final File folder = new File(worldDirFolder, "region");
			if(!folder.exists()) return;
			
			for(File file:folder.listFiles())
				closeRegionFile(file);
			
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getPlayerDisplayName(Player player) {
		// Returns the plain text of the combat tracker's death message for the player, not a
		// display name.
		final IChatBaseComponent displayname = ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage();	
		return displayname.toPlainText();
	}
	
	@Override
	public void refreshInventory(Player player) {
		// Removes the player from the PlayerChunkMap reached through x() and adds them back, so
		// the map registers the player again from scratch.
		PlayerChunkMap worldChunkManager = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		worldChunkManager.removePlayer(nmsPlayer);
		worldChunkManager.addPlayer(nmsPlayer);
	}
	
	@Override
	public void loadChunkArea(org.bukkit.World world, int cx, int cz) {
		((CraftWorld) world).getHandle().getChunkAt(cx, cz).initLighting();
	}
	
	// Scans a square of chunks with radius viewDistance around the player's chunk; viewDistance 10
	// checks 21 by 21, so 441 chunks. Every chunk whose watcher list holds the player gets an
	// unload packet. The player stays registered server-side, and nothing else changes.
	@Override
	public void clearPlayerEffects(Player player) {
		final WorldServer worldServer = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final int viewDistance = worldServer.spigotConfig.viewDistance;
		final PlayerChunkMap playerChunkMap = worldServer.getPlayerChunkMap();
		final int centerX = player.getLocation().getBlockX() >> 4;
		final int centerZ = player.getLocation().getBlockZ() >> 4;
		
		for (int i = -viewDistance; i <= viewDistance; ++i) {
            for (int j = -viewDistance; j <= viewDistance; ++j) {
                final int playerX = i + centerX;
                final int playerZ = j + centerZ;
                final PlayerChunk playerChunk = playerChunkMap.getChunk(playerX, playerZ);
                
                if (playerChunk != null && playerChunk.c.contains(nmsPlayer))
                    nmsPlayer.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(playerX, playerZ));
            }
        }
	}
	
	// Acts only on an ender chest tile at the position, calling its a(); an empty position or
	// another tile type is ignored.
	@Override
	public void setBlockRegion(org.bukkit.World world, int x, int y, int z) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final TileEntity tile = worldServer.getTileEntity(new BlockPosition(x, y, z));
		if(tile == null) return;
		
			
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).a();
	}
	
	// Same lookup as setBlockRegion, but calls the ender chest's f().
	@Override
	public void clearBlockRegion(org.bukkit.World world, int x, int y, int z) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final TileEntity tile = worldServer.getTileEntity(new BlockPosition(x, y, z));
		if(tile == null) return;
		
			
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).f();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void releaseHandle(Object foreignHandle) {
		try {
			// Reads a static field of EntityHuman, hence the null instance, and sets 127 on the
			// handle's data watcher. 127 is 0x7F, all seven low bits set. foreignHandle must be an
			// EntityHuman.
			final DataWatcherObject<Byte> object = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "br").get(null); // DataWatcherObject<Byte> DATA_PLAYER_MODEL_FLAG
			
			((EntityHuman) foreignHandle).getDataWatcher().set(object, (byte) 127);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	// Stores value under key inside a compound kept in the meta's unhandled-tag map, at
	// getCustomDataKey(). The compound is created on first use. The map is written in place, and
	// errors such as a non-compound entry at that key are printed.
	@Override
	public void setMetaValue(ItemMeta meta, String key, Value<?> value) {
		try {
			Map<String, NBTBase> tagMap = getNbtTagMap(meta);
			
			final NBTTagCompound tag = (NBTTagCompound) tagMap.computeIfAbsent(getCustomDataKey(), k -> new NBTTagCompound());
			tag.set(key, toNbt(value));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Reads back what setMetaValue stored; returns null when the custom compound or the key is
	// missing, or when an exception occurs.
	@Override
	public Value<?> getMetaValue(ItemMeta meta, String key) {
		try {
			final Map<String, NBTBase> tagMap = getNbtTagMap(meta);
			final NBTTagCompound tag = (NBTTagCompound) tagMap.get(getCustomDataKey());
			if(tag == null) return null;
			
			final NBTBase nbt = tag.get(key);
			if(nbt == null) return null;
			
			return toFlagValue(nbt);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// the item meta's map of tags that Bukkit doesn't handle itself
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtTagMap(ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	/*
	 * extra entity related methods
	 */
	
	@Override
	public void setLeashTarget(org.bukkit.entity.Entity leashed, org.bukkit.entity.Entity leasher, int ticks) {
		// The handle cast to EntityLiving comes from leashed and the handle passed as argument
		// comes from leasher; receive is called on the first with the second and ticks.
		EntityLiving _nmsLeasher = (EntityLiving) ((CraftEntity) leashed).getHandle();
		net.minecraft.server.v1_12_R1.Entity _nmsLeashed = (net.minecraft.server.v1_12_R1.Entity) ((CraftEntity) leasher).getHandle(); // Entity so any Entity can be used
		
		_nmsLeasher.receive(_nmsLeashed, ticks);
	}
	
	@Override
	public boolean isProtectedBlock(org.bukkit.World bukkitWorld, int chunkX, int chunkZ, int sectionY) {
		// Loads or fetches the chunk and checks one vertical section; sectionY must be a valid
		// index into the section array.
		final WorldServer worldServer = ((CraftWorld) bukkitWorld).getHandle();
		final Chunk chunk = worldServer.getChunkAt(chunkX, chunkZ);
		final ChunkSection section = (ChunkSection) chunk.getSections()[sectionY];
		
		return section != null ? section.a() : true; // a missing section counts as empty
	}
	
	/*
	 * meta NBTTag related
	 */
	
	@Override
	public ItemStack setItemTag(ItemStack bukkitItem, String data) {
		// Parses data as a Mojangson compound and replaces the item's whole tag with it on a
		// server copy; a mirror of that copy is returned. A parse error becomes
		// InvalidParameterException with the parser's message.
		try {
			final net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItem);
			final NBTTagCompound tag = MojangsonParser.parse(data);
			
			nmsStack.setTag(tag);
			
			return CraftItemStack.asCraftMirror(nmsStack);
		} catch (MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public String getItemTag(ItemStack bukkitItem) {
		// Returns the item's tag in string form, or null when the copy has no tag.
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItem);
		
		return nmsStack != null && nmsStack.getTag() != null ? nmsStack.getTag().toString() : null;
	}
	
	// Sets the fireball's direction fields to a unit vector in direction scaled by 0.1; the factor
	// 10 cancels out in the normalization. For example, (3, 0, 4) becomes (30, 0, 40), length 50,
	// giving (0.06, 0, 0.08). A zero vector makes len 0, and the components become NaN.
	@Override
	public void pushEntity(org.bukkit.entity.Entity projectile, Vector direction) {
		final CraftFireball craftProjectile = (CraftFireball) projectile;
		final EntityFireball nmsProjectile = craftProjectile.getHandle();
		
		final double x = direction.getX() * 10d;
		final double y = direction.getY() * 10d;
		final double z = direction.getZ() * 10d;
		
		final double len = Math.sqrt(x * x + y * y + z * z);
		nmsProjectile.dirX = x / len * 0.1d;
		nmsProjectile.dirY = y / len * 0.1d;
		nmsProjectile.dirZ = z / len * 0.1d;
	}
	
	/*
	 * skin related methods
	 */
	
	@Nullable
	@Override
	public String[] getPlayerSignLines(Player player) {
		// Returns the first textures property's value and signature as a two-element array, or
		// null when the profile has none.
		final Optional<Property> property = ((CraftPlayer) player).getHandle().getProfile().getProperties().get("textures").stream().findFirst();
		if(!property.isPresent()) return null;
		
		return new String[]{
				property.get().getValue(),
				property.get().getSignature()
		};
	}

}
