/*
 * Carries out the plugin's version-neutral server operations for one server build by casting
 * Bukkit objects to their Craft classes, taking the internal handle and calling internal methods,
 * sending raw packets, or writing private fields through reflection. Data conversion runs through
 * the pair fromNbtBase and toNbtBase, which turn the internal NBT tree into the plugin's own tag
 * classes and back. The entity, block, item, ability, item-meta and SNBT methods all pass through
 * that pair, and toNbtValue exposes the internal form that setBlockNbt and spawnEntity cast to
 * NBTTagCompound. The class declares no fields, so calls share only server state. Many reflective
 * steps catch their exceptions, print the stack trace and fall back to null, false or no change,
 * while failed casts and SNBT parse errors reach the caller.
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
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import lombok.SneakyThrows;

import net.minecraft.server.v1_9_R2.AttributeInstance;
import net.minecraft.server.v1_9_R2.AttributeMapBase;
import net.minecraft.server.v1_9_R2.AttributeModifier;
import net.minecraft.server.v1_9_R2.BlockChest;
import net.minecraft.server.v1_9_R2.BlockPosition;
import net.minecraft.server.v1_9_R2.Blocks;
import net.minecraft.server.v1_9_R2.ChatComponentText;
import net.minecraft.server.v1_9_R2.ChatMessage;
import net.minecraft.server.v1_9_R2.ChunkSection;
import net.minecraft.server.v1_9_R2.Container;
import net.minecraft.server.v1_9_R2.ContainerAnvil;
import net.minecraft.server.v1_9_R2.DataWatcherObject;
import net.minecraft.server.v1_9_R2.DedicatedServer;
import net.minecraft.server.v1_9_R2.EnchantmentManager;
import net.minecraft.server.v1_9_R2.EntityArrow;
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
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftArrow;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_9_R2.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_9_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;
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

/**
 * The unchecked suppression covers the raw casts of reflected field values to typed maps and
 * collections, as in getMetaNbtMap, registerCommand and removeScheduledTick.
 */
@SuppressWarnings("unchecked")
public class V1_9_R2NmsAdapter extends VersionAdapterBase {

	/**
	 * The version number is only handed to the base class; this adapter has no state of its own to
	 * set up.
	 */
	public V1_9_R2NmsAdapter(int version) {
		super(version);
	}

	/**
	 * The compound starts empty and is passed to the handle's c before the flag is written, then
	 * handed to f. The flag is stored as an int 1 or 0 rather than a byte, so any reader of the
	 * key must use the int form.
	 */
	public void setEntityNbtFlag(Entity bukkitEntity, String key, boolean state){
		net.minecraft.server.v1_9_R2.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

		NBTTagCompound tag = new NBTTagCompound();
		entity.c(tag);

		if(state)
			tag.setInt(key, 1);
		else
			tag.setInt(key, 0);

		entity.f(tag);
	}

	/**
	 * The respawn command packet is built on the server side and passed to the connection's a
	 * method instead of going through sendPacket.
	 */
	@Override
	public void respawnPlayer(Player player) {
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The handle is cast to EntityInsentient here and in setMovementSpeed, so an entity whose
	 * handle is not one fails with ClassCastException.
	 */
	@Override
	public void setFollowRange(Entity entity, double followRange) {
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(followRange);
	}

	@Override
	public void setMovementSpeed(Entity entity, double movementSpeed) {
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(movementSpeed);
	}

	/**
	 * Both branches use the speed factor 1.
	 */
	@Override
	public void navigateTo(Entity entity, Location loc) {
		EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();

		// A null location hands a null path to the navigation's a method instead of computing one;
		// the cast on null selects the overload of a that takes a PathEntity.
		if(loc == null){
			handle.getNavigation().a((PathEntity) null, 1);
			return;
		}

		PathEntity pathentity = handle.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
		handle.getNavigation().a(pathentity, 1);
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type) {
		// The tag is edited on the internal stack and the result comes back through asBukkitCopy,
		// so callers must use the returned stack.
		net.minecraft.server.v1_9_R2.ItemStack stack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = stack.getTag();
		
		if(tag == null)
			tag = new NBTTagCompound();

		NBTTagCompound entityTag = new NBTTagCompound();
		// The entity's saved name is written. For example, PIG gives "Pig" and CAVE_SPIDER gives
		// "CaveSpider". getSpawnEggType maps both back through a case-insensitive name match.
		entityTag.setString("id", type.getName());
		// An existing EntityTag is replaced by a compound holding only the id, so any other
		// entries it held are dropped.
		tag.set("EntityTag", entityTag);

		stack.setTag(tag);

		return CraftItemStack.asBukkitCopy(stack);
	}

	@Override
	public EntityType getSpawnEggType(ItemStack item) {
		// Null is returned when the item has no tag or no EntityTag. The tag under EntityTag is
		// cast to NBTTagCompound, so a different tag type there fails with ClassCastException.
		net.minecraft.server.v1_9_R2.ItemStack stack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = stack.getTag();
		
		if(tag != null){
			NBTTagCompound entityTag = (NBTTagCompound) tag.get("EntityTag");
			
			if(entityTag == null)
				return null;
			
			String name = entityTag.getString("id");

			// The namespace prefix is stripped so that an id such as "minecraft:pig" is looked up
			// as "pig".
			if(name != null)
				return findEntityType(name.replace("minecraft:", ""));
		}
		
		return null;
	}
	
	/**
	 * The enum constant names are tried first, ignoring case, so "pig" or "Pig" gives PIG. A name
	 * that matches no constant, such as "CaveSpider" against CAVE_SPIDER with its underscore, goes
	 * to EntityType.fromName, which returns null when nothing matches.
	 */
	private EntityType findEntityType(String name){
		if(name == null)
			return null;
		
		for(EntityType type:EntityType.values()){
			if(type.name().equalsIgnoreCase(name))
				return type;
		}
		
		return EntityType.fromName(name);
	}

	@Override
	public void sendWorldTimePacket(Player player, long time){
		// The player's own getPlayerTime goes in as the first value and the requested time as the
		// second. Only this client receives the packet; the world's time on the server is not
		// changed.
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Reason and value are passed through without a range check, and only this player receives the
	 * packet.
	 */
	@Override
	public void sendGameStateChange(Player player, int reason, float value) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(reason, value));
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team) {
		// remove a previous instance of the team before creating it again
		sendTeamRemoval(players, team.getName());

		// Every field is written by its letter name through reflection, and any failure, including
		// a bad enum index, is caught below; the stack trace is printed and no player receives a
		// packet.
		try{
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, team.getPrefix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, team.getSuffix());
			// getNameTagVisibility().getId() is used as an index into the internal enum's
			// values(), so the plugin's ids must follow that enum's order; the constant's field e
			// is what the packet stores. The collision rule is mapped the same way on the next
			// statement.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e")
					.set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f")
					.set(packet, ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			// This packet uses mode 0. sendTeamRemoval sends the same packet class with mode 1
			// and only the name set; the comment above relies on that pair to drop and then
			// recreate the team.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// Field g is only written when a color is set; otherwise it keeps the value the packet
			// was built with. The color is written as its ordinal.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, team.getColor().ordinal());

			// One packet instance is built once and sent to every player in the collection.
			for(Player player:players)
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);

		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		// Only the name and the mode are written; every other field keeps the value the packet was
		// built with. Nothing here is caught, so an exception thrown while building or sending the
		// packet reaches the caller, including sendTeam, which calls this before its own try
		// block.
		PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"),
				packet,
				teamName);

		ReflectionUtil.setField(
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"),
				packet,
				1);

		for(Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Only this player's client receives the packet; the player's game mode on the server is left
	 * as it is.
	 */
	@Override
	public void setGameModeValue(Player player, int value) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, value));
	}

	/**
	 * The packet describes one player, and it is sent to each player in the list, so they see the
	 * chosen mode while the player's mode on the server stays unchanged. If the reflective edit
	 * fails, the stack trace is printed and the packet still goes out with the mode it was built
	 * with.
	 */
	@Override
	public void setGameModeForPlayers(Player player, List<Player> players, int mode) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new EntityPlayer[] { handle });

		try{
			final Field bField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			bField.setAccessible(true);

			// get(0) reads the entry built for the single handle passed to the constructor above,
			// and that entry's field c receives the mode from getById.
			final Object data = ((List<?>) bField.get(packet)).get(0);
			final Field gameModeField = data.getClass().getDeclaredField("c");
			gameModeField.setAccessible(true);
			gameModeField.set(data, WorldSettings.EnumGamemode.getById(mode));

		}catch(Exception e){
			e.printStackTrace();
		}

		for(Player otherPlayer:players)
			((CraftPlayer) otherPlayer).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void openVillagerGui(VillagerGUI gui, Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();

		// Each offer becomes a recipe with the counters 0 and Integer.MAX_VALUE; the list is built
		// once and the merchant hands back the same list to every caller of getOffers.
		final MerchantRecipeList offers = new MerchantRecipeList();
		for(VillagerOffer offer:gui.getOffers())
			offers.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0,
					Integer.MAX_VALUE));

		// The merchant exists only for this trade window: the trader is always the opening player,
		// setTradingPlayer and both a callbacks do nothing, and the display name is built from the
		// GUI title.
		final IMerchant merchant = new IMerchant(){

			@Override
			public void setTradingPlayer(EntityHuman entityhuman) {
			}

			@Override
			public EntityHuman getTrader() {
				return handle;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman) {
				return offers;
			}

			@Override
			public void a(MerchantRecipe merchantrecipe) {
			}

			@Override
			public void a(net.minecraft.server.v1_9_R2.ItemStack itemstack) {
			}

			@Override
			public IChatBaseComponent getScoreboardDisplayName() {
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}
		};

		handle.openTrade(merchant);
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// The container gets the position 0,0,0 rather than a real anvil block, a is overridden to
		// always answer true, and b is emptied.
		ContainerAnvil container = new ContainerAnvil(nmsPlayer.inventory, nmsPlayer.world, new BlockPosition(0, 0, 0), nmsPlayer) {

			@Override
			public boolean a(EntityHuman entityhuman){
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman) {
			}
		};

		Inventory inv = container.getBukkitView().getTopInventory();
		// Slot 0 receives the input item before the window is opened, so it is present when the
		// container is attached to the player.
		inv.setItem(0, createAnvilInputItem(gui));

		// The counter value c is used for both the open-window packet and the container's
		// windowId, so the client's window and the server's container carry the same id.
		int c = nmsPlayer.nextContainerCounter();
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(c, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));
		nmsPlayer.playerConnection.sendPacket(packet);
		// The container is made the player's active one, given its id, and only then gets the
		// player as a slot listener.
		nmsPlayer.activeContainer = container;
		container.windowId = c;
		container.addSlotListener(nmsPlayer);

		// The returned inventory is the top inventory of the new container's Bukkit view, with the
		// input item in slot 0.
		return inv;
	}

	@Override
	public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));
		// The timing packet is sent before Bukkit's sendTitle sends the text, so the client
		// already holds fadeIn, stay and fadeOut when the title arrives.
		player.sendTitle(title, subtitle);
	}

	@Override
	public String getServerProperty(String name) {
		// The server is cast to DedicatedServer and the raw property map is read;
		// Properties.getProperty returns null for a name that is not set.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(name);
	}

	@Override
	public void setEntitySilent(Entity entity, boolean silent) {
		((CraftEntity) entity).getHandle().b(silent);
	}

	/**
	 * The branches cover four cases: a non-player in the same world gets setLocation, a non-player
	 * in another world gets teleportTo, a player in the same world is moved by its connection's
	 * teleport, and a player in another world goes through moveToWorld with the target world's
	 * dimension.
	 */
	@Override
	public void teleportWithoutEvent(Entity entity, Location loc) {
		if(!(entity instanceof CraftPlayer)){
			net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			if(!loc.getWorld().equals(entity.getWorld())){
				nmsEntity.teleportTo(loc, false);

			}else{
				nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
			}

		}else{
			EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

			if(entity.getWorld().equals(loc.getWorld())){
				nmsPlayer.playerConnection.teleport(loc);

			}else{
				CraftServer cserver = (CraftServer) Bukkit.getServer();
				WorldServer mcWorld = ((CraftWorld) loc.getWorld()).getHandle();

				cserver.getHandle().moveToWorld(nmsPlayer, mcWorld.dimension, true, loc, true);
			}
		}
	}

	@Override
	public void sendActionBar(Player player, String message){
		// escape the text so it stays inside the JSON string
		final String escaped = String.valueOf(message).replace("\\", "\\\\").replace("\"", "\\\"");
		IChatBaseComponent comp = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + escaped + "\"}");
		PacketPlayOutChat packet = new PacketPlayOutChat(comp, (byte) 2);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The argument must be an internal Packet, such as an entry of the array from
	 * createEquipmentPackets; any other object fails the cast with ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}
	
	@Override
	public void setSkullTexture(Skull skull, String texture, UUID uuid){
		// The profile carries the given UUID, no name, and one "textures" property with no
		// signature. The skull type is set to PLAYER before the CraftSkull's private profile field
		// is replaced.
		final CraftSkull bukkitSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(uuid, null);
		profile.getProperties().put("textures", new Property("textures", texture, null));

		bukkitSkull.setSkullType(SkullType.PLAYER);
		ReflectionUtil.setField(
				ReflectionUtil.findField(CraftSkull.class, "profile"),
				bukkitSkull,
				profile);
	}

	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		// The texture is read from the tile entity at the block's position in the world, not from
		// the Skull object itself. Null is returned when the tile has no profile or the profile
		// has no "textures" property; otherwise the first property's value is returned.
		final Block block = skull.getBlock();
		final WorldServer worldServer = ((CraftWorld) block.getWorld()).getHandle();
		final TileEntitySkull tile = (TileEntitySkull) worldServer.getTileEntity(
				new BlockPosition(block.getX(), block.getY(), block.getZ()));

		if(tile.getGameProfile() == null)
			return null;

		final Collection<Property> props = tile.getGameProfile().getProperties().get("textures");
		return !props.isEmpty() ? props.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skullMeta, String texture, UUID uuid) {
		// Unlike setSkullTexture, the property is built without a signature argument. The field is
		// looked up on the meta's concrete class, so if that class does not declare "profile" the
		// exception is printed and the meta keeps its old profile.
		final GameProfile profile = new GameProfile(uuid, null);
		profile.getProperties().put("textures", new Property("textures", texture));

		try{
			final Field profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(skullMeta, profile);

		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta skullMeta){
		// Null is returned when the field lookup fails, when no profile is set, or when the
		// profile holds no "textures" property; otherwise the first property's value is returned.
		try{
			final Field profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);

			final GameProfile profile = (GameProfile) profileField.get(skullMeta);

			if(profile == null)
				return null;
			final Collection<Property> props = profile.getProperties().get("textures");

			return !props.isEmpty() ? props.iterator().next().getValue() : null;

		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity entity) {
		// The compound starts empty and is passed to the handle's e before conversion. The cast
		// holds because an NBTTagCompound always reaches the branch for id 10 in fromNbtBase,
		// which returns a CompoundTag2.
		final NBTTagCompound compound = new NBTTagCompound();
		((CraftEntity) entity).getHandle().e(compound);

		return (CompoundTag2) fromNbtBase(compound);
	}

	// switches over the NBT type ids
	private Tag<?> fromNbtBase(NBTBase base){
		// Each id branch casts to the NBT class it handles and wraps that class's value in the
		// matching plugin tag. Ids with no branch give null, and lists and compounds drop null
		// children, so an unsupported tag nested anywhere disappears from the result. For example,
		// a compound holding a byte under "a" becomes a CompoundTag2 with one entry, "a" to a
		// ByteTag2.
		switch(base.getTypeId()){
		case 1:
			return new ByteTag2(((NBTTagByte) base).f());

		case 2:
			return new NBTShortValue(((NBTTagShort) base).e());

		case 3:
			return new IntTag2(((NBTTagInt) base).d());

		case 4:
			return new LongTagValue(((NBTTagLong) base).c());

		case 5:
			return new FloatTag2(((NBTTagFloat) base).h());

		case 6:
			return new DoubleTag2(((NBTTagDouble) base).g());

		case 7:
			return new ByteArrayTag2(((NBTTagByteArray) base).c());

		case 8:
			return new ItemIdTag(((NBTTagString) base).a_());

		case 9:{
			final NBTTagList nbtList = (NBTTagList) base;
			// The backing list is sized from the NBT list, and elements are read by index through
			// h and converted recursively in order.
			final ListTag list = new ListTag(new ArrayList<Tag<?>>(nbtList.size()));

			for(int i=0; i<nbtList.size(); i++){
				final Tag<?> val = fromNbtBase(nbtList.h(i));

				if(val != null)
					list.getValue().add(val);
			}

			return list;
		}

		case 10:{
			final NBTTagCompound nbtCompound = (NBTTagCompound) base;
			// Each String from c() is used as a key for get, so entries are added in the order c()
			// yields them.
			final CompoundTag2 compound = new CompoundTag2(new ArrayList<CompoundEntry>(nbtCompound.c().size()));

			for(String key:nbtCompound.c()){
				final Tag<?> val = fromNbtBase(nbtCompound.get(key));

				if(val != null)
					compound.getValue().add(new CompoundEntry(key, val));
			}

			return compound;
		}

		case 11:
			return new IntArrayTag2(((NBTTagIntArray) base).c());
		}

		return null;
	}

	/**
	 * Converts the plugin's tag tree into internal NBT, as the reverse of fromNbtBase. BOOLEAN has
	 * no NBT type of its own and becomes a byte 1 or 0, so reading it back gives a ByteTag2 and
	 * not a BooleanTag. COLLECTION becomes a list and COLLECTION_FLAGS a compound, children that
	 * convert to null are skipped, and a type with no case returns null.
	 */
	public NBTBase toNbtBase(Tag<?> val){
		switch(val.getType()){
		case BOOLEAN:
			return new NBTTagByte((byte) (((BooleanTag) val).getValue() ? 1 : 0));

		case BYTE:
			return new NBTTagByte(((ByteTag2) val).getValue().byteValue());

		case SHORT:
			return new NBTTagShort(((NBTShortValue) val).getValue().shortValue());

		case INTEGER:
			return new NBTTagInt(((IntTag2) val).getValue().intValue());

		case LONG:
			return new NBTTagLong(((LongTagValue) val).getValue().longValue());

		case FLOAT:
			return new NBTTagFloat(((FloatTag2) val).getValue().floatValue());

		case DOUBLE:
			return new NBTTagDouble(((DoubleTag2) val).getValue().doubleValue());

		case ARRAY_BYTE:
			return new NBTTagByteArray(((ByteArrayTag2) val).getValue());

		case ARRAY_INTEGER:
			return new NBTTagIntArray(((IntArrayTag2) val).getValue());

		case STRING:
			return new NBTTagString(((ItemIdTag) val).getValue());

		case COLLECTION:{
			final ListTag list = (ListTag) val;
			final NBTTagList nbtList = new NBTTagList();

			for(Tag<?> element:list.getValue()){
				final NBTBase nbtVal = toNbtBase(element);

				if(nbtVal != null)
					nbtList.add(nbtVal);
			}

			return nbtList;
		}

		case COLLECTION_FLAGS:{
			final CompoundTag2 nbtCompound = (CompoundTag2) val;
			final NBTTagCompound compound = new NBTTagCompound();

			for(CompoundEntry entry:nbtCompound.getValue()){
				final NBTBase nbtVal = toNbtBase(entry.getValue());
				
				if(nbtVal != null)
					compound.set(entry.getKey(), nbtVal);
			}

			return compound;
		}
		}

		return null;
	}

	/**
	 * True maps to ALLOWED and false to DISALLOWED; the status is stored in the handle's
	 * fromPlayer field.
	 */
	@Override
	public void setArrowPickup(Arrow arrow, boolean pickup) {
		((CraftArrow) arrow).getHandle().fromPlayer = (pickup ? EntityArrow.PickupStatus.ALLOWED : EntityArrow.PickupStatus.DISALLOWED);
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		// Null is returned when no tile entity exists at the block, for example at a plain stone
		// block; otherwise the tile's saved compound is converted like entity NBT.
		final WorldServer worldServer = ((CraftWorld) loc.getWorld()).getHandle();
		final TileEntity tile = worldServer.getTileEntity(
				new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(tile == null)
			return null;
		
		final NBTTagCompound compound = new NBTTagCompound();
		tile.save(compound);

		return (CompoundTag2) fromNbtBase(compound);
	}

	@Override
	public boolean setBlockNbt(Location loc, Object nmsNbt, Function<String, Collection<String>> invalidCallback){
		// The result is true both when no tile entity exists and after the compound is handed to
		// the tile's a. nmsNbt must be an NBTTagCompound, such as the result of toNbtValue for a
		// compound tag.
		final WorldServer worldServer = ((CraftWorld) loc.getWorld()).getHandle();
		final TileEntity tile = worldServer.getTileEntity(
				new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(tile == null)
			return true;
		
		tile.a((NBTTagCompound) nmsNbt);

		return true;
	}

	@Override
	public Entity spawnEntity(World world, EntityType type, Object compound){
		// The entity is created from the type's saved name, the compound is handed to its f before
		// it is added to the world, and the Bukkit view of the new entity is returned. The
		// compound argument must be an NBTTagCompound.
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_9_R2.Entity entity = EntityTypes.createEntityByName(type.getName(), worldServer);

		entity.f((NBTTagCompound) compound);
		worldServer.addEntity(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public String getLocale(Player player) {
		return player.spigot().getLocale();
	}
	
	/**
	 * The replacement goal's a always answers false. The old goal read from goalSit is removed
	 * from goalSelector, the replacement is added with the value 2, and goalSit is pointed at the
	 * replacement, so code reading the field afterwards gets the new goal. Only entities whose
	 * handle is an EntityTameableAnimal pass the cast; reflection failures print the stack trace.
	 */
	@Override
	public void disableSitting(Entity entity){
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit knockedSitGoal = new PathfinderGoalSit(nmsEntity){
			
			@Override
			public boolean a(){
				return false;
			}
		};
		
		try{
			final Field sitField = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");

			final PathfinderGoalSit sitGoal = (PathfinderGoalSit) sitField.get(nmsEntity);
			nmsEntity.goalSelector.a(sitGoal);
			nmsEntity.goalSelector.a(2, knockedSitGoal);

			sitField.set(nmsEntity, knockedSitGoal);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public PlayerSkin getPlayerSkin(Player player) {
		// Null is returned when the profile has no properties at all or no "textures" property;
		// otherwise the first textures property supplies both the value and the signature.
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;
		
		final Collection<Property> skins = profile.getProperties().get("textures");
		
		if(skins.isEmpty())
			return null;
		
		final Property property = skins.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}
	
	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(World world, int x, int z){
		// Null is returned when the world has no chunk map, when no PlayerChunk exists at x and z,
		// or when an exception is caught; a chunk with no players gives an empty list.
		try{
			final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();

			if(chunkMap == null)
				return null;
			
			final PlayerChunk chunk = chunkMap.getChunk(x, z);
			
			if(chunk == null)
				return null;
			
			final List<EntityPlayer> rawList = chunk.c;
			final List<Player> returnList = new ArrayList<Player>(rawList.size());
			
			// The field c is copied before the loop, so changes made to it while the loop runs do
			// not disturb the iteration.
			for(EntityPlayer nmsPlayer:new ArrayList<EntityPlayer>(rawList))
				returnList.add(nmsPlayer.getBukkitEntity());
			
			return returnList;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public List<AttributeData> getAttributeSnapshots(Player player){
		// Each instance from the map's a gives its attribute name, the value of b as base value
		// and the modifiers from c. For each modifier, the value of c is an index into
		// Operation.values(); applyAttributeSnapshots writes the ordinal back, so a modifier with
		// index 1 is restored with 1 again. That round trip holds only while the Operation order
		// matches those indexes.
		Collection<AttributeInstance> rawInstances = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		List<AttributeData> instances = new ArrayList<>(rawInstances.size());
		
		for(AttributeInstance attr:rawInstances){
			String name = attr.getAttribute().getName();
			double baseValue = attr.b();
			
			Collection<AttributeModifier> rawModifiers = attr.c();
			List<AttributeData.Modifier2> modifiers = new ArrayList<>(rawModifiers.size());
			
			for(AttributeModifier modifier:rawModifiers)
				modifiers.add(new AttributeData.Modifier2.UuidModifier(
						modifier.a(),
						modifier.b(),
						modifier.d(),
						AttributeData.Modifier2.Operation.values()[modifier.c()]));
			
			instances.add(new AttributeData(name, baseValue, modifiers));
		}
		
		return instances;
	}
	
	@Override
	public void applyAttributeSnapshots(Player player, List<AttributeData> attrs){
		// Snapshot names with no instance in this player's map are skipped.
		AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();
		
		for(AttributeData snapshot:attrs){
			AttributeInstance instance = attributeMap.a(snapshot.getName());
			
			if(instance == null)
				continue;
			
			instance.setValue(snapshot.getBaseValue());
			
			// Every modifier listed by c goes through the removal call before the snapshot's
			// modifiers are added, so the instance ends up with the snapshot's set rather than a
			// mix of old and new.
			for(AttributeModifier modifier:instance.c())
				instance.c(modifier); // removes the modifier
			
			// Only modifiers of type UuidModifier are written back; modifiers of any other kind in
			// the snapshot are ignored.
			snapshot.modifiersOfType(AttributeData.Modifier2.UuidModifier.class)
				.forEachRemaining(mod -> instance.b(new AttributeModifier(
						mod.getId(),
						mod.getName(),
						mod.getAmount(),
						mod.getOperation().ordinal())));
		}
	}
	
	@Override
	public CompoundTag2 getItemNbt(ItemStack bukkitItem){
		// Null is returned when asNMSCopy gives no stack; otherwise the stack's saved compound is
		// converted. createItemFromNbt takes that compound back to an item.
		final net.minecraft.server.v1_9_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItem);
		final NBTTagCompound compound = new NBTTagCompound();
		
		return nmsStack != null ? (CompoundTag2) fromNbtBase(nmsStack.save(compound)) : null;
	}
	
	@Override
	public ItemStack createItemFromNbt(CompoundTag2 compound){
		// The plugin compound is turned into internal NBT and given to createStack, so a compound
		// from getItemNbt rebuilds an equal item.
		final net.minecraft.server.v1_9_R2.ItemStack nmsStack = net.minecraft.server.v1_9_R2.ItemStack.createStack((NBTTagCompound) toNbtBase(compound));

		return CraftItemStack.asBukkitCopy(nmsStack);
	}
	
	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final EntityPlayer nmsEntity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		
		// The compound starts empty and is passed to the abilities object's a; the existing
		// comment below explains the unwrapping of its result.
		nmsEntity.abilities.a(compound);

		// The abilities are written under the key "abilities", so that entry is unwrapped here.
		// setPlayerAbilities wraps the compound under the same key again before loading it.
		return (CompoundTag2) ((CompoundTag2) fromNbtBase(compound)).getEntry("abilities").getValue();
	}
	
	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 compound){
		final EntityPlayer nmsEntity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbtCompound = new NBTTagCompound();
		
		nbtCompound.set("abilities", toNbtBase(compound));

		// updateAbilities runs after the compound has been handed to the abilities object's b, so
		// it works on the values just loaded.
		nmsEntity.abilities.b(nbtCompound);
		nmsEntity.updateAbilities();
	}
	
	@Override
	public String getDeathMessage(Player player){
		// The combat tracker's death message is returned as plain text, without formatting.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}
	
	@Override
	public void simulateChestOpening(World world, int x, int y, int z){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = worldServer.getTileEntity(new BlockPosition(x, y, z));
		
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest){
			((TileEntityEnderChest) tileEntity).d();

		}else if(tileEntity instanceof TileEntityChest){
			final TileEntityChest tile = (TileEntityChest) tileEntity;
			
			if(tile.l < 0)
				tile.l = 0;
			
			final int oldPower = Math.max(0, Math.min(15, tile.l)); // Limit the "raw" power
			
			tile.l++;
			
			// A missing world returns early after l has already been raised.
			if(tile.getWorld() == null)
				return;
			
			// The block action carries id 1 and the updated value of l, and physics is applied at
			// the chest and at the block below it, as in simulateChestClosing.
			tile.getWorld().playBlockAction(tile.getPosition(), tile.getBlock(), 1, tile.l);
			
			if(tile.getBlock() == Blocks.TRAPPED_CHEST){
				final int newPower = Math.max(0, Math.min(15, tile.l));

				if(oldPower != newPower)
					CraftEventFactory.callRedstoneChange(tile.getWorld(),
							tile.getPosition().getX(),
							tile.getPosition().getY(),
							tile.getPosition().getZ(),
							oldPower,
							newPower);
			}
			
			tile.getWorld().applyPhysics(tile.getPosition(), tile.getBlock());
			tile.getWorld().applyPhysics(tile.getPosition().down(), tile.getBlock());
		}
	}
	
	@Override
	public void simulateChestClosing(World world, int x, int y, int z){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = worldServer.getTileEntity(new BlockPosition(x, y, z));
		
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest){
			((TileEntityEnderChest) tileEntity).e();

		}else if(tileEntity instanceof TileEntityChest){
			final TileEntityChest tile = (TileEntityChest) tileEntity;
			
			if(tile.getBlock() instanceof BlockChest){
				final int oldPower = Math.max(0, Math.min(15, tile.l));
				
				tile.l--;
				
				if(tile.getWorld() == null)
					return;
				
				tile.getWorld().playBlockAction(tile.getPosition(), tile.getBlock(), 1, tile.l);
				
				if(tile.getBlock() == Blocks.TRAPPED_CHEST){
					final int newPower = Math.max(0, Math.min(15, tile.l));

					if(oldPower != newPower)
						CraftEventFactory.callRedstoneChange(tile.getWorld(),
								tile.getPosition().getX(),
								tile.getPosition().getY(),
								tile.getPosition().getZ(),
								oldPower,
								newPower);
				}

				tile.getWorld().applyPhysics(tile.getPosition(), tile.getBlock());
				tile.getWorld().applyPhysics(tile.getPosition().down(), tile.getBlock());
			}
		}
	}
	
	/**
	 * bq is read as a static field, which is why get receives null, and its DataWatcherObject is
	 * set to the byte 127 on the entity's data watcher. The argument must be an internal
	 * EntityHuman.
	 */
	@Override
	public void enableSkinLayers(Object nmsEntity){
		try{
			DataWatcherObject watcherObject = (DataWatcherObject) ReflectionUtil.findField(EntityHuman.class, "bq").get(null);
			((EntityHuman) nmsEntity).getDataWatcher().set(watcherObject, (byte) 127);
			
		}catch(IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Values live in one NBTTagCompound stored under getPluginName() in the meta's unhandled-tags
	 * map. A null value removes the key, and when the compound is then empty, computeIfPresent
	 * gets null back and drops the plugin's entry from the map. Otherwise the value is converted
	 * with toNbtBase and set under the key, creating the compound if needed; failures are printed.
	 */
	@Override
	public void setMetaData(ItemMeta meta, String key, Tag<?> value){
		try{
			final Map<String, NBTBase> nbtMap = getMetaNbtMap(meta);

			if(value == null){
				nbtMap.computeIfPresent(getPluginName(), (s,base) -> {
					final NBTTagCompound compound = (NBTTagCompound) base;

					compound.remove(key);

					return compound.isEmpty() ? null : compound;
				});

			}else{
				NBTTagCompound nbt = (NBTTagCompound) nbtMap.get(getPluginName());

				// When no compound exists yet, the meta's map is replaced by a HashMap copy before
				// the new compound is put in, so the insertion happens on a map this method
				// created and installed.
				if(nbt == null){
					final Map<String, NBTBase> newMap = new HashMap<>(nbtMap);

					PacketClassRegistry.unhandledTagsField.set(meta, newMap);

					newMap.put(getPluginName(), nbt = new NBTTagCompound());
				}

				nbt.set(key, toNbtBase(value));
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null is returned when the plugin's compound is missing, when it holds no such key, or when
	 * an exception is caught; otherwise the stored tag is converted back with fromNbtBase.
	 */
	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key){
		try{
			final NBTTagCompound nbt = (NBTTagCompound) getMetaNbtMap(meta)
					.get(getPluginName());

			if(nbt == null)
				return null;

			final NBTBase base = nbt.get(key);

			if(base == null)
				return null;

			return fromNbtBase(base);

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * SneakyThrows lets the checked exception from Field.get leave without a throws clause; both
	 * callers catch Exception around the call.
	 */
	@SneakyThrows
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta){
		return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
	}
	
	/**
	 * The collector's handle must be an EntityLiving; the collected entity's handle and the amount
	 * are passed to its receive.
	 */
	@Override
	public void playPickupAnimation(Entity collector, Entity collected, int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(
				((CraftEntity) collected).getHandle(), amount);
	}
	
	@Override
	public boolean isSectionEmpty(World world, int x, int z, int sectionIndex){
		// sectionIndex must lie within the chunk's sections array, or the access throws
		// ArrayIndexOutOfBoundsException. A null section counts as empty; otherwise the section's
		// a gives the answer.
		final ChunkSection chunkSection = ((CraftWorld) world)
				.getHandle()
				.getChunkAt(x, z)
				.getSections()[sectionIndex];
		
		return chunkSection == null || chunkSection.a();
	}
	
	@Override
	public Tag<?> parseSnbt(String content){
		// A parse error becomes an InvalidParameterException with the parser's message, and a null
		// parse result becomes an empty CompoundTag2.
		try{
			final NBTTagCompound compound = MojangsonParser.parse(content);
			
			return compound != null ? fromNbtBase(compound) : new CompoundTag2();
			
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public ItemStack withItemData(ItemStack bukkitItem, String itemData){
		try{
			// The original item is returned unchanged when the text parses to null or asNMSCopy
			// gives no stack. Otherwise the parsed compound is added to the copy's tag, or becomes
			// its tag, and a Craft mirror of the copy is returned. Parse errors surface as
			// InvalidParameterException.
			final net.minecraft.server.v1_9_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItem);
			final NBTTagCompound compound = MojangsonParser.parse(itemData);
			
			if(compound == null || nmsStack == null)
				return bukkitItem;
			
			if(nmsStack.getTag() != null)
				nmsStack.getTag().a(compound); // merge into the existing tag
			else
				nmsStack.setTag(compound);
			
			return CraftItemStack.asCraftMirror(nmsStack);
			
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public String getItemData(ItemStack bukkitItem){
		final net.minecraft.server.v1_9_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItem);
		
		// Null is returned when there is no internal stack or it has no tag; otherwise the tag is
		// written with nbtBaseToString.
		return nmsStack != null && nmsStack.getTag() != null
				? nbtBaseToString(nmsStack.getTag())
				: null;
	}
	
	@Override
	public String toSnbt(CompoundTag2 compound){
		// The compound is converted to internal NBT and written with nbtBaseToString; null is
		// returned when the conversion gives null.
		final NBTBase teamDisplay = toNbtBase(compound);
		
		return teamDisplay != null
				? nbtBaseToString(teamDisplay)
				: null;
	}
	
	/**
	 * Lists, compounds and byte arrays are written here and every other tag falls back to its own
	 * toString. Compound keys are appended as they are, without quotes, and separators go only
	 * between items: a compound with three keys gets commas after the first and the second entry
	 * only. A byte array holding 1 and -2 becomes "[1b,-2b]", and an empty list becomes "[]".
	 */
	private String nbtBaseToString(NBTBase nbt){
		if(nbt.getTypeId() == 9){
			final NBTTagList list = (NBTTagList) nbt;
			final StringBuilder builder = new StringBuilder("[");
			
			for(int i=0; i<list.size(); i++){
				if(i != 0)
					builder.append(',');
				
				builder.append(nbtBaseToString(
						list.h(i)
				));
			}
			
			return builder.append(']').toString();
		
		}else if(nbt.getTypeId() == 10){
			final NBTTagCompound compound = (NBTTagCompound) nbt;
			final StringBuilder builder = new StringBuilder("{");
			
			int i = 0;
			
			for(String key:compound.c()){
				builder.append(key)
					.append(":")
					.append(nbtBaseToString(
							compound.get(key)
					));
				
				i++;
				
				if(i != compound.c().size())
					builder.append(",");
			}
			
			return builder.append('}').toString();
			
		}else if(nbt.getTypeId() == 7){
			final NBTTagByteArray array = (NBTTagByteArray) nbt;
			final StringBuilder builder = new StringBuilder("[");
			
			int i = 0;
			
			for(byte b:array.c()){
				builder.append(b + "b");
				
				i++;
				
				if(i != array.c().length)
					builder.append(",");
			}
			
			return builder.append("]").toString();
			
		}else{
			return nbt.toString();
		}
	}
	
	@Override
	public void setFireballDirection(Entity entity, Vector dir, double speed){
		// The direction is scaled to unit length, and the motion is that unit vector times speed.
		// For example dir (3, 0, 4) with speed 2 has length 5, giving dir (0.6, 0, 0.8) and motion
		// (1.2, 0, 1.6). A zero vector would divide by zero, so it throws instead, and
		// velocityChanged is set after the motion is written.
		final EntityFireball nmsEntity = ((CraftFireball) entity).getHandle();
		final double d0 = dir.getX();
		final double d1 = dir.getY();
		final double d2 = dir.getZ();
		final double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
		
		if(d3 == 0.0)
			throw new IllegalArgumentException("dir is zero");
		
		nmsEntity.dirX = d0 / d3;
		nmsEntity.dirY = d1 / d3;
		nmsEntity.dirZ = d2 / d3;
		nmsEntity.motX = nmsEntity.dirX * speed;
	    nmsEntity.motY = nmsEntity.dirY * speed;
	    nmsEntity.motZ = nmsEntity.dirZ * speed;
	    nmsEntity.velocityChanged = true;
	}
	
	@Override
	public void setMotd(String name){
		// The MOTD is passed to the server as given.
		MinecraftServer.getServer().setMotd(name);
	}
	
	@Override
	public float getAttackDamage(Player player){
		// The weapon part is scaled by 0.2 + 0.8 * f² and the enchantment part by f, where f is
		// cooldownFactor. For example weapon damage 7 with f = 0.5 gives 7 * 0.4 = 2.8, and an
		// enchantment value of 1.25 gives 0.625, so the total is 3.425. A critical hit multiplies
		// only the weapon part by 1.5, and 0 is returned when neither part is above 0.
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final float cooldownFactor = nmsPlayer.o(0.5f);
		final float weaponDamage = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float armorDamage = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		
		float cooldownWeaponDamage = weaponDamage * (0.2f + cooldownFactor * cooldownFactor * 0.8f);
		final float cooldownArmorDamage = armorDamage * cooldownFactor;
		
		if(cooldownWeaponDamage > 0.0f || cooldownArmorDamage > 0.0f){
			// A critical hit needs f above 0.9, a fall distance above 0, not being on the ground,
			// n_ false, not being in water, no blindness and no vehicle; sprinting cancels the
			// bonus.
			boolean critic = cooldownFactor > 0.9f
					&& nmsPlayer.fallDistance > 0.0f
					&& !nmsPlayer.onGround
					&& !nmsPlayer.n_()
					&& !nmsPlayer.isInWater()
					&& !nmsPlayer.hasEffect(MobEffects.BLINDNESS)
					&& !nmsPlayer.isPassenger();
			
			if(critic && !nmsPlayer.isSprinting())
				cooldownWeaponDamage *= 1.5f;

			return cooldownWeaponDamage + cooldownArmorDamage;
		}
		
		return 0f;
	}
	
	@Override
	@Nullable
	public Entity getEntityById(World bukkitWorld, int entityId){
		// Null is returned when the world holds no entity with this id.
		final WorldServer craftWorld = ((CraftWorld) bukkitWorld).getHandle();
		final net.minecraft.server.v1_9_R2.Entity entity = craftWorld.getEntity(entityId);
		
		return entity != null ? entity.getBukkitEntity() : null;
	}
	
	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment){
		// One packet is built for each map entry, in the map's iteration order. Each slot's
		// getInternalIdV9 must exactly match an EnumItemSlot constant name, or valueOf throws
		// IllegalArgumentException.
		final Object[] packets = new Object[equipment.size()];
		int i = 0;
		
		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipment.entrySet()){
			packets[i++] = new PacketPlayOutEntityEquipment(entityId, EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue()));
		}

		return packets;
	}
	
	@Override
	public double getItemDamage(ItemStack bukkitItem){
		// The main-hand attack damage modifiers are applied to a base of 1.0 in three passes by
		// their c value, which is why additions must come first: the multiply passes use the
		// summed base. For example one addition of 6 gives base 7 and final 7, which is then
		// passed through the attribute's a. With no modifiers the value stays 1.0. The enchantment
		// bonus is added in both cases.
		final net.minecraft.server.v1_9_R2.ItemStack stack = CraftItemStack.asNMSCopy(bukkitItem);
		final Collection<AttributeModifier> all = stack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		
		double baseDamage = 1.0;
		
		if(!all.isEmpty()){
			baseDamage = 1.0;
			
			for(AttributeModifier modifier:all)
				if(modifier.c() == 0) // addition
					baseDamage += modifier.d();
			
			double finalDamage = baseDamage;
			
			for(AttributeModifier modifier:all)
				if(modifier.c() == 1) // multiply base
					finalDamage += baseDamage * modifier.d();
			
			for(AttributeModifier modifier:all)
				if(modifier.c() == 2) // multiply
					finalDamage *= 1d + baseDamage * modifier.d();
			
			baseDamage = GenericAttributes.ATTACK_DAMAGE.a(finalDamage);
		}
		
		return baseDamage + EnchantmentManager.a(stack, EnumMonsterType.UNDEFINED);
	}
	
	@Override
	public void registerCommand(String commandName, Command command){
		// The command is put straight into the knownCommands map under commandName, without the
		// map's register method, so an existing entry with that key is replaced.
		SimpleCommandMap map = ((CraftServer) Bukkit.getServer()).getCommandMap();
		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map)).put(commandName, command);
	}

	@Override
	public HelpMap wrapHelpMap(final HelpMap rawHelp, final Runnable callback){
		// The wrapper's initializeGeneralTopics first runs the wrapped map's own
		// initializeGeneralTopics and then the callback; an exception from the callback is printed
		// and does not leave the method. setHelpMap can install the result on the server.
		final SimpleHelpMap help = (SimpleHelpMap) rawHelp;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

			@Override
			public synchronized void initializeGeneralTopics(){
				help.initializeGeneralTopics();

				try{
					callback.run();

				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap map){
		// The server's helpMap field is overwritten by reflection; a failure prints the stack
		// trace and leaves the old map in place.
		try{
			ReflectionUtil.findField(CraftServer.class, "helpMap")
					.set(Bukkit.getServer(), map);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, World world){
		// Unlike spawnEntity, the entity is only created and not added to the world, and the
		// internal object is returned as it is.
		return EntityTypes.createEntityByName(type.getName(), ((CraftWorld) world).getHandle());
	}
	
	@Override
	@Nullable
	public String getHurtSoundName(Entity entity){
		// The method bS is invoked by reflection on the living handle, and the sound's key is
		// looked up through SoundEffect.a's b and returned as a string. Null is returned when the
		// sound is null or any exception is caught.
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			final SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bS").invoke(nmsEntity);
			
			if(sound == null)
				return null;
			
			return ((MinecraftKey) SoundEffect.a.b(sound)).toString();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	@Nullable
	public String getDeathSoundName(Entity entity){
		// Same lookup as getHurtSoundName, but through bT.
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		
		try{
			final SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bT").invoke(nmsEntity);
			
			if(sound == null)
				return null;
			
			return ((MinecraftKey) SoundEffect.a.b(sound)).toString();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	@Nullable
	public Sound getSoundByName(String name){
		// The name is upper-cased before the prefix is removed, so the prefix is matched in upper
		// case, and dots then become underscores. For example "minecraft:entity.pig.ambient"
		// becomes ENTITY_PIG_AMBIENT; a name with no matching constant gives null.
		name = name.toUpperCase().replaceFirst("MINECRAFT:", "");
		
		try{
			return (Sound) Sound.valueOf(name.replace(".", "_"));
		
		}catch(IllegalArgumentException e){
			return null;
		}
	}
	
	@Override
	public float getEntityWidth(Entity entity){
		// The width comes from the handle's width field; getEntityHeight below reads the handle's
		// length field.
		return ((CraftEntity) entity).getHandle().width;
	}
	
	@Override
	public float getEntityHeight(Entity entity){
		return ((CraftEntity) entity).getHandle().length;
	}
	
	@Override
	public boolean removeScheduledTick(World world, int x, int y, int z){
		// The world's nextTickList is scanned for the first entry whose position field a matches
		// x, y and z. That entry is removed from both nextTickList and nextTickListHash so the two
		// collections stay in step, and true is returned at once. No match or a reflection failure
		// gives false.
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try{
			final Field nextTickListField = ReflectionUtil.findField(WorldServer.class, "nextTickList");
			Iterator it = ((Iterable) nextTickListField.get(nmsWorld)).iterator();
			
			NextTickListEntry entry;
			
			while(it.hasNext()){
				entry = (NextTickListEntry) it.next();
			
				if(entry.a.getX() == x
				&& entry.a.getY() == y
				&& entry.a.getZ() == z){
					it.remove();
					((Collection<?>) ReflectionUtil.findField(WorldServer.class, "nextTickListHash").get(nmsWorld)).remove(entry);
					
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
		// With no active container nothing happens; otherwise the container's tickCount field is
		// set to 0 through reflection and a failure is only printed.
		final Container container = ((CraftPlayer) player).getHandle().activeContainer;
		
		if(container == null)
			return;
		
		try{
			ReflectionUtil.findField(Container.class, "tickCount").set(container, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Exposes toNbtBase to callers as a plain Object; for a CompoundTag2 the result is the
	 * NBTTagCompound that setBlockNbt and spawnEntity expect.
	 */
	@Override
	public Object toNbtValue(Tag<?> nbtValue) {
		return toNbtBase(nbtValue);
	}
}
