/*
 * Implements the NmsAdapter3 operations for the v1_8_R2 server internals. Each method casts its
 * Bukkit arguments to the CraftBukkit classes and then works on the NMS handles or sends packets
 * straight to a player's connection. The private helpers fromNBT and toNBT convert between NBT
 * tags and the plugin's flag values, and every entity, item, tile-entity, player-ability and
 * item-meta flag method passes its data through that pair. Private fields of server classes are
 * read and written by name through ReflectionUtil or plain reflection. Most failures are printed
 * rather than thrown.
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
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_8_R2.AttributeInstance;
import net.minecraft.server.v1_8_R2.AttributeMapBase;
import net.minecraft.server.v1_8_R2.AttributeModifier;
import net.minecraft.server.v1_8_R2.BiomeBase;
import net.minecraft.server.v1_8_R2.Block;
import net.minecraft.server.v1_8_R2.BlockPosition;
import net.minecraft.server.v1_8_R2.Blocks;
import net.minecraft.server.v1_8_R2.ChatComponentText;
import net.minecraft.server.v1_8_R2.ChatMessage;
import net.minecraft.server.v1_8_R2.Chunk;
import net.minecraft.server.v1_8_R2.ChunkProviderServer;
import net.minecraft.server.v1_8_R2.ChunkSection;
import net.minecraft.server.v1_8_R2.ContainerAnvil;
import net.minecraft.server.v1_8_R2.ContainerMerchant;
import net.minecraft.server.v1_8_R2.DamageSource;
import net.minecraft.server.v1_8_R2.DedicatedServer;
import net.minecraft.server.v1_8_R2.EntityFireball;
import net.minecraft.server.v1_8_R2.EntityHuman;
import net.minecraft.server.v1_8_R2.EntityInsentient;
import net.minecraft.server.v1_8_R2.EntityLiving;
import net.minecraft.server.v1_8_R2.EntityPlayer;
import net.minecraft.server.v1_8_R2.EntityTameableAnimal;
import net.minecraft.server.v1_8_R2.EntityTypes;
import net.minecraft.server.v1_8_R2.EnumCreatureType;
import net.minecraft.server.v1_8_R2.GenericAttributes;
import net.minecraft.server.v1_8_R2.IChatBaseComponent;
import net.minecraft.server.v1_8_R2.IChunkLoader;
import net.minecraft.server.v1_8_R2.IChunkProvider;
import net.minecraft.server.v1_8_R2.IMerchant;
import net.minecraft.server.v1_8_R2.InventoryMerchant;
import net.minecraft.server.v1_8_R2.LongHashMap;
import net.minecraft.server.v1_8_R2.MerchantRecipe;
import net.minecraft.server.v1_8_R2.MerchantRecipeList;
import net.minecraft.server.v1_8_R2.MinecraftServer;
import net.minecraft.server.v1_8_R2.MojangsonParseException;
import net.minecraft.server.v1_8_R2.MojangsonParser;
import net.minecraft.server.v1_8_R2.NBTBase;
import net.minecraft.server.v1_8_R2.NBTTagByte;
import net.minecraft.server.v1_8_R2.NBTTagByteArray;
import net.minecraft.server.v1_8_R2.NBTTagCompound;
import net.minecraft.server.v1_8_R2.NBTTagDouble;
import net.minecraft.server.v1_8_R2.NBTTagFloat;
import net.minecraft.server.v1_8_R2.NBTTagInt;
import net.minecraft.server.v1_8_R2.NBTTagIntArray;
import net.minecraft.server.v1_8_R2.NBTTagList;
import net.minecraft.server.v1_8_R2.NBTTagLong;
import net.minecraft.server.v1_8_R2.NBTTagShort;
import net.minecraft.server.v1_8_R2.NBTTagString;
import net.minecraft.server.v1_8_R2.Packet;
import net.minecraft.server.v1_8_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_8_R2.PacketPlayOutChat;
import net.minecraft.server.v1_8_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_8_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_8_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_8_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_8_R2.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_8_R2.PathEntity;
import net.minecraft.server.v1_8_R2.PathfinderGoalSit;
import net.minecraft.server.v1_8_R2.PlayerChunkMap;
import net.minecraft.server.v1_8_R2.RegionFile;
import net.minecraft.server.v1_8_R2.RegionFileCache;
import net.minecraft.server.v1_8_R2.ScoreboardTeam;
import net.minecraft.server.v1_8_R2.TileEntity;
import net.minecraft.server.v1_8_R2.TileEntityEnderChest;
import net.minecraft.server.v1_8_R2.TileEntitySkull;
import net.minecraft.server.v1_8_R2.World;
import net.minecraft.server.v1_8_R2.WorldServer;
import net.minecraft.server.v1_8_R2.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_8_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Every method casts to v1_8_R2 CraftBukkit or NMS types, so this adapter only works while the
 * server runs that version.
 */
public class Version1_8_R2Adapter extends NmsAdapter3 {

	/**
	 * With title_inchat false, three title packets go out: timings of 20 ticks in, life ticks
	 * shown and 20 out, then the text as SUBTITLE, then an empty TITLE. The TITLE comes last, so
	 * the subtitle set just before is shown with it. With title_inchat true the text is sent as a
	 * plain chat message instead.
	 */
	public void sendTitle(String title, Player player, int life){
		if(!ConfigValue.title_inchat){
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(20, life, 20));
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\""+title+"\"}")));
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"\"}")));
		}else player.sendMessage(title);
	}
	
	/**
	 * Builds a PERFORM_RESPAWN client command and hands it to the connection's a method as though
	 * the client had sent it; nothing is sent to the client here.
	 */
	@Override
	public void resetPlayer(Player player){
		((CraftPlayer)player).getHandle().playerConnection.a(
			new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN)
		);
	}
	
	/**
	 * The handle must be an EntityInsentient or the cast throws ClassCastException; the int is
	 * widened to double for setValue on the instance for GenericAttributes.b.
	 */
	@Override
	public void setEntityInt(Entity entity, int int1){
		((EntityInsentient) ((CraftEntity)entity).getHandle())
			.getAttributeInstance(GenericAttributes.b)
			.setValue(int1);
	}
	
	/**
	 * Same cast rule as setEntityInt, applied to the instance for GenericAttributes.d.
	 */
	@Override
	public void setEntityDouble(Entity entity, double double1){
		((EntityInsentient) ((CraftEntity)entity).getHandle())
			.getAttributeInstance(GenericAttributes.d)
			.setValue(double1);
	}
	
	/**
	 * The handle must be an EntityInsentient. A null loc passes a null PathEntity to the
	 * navigation's a(path, 1D). Otherwise the navigation's a(x, y, z) builds a path from loc's
	 * exact coordinates, and that path goes to the same call.
	 */
	@Override
	public void teleportEntity(Entity entity, Location loc){
		final EntityInsentient e = (EntityInsentient) ((CraftEntity)entity).getHandle();
		
		if(loc == null){
			e.getNavigation().a((PathEntity) null, 1D);
			
			return;
		}
		
		final PathEntity path = e.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
		
		e.getNavigation().a(path, 1D);
	}
	
	/**
	 * Works on an NMS copy, so the passed item is left as it is and the caller must use the
	 * returned mirror. true stores an empty ench list in the item's tag; false drops any ench key,
	 * and a missing key is simply left alone.
	 */
	@Override
	public ItemStack setUnbreakable(ItemStack item, boolean unbreakable){
		final net.minecraft.server.v1_8_R2.ItemStack is = CraftItemStack.asNMSCopy(item);
		NBTTagCompound nbt = null;
		
		// A stack without a tag gets a fresh compound first, so nbt is never null by the time the
		// ench key is touched.
		if(!is.hasTag()){
			nbt = new NBTTagCompound();
			is.setTag(nbt);
		}
		
		if(nbt == null)
			nbt = is.getTag();
		
		final NBTTagList ench = new NBTTagList();
		
		if(unbreakable)
			nbt.set("ench", ench);
		else if(nbt.hasKey("ench"))
			nbt.remove("ench");
		
		is.setTag(nbt);
		
		return CraftItemStack.asCraftMirror(is);
	}
	
	/**
	 * Returns null and BOOK_AND_QUILL items unchanged. Any other item is cloned, and the clone
	 * gets an empty AttributeModifiers list written over whatever list it had.
	 */
	@Override
	public ItemStack removeAttributes(ItemStack item){
		if(item == null || item.getType() == Material.BOOK_AND_QUILL)
			return item;
		
		item = item.clone();
		
		final net.minecraft.server.v1_8_R2.ItemStack is = CraftItemStack.asNMSCopy(item);
		NBTTagCompound nbt = null;
		
		if(!is.hasTag()){
			nbt = new NBTTagCompound();
			is.setTag(nbt);
		}else nbt = is.getTag();
		
		nbt.set("AttributeModifiers", new NBTTagList());
		is.setTag(nbt);
		
		return CraftItemStack.asCraftMirror(is);
	}
	
	/**
	 * Stores the type id in the durability and returns the same item, now modified.
	 * getSpawnEggType reads the id back, so the pair round-trips for any type that has an id.
	 */
	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type){
		item.setDurability(type.getTypeId());
		
		return item;
	}
	
	@Override
	public EntityType getSpawnEggType(ItemStack item){
		// A durability that matches no entity id makes EntityType.fromId return null.
		return EntityType.fromId(item.getDurability());
	}
	
	/**
	 * Sends the player's current time, with duration as the packet's second value and false as its
	 * third; nothing on the server side changes.
	 */
	@Override
	public void sendTime(Player player, long duration){
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), duration, false);
				
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends one game state change to this player only, with particle as its reason code and pitch
	 * as its value.
	 */
	@Override
	public void playSound(Player player, int particle, float pitch){
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(particle, pitch));
	}
	
	/**
	 * The remove packet for this color's team goes out first through sendColoredMessage, so the
	 * client drops any earlier team of that name before the create packet arrives with the new
	 * prefix and entries. Both packets go to the same to list.
	 */
	@Override
	public void sendTeamMessage(List<Player> from, List<Player> to, ChatColor color){
		sendColoredMessage(to, color);
		
		// but for nametag prefix we use packets
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color)); // name
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c"), packet, color.toString()); // color prefix
		// Names from the from list are stripped of color codes before they go in as team entries.
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g"), packet, ChatUtil.stripChatColors(EntityUtil.getNames(from))); // entries
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, 0); // new
		
		for(Player player:to)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends a packet that carries only the team name from getTeamName(color) and mode 1, to each
	 * player in to; no prefix or entries are set.
	 */
	@Override
	public void sendColoredMessage(List<Player> to, ChatColor color){
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color)); // name
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, 1); // remove
		
		for(Player player:to)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Deals n1 damage to the entity with a player-attack damage source built from the player's
	 * handle, so the hit is attributed to that player.
	 */
	@Override
	public void playSoundFor(Entity entity, Player player, float n1){
		((CraftEntity)entity).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer)player).getHandle()), n1);
	}
	
	/**
	 * Deals value damage to the entity with DamageSource.STUCK, a source that names no attacker.
	 */
	@Override
	public void setEntityFloat(Entity entity, float value){
		((CraftEntity)entity).getHandle().damageEntity(DamageSource.STUCK, value);
	}
	
	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}
	
	/**
	 * Writes the block straight into the chunk's section array rather than going through World's
	 * block setters, so nothing else is called and clients see the change only once the chunk is
	 * resent, for example by sendChunkTo. Example: x = -1, y = 70, z = 33 gives chunk (-1, 2),
	 * section 4 and local position (15, 6, 1).
	 */
	@Override
	public void setBlockAt(Location loc, Material material, byte data){
		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		// The block comes from the legacy Material id, and data picks its variant through
		// fromLegacyData.
		final Block b = Block.getById(material.getId());
		
		final int x = loc.getBlockX();
		final int y = loc.getBlockY();
		final int z = loc.getBlockZ();
		
		final Chunk chunk = world.getChunkAt(x >> 4, z >> 4);
		final ChunkSection[] sections = chunk.getSections();
		// y must lie in 0 to 255 so that y >> 4 is a valid section index; any other height throws
		// ArrayIndexOutOfBoundsException.
		ChunkSection chunkSection = sections[y >> 4];

		// A missing section is created on demand with base height y >> 4 << 4 (y = 70 gives 64)
		// and a sky-light flag taken from the negated worldProvider.o().
		if(chunkSection == null)
			sections[y >> 4] = chunkSection = new ChunkSection(y >> 4 << 4, !world.worldProvider.o());
		
		chunkSection.setType(x & 0xF, y & 0xF, z & 0xF, b.fromLegacyData(data));

		final Map<BlockPosition, TileEntity> tiles = chunk.getTileEntities();
		final BlockPosition pos = new BlockPosition(x, y, z);

		// Any tile entity at this position is dropped from the chunk's map, so an old chest or
		// sign does not stay bound to the new block.
		tiles.remove(pos);
	}
	
	@Override
	public void sendChunkTo(org.bukkit.Chunk chunk, Player ...players){
		final Chunk chunk2 = ((CraftChunk) chunk).getHandle();
		// A single map-chunk packet is built with true and 65535, and that same object is sent to
		// every listed player; an empty array sends nothing.
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(chunk2, true, 65535);

		for(Player p:players)
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends a game state change with code 3 and level as its value to this player only; the
	 * server-side player is not changed.
	 */
	@Override
	public void setLevel(Player player, int level){
		((CraftPlayer)player).getHandle()
			.playerConnection
			.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}
	
	/**
	 * Tells each player in players that player has the given gamemode id, without changing
	 * player's real mode. The packet is built with an empty list, and its field b is then replaced
	 * by reflection with a one-entry list.
	 */
	@Override
	public void showPlayersWithin(Player player, List<Player> players, int gamemode){
		final EntityPlayer handle = ((CraftPlayer)player).getHandle();
		final List<EntityPlayer> players2 = new ArrayList<>();
		
		for(Player player2:players)
			players2.add(((CraftPlayer) player2).getHandle());
			
		final PacketPlayOutPlayerInfo packet1 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new ArrayList<>());
		final List<PacketPlayOutPlayerInfo.PlayerInfoData> packet1data = new ArrayList<>();

		final Class<PacketPlayOutPlayerInfo> clazz = PacketPlayOutPlayerInfo.class;

		try {
			// The data entry comes from the first public constructor, called with null followed by
			// the profile, ping, the mode from WorldSettings.EnumGamemode.getById and the list
			// name. If this fails, the trace is printed and the packet goes out with an empty
			// list.
			packet1data.add((PacketPlayOutPlayerInfo.PlayerInfoData) PacketPlayOutPlayerInfo.PlayerInfoData.class.getConstructors()[0].newInstance(
					null, 
					handle.getProfile(),
					handle.ping,
					WorldSettings.EnumGamemode.getById(gamemode),
					handle.getPlayerListName()));
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			
			e.printStackTrace();
		}
		
		
		ReflectionUtil.setField(ReflectionUtil.findField(clazz, "b"), packet1, packet1data);

		for(EntityPlayer p:players2)
			p.playerConnection.sendPacket(packet1);
	}
	
	/**
	 * Opens a trading window for the player, filled from shop's offers. An anonymous IMerchant
	 * serves those recipes and routes trade callbacks back to each VillagerMerchant.Trade.
	 */
	@Override
	public void applyFlagTo(VillagerMerchant shop, Player player){
        final EntityPlayer _player = ((CraftPlayer)player).getHandle();
        final MerchantRecipeList recipes = new MerchantRecipeList();
        // Maps each built recipe back to its trade. The LinkedHashMap keeps shop order when its
        // keySet fills the recipe list.
        final Map<MerchantRecipe, VillagerMerchant.Trade> offerMap = new LinkedHashMap<>();
        
        for(VillagerMerchant.Trade offer:shop.getOffers()){
        	// Takes NMS copies of the first two ingredients and the result, with 0 as the starting
        	// use count and getMaxUses as the limit.
        	final MerchantRecipe recipe = new MerchantRecipe(
				CraftItemStack.asNMSCopy(offer.getIngredients()[0]),
				CraftItemStack.asNMSCopy(offer.getIngredients()[1]),
				CraftItemStack.asNMSCopy(offer.getResult()),
				0,
				offer.getMaxUses()
			);
        	
            offerMap.put(recipe, offer);
        }
        
        recipes.addAll(offerMap.keySet());
        
        _player.openTrade(new IMerchant(){
        	
        	// Reads the merchant inventory from the player's current container, so these callbacks
        	// rely on that container still being the ContainerMerchant opened here.
        	private InventoryMerchant getMerchantInventory(){
        		return ((ContainerMerchant) _player.activeContainer).e();
        	}

			@Override
			public void a_(final EntityHuman entityhuman){} // not needed

			@Override
			public EntityHuman v_(){
				return _player;
			}

			@Override
			public MerchantRecipeList getOffers(final EntityHuman entityhuman){
				return recipes;
			}

			// Looks up the recipe currently selected in the merchant inventory, not the argument,
			// and runs that trade's buy listener when it has one.
			@Override
			public void a(final MerchantRecipe merchantrecipe){
				final InventoryMerchant merchantInventory = getMerchantInventory();
				final VillagerMerchant.Trade offer = offerMap.get(merchantInventory.getRecipe());
				if(offer != null && offer.getBuyListener() != null)
					offer.getBuyListener().run();;
				
			}
			
			// When slot 2 holds an item, it is replaced by a copy of the trade's getActualResult.
			// The item the player ends up with can therefore differ from the recipe's result.
			@Override
			public void a_(net.minecraft.server.v1_8_R2.ItemStack oldResult){
				final InventoryMerchant merchantInventory = getMerchantInventory();
				
				if(merchantInventory.getItem(2) != null){
					final VillagerMerchant.Trade offer = offerMap.get(merchantInventory.getRecipe());
					if(offer != null)
						merchantInventory.setItem(2, CraftItemStack.asNMSCopy(offer.getActualResult()));
				}
			}

			// The window title is shop's title passed through ScoreboardTeam.getPlayerDisplayName
			// with a null team.
			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				return new ChatComponentText(
					ScoreboardTeam.getPlayerDisplayName(null, shop.getTitle())
				);
			}
        });
	}
	
	/**
	 * Builds an anvil container bound to block position 0, 0, 0 whose a(EntityHuman) override
	 * always returns true. Paper named with gui's default message goes into slot 0, and the window
	 * is then opened on the client by hand. The returned inventory is the container's top
	 * inventory.
	 */
	@Override
	public Inventory createAnvilInventory(AnvilGUI gui, Player player){
		final EntityPlayer handle = ((CraftPlayer)player).getHandle();
		final ContainerAnvil container = new ContainerAnvil(
				handle.inventory, handle.world, new BlockPosition(0, 0, 0), handle){

			@Override
			public boolean a(EntityHuman human){
				return true;
			}
		};

		final Inventory craftInventory = container.getBukkitView().getTopInventory();
		craftInventory.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		
		// send custom inv
		final int containerCounter = handle.nextContainerCounter();
        // Opens the anvil window type under a new id from nextContainerCounter, titled by the
        // anvil block's translation key plus .name.
        handle.playerConnection.sendPacket(new PacketPlayOutOpenWindow(
                containerCounter, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0])));

        // register custom inv
        handle.activeContainer = container;
        // windowId is set before addSlotListener, so whatever the listener receives is tied to the
        // id the client has just opened.
        container.windowId = containerCounter;
        container.addSlotListener(handle);
        
        return craftInventory;
	}
	
	/**
	 * The times packet takes something2, something1 and something3 in that order. chatTitle holds
	 * subtitle and goes out as SUBTITLE; chatSubtitle holds argTitle and goes out last as TITLE.
	 * In chat mode argTitle is sent first, then subtitle unless it is empty.
	 */
	@Override
	public void sendTitle(final String argTitle, final String subtitle, final Player player, final int something1, final int something2, final int something3){
	        if (!ConfigValue.title_inchat) {
	            final PacketPlayOutTitle packetPlayOutTitle = null;
	            final IChatBaseComponent chatTitle = IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + subtitle + "\"}");

	            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(something2, something1, something3));

	            ((CraftPlayer) player).getHandle().playerConnection
	                .sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, chatTitle));
	            
	            final IChatBaseComponent chatSubtitle = IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + argTitle + "\"}");

	            ((CraftPlayer)player).getHandle().playerConnection
	                .sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, chatSubtitle));
	            
	        }else{
	            player.sendMessage(argTitle);
	            if(!subtitle.equals(""))
	                player.sendMessage(subtitle);
	        }
	}

	@Override
	public String translateColor(String s) {
        // Returns the server properties entry whose key is s, or null when no such entry exists.
        return ((DedicatedServer)MinecraftServer.getServer()).propertyManager.properties.getProperty(s);
	}
	
	@Override
	public void setEntityFlag(Entity entity, boolean flag){
		((CraftEntity)entity).getHandle().b(flag);
	}

	/**
	 * Entities that are not players first go through teleportTo when they change worlds, then
	 * setLocation places them at loc's exact position and rotation. Players in the same world are
	 * moved by their connection's teleport. Players bound for another world go through the
	 * server's moveToWorld with the target world's dimension.
	 */
	@Override
	public void moveEntity(Entity e, Location loc) {
		if(!(e instanceof CraftPlayer)) {
			net.minecraft.server.v1_8_R2.Entity entity = ((CraftEntity)e).getHandle();
			
			if(!loc.getWorld().equals(e.getWorld()))
				entity.teleportTo(loc, false);
				
            entity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		}else {
			EntityPlayer p = ((CraftPlayer)e).getHandle();
			
			if(e.getWorld().equals(loc.getWorld()))
				p.playerConnection.teleport(loc);
			else{	
				final CraftServer craftServer = (CraftServer) Bukkit.getServer();
				final WorldServer worldS = ((CraftWorld)loc.getWorld()).getHandle();
				
				craftServer.getHandle().moveToWorld(p, worldS.dimension, true, loc, true);
			}
		}
	}

	@Override
	public void sendActionBar(final Player player, final String barName){
		
		// The text is wrapped in a JSON text component and sent in a chat packet with position
		// byte 2, to this player only.
		final IChatBaseComponent textComponent = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + barName + "\"}");
		final PacketPlayOutChat packetPlayOutChat = new PacketPlayOutChat(textComponent, (byte)2);
		final EntityPlayer entityPlayer = ((CraftPlayer)player).getHandle();

		entityPlayer.playerConnection.sendPacket(packetPlayOutChat);
	}
	
	/**
	 * packet must be an NMS Packet, or the cast throws ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet) {
		((CraftPlayer)player).getHandle().playerConnection.sendPacket((Packet<?>)packet);
	}

	/**
	 * Sends one REMOVE_PLAYER info packet listing every player in from, reusing the same packet
	 * object for each player in to. Only the player-info removal is sent.
	 */
	@Override
	public void hidePlayers(List<Player> from, List<Player> to) {
		final List<EntityPlayer> players = new ArrayList<>();
		
		for(Player player:from)
			players.add(((CraftPlayer)player).getHandle());
		
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, players);
		
		for(Player player:to)
			sendPacket(player, packet);
	}

	/**
	 * Mirror of hidePlayers with ADD_PLAYER, so the players in from are listed again for each
	 * player in to.
	 */
	@Override
	public void showPlayers(List<Player> from, List<Player> to) {
		final List<EntityPlayer> players = new ArrayList<>();
		
		for(Player player:from)
			players.add(((CraftPlayer)player).getHandle());
		
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, players);
		
		for(Player player:to)
			sendPacket(player, packet);
	}

	/**
	 * Takes one chunk out of the provider's memory. The region file holding it leaves the cache,
	 * the chunk's entities are removed, and the chunk is taken off the unload queue and out of the
	 * loaded-chunk map. The method is synchronized on this adapter, so two calls never overlap.
	 */
	@Override
	public synchronized void refreshChunk(final org.bukkit.Chunk chunk) {
		final int chunkX = chunk.getX();
		final int chunkZ = chunk.getZ();
		final WorldServer world = ((CraftWorld) chunk.getWorld()).getHandle();
		// getChunkAt loads the chunk if needed. A region holds 32 by 32 chunks, so the region file
		// name uses chunkX >> 5 and chunkZ >> 5; chunk (-1, 40) maps to r.-1.1.mca.
		final net.minecraft.server.v1_8_R2.Chunk chunk2 = world.getChunkAt(chunkX, chunkZ);

		// close the opened RegionFile
		closeRegionFile(new File(new File(chunk.getWorld().getWorldFolder(), "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca"));

		// clean up chunks
		chunk2.removeEntities();
		world.chunkProviderServer.unloadQueue.remove(chunkX, chunkZ);
		
		// Iterates over a copy of the entries so that removing from chunks inside the loop cannot
		// disturb the iteration; every key whose chunk equals chunk2 is removed.
		for(Map.Entry<Long, net.minecraft.server.v1_8_R2.Chunk> data:new ArrayList<>(world.chunkProviderServer.chunks.entrySet()))
			if(world.chunkProviderServer.chunks.get(data.getKey()).equals(chunk2))
				world.chunkProviderServer.chunks.remove(data.getKey());
	}

	/**
	 * Takes the entry for file out of RegionFileCache.a and calls c() on it. A file not in the map
	 * is a no-op, and an IOException is printed rather than thrown. File equality goes by path, so
	 * the path must match the cache key's path.
	 */
	private void closeRegionFile(final File file){
		final RegionFile regionFile = RegionFileCache.a.remove(file);
		
		if(regionFile == null)
			return;
		
		try {
			regionFile.c();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the skull a profile with a random UUID, no name and skin as its textures property. The
	 * tile entity at the skull's position must be a TileEntitySkull. update(true) then forces the
	 * block state to be written back.
	 */
	@Override
	public void setSkullOwner(final Skull skull, final String skin){
		final org.bukkit.block.Block block = skull.getBlock();
		final TileEntity tileEntity = ((CraftWorld)block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        
        profile.getProperties().put("textures", new Property("textures", skin));
        ((TileEntitySkull) tileEntity).setGameProfile(profile);
        
        block.getState().update(true);
	}

	/**
	 * Returns the first textures value of the skull's profile, which is the string setSkullOwner
	 * stores. Returns null when there is no profile or no such property.
	 */
	@Override
	public @Nullable String getSkullOwner(final Skull skull) {
		final org.bukkit.block.Block block = skull.getBlock();
		final TileEntity tileEntity = ((CraftWorld)block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        final GameProfile profile = ((TileEntitySkull) tileEntity).getGameProfile();

        if(profile == null)
            return null;

        final Collection<Property> textures = profile.getProperties().get("textures");
        
        return textures.size() >= 1 ? textures.iterator().next().getValue() : null;
	}

	/**
	 * getDeclaredField looks only at the meta's runtime class, so profile must be declared there,
	 * not inherited. Reflection failures are printed and leave the meta unchanged.
	 */
	@Override
	public void setSkullMetaOwner(final SkullMeta skullMeta, final String skin){
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        
        profile.getProperties().put("textures", new Property("textures", skin));
        
        try{
            final Field profileField = skullMeta.getClass().getDeclaredField("profile");
            
            profileField.setAccessible(true);
            profileField.set(skullMeta, profile);

        }catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Reads the same profile field and returns its first textures value. Returns null when there
	 * is no profile, no textures, or any reflection failure.
	 */
	@Override
	public @Nullable String getSkullMetaOwner(final SkullMeta skullMeta) {
		try{
            final Field profileField = skullMeta.getClass().getDeclaredField("profile");

            profileField.setAccessible(true);

            final GameProfile profile = (GameProfile) profileField.get(skullMeta);
            if(profile == null)
                return null;

            final Collection<Property> textures = profile.getProperties().get("textures");

            return textures.size() >= 1 ? textures.iterator().next().getValue() : null;
            
        } catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
        }
		
		return null;
	}

	/**
	 * Drops every loaded chunk of the world from memory, and nothing is saved here. Entities are
	 * removed from each loaded chunk, then the chunk map and the unload queue are emptied, each
	 * step holding the lock of the collection it touches.
	 */
	@Override
	public void applyWorldRules(final org.bukkit.World world){
		final WorldServer world2 = ((CraftWorld)world).getHandle();
		
		synchronized(world2.chunkProviderServer.chunks){
			for(final net.minecraft.server.v1_8_R2.Chunk chunk:world2.chunkProviderServer.chunks.values())
				chunk.removeEntities();
		}
		
		
		synchronized(world2.chunkProviderServer.chunks){
			world2.chunkProviderServer.chunks.clear();
		}
		
		synchronized(world2.chunkProviderServer.unloadQueue){
			world2.chunkProviderServer.unloadQueue.clear();
		}
	}
	
	/**
	 * getField finds only public fields, searching the runtime class and its superclasses, so
	 * isClientSide must be public; a missing field prints the trace.
	 */
	@Override
	public void setWorldFlag(final org.bukkit.World world, final boolean clientSide){
		final WorldServer world2 = ((CraftWorld)world).getHandle();
		
		try {
			ReflectionUtil.setField(
				world2.getClass().getField("isClientSide"),
				world2,
				clientSide
			);
			
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective write as setWorldFlag, aimed at the public field captureBlockStates.
	 */
	@Override
	public void setWorldRule(final org.bukkit.World world, final boolean captureStates){
		final WorldServer world2 = ((CraftWorld)world).getHandle();
		
		try {
			ReflectionUtil.setField(
				world2.getClass().getField("captureBlockStates"),
				world2,
				captureStates
			);
			
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override @Deprecated
	public boolean isModernVersion(){
		return false;
	}

	/**
	 * Passes an empty compound to the handle's e method and converts that compound with fromNBT.
	 * The root is a compound, so the result is a CompoundFlag.
	 */
	@Override
	public CompoundFlag getEntityFlag(final Entity entity) {
		final NBTTagCompound data = new NBTTagCompound();
		((CraftEntity) entity).getHandle().e(data);
		
		return (CompoundFlag) fromNBT(data);
	}

	@Override
	public void setEntityFlagValue(final Entity entity, final CompoundFlag value) {
		writeEntityFlags(
			((CraftEntity) entity).getHandle(),
			value
		);
	}
	
	/**
	 * Converts value back to NBT and passes it to the entity's f method; both setEntityFlagValue
	 * and spawnEntity write through here.
	 */
	private void writeEntityFlags(final net.minecraft.server.v1_8_R2.Entity entity, final CompoundFlag value){
		entity.f((NBTTagCompound) toNBT(value));
	}
	
	/**
	 * Converts a tag by its NBT type id: 1 to 6 are the numeric kinds, 7 is a byte array, 8 a
	 * string, 9 a list, 10 a compound and 11 an int array. Lists and compounds recurse. Any other
	 * id, including 0, returns null, and such children are left out of the list or compound being
	 * built.
	 */
	private @Nullable Value<?> fromNBT(final NBTBase nbt){
		switch(nbt.getTypeId()){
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
			
		case 7:
			return new ByteArrayFlag(((NBTTagByteArray) nbt).c());
			
		case 8:
			return new StringFlag(((NBTTagString) nbt).a_());
		
		case 9:
			final NBTTagList list = (NBTTagList) nbt;
			final ListFlag list2 = new ListFlag(new ArrayDeque<>(list.size()));
			
			for(int i = 0; i < list.size(); i++){
				final Value v = fromNBT(list.g(i));
				if(v != null)
					list2.getValue().add(v);
			}
			
			return list2;
			
		case 10:
			final NBTTagCompound map = (NBTTagCompound) nbt;
			// Keys come from map.c() in whatever order that set yields them, and each is stored as
			// a FlagEntry in an ArrayDeque.
			final CompoundFlag map2 = new CompoundFlag(new ArrayDeque<>(map.c().size()));
			
			for(final String key:map.c()){
				final Value value = fromNBT(map.get(key));

				if(value != null)
					map2.getValue().add(new FlagEntry(key, value));
			}
			
			return map2;
			
		case 11: 
			return new IntArrayFlag(((NBTTagIntArray) nbt).c());
		}
		
		return null;
	}
	
	/**
	 * Inverse of fromNBT, chosen by value.getType(). The seven scalar kinds, both array kinds,
	 * COLLECTION as a ListFlag and COLLECTION_FLAGS as a CompoundFlag are handled; any other type
	 * gives null, which the list and compound branches skip. Callers cast a top-level result to
	 * NBTTagCompound, so they pass CompoundFlag values.
	 */
	private NBTBase toNBT(final Value<?> value){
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
			final ListFlag list = (ListFlag) value;
			final NBTTagList ret = new NBTTagList();
			
			for(Value l:list.getValue()){
				final NBTBase nbt = toNBT(l);
				
				if(nbt != null)
					ret.add(nbt);
			}
			
			return ret;

		case ARRAY_BYTE: 
			return new NBTTagByteArray(((ByteArrayFlag) value).getValue());

		case ARRAY_INTEGER: 
			return new NBTTagIntArray(((IntArrayFlag) value).getValue());

		case COLLECTION_FLAGS:
			final CompoundFlag map = (CompoundFlag) value;
			final NBTTagCompound map2 = new NBTTagCompound();
			
			for(FlagEntry entry:map.getValue()){
				final NBTBase nbt = toNBT(entry.getValue());
				
				if(nbt != null)
					map2.set(entry.getKey(), nbt);
			}
			
			return map2;
		}
		
		return null;
	}

	/**
	 * Returns null when no tile entity sits at the block position. Otherwise a fresh compound goes
	 * to the tile entity's b method and is converted with fromNBT.
	 */
	@Override
	public @Nullable CompoundFlag getLocationFlag(final Location loc) {
		final TileEntity tileEntity = ((CraftWorld)loc.getWorld()).getHandle()
			.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if(tileEntity == null)
			return null;
		
		final NBTTagCompound data = new NBTTagCompound();
		tileEntity.b(data);
		
		return (CompoundFlag) fromNBT(data);
	}

	/**
	 * Does nothing when no tile entity sits at the position; otherwise the converted flag is
	 * passed to the tile entity's a method.
	 */
	@Override
	public void setLocationFlag(final Location loc, final CompoundFlag value) {
		final TileEntity tileEntity = ((CraftWorld)loc.getWorld()).getHandle()
			.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if(tileEntity == null)
			return;
		
		tileEntity.a((NBTTagCompound) toNBT(value));
	}

	/**
	 * Returns the world's ChunkProviderServer typed as Object; setWorldHandle accepts such a value
	 * back.
	 */
	@Override
	public Object getWorldHandle(final org.bukkit.World world) {
		return ((CraftWorld) world).getHandle().chunkProviderServer;
	}

	/**
	 * handle must be a ChunkProviderServer. It is stored both in World's chunkProvider field,
	 * found by reflection, and in chunkProviderServer, so the two references to the provider stay
	 * the same.
	 */
	@Override
	public void setWorldHandle(final org.bukkit.World world, final Object handle){
		final Field field = ReflectionUtil.findField(World.class, "chunkProvider");
		
		try {
			field.set(((CraftWorld) world).getHandle(), handle);
			((CraftWorld) world).getHandle().chunkProviderServer = (ChunkProviderServer) handle;
			
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a ChunkProviderServer for the world, with null second and third constructor
	 * arguments, whose overrides load nothing. Chunk lookups return null, no mobs or map features
	 * are found, and unloadChunks returns true. The result can be installed with setWorldHandle.
	 */
	@Override
	public Object getWorldSettings(final org.bukkit.World world){
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null){
			
			@Override public net.minecraft.server.v1_8_R2.Chunk originalGetChunkAt(int i, int j){return null;}
			@Override public net.minecraft.server.v1_8_R2.Chunk loadChunk(int i, int j){return null;}
			@Override public void getChunkAt(IChunkProvider ichunkprovider, int i, int j){}
			@Override public boolean unloadChunks(){return true;}
			@Override public List<BiomeBase.BiomeMeta> getMobsFor(EnumCreatureType enumcreaturetype, BlockPosition blockposition){return new ArrayList<>(0);}

			@Override public BlockPosition findNearestMapFeature(World world, String s, BlockPosition blockposition){return null;}
			@Override public net.minecraft.server.v1_8_R2.Chunk getChunkAt(int i, int j, Runnable runnable){return null;}
		};
	}

	/**
	 * Removes the handle through its world's removeEntity; no damage is dealt.
	 */
	@Override
	public void killEntity(final Entity e) {
		((CraftWorld) e.getWorld()).getHandle().removeEntity(((CraftEntity) e).getHandle());
	}

	/**
	 * Creates the entity from type's name and loads data into it before addEntity, so it enters
	 * the world already carrying that state. Returns the entity's Bukkit view.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final CompoundFlag data) {
		final WorldServer world2 = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_8_R2.Entity entity = EntityTypes.createEntityByName(type.getName(), world2);
		
		writeEntityFlags(entity, data);
		world2.addEntity(entity);
		
		return entity.getBukkitEntity();
	}
	
	@Override
	public String getPlayerTeam(final Player player){
		// Returns the client locale string reported through the Spigot API.
		return player.spigot().getLocale();
	}

	/**
	 * The handle must be an EntityTameableAnimal. The PathfinderGoalSit held in field bm is taken
	 * out of goalSelector and replaced, at priority 2, by a subclass whose a() always returns
	 * false. bm is then pointed at the replacement, so the field and the selector hold the same
	 * goal. Any failure is printed.
	 */
	@Override
	public void hideEntity(final Entity entity) {
		final EntityTameableAnimal entity2 = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit sitPathFinder = new PathfinderGoalSit(entity2){

			@Override
			public boolean a(){
				return false;
			}
		};
		
		try {
			final Field field = ReflectionUtil.findField(EntityTameableAnimal.class, "bm");
			final PathfinderGoalSit oldPathFinder = (PathfinderGoalSit) field.get(entity2);
			
			entity2.goalSelector.a(oldPathFinder);
			entity2.goalSelector.a(2, sitPathFinder);
			
			field.set(entity2, sitPathFinder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With no profile properties, both byte arrays are empty. Otherwise the first property under
	 * any key supplies the value and the signature, turned to bytes with the platform default
	 * charset.
	 */
	@Override
	public SkinData loadPlayerData(final File pluginFolder, final Player player){
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();
		
		if(profile.getProperties().size() == 0)
			return new SkinData(pluginFolder, profile.getId(), new byte[0], new byte[0]);
		else {
			final Property texture = profile.getProperties().values().iterator().next();
			
			return new SkinData(pluginFolder, profile.getId(), texture.getValue().getBytes(), texture.getSignature().getBytes());
		}
	}

	@Override
	public void setEntityMetadata(final Entity entity, final int index, final Object value){
		((CraftEntity) entity).getHandle().getDataWatcher().a(index, value);
	}

	/**
	 * Reads PlayerChunkMap's field d by reflection as a LongHashMap and looks up this chunk's
	 * entry, whose field b holds the players on it. Returns null when no entry exists or on any
	 * exception; otherwise returns a new list.
	 */
	@Override
	public @Nullable List<Player> getPlayersInChunk(final org.bukkit.World world, final int chunkX, final int chunkZ){
		try {
			final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			final Field field = ReflectionUtil.findField(PlayerChunkMap.class, "d");
			final LongHashMap<?> map = (LongHashMap<?>) field.get(chunkMap);
			// + binds tighter than << and | binds loosest, so both coordinates are offset by
			// Integer.MAX_VALUE, Z is shifted 32 bits up and X fills the low bits. Chunk (0, 0)
			// gives 2147483647 | 2147483647 << 32, and chunkX -1 gives low bits 2147483646.
			final Object chunk = map.getEntry(((long) chunkX) + 2147483647L | ((long) chunkZ) + 2147483647L << 32);
			
			if(chunk == null)
				return null;
			
			final Field playersField = ReflectionUtil.findField(chunk.getClass(), "b");
			final List<EntityPlayer> players = (List<EntityPlayer>) playersField.get(chunk);
			final List<Player> players2 = new ArrayList<>(players.size());

			// Iterates over a copy so that changes to the chunk's own list during the conversion
			// cannot break the loop.
			for(final EntityPlayer player:new ArrayList<>(players))
				players2.add((Player) player.getBukkitEntity());
			
			return players2;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Snapshots every attribute in the player's map as name, base value and modifiers. Each
	 * modifier's operation int is turned into an Operation by ordinal, so an int beyond that
	 * enum's size throws ArrayIndexOutOfBoundsException. setHotbarFlags writes the ordinal back,
	 * so the pair round-trips.
	 */
	@Override
	public List<AttributeData> getHotbarFlags(final Player player){
		final Collection<AttributeInstance> instances = ((CraftPlayer)player).getHandle().getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(instances.size());
		
		for(AttributeInstance instance:instances){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.b(); // instance.b = base
			final Collection<AttributeModifier> inputModifiers = instance.c(); // instance.c = modifiers
			List<AttributeData.Modifier> modifiers = new ArrayList<>(inputModifiers.size());
			
			for(AttributeModifier input:inputModifiers){
				final UUID id = input.a(); // input.a = uuid
				final String label = input.b(); // input.b = name
				final double amount = input.d(); // input.d = amount
				final int value = input.c(); // input.c = operation
				
				modifiers.add(new AttributeData.Modifier(
					id, label, amount, AttributeData.Modifier.Operation.values()[value]
				));
			}
			
			list.add(new AttributeData(name, baseValue, modifiers));
		}
		
		return list;
	}

	/**
	 * Entries whose name the map does not know are skipped. For a known name the base value is
	 * set, every existing modifier is removed and the listed ones are added, so the given
	 * modifiers take the place of the old ones.
	 */
	@Override
	public void setHotbarFlags(final Player player, final List<AttributeData> list){
		final AttributeMapBase attr = ((CraftPlayer) player).getHandle().getAttributeMap();
		
		for(AttributeData data:list){
			final AttributeInstance instance = attr.a(data.getName());
			
			if(instance == null)
				continue;
			
			instance.setValue(data.getBaseValue());
			
			for(final AttributeModifier modifier:instance.c())
				instance.c(modifier); // remove
			
			for(AttributeData.Modifier data2:data.getModifiers())
				instance.b(new AttributeModifier(data2.getId(), data2.getName(), data2.getAmount(), data2.getOperation().ordinal()));
		}
	}

	@Override
	public CompoundFlag getItemFlag(final ItemStack item) {
		// Saves an NMS copy of the item into a fresh compound and converts it; createItemFromFlag
		// rebuilds an item from such a flag.
		return (CompoundFlag) fromNBT(
			CraftItemStack.asNMSCopy(item).save(new NBTTagCompound()));
	}

	@Override
	public ItemStack createItemFromFlag(final CompoundFlag flags) {
		// flags must convert to a compound. createStack reads it back into an NMS stack, which is
		// then copied into a Bukkit ItemStack.
		return CraftItemStack.asBukkitCopy(
			net.minecraft.server.v1_8_R2.ItemStack.createStack((NBTTagCompound) toNBT(flags))
		);
	}
	
	@Override
	public CompoundFlag getPlayerFlag(final Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound data = new NBTTagCompound();
		
		entity.abilities.a(data);
		
		// The compound filled by abilities.a holds its values under the key abilities, so only
		// that inner compound is returned.
		return ((CompoundFlag) fromNBT(data)).get("abilities").cast(CompoundFlag.class);
	}
	
	@Override
	public void setPlayerFlag(final Player player, final CompoundFlag flag){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound data = new NBTTagCompound();
		
		// flag is wrapped under the same abilities key that getPlayerFlag unwraps and read in
		// through abilities.b. updateAbilities follows so that the change reaches the client.
		data.set("abilities", toNBT(flag));
		entity.abilities.b(data);
		entity.updateAbilities();
	}
	
	@Override
	public void cleanWorld(final org.bukkit.World world){
		try {
			// Finds the world's folder through the provider's chunkLoader and that loader's field
			// e, then runs closeRegionFile on each file in its region subfolder. A world without a
			// region folder is left alone, and reflection failures are printed.
			final ChunkProviderServer cps = ((CraftWorld) world).getHandle().chunkProviderServer;
			final Field chunkLoader = ReflectionUtil.findField(ChunkProviderServer.class, "chunkLoader");
			final IChunkLoader _chunkLoader = (IChunkLoader) chunkLoader.get(cps);
			
			final Field chunkDirField = ReflectionUtil.findField(_chunkLoader.getClass(), "e");
			final File chunkDir = (File) chunkDirField.get(_chunkLoader);
			
			final File regionDir = new File(chunkDir, "region");
			
			if(!regionDir.exists())
				return;
			
			// Every region file of the world is dropped from the cache and closed.
			for(File regionFile:regionDir.listFiles())
				closeRegionFile(regionFile);
			
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getPlayerDisplayName(final Player player){
		return ((CraftPlayer) player).getHandle().combatTracker.b().c();
	}
	
	@Override
	public void refreshInventory(final Player player){
		// Takes the player out of the PlayerChunkMap of the world returned by u() and adds it back
		// at once. The removal comes first, so the add starts from a player the map no longer
		// tracks.
		final PlayerChunkMap map = ((CraftPlayer) player).getHandle().u().getPlayerChunkMap();
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		
		map.removePlayer(entity);
		map.addPlayer(entity);
	}

	@Override
	public void loadChunkArea(final org.bukkit.World world, final int x, final int z){
		((CraftWorld) world).getHandle().getChunkAt(x, z)
			.initLighting();
	}

	/**
	 * Scans the (2 * viewDistance + 1) by (2 * viewDistance + 1) chunks centred on the player's
	 * chunk; viewDistance 10 gives 21 by 21, or 441 lookups. A chunk packet goes out only for
	 * chunks whose PlayerChunkMap entry lists this player. Any exception stops the scan and is
	 * printed.
	 */
	@Override
	public void clearPlayerEffects(final Player player) {
		final WorldServer _world = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer _player = ((CraftPlayer) player).getHandle();
		final int radius = _world.spigotConfig.viewDistance;
		final PlayerChunkMap map = _world.getPlayerChunkMap();
		final int plX = player.getLocation().getBlockX() >> 4;
		final int plZ = player.getLocation().getBlockZ() >> 4;
		
		// resend every chunk within view distance that the player is watching
	      try {
			for(int checkX = -(radius); checkX <= radius; checkX++){
				
				for(int checkZ = -(radius); checkZ <= radius; checkZ++){
					
					int chunkX = checkX+plX;
					int chunkZ = checkZ+plZ;
					
					final Field field = ReflectionUtil.findField(PlayerChunkMap.class, "d");
					final LongHashMap<?> lhmap = (LongHashMap<?>) field.get(map);
					// Uses the same key packing as getPlayersInChunk; chunks with no entry in the
					// map are skipped.
					final Object chunk = lhmap.getEntry(((long) chunkX) + 2147483647L | ((long) chunkZ) + 2147483647L << 32);
					
					if(chunk != null){
						
						final Field playersField = ReflectionUtil.findField(chunk.getClass(), "b");
						final List<EntityPlayer> players = (List<EntityPlayer>) playersField.get(chunk);
						
						if(players.contains(_player))
							_player.playerConnection.sendPacket(
								new PacketPlayOutMapChunk(_world.getChunkAt(chunkX, chunkZ), true, 0)
							);
					}
					
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Only an ender chest tile entity at the position is touched, through its b method; an empty
	 * position or any other kind of tile entity does nothing.
	 */
	@Override
	public void setBlockRegion(final org.bukkit.World world, final int x, final int y, final int z) {
		final TileEntity entity = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		if(entity == null)
			return;
		
		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).b();
	}

	/**
	 * Same checks as setBlockRegion, but calls the ender chest's d method.
	 */
	@Override
	public void clearBlockRegion(final org.bukkit.World world, final int x, final int y, final int z) {
		final TileEntity entity = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		if(entity == null)
			return;
		
		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).d();
	}

	/**
	 * handle must be an NMS EntityHuman, or the cast throws ClassCastException.
	 */
	@Override
	public void releaseHandle(final Object handle){
		((EntityHuman) handle).getDataWatcher()
			.watch(10, (byte)127); // skin customization
	}
	
	/**
	 * Stores value in the meta's unhandled-tag map, inside the compound under getTagKey(), and
	 * creates that compound on first use; other keys already in it are kept. Failures are printed
	 * and leave the meta unchanged.
	 */
	@Override
	public void setMetaValue(final ItemMeta meta, final String key, final Value<?> value){
		try {
			final Map<String, NBTBase> map = getNBTTagMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) map.computeIfAbsent(getTagKey(), k -> new NBTTagCompound());
			
			compound.set(key, toNBT(value));
			
		} catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the compound under getTagKey() is missing, when the key inside it is
	 * missing, or when reading fails. Otherwise the stored tag is converted back through fromNBT.
	 */
	@Override
	public Value<?> getMetaValue(final ItemMeta meta, final String key){
		try {
			final Map<String, NBTBase> map = getNBTTagMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) map.get(getTagKey());
			
			if(compound == null)
				return null;
			
			final NBTBase nbt = compound.get(key);
			
			if(nbt == null)
				return null;
			
			return fromNBT(nbt);
			
		} catch(final Exception e){
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Reads the meta's unhandled-tag map through the reflective field held by NMSClass. Field.get
	 * returns the map object itself, so writes to it go straight into the meta.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNBTTagMap(final ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	/**
	 * source must have an EntityLiving handle; receive is called on it with the target's handle
	 * and damage.
	 */
	@Override
	public void setLeashTarget(final Entity source, final Entity target, final int damage){
		((EntityLiving) ((CraftEntity) source).getHandle()).receive(((CraftEntity) target).getHandle(), damage);
	}
	
	/**
	 * chunkX and chunkZ are chunk coordinates, and y is a section index rather than a block
	 * height: block y 70 is section 4. A missing section returns true, and an existing one returns
	 * its a(). A y outside the section array throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public boolean isProtectedBlock(final org.bukkit.World world, final int chunkX, final int chunkZ, int y){
		final ChunkSection section = 
			((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ)
				.getSections()[y];
		
		return section != null ? section.a() : true;
	}
	
	/**
	 * Parses rawNBT as Mojangson text and sets it as the whole tag of an NMS copy, replacing any
	 * earlier tag; the passed stack is not changed. A parse error is rethrown as
	 * InvalidParameterException with the parser's message.
	 */
	@Override
	public ItemStack setItemTag(final ItemStack itemStack, final String rawNBT){
		
		try{
			final net.minecraft.server.v1_8_R2.ItemStack nmsStack =
					CraftItemStack.asNMSCopy(itemStack);
				
			final NBTTagCompound nbtTag =
					MojangsonParser.parse(rawNBT);
				
			nmsStack.setTag(nbtTag);
			
			return CraftItemStack.asCraftMirror(nmsStack);
			
		}catch(final MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public String getItemTag(final ItemStack itemStack){
		final net.minecraft.server.v1_8_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(itemStack);
		
		// Returns the tag's toString form, or null when the copy or its tag is null.
		return (nmsStack != null && nmsStack.getTag() != null) ? nmsStack.getTag().toString() : null;
	}

	/**
	 * entity must be a fireball. The velocity is scaled by 10 and then divided by its own length,
	 * so the 10 cancels and only the direction remains; each part is then set to 0.1 of that unit
	 * vector. Example: (3, 0, 4) becomes (30, 0, 40) with length 50, giving dirX 0.06, dirY 0 and
	 * dirZ 0.08. A zero vector gives length 0 and NaN parts.
	 */
	@Override
	public void pushEntity(final Entity entity, final Vector velocity){
		final EntityFireball ball = ((CraftFireball) entity).getHandle();
		final double vX = velocity.getX() * 10, vY = velocity.getY() * 10, vZ = velocity.getZ() * 10;
		final double len = Math.sqrt(vX * vX + vY * vY + vZ * vZ);
		
		ball.dirX = vX / len * 0.1;
		ball.dirY = vY / len * 0.1;
		ball.dirZ = vZ / len * 0.1;
	}
	
	/**
	 * Returns the value and signature of the first textures property on the player's profile, or
	 * null when the profile has none.
	 */
	@Override
	public @Nullable String[] getPlayerSignLines(final Player player){
		final Optional<Property> property = ((CraftPlayer) player).getHandle().getProfile().getProperties()
			.get("textures")
			.stream()
			.findFirst();
		
		if(!property.isPresent())
			return null;
		
		return new String[]{property.get().getValue(), property.get().getSignature()};
	}
}
