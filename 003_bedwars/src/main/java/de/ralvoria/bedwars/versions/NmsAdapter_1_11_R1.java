/*
 * Adapts the plugin's version-neutral server operations to the v1_11_R1 server internals. Most
 * overrides unwrap Bukkit objects to their CraftBukkit handles, then call server methods, build
 * packets by hand, or set named fields by reflection. The private pair toFlag and toNbt convert
 * recursively between NBT tags and the plugin's flag values. Entity, tile-entity, item,
 * player-ability, item-meta and spawn calls all go through this pair, so reads and writes share
 * one mapping. closeRegionFile serves both refreshChunk and cleanWorld. The class holds no state
 * between calls beyond the TEXTURES_KEY constant.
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

import it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_11_R1.AttributeInstance;
import net.minecraft.server.v1_11_R1.AttributeMapBase;
import net.minecraft.server.v1_11_R1.AttributeModifier;
import net.minecraft.server.v1_11_R1.Block;
import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.Blocks;
import net.minecraft.server.v1_11_R1.ChatComponentText;
import net.minecraft.server.v1_11_R1.ChatMessage;
import net.minecraft.server.v1_11_R1.Chunk;
import net.minecraft.server.v1_11_R1.ChunkProviderServer;
import net.minecraft.server.v1_11_R1.ChunkSection;
import net.minecraft.server.v1_11_R1.ContainerAnvil;
import net.minecraft.server.v1_11_R1.ContainerMerchant;
import net.minecraft.server.v1_11_R1.DamageSource;
import net.minecraft.server.v1_11_R1.DataWatcherObject;
import net.minecraft.server.v1_11_R1.DedicatedServer;
import net.minecraft.server.v1_11_R1.EntityFireball;
import net.minecraft.server.v1_11_R1.EntityHuman;
import net.minecraft.server.v1_11_R1.EntityInsentient;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EntityPlayer;
import net.minecraft.server.v1_11_R1.EntityTameableAnimal;
import net.minecraft.server.v1_11_R1.EntityTypes;
import net.minecraft.server.v1_11_R1.EnumGamemode;
import net.minecraft.server.v1_11_R1.GenericAttributes;
import net.minecraft.server.v1_11_R1.IChatBaseComponent;
import net.minecraft.server.v1_11_R1.IChunkLoader;
import net.minecraft.server.v1_11_R1.IMerchant;
import net.minecraft.server.v1_11_R1.InventoryMerchant;
import net.minecraft.server.v1_11_R1.MerchantRecipe;
import net.minecraft.server.v1_11_R1.MerchantRecipeList;
import net.minecraft.server.v1_11_R1.MinecraftKey;
import net.minecraft.server.v1_11_R1.MinecraftServer;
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
import net.minecraft.server.v1_11_R1.Packet;
import net.minecraft.server.v1_11_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_11_R1.PacketPlayOutChat;
import net.minecraft.server.v1_11_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_11_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_11_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_11_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_11_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_11_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_11_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_11_R1.PathEntity;
import net.minecraft.server.v1_11_R1.PathfinderGoalSit;
import net.minecraft.server.v1_11_R1.PlayerChunk;
import net.minecraft.server.v1_11_R1.PlayerChunkMap;
import net.minecraft.server.v1_11_R1.PlayerConnection;
import net.minecraft.server.v1_11_R1.RegionFile;
import net.minecraft.server.v1_11_R1.RegionFileCache;
import net.minecraft.server.v1_11_R1.ScoreboardTeam;
import net.minecraft.server.v1_11_R1.TileEntity;
import net.minecraft.server.v1_11_R1.TileEntityEnderChest;
import net.minecraft.server.v1_11_R1.TileEntitySkull;
import net.minecraft.server.v1_11_R1.World;
import net.minecraft.server.v1_11_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_11_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_11_R1.CraftServer;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Nearly every method casts its Bukkit arguments to CraftBukkit v1_11_R1 types, so the objects
 * passed in must come from a server of that exact build; anything else fails with
 * ClassCastException.
 */
@SuppressWarnings("unchecked")
public class NmsAdapter_1_11_R1 extends NmsAdapter3 {
	/**
	 * Property key under which skull, skull-meta and sign-line methods store and look up texture
	 * data; readers take only the first property under it.
	 */
	private final static String TEXTURES_KEY = "textures";

	/**
	 * Read-modify-write: a fresh compound is filled through the entity's c, one integer key is set
	 * to 1 for true or 0 for false, and the whole compound is handed to f, so every other key goes
	 * back exactly as c produced it.
	 */
	public void setEntityNbtFlag(Entity bukkitEntity, String flag, boolean value){
		net.minecraft.server.v1_11_R1.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
		NBTTagCompound tag = new NBTTagCompound();

		entity.c(tag);

		tag.setInt(flag, value ? 1 : 0);
		
		entity.f(tag);
	}

	/**
	 * Builds a PERFORM_RESPAWN client-command packet on the server side and hands it to the
	 * player's own connection, so no packet travels to or from the client.
	 */
	@Override
	public void resetPlayer(Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(
				new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * Sets the FOLLOW_RANGE base value; the handle must be an EntityInsentient, so a player or
	 * other non-mob entity fails the cast.
	 */
	@Override
	public void setEntityInt(Entity bukkitEntity, int value){
		((EntityInsentient) ((CraftEntity) bukkitEntity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	/**
	 * Same cast rule as setEntityInt, but writes the MOVEMENT_SPEED base value.
	 */
	@Override
	public void setEntityDouble(Entity bukkitEntity, double value){
		((EntityInsentient) ((CraftEntity) bukkitEntity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
	}

	/**
	 * Steers through the mob's navigation instead of moving it: a null target hands a null
	 * PathEntity to the navigation, otherwise a path to the target's exact coordinates is computed
	 * and then passed back with 1.0 as the second argument.
	 */
	@Override
	public void teleportEntity(Entity bukkitEntity, Location to){
		EntityInsentient entity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();

		if(to == null)
			entity.getNavigation().a((PathEntity) null, 1D);
		else {
			PathEntity nmsPath = entity.getNavigation().a(
					to.getX(),
					to.getY(),
					to.getZ());
			
			entity.getNavigation().a(nmsPath, 1.0D);
		}
	}

	@Override
	public ItemStack setUnbreakable(ItemStack item, boolean b){
		// Cloning first leaves the caller's stack and its meta untouched.
		item = item.clone();

		ItemMeta meta = item.getItemMeta();

		// True adds Unbreaking level 1 with the level check bypassed and hides enchantment lines.
		// False removes both, including an Unbreaking or HIDE_ENCHANTS the item already had for
		// another reason.
		if(b){
			meta.addEnchant(Enchantment.DURABILITY, 1, true);
			meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		} else {
			meta.removeEnchant(Enchantment.DURABILITY);
			meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		item.setItemMeta(meta);

		return item;
	}
	
	@Override
	public ItemStack removeAttributes(ItemStack stack){
		// Null and book-and-quill stacks come back as the same instance, unmodified.
		if(stack == null)
			return stack;
		else if(stack.getType() == Material.BOOK_AND_QUILL)
			return stack;

		net.minecraft.server.v1_11_R1.ItemStack is = CraftItemStack.asNMSCopy(stack.clone());
		// Reusing the existing tag keeps the stack's name, lore and other NBT intact.
		NBTTagCompound tag = !is.hasTag() ? new NBTTagCompound() : is.getTag();

		// An empty list overwrites any AttributeModifiers entry already in the tag.
		tag.set("AttributeModifiers", new NBTTagList());

		is.setTag(tag);

		// asCraftMirror wraps the NMS copy directly instead of copying it a second time.
		return CraftItemStack.asCraftMirror(is);
	}
	
	@Override
	public ItemStack setSpawnEggType(ItemStack is, EntityType type){
		// asNMSCopy gives a separate stack, so the input is never modified and the result is a
		// fresh Bukkit copy.
		net.minecraft.server.v1_11_R1.ItemStack nmsis = CraftItemStack.asNMSCopy(is);
		NBTTagCompound c = nmsis.getTag();
		
		if(c == null)
			c = new NBTTagCompound();

		NBTTagCompound ec = new NBTTagCompound();

		// The id is the enum name with only the first letter upper-case: ZOMBIE becomes "Zombie",
		// PIG_ZOMBIE becomes "Pig_zombie".
		ec.setString("id", type.name().charAt(0) + type.name().toLowerCase().substring(1));

		// Replaces any existing EntityTag as a whole, dropping whatever else it held.
		c.set("EntityTag", ec);

		nmsis.setTag(c);

		return CraftItemStack.asBukkitCopy(nmsis);
	}
	
	@Override
	public EntityType getSpawnEggType(ItemStack is){
		// Returns null when the stack has no tag or no EntityTag entry.
		NBTTagCompound c = CraftItemStack.asNMSCopy(is).getTag();

		if(c == null)
			return null;

		else if(c.get("EntityTag") == null)
			return null;

		// Assumes EntityTag is a compound; another tag type would fail this cast.
		NBTTagCompound ec = (NBTTagCompound) c.get("EntityTag");
		String s = ec.getString("id");

		if(s == null)
			return null;

		// Namespaced ids are reduced before matching: "minecraft:zombie" becomes "zombie" and then
		// matches ZOMBIE.
		s = s.replace("minecraft:", "");

		return findEntityType(s);
	}
	
	/**
	 * Linear scan of all EntityType constants, comparing enum names case-insensitively; null input
	 * or no match yields null.
	 */
	private EntityType findEntityType(String s){
        if(s == null)
        		return null;

        for (EntityType et : EntityType.values()) {
            if (et.name().equalsIgnoreCase(s))
                return et;
        }

        return null;
    }
	
	/**
	 * Only this player's client receives the time. The first field is the player's current time,
	 * the second is the given ticks; the world's own time is not changed.
	 */
	@Override
	public void sendTime(Player player, long ticks){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
				new PacketPlayOutUpdateTime(player.getPlayerTime(), ticks, false));
	}
	
	/**
	 * Both numbers go unchanged into a game-state-change packet, so their meaning is set entirely
	 * by the caller.
	 */
	@Override
	public void playSound(Player player, int playNumber, float value){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
				new PacketPlayOutGameStateChange(playNumber, value));
	}

	@Override
	public void sendTeamMessage(List<Player> senders, List<Player> receivers, ChatColor team){
		// sendColoredMessage runs first, so receivers get its packet for the same team name before
		// this one.
		sendColoredMessage(receivers, team);

		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// Each field is looked up again on every call. Fields a, c, h and i get the team name, the
		// color's string form, the senders' names with color codes stripped, and 0.
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(team));
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c"), packet, team.toString());
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatUtil.stripChatColors(EntityUtil.getNames(senders)));
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		// One packet instance is built and sent to every receiver.
		for(Player player:receivers)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void sendColoredMessage(List<Player> receivers, ChatColor team){
		// Only a and i are set here, with i set to 1; the packet's other fields keep their
		// constructor values.
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(team));
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player player:receivers)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Despite the name, this damages the entity by actualDamage, using a player-attack source
	 * attributed to the given player.
	 */
	@Override
	public void playSoundFor(Entity entity, Player damaged, float actualDamage){
		((CraftEntity) entity).getHandle().damageEntity(
				DamageSource.playerAttack(((CraftPlayer) damaged).getHandle()),
				actualDamage);
	}

	/**
	 * Damage is applied with the generic STUCK source, so no attacker is credited.
	 */
	@Override
	public void damageEntity(Entity entity, float actualDamage){
		((CraftEntity) entity).getHandle().damageEntity(
				DamageSource.STUCK,
				actualDamage);
	}
	
	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}

	@Override
	public void setBlockAt(Location location, Material type, byte subType){
		// Writes straight into the chunk's section storage. Nothing here notifies neighbours,
		// recomputes light or sends packets; sendChunkTo can push the result to clients.
		net.minecraft.server.v1_11_R1.World world = ((CraftWorld) location.getWorld()).getHandle();
		// Resolves the server block through the material's legacy numeric id.
		Block block = Block.getById(type.getId());
		int tilePositionX = location.getBlockX();
		int tilePositionY = location.getBlockY();
		int tilePositionZ = location.getBlockZ();
		// Arithmetic shifts give floor division, so negatives work: x = -1 gives chunk -1 and
		// local 15; x = 37 gives chunk 2 and local 5.
		Chunk chunk = world.getChunkAt(tilePositionX >> 4, tilePositionZ >> 4);
		// With y = 70 the section index is 70 >> 4 = 4 and the local y is 70 & 15 = 6.
		ChunkSection chunkSection = chunk.getSections()[tilePositionY >> 4];
		
		// Empty sections are null in the array, so one is created on demand with base y = index <<
		// 4, which is 64 for index 4.
		if(chunkSection == null){
			chunkSection = new ChunkSection(tilePositionY >> 4 << 4, world.worldProvider.m());
			chunk.getSections()[tilePositionY >> 4] = chunkSection;
		}

		// subType selects the legacy data variant of the block, passed to fromLegacyData.
		chunkSection.setType(tilePositionX & 15, tilePositionY & 15, tilePositionZ & 15, block.fromLegacyData(subType));

		// Drops any tile entity at that position so no stale container or sign data stays attached
		// to the new block.
		chunk.getTileEntities().remove(new BlockPosition(tilePositionX, tilePositionY, tilePositionZ));
	}
	
	@Override
    public void sendChunkTo(org.bukkit.Chunk chunk, Player... players){
        // One map-chunk packet is built and the same instance is sent to every listed player.
        Chunk cws = ((CraftChunk) chunk).getHandle();
        PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(cws, 65535);
        for(Player p:players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends a game-state-change packet with reason 3 and the level widened to float.
	 */
	@Override
	public void setLevel(Player player, int level){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
				new PacketPlayOutGameStateChange(3, level));
	}

	@Override
	public void showPlayersWithin(Player player, List<Player> showTo, int gameModeId){
		EntityPlayer ep = ((CraftPlayer) player).getHandle();
		// The packet is built from the player's real state; reflection below then rewrites only
		// the copy inside the packet, not the player.
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, ep);
		
		try{
			Field dataField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			dataField.setAccessible(true);

			// The list field b holds one entry per player passed to the constructor, so index 0 is
			// this player's entry. Its c field is then set to the requested game mode.
			Object data = ((List<?>) dataField.get(packet)).get(0);
			Field gameModeField = data.getClass().getDeclaredField("c");

			gameModeField.setAccessible(true);
			gameModeField.set(data, EnumGamemode.getById(gameModeId));
		} catch(Exception e){
			e.printStackTrace();
		}

		for(Player p:showTo)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void applyFlagTo(VillagerMerchant flag, Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		// The recipe list and map are captured by the anonymous merchant below and live as long as
		// the trade window does.
		final MerchantRecipeList recipeList = new MerchantRecipeList();

		// A LinkedHashMap keeps the offers' order when its keys fill recipeList, and later maps a
		// recipe back to its Trade.
		final Map<MerchantRecipe, Trade> map = new LinkedHashMap<>();

		for(Trade t:flag.getOffers()){
			// Each Trade must provide at least two ingredients. Every recipe starts at 0 uses and
			// is capped at the trade's max uses.
			map.put(new MerchantRecipe(
					CraftItemStack.asNMSCopy(t.getIngredients()[0]),
					CraftItemStack.asNMSCopy(t.getIngredients()[1]),
					CraftItemStack.asNMSCopy(t.getResult()),
					0, t.getMaxUses()), t);
		}

		recipeList.addAll(map.keySet());

		// The merchant is bound to this player only: getTrader returns the player, and
		// setTradingPlayer ignores its argument.
		entity.openTrade(new IMerchant(){
			public void setTradingPlayer(EntityHuman entityhuman){
				return;
			}

			public EntityHuman getTrader(){
				return entity;
			}

			public MerchantRecipeList getOffers(EntityHuman entityhuman){
				return recipeList;
			}

			// Looks up the Trade for the recipe currently selected in the open merchant inventory
			// and runs its buy listener if one is set; recipes not in the map are ignored.
			public void a(MerchantRecipe merchantrecipe){
				InventoryMerchant inventory = merchantInventory();
				
				Trade trade = map.get(inventory.getRecipe());

				if(trade == null)
					return;
				else if(trade.getBuyListener() != null)
					trade.getBuyListener().run();
			}

			// When slot 2 holds an item and the selected recipe maps to a Trade, slot 2 is
			// replaced by a copy of the trade's actual result.
			public void a(net.minecraft.server.v1_11_R1.ItemStack itemstack){
				InventoryMerchant inventory = merchantInventory();
				
				if(inventory.getItem(2) == null)
					return;

				Trade trade = map.get(inventory.getRecipe());

				if(trade == null)
					return;

				inventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
			}

			// The window title comes from the flag's title passed through
			// ScoreboardTeam.getPlayerDisplayName with a null team.
			public IChatBaseComponent getScoreboardDisplayName(){
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, flag.getTitle()));
			}

			public World t_(){
				return entity.world;
			}

			public BlockPosition u_(){
				 return entity.bedPosition;
			}

			// Requires the player's active container to be a ContainerMerchant; any other open
			// container fails the cast.
			private InventoryMerchant merchantInventory(){
				return ((ContainerMerchant) entity.activeContainer).e();
			}
		});
	}

	@Override
	public Inventory createAnvilInventory(AnvilGUI inv, Player player){
		EntityPlayer entity = ((CraftPlayer) player).getHandle();

		// The override makes a return true for any human, and the container is given block
		// position 0,0,0.
		ContainerAnvil anvil = new ContainerAnvil(entity.inventory, entity.world, new BlockPosition(0, 0, 0), entity){
			public boolean a(EntityHuman human){
				return true;
			}
		};

		Inventory bukkit = anvil.getBukkitView().getTopInventory();
		ItemStack item = new ItemStack(Material.PAPER);

		// Slot 0 gets paper named with the GUI's default message.
		bukkit.setItem(0, ItemUtil.withDisplayName(item, inv.getDefaultMessage()));

		// The same counter value goes into the open-window packet and the container's windowId, so
		// client actions for that window reach this container.
		int containerCounter = entity.nextContainerCounter();
		
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
				containerCounter,
				"minecraft:anvil",
				new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

		entity.playerConnection.sendPacket(packet);
		// The player becomes a slot listener of the new container only after it is set as the
		// active container.
		entity.activeContainer = anvil;
		entity.activeContainer.windowId = containerCounter;
		entity.activeContainer.addSlotListener(entity);

		return bukkit;
	}
	
	@Override
	public void sendTitle(String title, String subtitle, Player player, int ticksP, int ticksI, int ticksO) {
		// When ConfigValue.title_inchat is set, the title and subtitle are sent as plain chat
		// lines instead of title packets.
		if(!ConfigValue.title_inchat){
			PlayerConnection pc = ((CraftPlayer) player).getHandle().playerConnection;
			
			// The times packet takes fade-in, stay and fade-out in that order, so ticksI, ticksP
			// and ticksO fill those slots.
			pc.sendPacket(new PacketPlayOutTitle(
					ticksI,
					ticksP,
					ticksO));
			
			// The subtitle goes out before the title, so it is already in place when the title
			// action displays.
			pc.sendPacket(new PacketPlayOutTitle(
					PacketPlayOutTitle.EnumTitleAction.SUBTITLE,
					IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + subtitle + "\"}")));
			
			pc.sendPacket(new PacketPlayOutTitle(
					PacketPlayOutTitle.EnumTitleAction.TITLE,
					IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + title + "\"}")));
		} else {
			player.sendMessage(title);
			
			// An empty subtitle sends no second chat line.
			if(!subtitle.equals(""))
				player.sendMessage(subtitle);
		}
	}
	
	@Override
	public String translateColor(String color){
		// Returns the server.properties value for the given key, or null when it is absent; the
		// cast requires a dedicated server.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(color);
	}
	
	@Override
	public void setEntityFlag(Entity bukkitEntity, boolean value){
		((CraftEntity) bukkitEntity).getHandle().b(value);
	}
	
	@Override
	public void moveEntity(Entity entity, Location to){
		// Players take a separate branch through their connection or the player list; other
		// entities have their position set directly.
		if(!(entity instanceof CraftPlayer)){
			net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
			
			// When the target is in another world, the entity first goes through teleportTo;
			// setLocation then applies the exact coordinates and rotation.
			if(!to.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(to, false);

			nmsEntity.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
		} else {
			EntityPlayer player = ((CraftPlayer) entity).getHandle();
			
			if(entity.getWorld().equals(to.getWorld()))
				player.playerConnection.teleport(to);
			else {
				CraftServer server = (CraftServer) Bukkit.getServer();
				WorldServer toWorld = ((CraftWorld) to.getWorld()).getHandle();
				
				// Moving a player to another world goes through the server's player list, using
				// the target world's dimension.
				server.getHandle().moveToWorld(player, toWorld.dimension, true, to, true);
			}
		}
	}
	
	@Override
	public void sendActionBar(Player player, String message){
		// The message is placed raw inside a JSON text component and sent as a chat packet with
		// type byte 2.
		IChatBaseComponent icbc = IChatBaseComponent.ChatSerializer.a(
				"{\"text\": \"" + message + "\"}");

		PacketPlayOutChat ppoc = new PacketPlayOutChat(icbc, (byte) 2);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(ppoc);
	}

	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void hidePlayers(List<Player> hide, List<Player> showTo){
		// Builds one REMOVE_PLAYER info packet covering every hidden player and sends it to each
		// viewer in showTo.
		List<EntityPlayer> players = new ArrayList<>();

		for(Player p:hide)
			players.add(((CraftPlayer) p).getHandle());

		PacketPlayOutPlayerInfo ppopi = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, players);

		for(Player p:showTo)
			sendPacket(p, ppopi);
	}

	@Override
	public void showPlayers(List<Player> players, List<Player> showTo){
		// Mirror of hidePlayers: one ADD_PLAYER info packet listing all players, sent to each
		// viewer.
		List<EntityPlayer> l = new ArrayList<>();

		for(Player p:players)
			l.add(((CraftPlayer) p).getHandle());

		PacketPlayOutPlayerInfo ppopi = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, l);

		for(Player p:showTo)
			sendPacket(p, ppopi);
	}

	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk chunk){
		// Synchronized on the adapter instance, so concurrent refreshes of any chunks run one at a
		// time.
		int x = chunk.getX(), z = chunk.getZ();
		WorldServer world = ((CraftWorld) chunk.getWorld()).getHandle();
		net.minecraft.server.v1_11_R1.Chunk c = world.getChunkAt(x, z);
		// Each region file covers 32 by 32 chunks, so chunk (-1, 40) lives in r.-1.1.mca.
		File file = new File(new File(chunk.getWorld().getWorldFolder(), "region"), "r." + (x >> 5) + "." + (z >> 5) + ".mca");

		// The cached region file is closed before the chunk is dropped from the provider.
		closeRegionFile(file);

		c.removeEntities();

		// The loop walks a copy of the chunk map, because entries are removed from the live map
		// inside it.
		for(Iterator<Map.Entry<Long, net.minecraft.server.v1_11_R1.Chunk>> it = new Long2ObjectArrayMap<>(world.getChunkProviderServer().chunks).entrySet().iterator(); it.hasNext();){
			Map.Entry<Long, net.minecraft.server.v1_11_R1.Chunk> entry = it.next();
			
			// Every key holding this chunk is removed from both the loaded map and the unload
			// queue.
			if(world.getChunkProviderServer().chunks.get(entry.getKey()).equals(c)){
				world.getChunkProviderServer().chunks.remove(entry.getKey());
				world.getChunkProviderServer().unloadQueue.remove(entry.getKey());
			}
		}
	}
	
	/**
	 * Removes the cached RegionFile for this path from RegionFileCache.a and calls its c; a path
	 * with no cached entry is ignored, and an IOException is only printed.
	 */
	private void closeRegionFile(File file){
		RegionFile regionFile = RegionFileCache.a.remove(file);

		if(regionFile == null)
			return;

		try{
			regionFile.c();
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setSkullOwner(Skull skull, String textures){
		org.bukkit.block.Block block = skull.getBlock();
		// Assumes a skull tile entity exists at the block; any other tile type fails the cast.
		TileEntitySkull tileEntity = ((TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ())));
		// A random UUID and null name give a profile that carries only the texture property.
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put(TEXTURES_KEY, new Property(TEXTURES_KEY, textures));
		
		tileEntity.setGameProfile(profile);

		// update(true) forces the block state to be written back even if its type has changed.
		skull.getBlock().getState().update(true);
	}

	@Override
	@Nullable
	public String getSkullOwner(Skull skull){
		org.bukkit.block.Block block = skull.getBlock();
		TileEntitySkull tileEntity = ((TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ())));
		
		// A skull with no profile, or a profile without a textures property, yields null.
		GameProfile profile = tileEntity.getGameProfile();

		if(profile == null)
			return null;

		Collection<Property> property = profile.getProperties().get(TEXTURES_KEY);

		if(property.size() >= 1)
			return property.iterator().next().getValue();
		else
			return null;
	}

	@Override
	public void setSkullMetaOwner(SkullMeta meta, String textures){
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put(TEXTURES_KEY, new Property(TEXTURES_KEY, textures));
		
		try{
			// getDeclaredField searches only the meta's runtime class, not its superclasses; if
			// the field is missing there, the trace is printed and the meta is left unchanged.
			Field profileField = meta.getClass().getDeclaredField("profile");
			
			profileField.setAccessible(true);
			profileField.set(meta, profile);
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaOwner(SkullMeta meta){
		try{
			Field profileField = meta.getClass().getDeclaredField("profile");
			
			profileField.setAccessible(true);

			// A meta with no profile returns null.
			GameProfile profile = (GameProfile) profileField.get(meta);

			if(profile == null)
				return null;

			Collection<Property> property = profile.getProperties().get(TEXTURES_KEY);
			
			if(property.size() >= 1)
				return property.iterator().next().getValue();
			else
				return null;
			
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		// Reached only when reflection fails; the trace has already been printed.
		return null;
	}

	@Override
	public void applyWorldRules(org.bukkit.World world){
		ChunkProviderServer provider = ((CraftWorld) world).getHandle().getChunkProviderServer();

		synchronized(provider.chunks){
			for(Iterator<net.minecraft.server.v1_11_R1.Chunk> it = provider.chunks.values().iterator(); it.hasNext();){
				net.minecraft.server.v1_11_R1.Chunk chunk = it.next();
				
				chunk.removeEntities();
			}
		}

		synchronized(provider.chunks){
			provider.chunks.clear();
		}

		synchronized (provider.unloadQueue){
			provider.unloadQueue.clear();
		}
	}

	@Override
	public void setWorldFlag(org.bukkit.World world, boolean value){
		WorldServer wworld = ((CraftWorld) world).getHandle();
		
		try{
			// getField sees only public fields, including inherited ones; a missing field prints a
			// trace and changes nothing.
			ReflectionUtil.setField(wworld.getClass().getField("isClientSide"), wworld, value);
		} catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setWorldRule(org.bukkit.World world, boolean value){
		WorldServer wworld = ((CraftWorld) world).getHandle();
		
		try{
			// Same reflection pattern as setWorldFlag, applied to the world's captureBlockStates
			// field.
			ReflectionUtil.setField(wworld.getClass().getField("captureBlockStates"), wworld, value);
		} catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override @Deprecated
	public boolean isModernVersion(){
		// This adapter always reports a non-modern server.
		return false;
	}

	@Override
	public CompoundFlag getEntityFlag(Entity entity){
		// The entity fills a fresh compound through e; the result always converts to a
		// CompoundFlag.
		NBTBase nbt = new NBTTagCompound();
		
		((CraftEntity) entity).getHandle().e((NBTTagCompound) nbt);
		
		return (CompoundFlag) toFlag(nbt);
	}

	@Override
	public void setEntityFlagValue(Entity entity, CompoundFlag flag){
		writeEntityFlags(((CraftEntity) entity).getHandle(), flag);
	}

	/**
	 * Converts the flag tree to a compound and passes it to the entity's f; used by
	 * setEntityFlagValue and by spawnEntity before the entity joins the world.
	 */
	private void writeEntityFlags(net.minecraft.server.v1_11_R1.Entity entity, CompoundFlag flag){
		entity.f((NBTTagCompound) toNbt(flag));
	}

	/**
	 * Maps an NBT tag to a flag by its type id, casting to the tag class matching each case.
	 * Unknown ids, such as 0, return null, and parents skip null children, so unsupported tags
	 * vanish instead of failing.
	 */
	private Value toFlag(NBTBase src){
		switch(src.getTypeId()){
			case 1:
				return new ByteFlag(((NBTTagByte) src).g());

			case 2:
				return new ShortFlag(((NBTTagShort) src).f());

			case 3:
				return new IntFlag(((NBTTagInt) src).e());

			case 4:
				return new LongFlag(((NBTTagLong) src).d());

			case 5:
				return new FloatFlag(((NBTTagFloat) src).i());

			case 6:
				return new DoubleFlag(((NBTTagDouble) src).asDouble());

			case 8:
				return new StringFlag(((NBTTagString) src).c_());

			case 9:
				// Lists convert element by element, keeping index order in an ArrayDeque sized to
				// the list.
				NBTTagList list = (NBTTagList) src;
				ListFlag newList = new ListFlag(new ArrayDeque<>(list.size()));

				for(int i=0; i<list.size(); i++){
					Value flag = toFlag(list.h(i));
					
					if(flag != null)
						newList.getValue().add(flag);
				}

				return newList;

			case 10:
				// Compounds convert entry by entry, following the key collection returned by c();
				// each converted value is kept under its key in a FlagEntry.
				NBTTagCompound c = (NBTTagCompound) src;
				CompoundFlag newC = new CompoundFlag(new ArrayDeque<>(c.c().size()));

				for(String key:c.c()){
					Value flag = toFlag(c.get(key));
					
					if(flag != null)
						newC.getValue().add(new FlagEntry(key, flag));
				}

				return newC;

			case 7:
				return new ByteArrayFlag(((NBTTagByteArray) src).c());

			case 11:
				return new IntArrayFlag(((NBTTagIntArray) src).d());
		}
		
		return null;
	}

	/**
	 * Inverse of toFlag, switching on the flag's declared type. Types not handled return null and
	 * are left out of the enclosing list or compound.
	 */
	private NBTBase toNbt(Value dest){
		switch(dest.getType()){
			case BYTE:
				return new NBTTagByte(((ByteFlag) dest).getValue());
			
			case SHORT:
				return new NBTTagShort(((ShortFlag) dest).getValue());
			
			case INTEGER:
				return new NBTTagInt(((IntFlag) dest).getValue());
			
			case LONG:
				return new NBTTagLong(((LongFlag) dest).getValue());
			
			case FLOAT:
				return new NBTTagFloat(((FloatFlag) dest).getValue());
			
			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) dest).getValue());
			
			case STRING:
				return new NBTTagString(((StringFlag) dest).getValue());
			
			case COLLECTION:
				// Elements are added in the deque's order, so a flag list read by toFlag writes
				// back in its original order.
				ListFlag list = (ListFlag) dest;
				NBTTagList newList = new NBTTagList();

				for(Value<?> val:list.getValue()){
					NBTBase nbt = toNbt(val);
					
					if(nbt != null)
						newList.add(nbt);
				}

				return newList;
			
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) dest).getValue());
			
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) dest).getValue());
			
			case COLLECTION_FLAGS:
				// Entries are set by key, so a later duplicate key overwrites an earlier one.
				CompoundFlag c = (CompoundFlag) dest;
				NBTTagCompound newC = new NBTTagCompound();

				for(FlagEntry<?> e:c.getValue()){
					NBTBase nbt = toNbt(e.getValue());
					
					if(nbt != null)
						newC.set(e.getKey(), nbt);
				}

				return newC;
		}
		
		return null;
	}

	@Nullable
	@Override
	public CompoundFlag getLocationFlag(Location location){
		// Returns null when the block has no tile entity; otherwise the tile's saved compound is
		// returned as a flag.
		TileEntity tile = ((CraftWorld) location.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));

		if(tile == null)
			return null;

		NBTTagCompound c = new NBTTagCompound();
		tile.save(c);

		return (CompoundFlag) toFlag(c);
	}

	@Override
	public void setLocationFlag(Location location, CompoundFlag flag){
		// Silently does nothing when no tile entity exists; otherwise the converted compound is
		// passed to the tile's a.
		TileEntity tile = ((CraftWorld) location.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));

		if(tile == null)
			return;

		NBTTagCompound c = (NBTTagCompound) toNbt(flag);
		tile.a(c);
	}

	@Override
	public Object getWorldHandle(org.bukkit.World world){
		// Returns the world's live chunk provider as an untyped object.
		return ((CraftWorld) world).getHandle().getChunkProviderServer();
	}

	@Override
	public void setWorldHandle(org.bukkit.World world, Object handle){
		// Replaces World.chunkProvider by reflection; handle must be a chunk provider, or set
		// throws and the trace is printed.
		Field worldSettingsField = ReflectionUtil.findField(World.class, "chunkProvider");

		try{
			worldSettingsField.set(((CraftWorld) world).getHandle(), handle);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public Object getWorldSettings(org.bukkit.World world){
		// Builds a ChunkProviderServer with null loader and generator whose chunk getters and
		// loadChunk return null, whose saveChunkNOP and c do nothing, and whose unloadChunks
		// reports true.
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null){
			public Chunk originalGetChunkAt(int i, int j){
				return null;
			}
			public Chunk originalGetOrLoadChunkAt(int i, int j){
				return null;
			}
			public Chunk loadChunk(int i, int j){
				return null;
			}
			public void saveChunkNOP(Chunk chunk){}
			public void c(){}
			public boolean unloadChunks(){ return true; }
		};
	}

	@Override
	public void killEntity(Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, CompoundFlag initData){
		WorldServer w = ((CraftWorld) world).getHandle();

		// The entity comes from EntityTypes.a with a key built from the Bukkit type's name.
		net.minecraft.server.v1_11_R1.Entity nmsEntity = EntityTypes.a(
				new MinecraftKey(type.getName()), w);

		// Flags are written before addEntity, so the entity enters the world already carrying
		// initData.
		writeEntityFlags(nmsEntity, initData);

		w.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	@Override
	public String getPlayerTeam(Player player){
		// Despite the name, returns the client locale string reported through the Spigot API.
		return player.spigot().getLocale();
	}

	@Override
	public void hideEntity(Entity entity){
		// Only works for tameable animals; any other entity fails the cast before the try block.
		EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// The replacement sit goal's a always returns false.
		PathfinderGoalSit newSit = new PathfinderGoalSit(nmsEntity){
			@Override
			public boolean a(){
				return false;
			}
		};

		try{
			// The old goal leaves goalSelector and the new one joins at 2. Writing it back into
			// goalSit keeps the entity's own reference pointing at the goal actually registered.
			Field fieldSit = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");

			PathfinderGoalSit oldSit = (PathfinderGoalSit) fieldSit.get(nmsEntity);

			nmsEntity.goalSelector.a(oldSit);

			nmsEntity.goalSelector.a(2, newSit);
			fieldSit.set(nmsEntity, newSit);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public SkinData loadPlayerData(File file, Player player){
		GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		// A profile with no properties gives empty value and signature arrays.
		if(profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[0], new byte[0]);
		else {
			// Otherwise only the first property is used, and its value and signature are turned
			// into bytes with the platform default charset.
			Property p = profile.getProperties().values().iterator().next();
			
			return new SkinData(
					file, profile.getId(),
					p.getValue().getBytes(),
					p.getSignature().getBytes());
		}
	}

	@Override @Deprecated
	public void setEntityMetadata(Entity entity, int field, Object value){
		// Always throws; this adapter does not support the call.
		throw new RuntimeException("Unsupported");
	}

	@Override @Nullable
	public List<Player> getPlayersInChunk(org.bukkit.World world, int x, int z){
		try {
			// Returns null when the chunk has no PlayerChunk entry or any exception occurs.
			PlayerChunk playerChunk = ((CraftWorld) world).getHandle().getPlayerChunkMap().getChunk(x, z);

			if(playerChunk == null)
				return null;

			List<EntityPlayer> nmsPlayers = playerChunk.c;
			List<Player> bukkitPlayers = new ArrayList<>(nmsPlayers.size());
			
			// Iterates a copy of the chunk's c player list, so changes to it during the loop do
			// not disturb it.
			for(EntityPlayer player:new ArrayList<>(nmsPlayers))
				bukkitPlayers.add(player.getBukkitEntity());

			return bukkitPlayers;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<AttributeData> getHotbarFlags(Player player){
		// Captures every attribute of the player with its base value and modifiers; setHotbarFlags
		// accepts the list this produces.
		Collection<AttributeInstance> values = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		List<AttributeData> list = new ArrayList<>(values.size());

		for(AttributeInstance attr:values){
			String name = attr.getAttribute().getName();
			double baseValue = attr.b();

			Collection<AttributeModifier> modifiersList = attr.c();
			List<AttributeData.Modifier> modifiersList2 = new ArrayList<>(modifiersList.size());

			for(AttributeModifier modifier:modifiersList){
				UUID id = modifier.a();
				String modName = modifier.b();

				double amount = modifier.d();
				
				int operationId = modifier.c();

				// The numeric operation indexes Operation.values(), so the enum's order must
				// follow that numbering; an out-of-range number throws
				// ArrayIndexOutOfBoundsException.
				modifiersList2.add(new AttributeData.Modifier(id, modName, amount, AttributeData.Modifier.Operation.values()[operationId]));
			}

			list.add(new AttributeData(name, baseValue, modifiersList2));
		}

		return list;
	}
	
	@Override
	public void setHotbarFlags(Player player, List<AttributeData> list){
		AttributeMapBase nmsAttrList = ((CraftPlayer) player).getHandle().getAttributeMap();

		for(AttributeData attr:list){
			AttributeInstance nmsAttr = nmsAttrList.a(attr.getName());

			// Names the player does not have are skipped.
			if(nmsAttr == null)
				continue;

			nmsAttr.setValue(attr.getBaseValue());

			// Each existing modifier from c() is passed to c(modifier) before the stored ones are
			// added back with b.
			for(AttributeModifier modifier:nmsAttr.c())
				nmsAttr.c(modifier);

			// Operation ordinals go back as the numeric operation, the inverse of the indexing in
			// getHotbarFlags.
			for(AttributeData.Modifier modifier:attr.getModifiers())
				nmsAttr.b(new AttributeModifier(
						modifier.getId(),
						modifier.getName(),
						modifier.getAmount(),
						modifier.getOperation().ordinal()));
		}
	}

	@Override
	public CompoundFlag getItemFlag(ItemStack item){
		net.minecraft.server.v1_11_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		// The whole stack, including material and count, is saved into the compound, not just its
		// tag.
		NBTBase base = nmsItem.save(new NBTTagCompound());

		return (CompoundFlag) toFlag(base);
	}
	
	@Override
	public ItemStack createItemFromFlag(CompoundFlag flag){
		// Expects the full stack compound that getItemFlag produces.
		net.minecraft.server.v1_11_R1.ItemStack nmsItem = new net.minecraft.server.v1_11_R1.ItemStack((NBTTagCompound) toNbt(flag));

		return CraftItemStack.asBukkitCopy(nmsItem);
	}

	@Override
	public CompoundFlag getPlayerFlag(Player player){
		EntityPlayer handle = ((CraftPlayer) player).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		
		// The abilities write into the compound under the "abilities" key, so the nested compound
		// is what gets returned.
		handle.abilities.a(compound);

		return ((CompoundFlag) toFlag(compound)).get("abilities").cast(CompoundFlag.class);
	}

	@Override
	public void setPlayerFlag(Player player, CompoundFlag flag){
		EntityPlayer handle = ((CraftPlayer) player).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		
		// The flag is wrapped under "abilities" to match what the abilities read expects;
		// updateAbilities then applies the change.
		compound.set("abilities", toNbt(flag));
		
		handle.abilities.b(compound);
		
		handle.updateAbilities();
	}

	@Override
	public void cleanWorld(org.bukkit.World world){
		try{
			ChunkProviderServer provider = ((CraftWorld) world).getHandle().getChunkProviderServer();
			// Reaches the region folder through the provider's chunkLoader field and the loader's
			// d field, then closes each cached region file in it.
			IChunkLoader loader = (IChunkLoader) ReflectionUtil.findField(ChunkProviderServer.class, "chunkLoader").get(provider);
			File worldFolder = (File) ReflectionUtil.findField(loader.getClass(), "d").get(loader);
			File regionFolder = new File(worldFolder, "region");

			// A world without a region folder is left alone.
			if(!regionFolder.exists())
				return;

			for(File file:regionFolder.listFiles())
				closeRegionFile(file);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public String getPlayerDisplayName(Player player){
		// Despite the name, returns the plain text of the player's combat-tracker death message.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void refreshInventory(Player player){
		PlayerChunkMap pcm = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
		EntityPlayer ep = ((CraftPlayer) player).getHandle();

		// Removing and re-adding the player makes the PlayerChunkMap register the player again
		// from scratch.
		pcm.removePlayer(ep);
		pcm.addPlayer(ep);
	}

	@Override
	public void loadChunkArea(org.bukkit.World world, int cx, int cz){
		net.minecraft.server.v1_11_R1.World w = ((CraftWorld) world).getHandle();
		// getChunkAt returns the chunk, loading it if needed, before initLighting runs on it.
		net.minecraft.server.v1_11_R1.Chunk c = w.getChunkAt(cx, cz);

		c.initLighting();
	}

	@Override
	public void clearPlayerEffects(Player player){
		WorldServer w = ((CraftWorld) player.getWorld()).getHandle();
		EntityPlayer ep = ((CraftPlayer) player).getHandle();

		// Scans a square of chunks around the player: a view distance of 10 covers 21 by 21 = 441
		// positions.
		int viewDistance = w.spigotConfig.viewDistance;

		PlayerChunkMap pcm = w.getPlayerChunkMap();

		int cx = player.getLocation().getBlockX() >> 4;
		int cz = player.getLocation().getBlockZ() >> 4;
		
		for(int i=-viewDistance; i<=viewDistance; i++){
			for(int i2=-viewDistance; i2<=viewDistance; i2++){
				int x = i + cx;
				int z = i2 + cz;

				PlayerChunk pc = pcm.getChunk(x, z);

				if(pc == null)
					continue;

				// Only chunks whose c player list contains this player get an unload packet. The
				// server's tracking lists are not changed here.
				if(pc.c.contains(ep))
					ep.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(x, z));
			}
		}
	}

	@Override
	public void setBlockRegion(org.bukkit.World world, int x, int y, int z){
		// Acts only on ender chests, calling a; other tile types and empty positions are ignored.
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		else if(tile instanceof TileEntityEnderChest){
			TileEntityEnderChest c = (TileEntityEnderChest) tile;
			
			c.a();
		}
	}

	@Override
	public void clearBlockRegion(org.bukkit.World world, int x, int y, int z){
		// Counterpart of setBlockRegion: acts only on ender chests, calling e.
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		else if(tile instanceof TileEntityEnderChest){
			TileEntityEnderChest c = (TileEntityEnderChest) tile;
			
			c.e();
		}
	}

	@Override
	public void releaseHandle(Object handle){
		try{
			// Reads the static DataWatcherObject in EntityHuman's bq field and sets it to 127 on
			// the handle, which must be an EntityHuman.
			DataWatcherObject obj = (DataWatcherObject) ReflectionUtil.findField(EntityHuman.class, "bq").get(null);

			((EntityHuman) handle).getDataWatcher().set(obj, (byte) 127);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setMetaValue(ItemMeta meta, String key, Value<?> value){
		try{
			// The custom compound is created and stored in the meta's unhandled-tags map on first
			// use, so later values join the same compound.
			NBTTagCompound c = (NBTTagCompound) getMetaNbtMap(meta)
					.computeIfAbsent(getCustomTagKey(), e -> new NBTTagCompound());

			c.set(key, toNbt(value));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override @Nullable
	public Value<?> getMetaValue(ItemMeta meta, String key){
		try{
			// Returns null when the custom compound or the key is missing, or when any exception
			// occurs.
			NBTTagCompound c = (NBTTagCompound) getMetaNbtMap(meta).get(getCustomTagKey());

			if(c == null)
				return null;

			NBTBase nmsValue = c.get(key);

			if(nmsValue == null)
				return null;

			return toFlag(nmsValue);
		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings({"unchecked", "SameParameterValue"})
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

    @Override
    public void setLeashTarget(Entity entity, Entity target, int r){
        ((EntityLiving) ((CraftEntity) entity).getHandle()).receive(((CraftEntity) target).getHandle(), r);
    }

	@Override
	public boolean isProtectedBlock(org.bukkit.World world, int x, int y, int z){
		// Reads the chunk at (x, y) and its section at index z; a missing section yields true
		// without consulting a.
		net.minecraft.server.v1_11_R1.Chunk chunk = ((CraftWorld) world).getHandle().getChunkAt(x, y);
		ChunkSection section = chunk.getSections()[z];

		return section != null ? section.a() : true;
	}

	@Override
	public ItemStack setItemTag(ItemStack item, String nbt){
		try{
			net.minecraft.server.v1_11_R1.ItemStack is = CraftItemStack.asNMSCopy(item);
			
			// The parsed tag replaces the stack's whole tag; malformed input surfaces as
			// InvalidParameterException carrying the parser's message.
			is.setTag(MojangsonParser.parse(nbt));
			
			return CraftItemStack.asCraftMirror(is);
		} catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage()); 
		}
	}

	@Override
	public String getItemTag(ItemStack item){
		net.minecraft.server.v1_11_R1.ItemStack is = CraftItemStack.asNMSCopy(item);

		// Returns null for a stack without a tag; otherwise the tag's NBT string form.
		return is == null || is.getTag() == null ?
				null :
				is.getTag().toString();
	}

	@Override
	public void pushEntity(Entity entity, Vector direction){
		// Only fireballs are accepted; another entity fails the cast.
		EntityFireball fb = ((CraftFireball) entity).getHandle();

		// Scaling by 10 cancels in the division below, so only the direction matters: (3, 0, 4)
		// becomes (30, 0, 40), length 50, giving (0.06, 0, 0.08).
		double x = direction.getX() * 10;
		double y = direction.getY() * 10;
		double z = direction.getZ() * 10;

		// A zero vector gives 0/0, so each direction component becomes NaN.
		double vec3D = Math.sqrt(x * x + y * y + z * z);

		fb.dirX = x / vec3D * 0.1D;
		fb.dirY = y / vec3D * 0.1D;
		fb.dirZ = z / vec3D * 0.1D;
	}

	@Override @Nullable
	public String[] getPlayerSignLines(Player player){
		// Takes the first textures property of the player's profile and returns its value and
		// signature; null when there is none.
		Optional<Property> property = ((CraftPlayer) player).getHandle().getProfile().getProperties().get(
				TEXTURES_KEY).stream().findFirst();

		if(!property.isPresent())
			return null;

		return new String[]{ property.get().getValue(), property.get().getSignature() };
	}
}
