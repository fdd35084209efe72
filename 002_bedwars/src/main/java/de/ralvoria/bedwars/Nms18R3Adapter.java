/*
 * Adapts the plugin's version-neutral operations to the 1.8 R3 server by casting Bukkit objects to
 * their CraftBukkit handles and calling server internals, sending raw packets, and reaching
 * private fields and methods by reflection. Most methods are independent one-shot calls. The
 * shared piece is a pair of converters: nbtToData turns server NBT tags into the plugin's Nbt*
 * wrappers and unwrapNbtTag turns them back, and the entity, block, item, abilities and item-meta
 * methods all pass through them. Reflection failures are mostly caught and printed, and the method
 * then returns null or does nothing.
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
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_8_R3.AttributeInstance;
import net.minecraft.server.v1_8_R3.AttributeMapBase;
import net.minecraft.server.v1_8_R3.AttributeModifier;
import net.minecraft.server.v1_8_R3.BlockChest;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.Blocks;
import net.minecraft.server.v1_8_R3.ChatComponentText;
import net.minecraft.server.v1_8_R3.ChatMessage;
import net.minecraft.server.v1_8_R3.ChunkRegionLoader;
import net.minecraft.server.v1_8_R3.ChunkSection;
import net.minecraft.server.v1_8_R3.ContainerAnvil;
import net.minecraft.server.v1_8_R3.DamageSource;
import net.minecraft.server.v1_8_R3.DedicatedServer;
import net.minecraft.server.v1_8_R3.EnchantmentManager;
import net.minecraft.server.v1_8_R3.EntityFireball;
import net.minecraft.server.v1_8_R3.EntityHuman;
import net.minecraft.server.v1_8_R3.EntityInsentient;
import net.minecraft.server.v1_8_R3.EntityLiving;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.EntityTameableAnimal;
import net.minecraft.server.v1_8_R3.EntityTypes;
import net.minecraft.server.v1_8_R3.EnumMonsterType;
import net.minecraft.server.v1_8_R3.GenericAttributes;
import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.IMerchant;
import net.minecraft.server.v1_8_R3.LongHashMap;
import net.minecraft.server.v1_8_R3.MerchantRecipe;
import net.minecraft.server.v1_8_R3.MerchantRecipeList;
import net.minecraft.server.v1_8_R3.MinecraftServer;
import net.minecraft.server.v1_8_R3.MobEffectList;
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
import net.minecraft.server.v1_8_R3.NextTickListEntry;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayInClientCommand;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_8_R3.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_8_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R3.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_8_R3.PathEntity;
import net.minecraft.server.v1_8_R3.PathfinderGoalSit;
import net.minecraft.server.v1_8_R3.PlayerChunkMap;
import net.minecraft.server.v1_8_R3.ScoreboardTeam;
import net.minecraft.server.v1_8_R3.ScoreboardTeamBase;
import net.minecraft.server.v1_8_R3.TileEntity;
import net.minecraft.server.v1_8_R3.TileEntityChest;
import net.minecraft.server.v1_8_R3.TileEntityEnderChest;
import net.minecraft.server.v1_8_R3.TileEntitySkull;
import net.minecraft.server.v1_8_R3.World;
import net.minecraft.server.v1_8_R3.WorldServer;
import net.minecraft.server.v1_8_R3.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.CraftSound;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.block.CraftSkull;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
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
 * Most overrides cast their Bukkit arguments to CraftBukkit types without a check, so an object
 * from another implementation raises ClassCastException before any work is done.
 */
public class Nms18R3Adapter extends NmsAdapter7 {

	/**
	 * The version number is passed to NmsAdapter7 unchanged; nothing here reads it.
	 */
	public Nms18R3Adapter(int version){
		super(version);
	}
	
	/**
	 * Builds a PERFORM_RESPAWN client command and hands it to the player's own connection through
	 * its a method, as if the client had sent it.
	 */
	@Override
	public void refreshInventory(Player p){
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * The cast to EntityInsentient means only mob-type handles are accepted. The range replaces
	 * the attribute's base value outright.
	 */
	@Override
	public void setFollowRange(Entity en, double range){
		((EntityInsentient) ((CraftEntity) en).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
	}
	
	/**
	 * The stored value is twice the argument, so a speed of 0.25 becomes 0.5 on the attribute.
	 */
	@Override
	public void setMovementSpeed(Entity en, double speed){
		((EntityInsentient) ((CraftEntity) en).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed * 2);
	}
	
	/**
	 * Nothing is moved directly. The entity's navigation receives a path, and its a method gets
	 * that path along with the value 1.
	 */
	@Override
	public void teleportEntity(Entity en, Location targetLoc){
        EntityInsentient handle = (EntityInsentient) ((CraftEntity) en).getHandle();
        
        // A null target passes a null path, the only way to reach navigation without computing a
        // route.
        if(targetLoc == null)
            handle.getNavigation().a((PathEntity) null, 1);
        else{
            // The path is computed for the target's exact double coordinates, not the block
            // coordinates.
            PathEntity path = handle.getNavigation().a(targetLoc.getX(), targetLoc.getY(), targetLoc.getZ());

            handle.getNavigation().a(path, 1);
        }
	}
	
	/**
	 * Returns a stack whose AttributeModifiers tag is an empty list. Null and BOOK_AND_QUILL
	 * stacks come back as the very same instance.
	 */
	@Override
	public ItemStack clearAttributeModifiers(ItemStack itemstack0){
		if(itemstack0 == null || itemstack0.getType() == Material.BOOK_AND_QUILL)
			return itemstack0;
		
		// Converting a clone means the caller's stack object is never the one handed to asNMSCopy.
		net.minecraft.server.v1_8_R3.ItemStack itemstack = CraftItemStack.asNMSCopy(itemstack0.clone());
		
		// If conversion yields no server stack, the original is returned untouched.
		if(itemstack == null)
			return itemstack0;

		NBTTagCompound tagCompound;
		
		// An untagged stack gets a fresh compound so the set below has a tag to write into.
		if(!itemstack.hasTag()){
			tagCompound = new NBTTagCompound();
			itemstack.setTag(tagCompound);
		}else
			tagCompound = itemstack.getTag();
		
		// Writing an empty list, rather than removing the key, leaves an explicit empty modifier
		// list in the tag.
		tagCompound.set("AttributeModifiers", new NBTTagList());
		itemstack.setTag(tagCompound);
		
		// asCraftMirror wraps the server stack, so the result is backed by the modified copy.
		return CraftItemStack.asCraftMirror(itemstack);
	}
	
	/**
	 * Stores the entity type id in the durability field. The passed stack itself is mutated and
	 * returned.
	 */
	@Override
	public ItemStack setSpawnEggType(ItemStack spawnegg, EntityType type){
		spawnegg.setDurability(type.getTypeId());
		return spawnegg;
	}
	
	/**
	 * Reverses setSpawnEggType by reading durability as a type id. EntityType.fromId gives null
	 * for an id it does not know.
	 */
	@Override
	public EntityType getSpawnEggType(ItemStack spawnegg){
		return EntityType.fromId(spawnegg.getDurability());
	}
	
	/**
	 * Only a packet goes out, so this one player sees customTime while the world's own time stays
	 * unchanged. The first argument repeats the player's current time.
	 */
	@Override
	public void sendWorldTimePacket(Player p, long customTime){
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), customTime, false);
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends a game-state-change packet with id as its reason code and volume as its value. Nothing
	 * is played on the server side.
	 */
	@Override
	public void playLevelSound(Player p, int id, float volume){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, volume));
	}
	
	/**
	 * sendTeamColor runs for the receivers before the empty check, so they get that update even
	 * when players is empty. After that, one create-team packet named getTeamColorKey(color),
	 * prefixed with the color code and listing the players, goes to each receiver.
	 */
	@Override
	public void sendTeamTabs(Collection<Player> players, Collection<Player> receivers, ChatColor color){
		sendTeamColor(receivers, color);

		if(players.isEmpty()){
			return;
		}
		
		// A single packet object is built and then sent to every receiver.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"),
				packet,
				getTeamColorKey(color));  // define the teamname here

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"),
				packet,
				color.toString());  // define the team prefix here

		// The member list written to g is whatever NumberUtil.stripColorsAll returns for the
		// display names that ParseUtil.getDisplayNames collects.
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "g"),
				packet,
				NumberUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));

        ReflectionUtil.setFieldValue(
        		ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"),
				packet,
				0);  // mode: create team
		
        // send 
        for(Player p:receivers)
        	((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Same shape as sendTeamTabs, but resetTeam runs first, the team is named getPlayerKey(), and
	 * field e gets NEVER's e value in place of a prefix. Receivers get nothing new when players is
	 * empty.
	 */
	@Override
	public void updateTeam(Collection<Player> players, Collection<Player> receivers){
		resetTeam(receivers);

		if(players.isEmpty()){
			return;
		}

		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"),
				packet,
				getPlayerKey());  // define the teamname here

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"),
				packet,
				ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);  // hide name tags

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "g"),
				packet,
				NumberUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));

        ReflectionUtil.setFieldValue(
        		ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"),
				packet,
				0);  // mode: create team
		
        // send 
        for(Player p:receivers)
        	((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Only the name and mode fields are set, so the packet carries no member list. An empty
	 * players collection means nothing is sent.
	 */
	@Override
	public void setTeamName(Collection<Player> players, String newName){
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"),
				packet,
				newName);  // team name

		ReflectionUtil.setFieldValue(
        		ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"),
				packet,
				1);  // mode: remove -> team gets removed

        // send packet to delete
		for(Player p:players){
        	((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
		}

	}
	
	/**
	 * Routes the damage through a player-attack source built from p's handle, so the target sees p
	 * as the attacker.
	 */
	@Override
	public void damageFromPlayer(Entity en, Player p, float dmg){
		((CraftEntity) en).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) p).getHandle()), dmg);
	}
	
	/**
	 * The STUCK source carries no attacking entity.
	 */
	@Override
	public void damageEntity2(Entity en, float dmg){
		((CraftEntity) en).getHandle().damageEntity(DamageSource.STUCK, dmg);
	}
	
	/**
	 * Sends reason code 3 with level as the float value. The player's stored experience is not
	 * touched.
	 */
	@Override
	public void setLevel(Player p, int level){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}
	
	/**
	 * Builds one UPDATE_GAME_MODE player-info packet describing player, with the game mode whose
	 * id is state, and sends it only to the players in hidePlayers. The described player's own
	 * client gets it only if listed there.
	 */
	@Override
	public void sendListPackets(Player player, List<Player> hidePlayers, int state){
		try{
			EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
			PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE);
			// PlayerInfoData takes the enclosing packet as its first constructor parameter, so it
			// is built reflectively. The entry copies the player's profile, ping and list name, so
			// the game mode is the only value taken from the caller.
			PacketPlayOutPlayerInfo.PlayerInfoData data = PacketPlayOutPlayerInfo.PlayerInfoData.class.getConstructor(packet.getClass(), GameProfile.class, int.class, WorldSettings.EnumGamemode.class, IChatBaseComponent.class).newInstance(packet, nmsPlayer.getProfile(), nmsPlayer.ping, WorldSettings.EnumGamemode.getById(state), nmsPlayer.getPlayerListName());

			// Field b is set to a one-element list holding this entry.
			ReflectionUtil.setFieldValue(
					ReflectionUtil.getAccessibleField(PacketPlayOutPlayerInfo.class, "b"),
					packet,
					Collections.singletonList(data));
			
			for(Player hidePlayer:hidePlayers){
				final CraftPlayer craftPlayer = ((CraftPlayer) hidePlayer);
				
				craftPlayer.getHandle().playerConnection.sendPacket(packet);
			}
		}catch(Exception e){
			// The loop sits inside the try, so a failure on one receiver also skips every receiver
			// after it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Each VillagerOffer becomes a MerchantRecipe, and a trade window opens on an anonymous
	 * merchant that serves exactly this recipe list. Its callback methods have empty bodies.
	 */
	@Override
	public void openVillagerGui(VillagerGUI gui, Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList recipes = new MerchantRecipeList();
		
		for(VillagerOffer offer:gui.getOffers()){
			// Zero uses against a maximum of Integer.MAX_VALUE keeps an offer from ever reaching
			// its limit in practice.
			recipes.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0,
					Integer.MAX_VALUE));
		}

		// The anonymous merchant captures recipes and entityPlayer, so every call to getOffers
		// returns the same list built above.
		entityPlayer.openTrade(new IMerchant(){
			
			@Override
			public void a(MerchantRecipe arg0){}
			
			@Override
			public MerchantRecipeList getOffers(EntityHuman arg0){
				return recipes;
			}
			
			@Override
			public void a_(EntityHuman arg0){}
			
			@Override
			public EntityHuman v_(){
				return entityPlayer;
			}
			
			@Override
			public void a_(net.minecraft.server.v1_8_R3.ItemStack arg0){}

			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				// The window title is gui.getTitle() run through getPlayerDisplayName with a null
				// team.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}				
		});
	}
	
	/**
	 * Opens a server-side anvil container that is not tied to a placed anvil and returns its top
	 * inventory. Slot 0 holds a paper named clazz.getDefaultMessage().
	 */
	@Override
	public Inventory createAnvilInventory(AnvilGUI clazz, Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		// The position 0,0,0 is passed only because the constructor needs one. The subclass makes
		// a return true for any human and gives b an empty body.
		final ContainerAnvil container = new ContainerAnvil(p.inventory, p.world, new BlockPosition(0, 0, 0), p){
			
			@Override
			public boolean a(EntityHuman human){
				return true;
			}
			
			@Override
			public void b(EntityHuman human){}
		};

		final Inventory inv = container.getBukkitView().getTopInventory();

		// The paper is placed in slot 0 before the open-window packet is sent.
		inv.setItem(0, ItemStackUtil.setDisplayName(new ItemStack(Material.PAPER), clazz.getDefaultMessage()));
		
		// The same counter value is used for the open-window packet and for container.windowId, so
		// the client's packets for this window match the container.
		final int containerCounterNew = p.nextContainerCounter();
		final PacketPlayOutOpenWindow packetNew = new PacketPlayOutOpenWindow(containerCounterNew, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

		// send inventory
		p.playerConnection.sendPacket(packetNew);

		// update inventory for player
		p.activeContainer = container;
		container.windowId = containerCounterNew;
		// The listener is attached last, once activeContainer and windowId already carry the id
		// that was sent.
		container.addSlotListener(p);
		
		return inv;
	}
	
	/**
	 * Sends a timing packet built from the three durations, then the subtitle, then the title. The
	 * title goes last because the client shows a pending subtitle only when a title arrives.
	 */
	@Override
	public void sendTitle(String title, String subtitle, Player pl, int fadeIn, int stay, int fadeOut){
		((CraftPlayer) pl).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(stay, fadeIn, fadeOut));
		((CraftPlayer) pl).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, new ChatComponentText(subtitle)));
		((CraftPlayer) pl).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, new ChatComponentText(title)));
	}
	
	/**
	 * Treats msg as a key into the dedicated server's properties and returns that value, or null
	 * when the key is absent. The cast requires a DedicatedServer.
	 */
	@Override
	public String formatMessage(String msg){
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(msg);
	}
	
	@Override
	public void setEntitySilent(Entity en, boolean silent){
		((CraftEntity) en).getHandle().b(silent);
	}
	
	/**
	 * Non-player entities are moved on their handle: setLocation within the same world, teleportTo
	 * across worlds. Players use the connection's teleport within the same world and the player
	 * list's moveToWorld with the target world's dimension otherwise.
	 */
	@Override
	public void teleportWithoutEvent(Entity en, Location l){
		if(!(en instanceof CraftPlayer)){
			final net.minecraft.server.v1_8_R3.Entity mcEntity = ((CraftEntity) en).getHandle();
			
			// World identity is compared with equals on the Bukkit worlds.
			if(!l.getWorld().equals(en.getWorld())){
				mcEntity.teleportTo(l, false);
			}else{
    			mcEntity.setLocation(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    		}
		}else{
			// Player handles never go through setLocation, unlike the non-player branch above.
			final EntityPlayer player = ((CraftPlayer) en).getHandle();
			
			if(en.getWorld().equals(l.getWorld())){
				player.playerConnection.teleport(l);
			}else{
				final CraftServer craftServer = (CraftServer) Bukkit.getServer();
				final WorldServer worldServer = ((CraftWorld) l.getWorld()).getHandle();
				
				craftServer.getHandle().moveToWorld(player, worldServer.dimension, true, l, true);
			}
		}
	}
	
	/**
	 * Chat position byte 2 puts the message in the action bar above the hotbar instead of the chat
	 * log.
	 */
	@Override
	public void sendActionBar(Player player, String message){
        final IChatBaseComponent cbc = new ChatComponentText(message);
        final PacketPlayOutChat packet = new PacketPlayOutChat(cbc, (byte) 2);
        
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }
	
	/**
	 * obj must be a server Packet, or the cast throws.
	 */
	@Override
	public void sendPacket(Player player, Object obj){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) obj);
	}

	/**
	 * Gives the skull block state a profile with a random UUID, no name, and a single textures
	 * property holding texture. The string "Randomized" goes in as the property's signature. The
	 * profile is written into CraftSkull's private profile field after the type is set to PLAYER.
	 */
	@Override
	public void setSkullOwner(Skull skull, String texture){
		final CraftSkull craftSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		final Property property = new Property("textures", texture, "Randomized");

		profile.getProperties().put("textures", property);
		craftSkull.setSkullType(SkullType.PLAYER);

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"),
				craftSkull,
				profile);
	}
	
	/**
	 * Reads from the world's tile entity at the skull's block, not from the skull object. Returns
	 * the first textures value, or null when there is no profile or no textures property.
	 */
	@Override
	public @Nullable String getSkullOwner(Skull skull){
		final Block block = skull.getBlock();
		final TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = skullTile.getGameProfile();
		
		if(profile == null)
			return null;
		
		final Collection<Property> properties = profile.getProperties().get("textures");
		
		// Multimap get returns an empty collection rather than null for a missing key, hence the
		// size check.
		if(properties.size() < 1)
			return null;
		
		return properties.iterator().next().getValue();
	}
	
	/**
	 * Same profile shape as setSkullOwner, but the property has no signature. The meta's runtime
	 * class must itself declare a field named profile; otherwise the exception is printed and meta
	 * is left as it was.
	 */
	@Override
	public void setSkullMetaOwner(SkullMeta meta, String texture){
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", texture));
		
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");
			
			profileField.setAccessible(true);
			profileField.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirror of getSkullOwner for item meta. It returns null for a missing profile, no textures,
	 * or any reflection failure.
	 */
	@Override
	public @Nullable String getSkullMetaOwner(SkullMeta meta){
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			
			final GameProfile profile = (GameProfile) profileField.get(meta);

			if(profile == null)
				return null;

			final Collection<Property> properties = profile.getProperties().get("textures");

			if(properties.size() < 1)
				return null;
			
			return properties.iterator().next().getValue();
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reflectively invokes the declared method a of a ChunkRegionLoader, built with a null
	 * argument, passing the loaded chunk, the world and an empty compound. Each top-level key of
	 * that compound is then read with readTag. Only primitive, string and array values survive, so
	 * nested lists and compounds are not returned.
	 */
	public static Collection<NbtEntry> loadChunkEntries(Chunk chunk){
		final ChunkRegionLoader chunkLoader = new ChunkRegionLoader(null);
		final World world = ((CraftWorld) chunk.getWorld()).getHandle();		
		// The server chunk is looked up by the Bukkit chunk's own x and z.
		final net.minecraft.server.v1_8_R3.Chunk nmsChunk = world.getChunkAt(chunk.getX(), chunk.getZ());
		final NBTTagCompound nbtTagCompound;
		
		// load nbt data
		nbtTagCompound = new NBTTagCompound();

		try{
			final Method method = chunkLoader.getClass().getDeclaredMethod("a", nmsChunk.getClass(), World.class, nbtTagCompound.getClass());

			method.setAccessible(true);
			// If the reflective call fails, the error is printed and the compound stays empty, so
			// an empty collection comes back.
			method.invoke(chunkLoader, nmsChunk, world, nbtTagCompound);
		}catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
			e.printStackTrace();
		}
		
		// read nbt data
		final Collection<NbtEntry> entries = new ArrayDeque<>(nbtTagCompound.c().size());

		for(String key:nbtTagCompound.c()){
			final NbtEntry entry = readTag(nbtTagCompound, key);
			
			if(entry == null)
				continue;
			
			entries.add(entry);
		}
		
		return entries;
    }
	
	/**
	 * Picks a wrapper by the value's NBT type id. Ids 9 and 10 and any unlisted id return null,
	 * which loadChunkEntries skips. key must be present in the compound, as the caller's key loop
	 * guarantees.
	 */
	private @Nullable static NbtEntry readTag(NBTTagCompound nbtTagCompound, String key){
		switch(nbtTagCompound.get(key).getTypeId()){
			case 1:{ // byte
				return new NbtEntry(key, new ByteNbtValue(nbtTagCompound.getByte(key)));
			}
			
			case 2:{ // short
				return new NbtEntry(key, new ShortNbtValue(nbtTagCompound.getShort(key)));
			}
			
			case 3:{ // int
				return new NbtEntry(key, new NbtInt(nbtTagCompound.getInt(key)));
			}
			
			case 4:{ // long
				return new NbtEntry(key, new LongNbtValue(nbtTagCompound.getLong(key)));
			}
			
			case 5:{ // float
				return new NbtEntry(key, new FloatNbtValue(nbtTagCompound.getFloat(key)));
			}
			
			case 6:{ // double
				return new NbtEntry(key, new DoubleNbtValue(nbtTagCompound.getDouble(key)));
			}
			
			case 7:{ // byte array
				return new NbtEntry(key, new ByteArrayNbtValue(nbtTagCompound.getByteArray(key)));
			}
			
			case 8:{ // string
				return new NbtEntry(key, new NbtString(nbtTagCompound.getString(key)));
			}
			
			case 11:{ // int array
				return new NbtEntry(key, new IntArrayNbtValue(nbtTagCompound.getIntArray(key)));
			}
		}
		
		return null;
	}
	
	/**
	 * A fresh compound is passed to the handle's e method and then converted. The cast holds
	 * because nbtToData always turns type 10 into an NbtCompound.
	 */
	@Override
	public NbtCompound wrapEntity(Entity entity){
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();
		
		((CraftEntity) entity).getHandle().e(nbtTagCompound);
		
		return (NbtCompound) nbtToData(nbtTagCompound);
	}
	
	/**
	 * Recursively converts a server tag into the matching wrapper by type id, descending into
	 * lists and compounds. Unlisted ids such as 0 return null. Null children are dropped from
	 * lists and compounds, so one unsupported leaf vanishes instead of failing the whole
	 * conversion.
	 */
	private NbtBase<?> nbtToData(NBTBase nbtTag){
		switch(nbtTag.getTypeId()){
			case 1:{ // byte
				return new ByteNbtValue(((NBTTagByte) nbtTag).f());
			}
			
			case 2:{ // short
				return new ShortNbtValue(((NBTTagShort) nbtTag).e());
			}
			
			case 3:{ // int
				return new NbtInt(((NBTTagInt) nbtTag).d());
			}
			
			case 4:{ // long
				return new LongNbtValue(((NBTTagLong) nbtTag).c());
			}
			
			case 5:{ // float
				return new FloatNbtValue(((NBTTagFloat) nbtTag).h());
			}
			
			case 6:{ // double
				return new DoubleNbtValue(((NBTTagDouble) nbtTag).g());
			}
			
			case 7:{ // byte array
				return new ByteArrayNbtValue(((NBTTagByteArray) nbtTag).c());
			}
			
			case 8:{ // string
				return new NbtString(((NBTTagString) nbtTag).a_());
			}
			
			// Elements are read by index through g(i), and each is converted on its own.
			case 9:{ // list tag
				final NBTTagList nbtTagList = (NBTTagList) nbtTag;
				// The backing list is presized to the tag's length, and skipped elements leave it
				// shorter.
				final NbtList list = new NbtList(new ArrayList<>(nbtTagList.size()));
				
				for(int i = 0; i < nbtTagList.size(); i++){
					final NBTBase nbtBase = nbtTagList.g(i);
					final NbtBase<?> value = nbtToData(nbtBase);
					
					if(value == null)
						continue;
					
					list.getValue().add(value);
				}
				
				return list;
			}
			
			// Entries keep the compound's key iteration order inside an ArrayDeque.
			case 10:{ // nbt tag compound
				final NBTTagCompound nbtTagCompound = (NBTTagCompound) nbtTag;
				final NbtCompound compound = new NbtCompound(new ArrayDeque<>(nbtTagCompound.c().size()));
				
				for(String key:nbtTagCompound.c()){
					final NBTBase nbtBase = nbtTagCompound.get(key);
					final NbtBase<?> value = nbtToData(nbtBase);
					
					if(value == null) // if this tag is not supported, skip it
						continue;
					
					compound.getValue().add(new NbtEntry(key, value));
				}
				
				return compound;
			}
			
			case 11:{ // int array
				return new IntArrayNbtValue(((NBTTagIntArray) nbtTag).c());
			}
		}
		
		return null;
	}
	
	/**
	 * Inverse of nbtToData, switching on the wrapper's type enum. Types not listed return null,
	 * and that null is skipped inside lists and compounds.
	 */
	@Override
	public NBTBase unwrapNbtTag(NbtBase<?> nbtTag){
		switch(nbtTag.getType()){
			case BYTE:{
				return new NBTTagByte(((ByteNbtValue) nbtTag).getValue());
			}
			
			case SHORT:{
				return new NBTTagShort(((ShortNbtValue) nbtTag).getValue());
			}
			
			case INTEGER:{
				return new NBTTagInt(((NbtInt) nbtTag).getValue());
			}
			
			case LONG:{
				return new NBTTagLong(((LongNbtValue) nbtTag).getValue());
			}
			
			case FLOAT:{
				return new NBTTagFloat(((FloatNbtValue) nbtTag).getValue());
			}
			
			case DOUBLE:{
				return new NBTTagDouble(((DoubleNbtValue) nbtTag).getValue());
			}
			
			case ARRAY_BYTE:{
				return new NBTTagByteArray(((ByteArrayNbtValue) nbtTag).getValue());
			}
			
			case STRING:{
				return new NBTTagString(((NbtString) nbtTag).getValue());
			}
			
			// There is no server boolean tag, so true becomes byte 1 and false byte 0. A round
			// trip through nbtToData therefore comes back as a ByteNbtValue, not an NbtBoolean.
			case BOOLEAN:{
				return new NBTTagByte((byte) (((NbtBoolean) nbtTag).getValue() ? 1 : 0));
			}
			
			// Elements are appended in the wrapper list's order.
			case COLLECTION:{// list tag
				final NbtList nbtTagList = (NbtList) nbtTag;
				final NBTTagList list = new NBTTagList();
				
				for(NbtBase<?> value:nbtTagList.getValue()){
					final NBTBase nbtBase = unwrapNbtTag(value);
					
					if(nbtBase == null)
						continue;
					
					list.add(nbtBase);
				}
				
				return list;
			}
			
			// Later entries with a repeated key overwrite earlier ones, because set replaces the
			// value for that key.
			case COLLECTION_FLAGS:{ // nbt tag compound
				final NbtCompound nbtTagCompound = (NbtCompound) nbtTag;
				final NBTTagCompound compound = new NBTTagCompound();
				
				for(NbtEntry entry:nbtTagCompound.getValue()){
					final NBTBase nbtBase = unwrapNbtTag((NbtBase<?>) entry.getTag());
					
					if(nbtBase == null)
						continue;
					
					compound.set(entry.getKey(), nbtBase);
				}
				
				return compound;
			}
			
			case ARRAY_INTEGER:{
				return new NBTTagIntArray(((IntArrayNbtValue) nbtTag).getValue());
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null where the block has no tile entity. Otherwise the compound filled by the tile's
	 * b method is converted.
	 */
	@Override
	public @Nullable NbtCompound wrapBlock(Location loc){
		final TileEntity tile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if(tile == null)
			return null;
		
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();
		
		tile.b(nbtTagCompound);
		
		return (NbtCompound) nbtToData(nbtTagCompound);
	}
	
	/**
	 * raw must be a server NBTTagCompound, such as one unwrapNbtTag produces. It is handed to the
	 * tile's a method, and positions without a tile entity are ignored.
	 */
	@Override
	public void setBlockRaw(Location loc, Object raw){
		final TileEntity tile = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if(tile == null)
			return;
		
		tile.a((NBTTagCompound) raw);
	}
	
	/**
	 * Creates the entity from the Bukkit type name, passes raw to its f method, and only then adds
	 * it to the world. The name must be one EntityTypes knows.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, Object raw){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_8_R3.Entity mcEntity = EntityTypes.createEntityByName(type.getName(), worldServer);
		
		// raw must be a server NBTTagCompound, or this cast throws before anything is added to the
		// world.
		mcEntity.f((NBTTagCompound) raw);
		worldServer.addEntity(mcEntity);
		
		return mcEntity.getBukkitEntity();
	}
	
	@Override
	public String getLocale(Player player){
		return player.spigot().getLocale();
	}
	
	/**
	 * Swaps the goal held in field bm for an anonymous PathfinderGoalSit whose a returns false.
	 * The old goal is removed from goalSelector, the new one added with the value 2, and bm is
	 * pointed at it. The handle must be an EntityTameableAnimal; that cast sits outside the try.
	 */
	@Override
	public void removeEntity(Entity pet){
		final EntityTameableAnimal nmsWolf = (EntityTameableAnimal) ((CraftEntity) pet).getHandle();
        final PathfinderGoalSit nothing = new PathfinderGoalSit(nmsWolf){

			@Override
			public boolean a(){
				return false;
			}
		};

        try{
            // The old goal is read from the field before anything changes, so the exact instance
            // registered in goalSelector can be removed.
            final Field sitField = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "bm");
            final PathfinderGoalSit oldSitGoal = (PathfinderGoalSit) sitField.get(nmsWolf);
            
            nmsWolf.goalSelector.a(oldSitGoal);
            // Field bm is updated after the selector, so both refer to the same new goal once this
            // finishes.
            nmsWolf.goalSelector.a(2, nothing);
            sitField.set(nmsWolf, nothing);
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * Returns the first textures property of the player's profile as value and signature bytes. It
	 * gives null when the profile has no properties or no textures entry.
	 */
	@Override
	public SkinData getPlayerConnection(Player p){
		final GameProfile profile = ((CraftPlayer) p).getHandle().getProfile();
		
		if(profile.getProperties().isEmpty())
			return null;
		
		final Collection<Property> props = profile.getProperties().get("textures");
		
		if(props.isEmpty())
			return null;
		
		final Property textures = props.iterator().next();

		// getBytes uses the platform default charset.
		return new SkinData(textures.getValue().getBytes(), textures.getSignature().getBytes());
	}
	
	/**
	 * Looks the chunk up in PlayerChunkMap's private map d and copies the server players in the
	 * entry's field b into Bukkit players. Null means no entry exists for that chunk or reflection
	 * failed.
	 */
	@Override
	public @Nullable List<Player> getPlayersInChunk(org.bukkit.World world, int chunkX, int chunkZ){
		try{
			final CraftWorld craftWorld = (CraftWorld) world;
			final WorldServer worldServer = craftWorld.getHandle();
			final PlayerChunkMap chunkMap = worldServer.getPlayerChunkMap();
			// + binds tighter than <<, which binds tighter than |. So the key is (x + MAX_VALUE)
			// in the low half OR (z + MAX_VALUE) shifted into the high half. Chunk (0, -1) gives
			// 0x7FFFFFFE7FFFFFFF.
			final Object playerChunk = ((LongHashMap<?>) ReflectionUtil.getAccessibleField(PlayerChunkMap.class, "d").get(chunkMap)).getEntry((long) chunkX + (long) Integer.MAX_VALUE | (long) chunkZ + (long) Integer.MAX_VALUE << 32);

			if(playerChunk == null)
				return null;

			@SuppressWarnings("unchecked")
			final List<EntityPlayer> players = (List<EntityPlayer>) ReflectionUtil.getAccessibleField(playerChunk.getClass(), "b").get(playerChunk);
			final List<Player> playersBukkit = new ArrayList<>(players.size());

			// Iterating a copy keeps changes to the live list from disturbing this loop.
			for(EntityPlayer p:new ArrayList<>(players)){
				playersBukkit.add(p.getBukkitEntity());
			}
			
			return playersBukkit;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * For every attribute instance in the player's map, records its name, instance.b() as the base
	 * value, and each modifier from instance.c() with its id, name, amount and operation id.
	 */
	@Override
	public List<AttributeData> getAttributeSnapshots(Player player){
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();
		final Collection<AttributeInstance> instances = attributeMap.a();
		final List<AttributeData> snapshot = new ArrayList<>(instances.size());
		
		for(AttributeInstance instance:instances){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.b();

			// modifiers
			final Collection<AttributeModifier> modifiers0 = instance.c();
			final List<AttributeData.Modifier2> modifiers = new ArrayList<>(modifiers0.size());

			for(AttributeModifier modifier:modifiers0){
				final UUID uuid = modifier.a();
				final String modifierName = modifier.b();
				final double amount = modifier.d();
				final int operationId = modifier.c();

				// The operation id indexes Operation.values(), so 0, 1 and 2 pick the first three
				// constants in declaration order, and an id past the enum's size throws.
				modifiers.add(new AttributeData.Modifier2(uuid, modifierName, amount, AttributeData.Modifier2.Operation.values()[operationId]));
			}
			
			snapshot.add(new AttributeData(name, baseValue, modifiers));
		}
		
		return snapshot;
	}
	
	/**
	 * Restores snapshots by attribute name. For each match, the base value is set, the current
	 * modifiers are passed one by one to c, and each saved modifier is rebuilt with its
	 * operation's ordinal and passed to b.
	 */
	@Override
	public void setAttributeSnapshots(Player player, List<AttributeData> data0){
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();
		
		for(AttributeData data:data0){
			final AttributeInstance attribute = attributeMap.a(data.getName());
			
			// Names the player's map does not know are skipped without error.
			if(attribute == null)
				continue;

			// restore base value and replace modifiers
			attribute.setValue(data.getBaseValue());
			
			for(AttributeModifier modifier:attribute.c()){
				attribute.c(modifier);
			}
			
			// Saved modifiers are added only after the existing ones have been handed to c.
			for(AttributeData.Modifier2 modifier:data.getModifiers()){
				attribute.b(new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal()));
			}
		}
	}
	
	/**
	 * The stack's server copy is saved into a fresh compound and converted. A stack without a
	 * server copy gives null.
	 */
	@Override
	public NbtCompound wrapItem(ItemStack stack){
		final net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();
		
		return nmsStack != null ? (NbtCompound) nbtToData(nmsStack.save(nbtTagCompound)) : null;
	}
	
	/**
	 * Inverse of wrapItem: the wrapper becomes a compound, createStack builds a server stack from
	 * it, and asBukkitCopy returns a Bukkit copy.
	 */
	@Override
	public ItemStack unwrapItem(NbtCompound nbtCompound){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R3.ItemStack.createStack((NBTTagCompound) unwrapNbtTag(nbtCompound)));
	}
	
	/**
	 * Passes a fresh compound to the player's abilities object through a. Returns the compound
	 * under the abilities key, converted and cast to NbtCompound.
	 */
	@Override
	public NbtCompound getHeldItem(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();
		
		nmsPlayer.abilities.a(nbtTagCompound);
		
		return ((NbtCompound) nbtToData(nbtTagCompound)).get("abilities").as(NbtCompound.class);
	}
	
	/**
	 * Wraps nbtCompound under the abilities key so the abilities object's b finds it there, the
	 * same layout getHeldItem reads.
	 */
	@Override
	public void setHeldItem(Player player, NbtCompound nbtCompound){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbtTagCompound = new NBTTagCompound();
		
		nbtTagCompound.set("abilities", unwrapNbtTag(nbtCompound));
		nmsPlayer.abilities.b(nbtTagCompound);
		// updateAbilities runs after b so the client is sent the new values.
		nmsPlayer.updateAbilities();
	}
	
	/**
	 * Returns the text of the component from the combat tracker's b(), read through c().
	 */
	@Override
	public String getDisplayName(Player player){
		return ((CraftPlayer) player).getHandle().combatTracker.b().c();
	}
	
	/**
	 * Removing the player and then adding them again makes the chunk map register them from
	 * scratch. Doing it in the reverse order would have the removal undo the add.
	 */
	@SuppressWarnings("resource")
	@Override
	public void refreshPlayerView(Player player){
		final PlayerChunkMap chunkMap = ((CraftPlayer) player).getHandle().u().getPlayerChunkMap();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// The chunk map comes from the world returned by the handle's u().
		chunkMap.removePlayer(nmsPlayer);
		chunkMap.addPlayer(nmsPlayer);
	}
	
	/**
	 * Ender chests are handed to their b method. Regular chests get field l incremented, a block
	 * action carrying 1 and the new l, a redstone change event for trapped chests when the value
	 * clamped to 0..15 changes, and physics updates at the chest and the block below.
	 */
	@SuppressWarnings("resource")
	@Override
	public void openChest(org.bukkit.World bukkitWorld, int x, int y, int z){
		final World world = ((CraftWorld) bukkitWorld).getHandle();
		final TileEntity tile = world.getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;
		
		if(tile instanceof TileEntityEnderChest){
			((TileEntityEnderChest) tile).b();
		}else if(tile instanceof TileEntityChest){
			final TileEntityChest chest = (TileEntityChest) tile;
			
			// open chest
	        if(chest.l < 0)
	            chest.l = 0;
	        
	        // With l = 0, oldPower is 0, l becomes 1, power is 1, and a 0 to 1 event fires. With l
	        // = 15, both clamp to 15 after the increment to 16, and no event fires.
	        final int oldSize = chest.l;
	        final int oldPower = Math.max(0, Math.min(15, oldSize));
	        
	        ++chest.l;
	        
	        // A chest without a world stops here, after l has already changed but before any world
	        // call.
	        if(chest.getWorld() == null) // don't crash
	        	return;
	        
	        // play block action
	        chest.getWorld().playBlockAction(chest.getPosition(), chest.w(), 1, chest.l);
	        
	        // redstone emmiting
	        if(chest.w() == Blocks.TRAPPED_CHEST){
	            // The event is fired only for TRAPPED_CHEST and only when the clamped value
	            // differs.
	            final int power = Math.max(0, Math.min(15, chest.l));
	            
	            if(oldPower != power)
	                CraftEventFactory.callRedstoneChange(chest.getWorld(), chest.getPosition().getX(), chest.getPosition().getY(), chest.getPosition().getZ(), oldPower, power);
	        }
	        
	        // apply physics
	        chest.getWorld().applyPhysics(chest.getPosition(), chest.w());
	        // The block below gets its own physics update in addition to the chest position.
	        chest.getWorld().applyPhysics(chest.getPosition().down(), chest.w());
		}
	}
	
	/**
	 * Mirror of openChest for closing. Ender chests go to d. A regular chest is decremented only
	 * when its w() is a BlockChest, and l has no lower clamp here.
	 */
	@SuppressWarnings("resource")
	@Override
	public void closeChest(org.bukkit.World bukkitWorld, int x, int y, int z){
		final World world = ((CraftWorld) bukkitWorld).getHandle();
		final TileEntity tile = world.getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;
		
		if(tile instanceof TileEntityEnderChest){
			((TileEntityEnderChest) tile).d();
		}else if(tile instanceof TileEntityChest){
			final TileEntityChest chest = (TileEntityChest) tile;
			
			if(chest.w() instanceof BlockChest){
				final int oldSize = chest.l;
                final int oldPower = Math.max(0, Math.min(15, oldSize));
                
                // From l = 1, oldPower 1 drops to 0 and an event fires. From l = 0, l becomes -1,
                // power clamps to 0, and no event fires.
                --chest.l;
                
		        if(chest.getWorld() == null) // don't crash
		        	return;
		        
		        // play block action
		        chest.getWorld().playBlockAction(chest.getPosition(), chest.w(), 1, chest.l);
		        
		        // redstone emmiting
		        if(chest.w() == Blocks.TRAPPED_CHEST){
		            final int power = Math.max(0, Math.min(15, chest.l));
		            
		            if(oldPower != power)
		            	CraftEventFactory.callRedstoneChange(chest.getWorld(), chest.getPosition().getX(), chest.getPosition().getY(), chest.getPosition().getZ(), oldPower, power);
		        }
		        
		        // apply physics
		        chest.getWorld().applyPhysics(chest.getPosition(), chest.w());
		        chest.getWorld().applyPhysics(chest.getPosition().down(), chest.w());
			}
		}
	}
	
	/**
	 * obj must be a server EntityHuman.
	 */
	@Override
	public void disposeObject(Object obj){
		final EntityHuman human = (EntityHuman) obj;
		
		// 127 has all seven low bits set.
		human.getDataWatcher().watch(10, (byte) 127); // enable all skin parts
	}
	
	/**
	 * Stores data under dataKey inside a compound kept in the meta's tag map under
	 * getCustomTagKey(), creating that compound the first time. A non-compound already stored
	 * under that key fails the cast, and the error is printed.
	 */
	@Override
	public void setItemNbtTag(ItemMeta meta, String dataKey, NbtBase<?> data){
		try{
			// The map is the meta's own object, so the put and set write straight into the meta.
			final Map<String, NBTBase> metaTagMap = getMetaTagMap(meta);

			((NBTTagCompound) metaTagMap.computeIfAbsent(getCustomTagKey(), name -> new NBTTagCompound())).set(dataKey, unwrapNbtTag(data));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads back what setItemNbtTag stored. It gives null when the custom compound or the key is
	 * absent, or when anything throws.
	 */
	@Override
	public NbtBase<?> getItemNbtTag(ItemMeta meta, String dataKey){
		try{
			final NBTTagCompound mainTag = (NBTTagCompound) getMetaTagMap(meta).get(getCustomTagKey());
			
			if(mainTag == null)
				return null; // tag isn't available
			
			final NBTBase nbt = mainTag.get(dataKey);
			
			if(nbt == null)
				return null;
			
			return nbtToData(nbt);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Field.get returns the meta's own map reference, not a copy, so callers mutate the meta
	 * through it.
	 */
	private Map<String, NBTBase> getMetaTagMap(ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}
	
	/**
	 * en's handle must be an EntityLiving. vehicle's handle and seatInt go to its receive method.
	 */
	@Override
	public void mountEntity(Entity en, Entity vehicle, int seatInt){
		((EntityLiving) ((CraftEntity) en).getHandle()).receive(((CraftEntity) vehicle).getHandle(), seatInt);
	}
	
	/**
	 * A missing section counts as true; otherwise the section's a() decides. z must be a valid
	 * index into the sections array, 0 to 15 on this server, or the lookup throws.
	 */
	@SuppressWarnings("resource")
	@Override
	public boolean canInteractBlock(org.bukkit.World bukkitWorld, int x, int blockY, int z){
		final World world = ((CraftWorld) bukkitWorld).getHandle();
		final ChunkSection section = world.getChunkAt(x, blockY).getSections()[z]; // x and blockY are the chunk coordinates, z is the section index
		
		return section == null || section.a();
	}
	
	/**
	 * Parses Mojangson text into a compound and converts it. A null parse result becomes an empty
	 * NbtCompound, and parse errors are rethrown as InvalidParameterException carrying the
	 * parser's message.
	 */
	@Override
	public NbtBase<?> createNbtTag(String dataString){
		try{
			final NBTTagCompound nbtTagCompound = MojangsonParser.parse(dataString);
			
			return nbtTagCompound != null ? nbtToData(nbtTagCompound) : new NbtCompound();
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	/**
	 * Parses dataString and, when the copy already has a tag, passes the parsed compound to that
	 * tag's a method. Otherwise the parsed compound becomes the tag. The result mirrors the
	 * modified server copy.
	 */
	@Override
	public ItemStack setItemTag(ItemStack stack, String dataString){
		try{
			final net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound nbtTagCompound = MojangsonParser.parse(dataString);
			
			if(nbtTagCompound == null)
				return stack;
			
			// A null parse result returns the input stack before any change is made.
			if(nmsStack.getTag() != null)
				nmsStack.getTag().a(nbtTagCompound);
			else
				nmsStack.setTag(nbtTagCompound);
			
			return CraftItemStack.asCraftMirror(nmsStack);
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	/**
	 * Renders the item's tag with nbtBaseToString. It gives null for a stack with no server copy
	 * or no tag.
	 */
	@Override
	public String getItemTag(ItemStack stack){
		final net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		return nmsStack == null || nmsStack.getTag() == null ? null : nbtBaseToString(nmsStack.getTag());
	}
	
	/**
	 * Converts any wrapper back to a server tag and renders it the same way as getItemTag. Wrapper
	 * types unwrapNbtTag does not handle give null.
	 */
	@Override
	public String getItemName(NbtCompound nbtCompound){
		final NBTBase nbtBase = unwrapNbtTag(nbtCompound);
		
		return nbtBase != null ? nbtBaseToString(nbtBase) : null;
	}
	
	/**
	 * Builds text recursively: lists as [x,y], compounds as {key:value,...} in key iteration
	 * order, and byte arrays with a b after each value. Every other tag uses its own toString. A
	 * byte array holding 1 and -2 renders as [1b,-2b].
	 */
	private String nbtBaseToString(NBTBase base){
		if(base.getTypeId() == 9){
			final NBTTagList nbtTagList = (NBTTagList) base;
			final StringBuilder sb = new StringBuilder("[");
			
			for(int i = 0; i < nbtTagList.size(); i++){
				if(i != 0)
					sb.append(',');

				sb.append(nbtBaseToString(nbtTagList.g(i)));
			}
			
			return sb.append(']').toString();
		}else if(base.getTypeId() == 10){
			final NBTTagCompound nbtTagCompound = (NBTTagCompound) base;
			final StringBuilder sb = new StringBuilder("{");
			int i = 0;
			
			for(String key:nbtTagCompound.c()){
				sb.append(key);
				sb.append(":");
				sb.append(nbtBaseToString(nbtTagCompound.get(key)));
				i += 1;
				
				// The comma is appended after every entry except the last, found by comparing the
				// running count with the key count.
				if(i != nbtTagCompound.c().size())
					sb.append(",");
			}
			
			return sb.append('}').toString();
		}else if(base.getTypeId() == 7){
			final NBTTagByteArray nbtTagByteArray = (NBTTagByteArray) base;
			final StringBuilder sb = new StringBuilder("[");
			int i = 0;
			
			// An empty byte array renders as [].
			for(byte entry:nbtTagByteArray.c()){
				sb.append(entry + "b");
				i += 1;
				
				if(i != nbtTagByteArray.c().length)
					sb.append(",");
			}
			
			sb.append("]");
			
			return sb.toString();
		}
		
		return base.toString();
	}
	
	/**
	 * en must be a fireball. The vector is normalised by its length and scaled by speed * 0.1, so
	 * the factor 10 cancels out. For v = (3, 0, 4) and speed 2, d4 is 50 and the direction fields
	 * become 0.12, 0 and 0.16.
	 */
	@Override
	public void pushEntity(Entity en, Vector v, double speed){
		final EntityFireball nmsFireball = ((CraftFireball) en).getHandle();
		double d1 = v.getX() * 10.0D;
		double d2 = v.getY() * 10.0D;
		double d3 = v.getZ() * 10.0D;
		// A zero vector makes d4 zero, and every field becomes 0/0, which is NaN.
		double d4 = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);
		
		nmsFireball.dirX = d1 / d4 * speed * 0.1;
		nmsFireball.dirY = d2 / d4 * speed * 0.1;
		nmsFireball.dirZ = d3 / d4 * speed * 0.1;
	}
	
	/**
	 * The only effect is setting the server's MOTD to type.
	 */
	@Override
	public void registerEntityType(String type){
		MinecraftServer.getServer().setMotd(type);
	}
	
	/**
	 * Starts from the player's ATTACK_DAMAGE value and adds EnchantmentManager.a for bA() against
	 * UNDEFINED. The attribute part is multiplied by 1.5 when the flag holds. Example: attribute 6
	 * and enchantment 1.25 while the flag holds give 6 * 1.5 + 1.25 = 10.25.
	 */
	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		float f = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float f1 = EnchantmentManager.a(nmsPlayer.bA(), EnumMonsterType.UNDEFINED);
		
		if(f <= 0 && f1 <= 0)
			return 0;
		
		// The flag needs positive fall distance, not on ground, k_() and V() false, no blindness,
		// and no vehicle.
		boolean flag = nmsPlayer.fallDistance > 0.0F && !nmsPlayer.onGround && !nmsPlayer.k_() && !nmsPlayer.V() && !nmsPlayer.hasEffect(MobEffectList.BLINDNESS) && nmsPlayer.vehicle == null;
		
		if(flag && f > 0.0F)
			f *= 1.5F;
		
		// The enchantment part is added after the multiplier, so it is never scaled by 1.5.
		f += f1;
		
		return f;
	}
	
	/**
	 * Returns the Bukkit view of the entity the world's a(entityId) returns, or null when that
	 * gives nothing.
	 */
	@SuppressWarnings("resource")
	@Override
	public @Nullable Entity getEntityById(org.bukkit.World world, int entityId){
		final net.minecraft.server.v1_8_R3.Entity entity = ((CraftWorld) world).getHandle().a(entityId);

		return entity != null ? entity.getBukkitEntity() : null;
	}
	
	/**
	 * Builds one equipment packet per map entry from the slot's getInternalIdV8() and a server
	 * copy of the item. The array follows the map's iteration order, and nothing is sent here.
	 */
	@Override
	public Object[] createHologramEquipment(int entityId, Map<HologramEquipment.Slot, ItemStack> items){
		final Object[] packets = new Object[items.size()];
		int i = 0;

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:items.entrySet()){
			// An empty map gives an empty array.
			packets[i++] = new PacketPlayOutEntityEquipment(entityId, entry.getKey().getInternalIdV8(), CraftItemStack.asNMSCopy(entry.getValue()));
		}
		
		return packets;
	}
	
	/**
	 * Two checks: the point must lie inside a square of half-width (viewDistance - 1) * 16 blocks
	 * around the player, and then the player chunk map's a decides for the chunk. View distance 10
	 * gives 144, so a point 150 blocks away on x fails at once.
	 */
	@SuppressWarnings("resource")
	@Override
	public boolean canSpawnAt(Player player, org.bukkit.World world, EntityType type, double x, double y, double z){
		// do calculations
		final int chunkX = ((int) x) >> 4;
		final int chunkZ = ((int) z) >> 4;

		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final EntityPlayer playerHandle = ((CraftPlayer) player).getHandle();

		// but first we check if the player is around the position
        final int radius = (worldServer.spigotConfig.viewDistance - 1) * 16;
        final double deltaX = playerHandle.locX - x;
        final double deltaZ = playerHandle.locZ - z;

        // The square test uses only x and z; y plays no part.
        if(!(deltaX >= -radius && deltaX <= radius && deltaZ >= -radius && deltaZ <= radius)){
        	return false;
        }

        // then we check if chunk is loaded for the player
        return worldServer.getPlayerChunkMap().a(playerHandle, chunkX, chunkZ);
	}
	
	/**
	 * Reads the modifiers stored in i.B() under the ATTACK_DAMAGE attribute's name. With none, dmg
	 * stays 1 before the enchantment bonus is added.
	 */
	@Override
	public double getItemDamage(ItemStack itemstack){
		final net.minecraft.server.v1_8_R3.ItemStack i = CraftItemStack.asNMSCopy(itemstack);
		// Entries are cast to AttributeModifier below, so the values under this name must all be
		// modifiers.
		final Collection<?> attrs = i.B().get(GenericAttributes.ATTACK_DAMAGE.getName());
		double dmg = 1;

		if(!attrs.isEmpty()){
			// Modifiers are applied in three passes by operation id. Operation 0 adds to amount,
			// which starts at 1. Operation 1 adds amount times its value. Operation 2 multiplies
			// by 1 plus its value. For ops 0:+6, 1:0.5 and 2:0.2, amount is 7 and the
			// total is (7 + 3.5) * (1 + 0.2) = 12.6.
			double amount = 1;
			double wholeAmount;
			
			for(Object obj:attrs){
				final AttributeModifier modifier = (AttributeModifier) obj;
				
				if(modifier.c() == 0)
					amount += modifier.d();
			}
			
			wholeAmount = amount;
			
			for(Object obj:attrs){
				final AttributeModifier modifier = (AttributeModifier) obj;
				
				if(modifier.c() == 1)
					wholeAmount += amount * modifier.d();
			}
			
			for(Object obj:attrs){
				final AttributeModifier modifier = (AttributeModifier) obj;
				
				if(modifier.c() == 2)
					wholeAmount *= 1 + modifier.d();
			}
			
			// The combined value passes through ATTACK_DAMAGE's a before the enchantment bonus is
			// added.
			dmg = GenericAttributes.ATTACK_DAMAGE.a(wholeAmount);
		}
		
		return dmg + EnchantmentManager.a(i, EnumMonsterType.UNDEFINED);
	}
	
	/**
	 * Puts command straight into SimpleCommandMap's private knownCommands map under name. Map.put
	 * replaces any command already stored under that name.
	 */
	@Override
	public void registerCommand(String name, Command command){
		final CraftServer craftServer = (CraftServer) Bukkit.getServer();
		final SimpleCommandMap commandMap = craftServer.getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}
	
	/**
	 * Returns a new SimpleHelpMap whose general-topic setup first runs the normal setup and then
	 * onInit. The returned map is a new instance, not helpMap itself.
	 */
	@Override
	public HelpMap wrapHelpMap(HelpMap helpMap, Runnable onInit){
		final SimpleHelpMap delegate = (SimpleHelpMap) helpMap;
		
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			
			@Override
			public synchronized void initializeGeneralTopics(){
				// The superclass setup finishes before onInit runs, so onInit sees the default
				// topics.
				super.initializeGeneralTopics();
				
				try{
					// Any Throwable from onInit is printed, so the rest of initialization still
					// completes.
					onInit.run();
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Installs helpMap, such as one from wrapHelpMap, into CraftServer's private helpMap field.
	 * Failures are printed and leave the field unchanged.
	 */
	@Override
	public void refreshHelpMap(HelpMap helpMap){
		try{
			final Field helpMapField = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");
			
			helpMapField.set(Bukkit.getServer(), helpMap);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a server entity of the given type without adding it to any world.
	 */
	@Override
	public Object getNmsEntityType(EntityType type, org.bukkit.World bukkitWorld){
		return EntityTypes.createEntityByName(type.getName(), ((CraftWorld) bukkitWorld).getHandle());
	}
	
	/**
	 * Invokes EntityLiving's method bo reflectively and casts the result to String. Any failure is
	 * printed and gives null.
	 */
	@Override
	public @Nullable String getEntityName(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			// The handle must be an EntityLiving; that cast sits outside the try.
			return (String) ReflectionUtil.getAccessibleMethod(EntityLiving.class, "bo").invoke(nmsEntity);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same pattern as getEntityName, with the method bp.
	 */
	@Override
	public @Nullable String getEntityNameTag(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			return (String) ReflectionUtil.getAccessibleMethod(EntityLiving.class, "bp").invoke(nmsEntity);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Linear scan: returns the first Sound whose CraftSound name equals the lowercased input, or
	 * null.
	 */
	@Override
	public @Nullable Sound getSoundByName(String soundStr) {
		// Only the input is lowercased, so a match depends on the CraftSound names themselves
		// being lowercase.
		soundStr = soundStr.toLowerCase();
		
		for(Sound sound:Sound.values()) {
			if(CraftSound.getSound(sound).equals(soundStr))
				return sound;
		}
		
		return null;
	}
	
	/**
	 * Returns the handle's width field unchanged.
	 */
	@Override
	public float getEntityWidth(Entity entity) {
		return ((CraftEntity) entity).getHandle().width;
	}
	
	/**
	 * Returns the handle's length field as the height.
	 */
	@Override
	public float getEntityHeight(Entity entity) {
		return ((CraftEntity) entity).getHandle().length;
	}
	
	/**
	 * Needs both private fields M and L on WorldServer. A reflection failure is printed and ends
	 * in false.
	 */
	@Override
	public boolean canSpawnInBlock(org.bukkit.World world, int x, int y, int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		
		try {
			// This scans the world's "M" collection for the first entry whose a matches x, y and
			// z. It removes that entry, from "L" as well, and returns true. It returns false when
			// nothing matches or when reflection fails.
			final Iterator<NextTickListEntry> iterator = ((Iterable<NextTickListEntry>) ReflectionUtil.getAccessibleField(WorldServer.class, "M").get(nmsWorld)).iterator();
			
			while(iterator.hasNext()) {
				final NextTickListEntry entry = iterator.next();
				
				if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z) {
					iterator.remove();
					((Set<?>) ReflectionUtil.getAccessibleField(WorldServer.class, "L").get(nmsWorld)).remove(entry);
					return true;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
