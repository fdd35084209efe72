/*
 * Carries out the plugin's version-neutral operations against the 1.10 server internals. Each
 * method casts Bukkit objects to their CraftBukkit classes, takes the server-side handle, and then
 * calls internal methods, sends packets, or reads and writes private fields by reflection.
 * nbtToValue and valueToNbt convert between server NBT tags and the plugin's Tag types. The
 * entity, block, item, ability, item-meta and SNBT methods all go through that pair, and
 * nbtToJsonString renders tags as text. The class keeps no fields of its own. Most reflection
 * failures are printed and swallowed, so the caller gets null, false, or a partly applied change.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.SneakyThrows;

import net.minecraft.server.v1_10_R1.AttributeInstance;
import net.minecraft.server.v1_10_R1.AttributeMapBase;
import net.minecraft.server.v1_10_R1.AttributeModifier;
import net.minecraft.server.v1_10_R1.BlockChest;
import net.minecraft.server.v1_10_R1.BlockPosition;
import net.minecraft.server.v1_10_R1.Blocks;
import net.minecraft.server.v1_10_R1.ChatComponentText;
import net.minecraft.server.v1_10_R1.ChatMessage;
import net.minecraft.server.v1_10_R1.ChunkSection;
import net.minecraft.server.v1_10_R1.Container;
import net.minecraft.server.v1_10_R1.ContainerAnvil;
import net.minecraft.server.v1_10_R1.DataWatcherObject;
import net.minecraft.server.v1_10_R1.DedicatedServer;
import net.minecraft.server.v1_10_R1.EnchantmentManager;
import net.minecraft.server.v1_10_R1.EntityArrow;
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
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftArrow;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_10_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_10_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class ServerVersionAdapter_v1_10 extends SilentVersionAdapter{

	/**
	 * Only forwards the version number to the superclass.
	 */
	public ServerVersionAdapter_v1_10(int version) {
		super(version);
	}
	
	/**
	 * Read-modify-write on the entity's NBT. A fresh compound is filled by c, the flag is written
	 * as int 1 or 0, and the compound is handed to f. The flag is written after c runs, so it
	 * replaces any value c put under the same key.
	 */
	public void setEntityFlag(Entity bukkitEntity, String flag, boolean value){
		final net.minecraft.server.v1_10_R1.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

		NBTTagCompound compound;

		compound = new NBTTagCompound();
		entity.c(compound);

		if(value)
			compound.setInt(flag, 1);
		else compound.setInt(flag, 0);

		entity.f(compound);
	}

	/**
	 * A PERFORM_RESPAWN command is an incoming packet type. It is handed to the player's
	 * connection through a, not sendPacket, so nothing is written to the client here.
	 */
	@Override
	public void respawnPlayer(Player player) {
		((CraftPlayer) player).getHandle().playerConnection
		.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * The handle must be an EntityInsentient, or the cast throws ClassCastException. Only the
	 * attribute's base value is set; its modifiers stay in place.
	 */
	@Override
	public void setFollowRange(Entity entity, double distance){
		((EntityInsentient ) ((CraftEntity) entity).getHandle())
		.getAttributeInstance(GenericAttributes.FOLLOW_RANGE)
		.setValue(distance);
	}
	
	/**
	 * Same cast precondition as setFollowRange. The value replaces the base movement speed
	 * attribute.
	 */
	@Override
	public void setMovementSpeed(Entity entity, double value){
		((EntityInsentient ) ((CraftEntity) entity).getHandle())
		.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED)
		.setValue(value);
	}
	
	/**
	 * A null location hands a null path to the navigator. Any other location is turned into a path
	 * to its coordinates, and both branches use speed factor 1.0.
	 */
	@Override
	public void navigateTo(Entity entity, Location loc){
		EntityInsentient e = ((EntityInsentient ) ((CraftEntity) entity).getHandle());
		
		if(loc == null)
			e.getNavigation().a((PathEntity) null, 1D);
		else{
			// The world of loc is not consulted; only the raw coordinates are used, in the
			// entity's own world.
			final PathEntity path = e.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
			
			e.getNavigation().a(path, 1D);
		}
	}
	
	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type){
		// Works on an NMS copy, so the caller's stack is left unchanged and a new Bukkit stack is
		// returned.
		final net.minecraft.server.v1_10_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = nmsCopy.getTag();
		
		// An item without a tag gets an empty compound, so the EntityTag can still be attached.
		if(tag == null)
			tag = new NBTTagCompound();
		
		final NBTTagCompound eTag = new NBTTagCompound();
		// Uses the entity's save name: PIG becomes "Pig" and CAVE_SPIDER becomes "CaveSpider".
		// findEntityType matches the constant name or the save name ignoring case, so both
		// round-trip.
		eTag.setString("id", type.getName());
		
		// The whole EntityTag is replaced, so any other keys it held are dropped; the rest of the
		// item tag is kept.
		tag.set("EntityTag", eTag);
		nmsCopy.setTag(tag);

		return CraftItemStack.asBukkitCopy(nmsCopy);
	}
	
	@Override
	public EntityType getSpawnEggType(ItemStack item){
		final net.minecraft.server.v1_10_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound tag = nmsCopy.getTag();
		
		if(tag != null){
			final NBTTagCompound eTag = ((NBTTagCompound) tag.get("EntityTag"));
			
			if(eTag == null)
				return null;
			
			final String idRaw = eTag.getString("id");
			
			if(idRaw != null)
				return findEntityType(idRaw.replace("minecraft:", ""));
		}
		
		return null;
	}
	
	@Override
	public void sendWorldTimePacket(Player p, long ticks){
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
				p.getPlayerTime(), ticks, false);
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/* UTILITES */
	
	private EntityType findEntityType(String name){
		if(name == null)
			return null;
		
		for(EntityType type : EntityType.values())
			if(type.name().equalsIgnoreCase(name))
				return type;
		
		return EntityType.fromName(name);
	}

	/**
	 * id and value go into the game state packet unchanged, and only this player receives it.
	 */
	@Override
	public void sendGameStateChange(Player p, int id, float value){
		((CraftPlayer) p).getHandle().playerConnection
			.sendPacket(new PacketPlayOutGameStateChange(id, value));
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team){
		// The packet built by sendTeamRemoval (same name, 1 in i) goes out first, then this one
		// with 0 in i, to the same players in that order. If reflection fails below, players keep
		// only that first packet.
		sendTeamRemoval(players, team.getName());
		
		try{
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
	
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, team.getPrefix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, team.getSuffix());
			// The team's enum id indexes the server enum's values array. The two enums must
			// therefore list their constants in the same order, or the wrong visibility is sent.
			// An id past the end throws, which the catch below prints.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet,
					ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			// Same index mapping as the visibility line, here for the collision rule.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet,
					ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);
			
			// With no colour set, field g keeps whatever the packet constructor left in it.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, team.getColor().ordinal());
			
			// One packet instance is built and sent to every listed player.
			for(Player p : players)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
		}catch(Throwable exception){
			exception.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName){
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);
		
		for(Player p : players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(Player p, int value){
		((CraftPlayer) p).getHandle().playerConnection
			.sendPacket(new PacketPlayOutGameStateChange(3, value));
	}

	@Override
	public void setGameModeForPlayers(Player gamemodePlayer, List<Player> players, int mode){
		final EntityPlayer p = ((CraftPlayer) gamemodePlayer).getHandle();
		final PacketPlayOutPlayerInfo packet =  new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, p);
		
		try{
			Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
		    field.setAccessible(true);
	
			// The packet was built for one player, so its entry list b holds that player's entry
			// at index 0. The mode is swapped inside that entry's field c.
			final Object entry = ((List) field.get(packet)).get(0);
	
			field = entry.getClass().getDeclaredField("c");
		    field.setAccessible(true);
		    field.set(entry, EnumGamemode.getById(mode));
		}catch(Exception e){
			e.printStackTrace();
		}
	
		for(Player player : players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void openVillagerGui(VillagerGUI gui, Player p){
		final EntityHuman human = ((CraftPlayer) p).getHandle();
		final MerchantRecipeList offers = new MerchantRecipeList();
		
		for(VillagerOffer offer : gui.getOffers())
			offers.add(new MerchantRecipe(
				CraftItemStack.asNMSCopy(offer.getFirstPrice()),
				CraftItemStack.asNMSCopy(offer.getSecondPrice()),
				CraftItemStack.asNMSCopy(offer.getResult()), 0, Integer.MAX_VALUE));
		
		// The merchant is anonymous, and getTrader reports the viewing player. getOffers returns
		// the same list on every call, and setTradingPlayer and both a methods do nothing.
		human.openTrade(new IMerchant() {
			
			@Override
			public void setTradingPlayer(EntityHuman h) {
			}
			
			@Override
			public EntityHuman getTrader() {
				return human;
			}
			
			@Override
			public MerchantRecipeList getOffers(EntityHuman h) {
				return offers;
			}
			
			@Override
			public void a(MerchantRecipe offer) {
			}
			
			@Override
			public void a(net.minecraft.server.v1_10_R1.ItemStack item) {
			}
			
			@Override
			public IChatBaseComponent getScoreboardDisplayName() {
				// The title passes through getPlayerDisplayName with a null team before it is
				// wrapped as chat text.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}
		});
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player p){
		final EntityPlayer human = ((CraftPlayer) p).getHandle();
		
		// The container is given position 0,0,0. a is overridden to return true and b to do
		// nothing.
		final ContainerAnvil anvil = new ContainerAnvil(human.inventory,
				human.world, new BlockPosition(0, 0, 0), human){
			
			@Override
			public boolean a(EntityHuman h){
				return true;
			}
			
			@Override
			public void b(EntityHuman h){
			}
		};
		final Inventory bukkitInv = anvil.getBukkitView().getTopInventory();
		// Slot 0 is filled before the window opens, so the first contents the client gets already
		// hold the input item.
		bukkitInv.setItem(0, createAnvilInputItem(gui));
		
		// The open-window packet and the container must carry the same id. It is taken from the
		// player's counter once and used for both.
		final int nextContainerCounter = human.nextContainerCounter();
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(nextContainerCounter,
				"minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));
		
		human.playerConnection.sendPacket(packet);
		// Setting activeContainer, windowId and then the slot listener after the packet is sent
		// binds later traffic for that window id to this container.
		human.activeContainer = anvil;
		anvil.windowId = nextContainerCounter;
		anvil.addSlotListener(human);
		
		return bukkitInv;
	}

	@Override
	public void sendTitle(Player p, String title, String subtitle, int fadeIn, int stay, int fadeOut){
		((CraftPlayer) p).getHandle()
		.playerConnection
		.sendPacket(
			new PacketPlayOutTitle(
				fadeIn,
				stay,
				fadeOut));
		
		p.sendTitle(title, subtitle);
	}

	@Override
	public String getServerProperty(String name){
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(name);
	}

	@Override
	public void teleportWithoutEvent(Entity bukkitEntity, Location loc){
		if(!(bukkitEntity instanceof CraftPlayer)){
			final net.minecraft.server.v1_10_R1.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
			
			if(!loc.getWorld().equals(bukkitEntity.getWorld()))
				entity.teleportTo(loc, false);
			else{
				entity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				entity.world.entityJoinedWorld(entity, false);
			}
		}else{ // Player
			final EntityPlayer player = ((CraftPlayer) bukkitEntity).getHandle();
			
			if(bukkitEntity.getWorld().equals(loc.getWorld()))
				player.playerConnection.teleport(loc);
			else{
				final CraftServer server = ((CraftServer) Bukkit.getServer());
				final WorldServer toWorld = ((CraftWorld) loc.getWorld()).getHandle();
				
				server.getHandle().moveToWorld(player, toWorld.dimension, true, loc, true);
			}
			
		}
	}

	@Override
	public void sendActionBar(Player p, String msg){
		final PacketPlayOutChat packet = new PacketPlayOutChat(
				new ChatComponentText(msg), (byte) 2);
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendPacket(Player p, Object packet){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String textureObj, UUID uuid) {
		final CraftSkull cSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(uuid, null);
		
		profile.getProperties().put("textures", new Property("textures", textureObj, null));
		
		cSkull.setSkullType(SkullType.PLAYER);
		
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), cSkull, profile);
	}
	
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		final Block block = skull.getBlock();
		final TileEntitySkull nmsSkull = (TileEntitySkull)
				((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));

		final GameProfile skullProfile = nmsSkull.getGameProfile();

		if(skullProfile == null)
			return null;

		final Collection<Property> textures = skullProfile.getProperties().get("textures");

		return !textures.isEmpty() ? textures.iterator().next().getValue() : null;
	}
	
	@Override
	public void setSkullMetaTexture(SkullMeta meta, String textureObj, UUID uuid) {
		final GameProfile profile = new GameProfile(uuid, null);
		
		profile.getProperties().put("textures", new Property("textures", textureObj));
		
		try{
			final Field field = meta.getClass().getDeclaredField("profile");
			
			field.setAccessible(true);
			field.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			final Field field = meta.getClass().getDeclaredField("profile");
			
			field.setAccessible(true);
			
			final GameProfile profile = (GameProfile) field.get(meta);
			
			if(profile == null)
				return null;
			
			final Collection<Property> textures = profile.getProperties().get("textures");
			
			return !textures.isEmpty() ? textures.iterator().next().getValue() : null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public CompoundTag2 getEntityNbt(Entity bukkitEntity){
		final NBTTagCompound compound = new NBTTagCompound();
		final net.minecraft.server.v1_10_R1.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
		entity.e(compound);
		
		return (CompoundTag2) nbtToValue(compound);
	}
	
	/**
	 * Maps server tag type ids 1 to 11 to plugin Tag objects and recurses into lists (9) and
	 * compounds (10). Any other id gives null, and lists and compounds drop null children.
	 * Example: a compound holding byte 1 under "a" becomes a CompoundTag2 with one
	 * CompoundEntry("a", ByteTag2(1)). Strings become ItemIdTag.
	 */
	private Tag<?> nbtToValue(NBTBase nbt){
		switch(nbt.getTypeId()){
			case 1: return new ByteTag2(((NBTTagByte) nbt).g());
			case 2: return new NBTShortValue(((NBTTagShort) nbt).f());
			case 3: return new IntTag2(((NBTTagInt) nbt).e());
			case 4: return new LongTagValue(((NBTTagLong) nbt).d());
			case 5: return new FloatTag2(((NBTTagFloat) nbt).i());
			case 6: return new DoubleTag2(((NBTTagDouble) nbt).h());
			case 7: return new ByteArrayTag2(((NBTTagByteArray) nbt).c());
			case 8: return new ItemIdTag(((NBTTagString) nbt).c_());
			case 9:{
				final NBTTagList nbtList = (NBTTagList) nbt;
				final ListTag list = new ListTag(new ArrayList<>(nbtList.size()));
				
				for(int i = 0; i < nbtList.size(); i++){
					final Tag<?> value = nbtToValue(nbtList.h(i));
					
					if(value != null)
						list.getValue().add(value);
				}
				
				return list;
			}
			case 10:{
				final NBTTagCompound nbtCompound = (NBTTagCompound) nbt;
				// Entries follow the iteration order of the compound's key set c.
				final CompoundTag2 valueList = new CompoundTag2(new ArrayList<>(nbtCompound.c().size()));
				
				for(final String key : nbtCompound.c()){
					final Tag<?> value = nbtToValue(nbtCompound.get(key));
					
					if(value != null)
						valueList.getValue().add(new CompoundEntry(key, value));
				}
				
				return valueList;
			}
			case 11: return new IntArrayTag2(((NBTTagIntArray) nbt).d());
		}
		
		return null;
	}
	
	/**
	 * The inverse of nbtToValue. BOOLEAN is written as byte 1 or 0, so reading it back with
	 * nbtToValue gives a ByteTag2, not a BooleanTag. Types without a case give null and are
	 * skipped inside lists and compounds. Within a compound a repeated key keeps its last entry,
	 * because set replaces the earlier value.
	 */
	public NBTBase valueToNbt(Tag<?> value){
		switch(value.getType()){
			case ARRAY_BYTE: return new NBTTagByteArray(((ByteArrayTag2) value).getValue());
			case ARRAY_INTEGER: return new NBTTagIntArray(((IntArrayTag2) value).getValue());
			case BYTE:
			case BOOLEAN:
				return new NBTTagByte(value.getType() == TagType.BOOLEAN ?
						(byte) (((BooleanTag) value).getValue() ? 1 : 0) : ((ByteTag2) value).getValue());
			case DOUBLE: return new NBTTagDouble(((DoubleTag2) value).getValue());
			case FLOAT: return new NBTTagFloat(((FloatTag2) value).getValue());
			case INTEGER: return new NBTTagInt(((IntTag2) value).getValue());
			case LONG: return new NBTTagLong(((LongTagValue) value).getValue());
			case SHORT: return new NBTTagShort(((NBTShortValue) value).getValue().shortValue());
			case STRING: return new NBTTagString(((ItemIdTag) value).getValue());
			case COLLECTION:{
				final ListTag listTag = ((ListTag) value);
				final NBTTagList nbtList = new NBTTagList();
				
				for(Tag<?> element : listTag.getValue()){
					final NBTBase nbt = valueToNbt(element);
					
					if(nbt != null)
						nbtList.add(nbt);
				}

				return nbtList;
			}
			case COLLECTION_FLAGS:{
				final CompoundTag2 compoundTag = ((CompoundTag2) value);
				final NBTTagCompound nbtCompound = new NBTTagCompound();
				
				for(CompoundEntry entry : compoundTag.getValue()){
					final NBTBase nbt = valueToNbt(entry.getValue());
					
					if(nbt != null)
						nbtCompound.set(entry.getKey(), nbt);
				}
				
				return nbtCompound;
			}
		}
		
		return null;
	}

	@Override
	public void setArrowPickup(Arrow arrow, boolean allow){
		((CraftArrow) arrow).getHandle().fromPlayer = allow ?
			EntityArrow.PickupStatus.ALLOWED :
				EntityArrow.PickupStatus.DISALLOWED;
	}
	
	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		final TileEntity entity = ((CraftWorld) loc.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if(entity == null)
			return null;
		else{
			final NBTTagCompound compound = new NBTTagCompound();
			entity.save(compound);
			return (CompoundTag2) nbtToValue(compound);
		}
	}

	@Override
	public boolean setBlockNbt(Location loc, Object data, Function<String, Collection<String>> lookup){
		final TileEntity entity = ((CraftWorld) loc.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
		
		if(entity == null)
			return true;
		
		entity.a((NBTTagCompound) data);
		return true;
	}

	@Override
	public Entity spawnEntity(World w, EntityType type, Object data){
		final WorldServer world = ((CraftWorld) w).getHandle();
		final net.minecraft.server.v1_10_R1.Entity entity = EntityTypes.createEntityByName(type.getName(), world);

		entity.f((NBTTagCompound) data);
		
		world.addEntity(entity);
		
		return entity.getBukkitEntity();
	}

	@Override
	public String getLocale(Player p){
		return p.spigot().getLocale();
	}

	@Override
	public void disableSitting(Entity bukkitEntity){
		final EntityTameableAnimal wolf = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();
		final PathfinderGoalSit dummyGoal = new PathfinderGoalSit(wolf){
			
			@Override
			public boolean a(){
				return false;
			}
			
		};
		
		try{
			final Field field = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit goal = (PathfinderGoalSit) field.get(wolf);
			
			wolf.goalSelector.a(goal);
			wolf.goalSelector.a(2, dummyGoal);
			
			field.set(wolf, dummyGoal);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player player){
		final EntityPlayer playerEntity = ((CraftPlayer) player).getHandle();
		final GameProfile profile = playerEntity.getProfile();
		
		if(profile.getProperties().isEmpty())
			return null;
		
		final Collection<Property> textures = profile.getProperties().get("textures");
		
		if(textures.isEmpty())
			return null;
		
		final Property property = textures.iterator().next();
		
		return new PlayerSkin(
			property.getValue(),
			property.getSignature());
	}

	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(World w, int x, int z){
		try{
			final WorldServer world = ((CraftWorld) w).getHandle();
			final PlayerChunkMap playerChunkMap = world.getPlayerChunkMap();
	
			if(playerChunkMap == null)
				return null;
	
			final PlayerChunk chunk = playerChunkMap.getChunk(x, z);
	
			if(chunk == null)
				return null;
	
			final List<Player> rValue = new ArrayList<>();
			final List<?> list = chunk.c;
	
			// The player list c is copied before the loop, so changes to it during the loop do not
			// affect iteration.
			for(Object o : new ArrayList(list))
				rValue.add(((EntityPlayer) o).getBukkitEntity());
	
			return rValue;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player player){
		final EntityPlayer playerEntity = ((CraftPlayer) player).getHandle();
		final Collection<AttributeInstance> instances = playerEntity.getAttributeMap().a();
		final List<AttributeData> rValue = new ArrayList<>(instances.size());
		
		for(AttributeInstance instance : instances){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.b();
			final Collection<AttributeModifier> modifiersNms = instance.c();
			final List<AttributeData.Modifier2> modifiers = new ArrayList<>(modifiersNms.size());
			
			for(AttributeModifier modifierNms : modifiersNms)
				modifiers.add(new AttributeData.Modifier2.UuidModifier(
						modifierNms.a(),
						modifierNms.b(),
						modifierNms.d(),
						AttributeData.Modifier2.Operation.values()[modifierNms.c()]));
			
			rValue.add(new AttributeData(name, baseValue, modifiers));
		}
		
		return rValue;
	}

	@Override
	public void applyAttributeSnapshots(Player player, List<AttributeData> snapshots){
		final AttributeMapBase attributes = ((CraftPlayer) player).getHandle().getAttributeMap();
		
		for(AttributeData snapshot : snapshots){
			final AttributeInstance instance = attributes.a(snapshot.getName());
			
			if(instance == null)
				continue;
			
			instance.setValue(snapshot.getBaseValue());
			
			instance.c().forEach(e -> instance.c((AttributeModifier) e));
			
			snapshot.modifiersOfType(AttributeData.Modifier2.UuidModifier.class)
			.forEachRemaining(uuidModifier -> instance.b(new AttributeModifier(uuidModifier.getId(),
					uuidModifier.getName(), uuidModifier.getAmount(), uuidModifier.getOperation().ordinal())));
		}
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack bukkitItem){
		final net.minecraft.server.v1_10_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
		final NBTTagCompound tag = new NBTTagCompound();

		return nmsItem != null ? (CompoundTag2) nbtToValue(nmsItem.save(tag)) : null;
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 nbt){
		return CraftItemStack.asBukkitCopy(
				net.minecraft.server.v1_10_R1.ItemStack.createStack((NBTTagCompound) valueToNbt(nbt)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		nmsPlayer.abilities.a(tag);
		// The abilities are written under an "abilities" key, and only that inner compound is
		// returned. setPlayerAbilities wraps the value back under the same key before reading it.
		return (CompoundTag2) ((CompoundTag2) nbtToValue(tag)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 abilities){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		tag.set("abilities", valueToNbt(abilities));
		
		nmsPlayer.abilities.b(tag);
		nmsPlayer.updateAbilities();
	}
 
	@Override
	public String getDeathMessage(Player player){
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void simulateChestOpening(World w, int x, int y, int z){
		final net.minecraft.server.v1_10_R1.World world = ((CraftWorld) w).getHandle();
		final TileEntity tile = world.getTileEntity(new BlockPosition(x, y, z));
		
		if(tile == null)
			return;
		
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).d();
		else if(tile instanceof TileEntityChest){
			final TileEntityChest tchest = ((TileEntityChest) tile);
			
			if(tchest.l < 0)
				tchest.l = 0;
			
			int oldPower = Math.max(0, Math.min(15, tchest.l));
			
			tchest.l++;
			
			// With no world the counter has still been incremented, but no block action or physics
			// update happens.
			if(tchest.getWorld() == null)
				return;
			
			tchest.getWorld().playBlockAction(tchest.getPosition(), tchest.getBlock(), 1, tchest.l);
			
			if(tchest.getBlock() == Blocks.TRAPPED_CHEST){
				final int power = Math.max(0, Math.min(15, tchest.l));
				
				if(oldPower != power)
					CraftEventFactory.callRedstoneChange(tchest.getWorld(),
							tchest.getPosition().getX(),
							tchest.getPosition().getY(),
							tchest.getPosition().getZ(),
							oldPower,
							power);
			}
			
			// Physics runs at the chest and at the block below it.
			tchest.getWorld().applyPhysics(tchest.getPosition(), tchest.getBlock());
			tchest.getWorld().applyPhysics(tchest.getPosition().down(), tchest.getBlock());
		}
	}

	@Override
	public void simulateChestClosing(World w, int x, int y, int z){
		final net.minecraft.server.v1_10_R1.World world = ((CraftWorld) w).getHandle();
		final TileEntity tile = world.getTileEntity(new BlockPosition(x, y, z));
		
		if(tile == null)
			return;
		
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).e();
		else if(tile instanceof TileEntityChest){
			final TileEntityChest tchest = ((TileEntityChest) tile);
			
			// Chest tile entities whose block is not a BlockChest are left untouched.
			if(tchest.getBlock() instanceof BlockChest){
				int oldPower = Math.max(0, Math.min(15, tchest.l));

				tchest.l--;
				
				if(tchest.getWorld() == null)
					return;
				
				tchest.getWorld().playBlockAction(tchest.getPosition(), tchest.getBlock(), 1, tchest.l);
				
				if(tchest.getBlock() == Blocks.TRAPPED_CHEST){
					final int power = Math.max(0, Math.min(15, tchest.l));
					
					if(oldPower != power)
						CraftEventFactory.callRedstoneChange(tchest.getWorld(),
								tchest.getPosition().getX(),
								tchest.getPosition().getY(),
								tchest.getPosition().getZ(),
								oldPower,
								power);
				}
				
				tchest.getWorld().applyPhysics(tchest.getPosition(), tchest.getBlock());
				tchest.getWorld().applyPhysics(tchest.getPosition().down(), tchest.getBlock());
			}
		}
	}

	@Override
	public void enableSkinLayers(Object entity){
		try{
			final DataWatcherObject watcher = (DataWatcherObject)
					ReflectionUtil.findField(EntityHuman.class, "br").get(null);
			
			((EntityHuman) entity).getDataWatcher()
			.set(watcher, (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setMetaData(ItemMeta meta, String id, Tag<?> data){
		try{
			Map<String, NBTBase> map = getNbtMap(meta);
			
			if(data == null){
				map.computeIfPresent(getPluginName(), (n, baseRaw) -> {
					final NBTTagCompound base = (NBTTagCompound) baseRaw;
					
					base.remove(id);
					return base.isEmpty() ? null : base;
				});
				
				return;
			}
			
			NBTTagCompound base = (NBTTagCompound) map.get(getPluginName());
			
			// When the compound is missing, the map is copied into a new HashMap and written back
			// into the meta before insertion. The new entry is therefore put into a map held by
			// this meta.
			if(base == null){
				PacketClassRegistry.unhandledTagsField.set(meta, map = new HashMap<>(map));
				map.put(getPluginName(), base = new NBTTagCompound());
			}
			
			base.set(id, valueToNbt(data));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String id){
		try{
			final Map<String, NBTBase> map = getNbtMap(meta);
			final NBTTagCompound base = (NBTTagCompound) map.get(getPluginName());
			
			if(base == null)
				return null;
			
			final NBTBase nbt = base.get(id);
			
			if(nbt == null)
				return null;
			
			return nbtToValue(nbt);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(ItemMeta meta){
		return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
	}
	
	@Override
	public void playPickupAnimation(Entity collector, Entity collected, int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) collected).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(World w, int chunkX, int chunkZ, int sectionY){
		final net.minecraft.server.v1_10_R1.World world = ((CraftWorld) w).getHandle();
		final ChunkSection section = world.getChunkAt(chunkX, chunkZ).getSections()[sectionY];
		
		if(section == null)
			return true;
		
		try{
			final Field field = ChunkSection.class.getDeclaredField("nonEmptyBlockCount");
			
			field.setAccessible(true);
			
			return field.getInt(section) == 0;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public Tag<?> parseSnbt(String value){
		try{
			final NBTTagCompound nbt = MojangsonParser.parse(value);

			return nbt != null ?
				nbtToValue(nbt) : new CompoundTag2();
		}catch(MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(ItemStack item, String value){
		try{
			final net.minecraft.server.v1_10_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound nbt = MojangsonParser.parse(value);

			if(nbt == null || nmsItem == null)
				return item;

			if(nmsItem.getTag() != null)
				nmsItem.getTag().a(nbt);
			else
				nmsItem.setTag(nbt);
			
			return CraftItemStack.asCraftMirror(nmsItem);
		}catch(MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public String getItemData(ItemStack bukkitItem){
		final net.minecraft.server.v1_10_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);

		if(nmsItem == null || nmsItem.getTag() == null)
			return null;

		return nbtToJsonString(nmsItem.getTag());
	}
	
	@Override
	public String toSnbt(CompoundTag2 compound){
		final NBTBase nbt = valueToNbt(compound);
		
		return nbt != null ?
			nbtToJsonString(nbt) : null;
	}
	
	/**
	 * Lists and compounds recurse, with commas only between elements, and compound keys are
	 * written without quotes. Byte arrays are written element by element with a b suffix, so bytes
	 * 1 and -2 give "[1b,-2b]". Every other tag uses its own toString.
	 */
	private String nbtToJsonString(NBTBase nbt){
		if(nbt.getTypeId() == 9){
			final NBTTagList list = (NBTTagList) nbt;
			final StringBuilder sb = new StringBuilder("[");
			
			for(int i = 0; i < list.size(); i++){
				if(i != 0)
					sb.append(',');
				
				sb.append(nbtToJsonString(list.h(i)));
			}
			
			sb.append(']');
			return sb.toString();
		}else if(nbt.getTypeId() == 10){
			final NBTTagCompound tag = (NBTTagCompound) nbt;
			final StringBuilder sb = new StringBuilder("{");
			
			int i = 0;
			
			for(final String key : tag.c()){
				sb.append(key);
				sb.append(":");
				sb.append(nbtToJsonString(tag.get(key)));
				
				// ++i is compared with the key count, so no comma follows the last entry.
				if(++i != tag.c().size())
					sb.append(",");
			}
			
			sb.append('}');
			return sb.toString();
		}else if(nbt.getTypeId() == 7){
			final NBTTagByteArray tag = (NBTTagByteArray) nbt;
			final StringBuilder sb = new StringBuilder("[");
			
			int i = 0;
			
			for(final byte val : tag.c()){
				sb.append((val + "b"));
				
				if(++i != tag.c().length)
					sb.append(",");
			}
			
			sb.append("]");
			return sb.toString();
		}
		
		return nbt.toString();
	}

	@Override
	public void setFireballDirection(Entity fireballEntity, Vector direction, double speedMultiplier){
		final EntityFireball fireball = ((CraftFireball) fireballEntity).getHandle();
		final double x = direction.getX();
		final double y = direction.getY();
		final double z = direction.getZ();
		final double length = Math.sqrt(x * x + y * y + z * z);
		
		if (length == 0.0D)
			throw new IllegalArgumentException("direction is zero");
		
		fireball.dirX = (x / length* 0.1D);
		fireball.dirY = (y / length* 0.1D);
		fireball.dirZ = (z / length * 0.1D);
		fireball.motX = fireball.dirX * speedMultiplier;
		fireball.motY = fireball.dirY * speedMultiplier;
		fireball.motZ = fireball.dirZ * speedMultiplier;
		// velocityChanged is set so the new motion is marked as changed.
		fireball.velocityChanged = true;
	}

	@Override
	public void setMotd(String name){
		MinecraftServer.getServer().setMotd(name);
	}

	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer playerEntity = ((CraftPlayer) player).getHandle();
		
		final float cooledAttackStrength = playerEntity.o(0.5F);
		float damage = (float) playerEntity.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float multiplicator = EnchantmentManager.a(playerEntity.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		
		damage *= 0.2F + cooledAttackStrength * cooledAttackStrength * 0.8F;
		multiplicator *= cooledAttackStrength;
		
		if(damage > 0.0F || multiplicator > 0.0F){
			boolean sprinting = false;
			
			// The 1.5 multiplier applies only when s is above 0.9, the player is falling and off
			// the ground, m_ is false, and the player is not in water, not blind, not a passenger
			// and not sprinting.
			if(cooledAttackStrength > 0.9F && playerEntity.fallDistance > 0.0F && !playerEntity.onGround &&
					!playerEntity.m_() && !playerEntity.isInWater() && !playerEntity.hasEffect(MobEffects.BLINDNESS) &&
							!playerEntity.isPassenger() && !playerEntity.isSprinting())
				sprinting = true;
			
			if(sprinting)
				damage *= 1.5F;
			
			damage += multiplicator;
			
			return damage;
		}
		
		return 0F;
	}

	@Override
	@Nullable
	public Entity getEntityById(World world, int entityID){
		final net.minecraft.server.v1_10_R1.Entity entity = ((CraftWorld) world).getHandle().getEntity(entityID);
		
		return entity != null ?
			entity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> itemMap){
		final Object[] args = new Object[itemMap.size()];

		int i = 0;

		for(final Map.Entry<HologramEquipment.Slot, ItemStack> item : itemMap.entrySet())
			args[i++] = new PacketPlayOutEntityEquipment(
					entityId,
					EnumItemSlot.valueOf(item.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(item.getValue()));

		return args;
	}

	@Override
	public double getItemDamage(ItemStack bukkitItem){
		final net.minecraft.server.v1_10_R1.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
		final Multimap<String, AttributeModifier> attr = item.a(EnumItemSlot.MAINHAND);
		final String key = GenericAttributes.ATTACK_DAMAGE.getName();
		final Collection<AttributeModifier> modifiers = attr.get(key);
		double damage = 1D;
		
		if(!modifiers.isEmpty()){
			double baseAdd = 1D;
			
			for(final AttributeModifier modifier : modifiers)
				if(modifier.c() == 0) // ADDITION
					baseAdd += modifier.d();
			
			double result = baseAdd;
			
			for(final AttributeModifier modifier : modifiers)
				if(modifier.c() == 1) // MULTIPLICATION BASE
					result += baseAdd * modifier.d();
				
			
			for(final AttributeModifier modifier : modifiers)
				if(modifier.c() == 2) // MULTIPLICATION TOTAL
					result *= 1D + modifier.d();
			
			damage = GenericAttributes.ATTACK_DAMAGE.a(result);
		}
		
		return damage + EnchantmentManager.a(item, EnumMonsterType.UNDEFINED);
	}

	@Override
	public void registerCommand(String cmdName, Command cmdObj){
		final SimpleCommandMap map = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> cmds = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map);
		
		cmds.put(cmdName, cmdObj);
	}
	
	@Override
	public HelpMap wrapHelpMap(HelpMap object, Runnable run){
		// object must be a SimpleHelpMap, or the cast throws. Its general topics are initialised
		// by the new map before the callback runs.
		final SimpleHelpMap helpMap = (SimpleHelpMap) object;
		
		// The returned map only takes effect once installed, for example through setHelpMap. A
		// failing callback is printed and does not stop topic initialisation.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			
			@Override
			public synchronized void initializeGeneralTopics(){
				helpMap.initializeGeneralTopics();
				
				try{
					run.run();
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
			
		};
	}
	
	@Override
	public void setHelpMap(HelpMap object){
		try{
			ReflectionUtil.findField(CraftServer.class, "helpMap")
			.set(Bukkit.getServer(), object);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, World w){
		return EntityTypes.createEntityByName(type.getName(), ((CraftWorld) w).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSoundName(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			final Method method = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bV");
			final SoundEffect ambSound = (SoundEffect) method.invoke(nmsEntity);
			
			return ambSound != null ? SoundEffect.a.b(ambSound).toString() : null;
	    }catch(Exception e){
	      e.printStackTrace();
	    }
		
		return null;
	}

	@Override
	@Nullable
	public String getDeathSoundName(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			// The same as getHurtSoundName, but invoking bW.
			final Method method = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bW");
			final SoundEffect ambSound = (SoundEffect) method.invoke(nmsEntity);
			
			return ambSound != null ? SoundEffect.a.b(ambSound).toString() : null;
	    }catch(Exception e){
	      e.printStackTrace();
	    }
		
		return null;
	}

	@Override
	@Nullable
	public Sound getSoundByName(String name){
		name = name.toUpperCase().replaceFirst("MINECRAFT:", "");
		
		try{
			return Sound.valueOf(name.replace(".", "_"));
		}catch(IllegalArgumentException exception){
			return null;
		}
	}

	@Override
	public float getEntityWidth(Entity entity){
		return ((CraftEntity) entity).getHandle().width;
	}

	@Override
	public float getEntityHeight(Entity entity){
		return ((CraftEntity) entity).getHandle().length;
	}

	@Override
	public boolean removeScheduledTick(World w, int x, int y, int z){
		final WorldServer world = ((CraftWorld) w).getHandle();
		
		try{
			final Field field = ReflectionUtil.findField(WorldServer.class, "nextTickList");
			final Iterator<NextTickListEntry> iterator = ((Set<NextTickListEntry>) field.get(world)).iterator();
			
			while(iterator.hasNext()){
				final NextTickListEntry next = iterator.next();
				
				if(next.a.getX() == x && next.a.getY() == y && next.a.getZ() == z){
					iterator.remove();
					((Set<?>) ReflectionUtil.findField(WorldServer.class, "nextTickListHash").get(world)).remove(next);
					
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public void resetContainerTickCount(Player player){
		final Container container = ((CraftPlayer) player).getHandle().activeContainer;
		
		if(container == null)
			return;
		
		try{
			ReflectionUtil.findField(Container.class, "tickCount")
			.set(container, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object toNbtValue(Tag value){
		return valueToNbt((Tag<?>) value);
	}
	
}
