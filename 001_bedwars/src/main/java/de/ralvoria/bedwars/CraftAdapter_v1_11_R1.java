/*
 * Adapts the plugin's version-neutral operations to this server build by casting Bukkit objects to
 * their CraftBukkit classes and working on the server handles beneath them. Most methods stand
 * alone: each unwraps its arguments, calls into the server or reflects into named fields, and in
 * many cases a reflective failure only prints the trace and yields null, false or no change. The
 * shared piece is NBT conversion. toNbtValue turns server tags into the plugin's Tag tree and
 * toNbtTag turns them back, and the entity, block, item, metadata, ability and SNBT methods all
 * pass through that pair. Packet helpers build packets and send them through each player's
 * connection.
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

import net.minecraft.server.v1_11_R1.AttributeInstance;
import net.minecraft.server.v1_11_R1.AttributeMapBase;
import net.minecraft.server.v1_11_R1.AttributeModifier;
import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.Blocks;
import net.minecraft.server.v1_11_R1.ChatComponentText;
import net.minecraft.server.v1_11_R1.ChatMessage;
import net.minecraft.server.v1_11_R1.ChunkSection;
import net.minecraft.server.v1_11_R1.Container;
import net.minecraft.server.v1_11_R1.ContainerAnvil;
import net.minecraft.server.v1_11_R1.DataWatcherObject;
import net.minecraft.server.v1_11_R1.DedicatedServer;
import net.minecraft.server.v1_11_R1.EnchantmentManager;
import net.minecraft.server.v1_11_R1.EntityArrow;
import net.minecraft.server.v1_11_R1.EntityFireball;
import net.minecraft.server.v1_11_R1.EntityHuman;
import net.minecraft.server.v1_11_R1.EntityInsentient;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EntityPlayer;
import net.minecraft.server.v1_11_R1.EntityTameableAnimal;
import net.minecraft.server.v1_11_R1.EntityTypes;
import net.minecraft.server.v1_11_R1.EnumGamemode;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.EnumMonsterType;
import net.minecraft.server.v1_11_R1.GenericAttributes;
import net.minecraft.server.v1_11_R1.IChatBaseComponent;
import net.minecraft.server.v1_11_R1.IMerchant;
import net.minecraft.server.v1_11_R1.MerchantRecipe;
import net.minecraft.server.v1_11_R1.MerchantRecipeList;
import net.minecraft.server.v1_11_R1.MinecraftKey;
import net.minecraft.server.v1_11_R1.MinecraftServer;
import net.minecraft.server.v1_11_R1.MobEffects;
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
import net.minecraft.server.v1_11_R1.NextTickListEntry;
import net.minecraft.server.v1_11_R1.Packet;
import net.minecraft.server.v1_11_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_11_R1.PacketPlayOutChat;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_11_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_11_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_11_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_11_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_11_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_11_R1.PathEntity;
import net.minecraft.server.v1_11_R1.PathfinderGoalSit;
import net.minecraft.server.v1_11_R1.PlayerChunk;
import net.minecraft.server.v1_11_R1.PlayerChunkMap;
import net.minecraft.server.v1_11_R1.ScoreboardTeam;
import net.minecraft.server.v1_11_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_11_R1.SoundEffect;
import net.minecraft.server.v1_11_R1.TileEntity;
import net.minecraft.server.v1_11_R1.TileEntityEnderChest;
import net.minecraft.server.v1_11_R1.TileEntityLootable;
import net.minecraft.server.v1_11_R1.TileEntitySkull;
import net.minecraft.server.v1_11_R1.World;
import net.minecraft.server.v1_11_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SkullType;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_11_R1.CraftServer;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftArrow;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_11_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;
import org.bukkit.util.Vector;

/**
 * Overrides the SilentVersionAdapter hooks with calls against this build's server classes; every
 * Bukkit argument is expected to be the matching CraftBukkit type, since the casts throw
 * ClassCastException otherwise.
 */
public class CraftAdapter_v1_11_R1 extends SilentVersionAdapter {
			
	/**
	 * Passes the numeric server version straight to the superclass; this class keeps no state of
	 * its own.
	 */
	public CraftAdapter_v1_11_R1(int nmsVersion){
		super(nmsVersion);
	}
	
	/**
	 * A fresh compound is handed to the handle's c, the flag is then stored as int 1 or 0 under
	 * the given key, and the same compound goes to f. The flag line must sit between the two
	 * calls, otherwise f would receive a compound without it. Unlike most methods here, this one
	 * overrides nothing.
	 */
	public void setEntityFlagNbt(Entity bukkitEntity, String flag, boolean value){
		net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
		NBTTagCompound c = new NBTTagCompound();
		
		nmsEntity.c(c);
		c.setInt(flag, value ? 1 : 0);
		nmsEntity.f(c);
	}
	
	/**
	 * PacketPlayInClientCommand is an incoming packet type, so it is not sent to the client; it is
	 * passed to the server-side connection's a with PERFORM_RESPAWN as its command.
	 */
	@Override
	public void respawnPlayer(Player p) {
		((CraftPlayer) p)
			.getHandle().playerConnection
			.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The handle is cast to EntityInsentient, so only mob-like entities work here and any other
	 * entity throws ClassCastException; the same holds for setMovementSpeed and navigateTo.
	 */
	@Override
	public void setFollowRange(Entity bukkitEntity, double value){
		((EntityInsentient) ((CraftEntity)bukkitEntity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	@Override
	public void setMovementSpeed(Entity bukkitEntity, double value){
		((EntityInsentient) ((CraftEntity)bukkitEntity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
	}

	/**
	 * Both branches use speed 1.0D. A null location hands a null PathEntity to the navigation;
	 * otherwise a path to the exact coordinates is computed first and then passed on.
	 */
	@Override
	public void navigateTo(Entity e, Location loc){
		EntityInsentient ei = (EntityInsentient) ((CraftEntity) e).getHandle();

		if (loc == null) {
			ei.getNavigation().a((PathEntity) null, 1.0D);
			return;
		}

		PathEntity pathEntity = ei.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
		ei.getNavigation().a(pathEntity, 1.0D);
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type){
		// The cast requires an item whose meta is SpawnEggMeta; the same ItemStack instance is
		// changed and returned, not a copy.
		final SpawnEggMeta meta = (SpawnEggMeta) item.getItemMeta();

		meta.setSpawnedType(type);
		item.setItemMeta(meta);

		return item;
	}

	@Override
	public EntityType getSpawnEggType(ItemStack item){
		// Reads from a converted copy of the item, so the item itself is not touched. Returns null
		// when the tag, its EntityTag or a matching type is missing. Example: id
		// "minecraft:zombie" loses its prefix to "zombie", which getEntityTypeByName matches to
		// ZOMBIE ignoring case.
		final NBTTagCompound tag = CraftItemStack.asNMSCopy(item).getTag();

		if(tag != null){
			final NBTTagCompound entityTag = (NBTTagCompound) tag.get("EntityTag");

			if(entityTag == null)
				return null;

			final String id = entityTag.getString("id");

			if(id != null)
				return getEntityTypeByName(id.replace("minecraft:", ""));
		}

		return null;
	}

	@Override
	public void sendWorldTimePacket(Player p, long time){
		// The packet carries the player's own time first and the requested time second, with the
		// final flag false, and reaches only this player.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Linear, case-insensitive search over the enum constant names; a null name or no match gives
	 * null.
	 */
	private EntityType getEntityTypeByName(String name){
		if(name == null)
			return null;

		for(EntityType type:EntityType.values()){
			if(type.name().equalsIgnoreCase(name))
				return type;
		}

		return null;
	}

	/**
	 * Sends the raw id and value to this one player only.
	 */
	@Override
	public void sendGameStateChange(Player p, int id, float value){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, value));
	}

	/**
	 * The times packet with the three durations goes out before p.sendTitle sends the texts.
	 */
	@Override
	public void sendTitle(Player p, String title, String subTitle, int fadeIn, int stay, int fadeOut){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));
		p.sendTitle(title, subTitle, fadeIn, stay, fadeOut);
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		// Only fields a and i are filled: a with the team name and i with 1, whereas sendTeam
		// later builds its own packet with i set to 0. One packet instance is shared by every
		// player in the collection.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player p:players) {
			final CraftPlayer craftPlayer = (CraftPlayer) p;

			craftPlayer.getHandle().playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 board) {

		// Each call first sends a removal for this team name and then the full definition, even to
		// clients that never had the team.
		sendTeamRemoval(players, board.getName());

		try {
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, board.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, board.getPrefix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, board.getSuffix());

			// The plugin's visibility and collision ids are used as indexes into the server enums,
			// so each id must be a valid position in those arrays. An id out of range throws; the
			// catch below prints it and no definition packet is sent, although the removal already
			// went out.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[board.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, ScoreboardTeamBase.EnumTeamPush.values()[board.getCollisionRule().getId()].e);

			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, board.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// The color field g is written only when a color is set, and the value written is the
			// enum ordinal of board.getColor().
			if (board.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, board.getColor().ordinal());

			for (Player p : players) {
				final CraftPlayer craftPlayer = (CraftPlayer) p;

				craftPlayer.getHandle().playerConnection.sendPacket(packet);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a packet reaches the client; this method leaves the player's server-side game mode as
	 * it is.
	 */
	@Override
	public void setGameModeValue(Player p, int id){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, id));
	}

	@Override
	public void setGameModeForPlayers(Player p, List<Player> playersSeeChange, int gamemode){
		// The info packet is built from p's real handle, so it would carry p's actual mode; the
		// reflection below overwrites the mode in its single entry with the requested id.
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new EntityPlayer[]{ep});

		try {
			final Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);

			// Field b holds the packet's entries, and with one EntityPlayer given, entry 0 belongs
			// to p.
			final List<Object> list = (List<Object>) field.get(packet);
			final Object info = list.get(0);

			final Field gameModeField = info.getClass().getDeclaredField("c");
			gameModeField.setAccessible(true);

			// If any reflective step fails, the trace is printed and the packet is still sent,
			// carrying p's real game mode.
			gameModeField.set(info, EnumGamemode.getById(gamemode));
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Only the listed players receive the packet; p sees nothing unless it is in the list
		// itself, and this method does not change p's server-side mode.
		for(Player pp:playersSeeChange)
			((CraftPlayer) pp).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void openVillagerGui(VillagerGUI gui, Player p){
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// Offers become recipes in list order, built from converted copies of the two prices and
		// the result, so editing a VillagerOffer after opening does not reach the open trade
		// screen.
		final MerchantRecipeList mrl = new MerchantRecipeList();

		for(VillagerOffer offer:gui.getOffers())
			mrl.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0,
					Integer.MAX_VALUE));

		// The merchant is an anonymous object backed by the viewing player: it reports that player
		// as trader, returns the fixed recipe list to any asker, takes world and bed position from
		// the player, and ignores every callback that has an empty body.
		ep.openTrade(new IMerchant(){

			@Override
			public void setTradingPlayer(EntityHuman entityhuman){}

			@Override
			public EntityHuman getTrader(){
				return ep;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman){
				return mrl;
			}

			@Override
			public void a(MerchantRecipe merchantrecipe){}

			@Override
			public void a(net.minecraft.server.v1_11_R1.ItemStack itemstack){}

			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				// The title is passed through getPlayerDisplayName with a null team and wrapped as
				// plain chat text.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}

			@Override
			public World t_(){
				return ep.world;
			}

			@Override
			public BlockPosition u_(){
				return ep.bedPosition;
			}

		});
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player p){
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// The container sits at block position 0,0,0 with the player's own inventory and world.
		// Its a override returns true for any player and its b override does nothing.
		final ContainerAnvil container = new ContainerAnvil(ep.inventory, ep.world, new BlockPosition(0, 0, 0), ep){
			@Override
			public boolean a(EntityHuman entityhuman){
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman){}
		};
		// The top inventory is the Bukkit view returned to the caller; slot 0 receives the item
		// from createAnvilInputItem before the window opens.
		final Inventory inv = container.getBukkitView().getTopInventory();
		inv.setItem(0, createAnvilInputItem(gui));

		// open
		final int id = ep.nextContainerCounter();
		// The id comes from the player's own counter and is used both in the open packet and as
		// the container's windowId, so the window the client opens and the container the server
		// holds share one id. The window title is the anvil block's translation key with ".name"
		// appended.
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[]{}));
		ep.playerConnection.sendPacket(packet);
		
		// activeContainer is assigned only after the open packet is sent, and addSlotListener
		// comes last, after windowId is set, so the listener is registered on a container that
		// already carries the new id.
		ep.activeContainer = container;
		ep.activeContainer.windowId = id;
		ep.activeContainer.addSlotListener(ep);

		return inv;
	}

	@Override
	public String getServerProperty(String s){
		// Returns the raw property the dedicated server loaded, or null for an unknown key;
		// MinecraftServer.getServer() must be a DedicatedServer or the cast throws.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(s);
	}

	@Override
	public void teleportWithoutEvent(Entity e, Location loc){
		final net.minecraft.server.v1_11_R1.Entity ce;

		// Non-player entities: a change of world goes through teleportTo and returns; within the
		// same world, position and rotation are set directly on the handle and entityJoinedWorld
		// is then called for the new spot.
		if(!(e instanceof CraftPlayer)){
			ce = ((CraftEntity) e).getHandle();
			
			if(!loc.getWorld().equals(e.getWorld())){
				ce.teleportTo(loc, false);
				return;
			}
			
			ce.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
			ce.world.entityJoinedWorld(ce, false);

			return;
		}

		final EntityPlayer ep = ((CraftPlayer) e).getHandle();

		// Players: in the same world the connection's teleport is used; for another world the
		// server's player list moveToWorld is called with the target world's dimension and
		// location.
		if(e.getWorld().equals(loc.getWorld()))
			ep.playerConnection.teleport(loc);
		else{
			final CraftServer cs = (CraftServer) Bukkit.getServer();
			final WorldServer ws = ((CraftWorld) loc.getWorld()).getHandle();

			cs.getHandle().moveToWorld(ep, ws.dimension, true, loc, true);
		}
	}

	@Override
	public void sendActionBar(Player p, String text){
		// The text is embedded in a JSON string literal. Backslashes are doubled before quotes are
		// escaped; in the other order, the backslash added for each quote would be doubled again.
		// Example: a"b\c becomes a\"b\\c. A null text becomes the word null through
		// String.valueOf.
		final IChatBaseComponent chatBaseComponent = IChatBaseComponent.ChatSerializer.a(
				"{\"text\": \"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		final PacketPlayOutChat bar = new PacketPlayOutChat(
				chatBaseComponent, (byte) 2);
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(bar);
	}
	
	/**
	 * The object must be a server Packet; anything else throws ClassCastException.
	 */
	@Override
	public void sendPacket(Player p, Object packet){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String base64, UUID uuid){
		// The profile gets the texture string as a property with a null signature. The skull type
		// is set to PLAYER first, and then the CraftSkull's private profile field is replaced
		// through reflection.
		final CraftSkull cs = (CraftSkull) skull;
		final GameProfile gp = new GameProfile(uuid, null);
		gp.getProperties().put("textures", new Property("textures", base64, null));
		
		cs.setSkullType(SkullType.PLAYER);
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), cs, gp);
	}
	
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		final Block b = skull.getBlock();
		
		// Reads the profile from the server's tile entity at the block's coordinates, not from the
		// Skull object itself, and the cast fails if that block no longer holds a skull tile.
		// Returns null when there is no profile or no textures property; with several properties,
		// the first one returned by the collection is used.
		final GameProfile profile = ((TileEntitySkull) ((CraftWorld) b.getWorld()).getHandle().getTileEntity(new BlockPosition(b.getX(), b.getY(), b.getZ()))).getGameProfile();
		
		if (profile == null)
			return null;
		
		final Collection<Property> col = profile.getProperties().get("textures");
		
		return !col.isEmpty() ? col.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skull, String base64, UUID uuid){
		// Builds the same texture property as setSkullTexture, but with the two-argument Property
		// constructor. getDeclaredField only finds a profile field declared on the meta's exact
		// runtime class; on failure the trace is printed and the meta stays unchanged.
		final GameProfile gp = new GameProfile(uuid, null);
		gp.getProperties().put("textures", new Property("textures", base64));

		try{
			Field profileField = skull.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(skull, gp);
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta skull){
		try {
			// Uses the same lookup rule as setSkullMetaTexture. Returns null for a missing
			// profile, for no textures entry, or for any reflective failure.
			final Field f = skull.getClass().getDeclaredField("profile");
			f.setAccessible(true);
			
			final GameProfile profile = (GameProfile) f.get(skull);
			
			if (profile == null)
				return null;
			
			final Collection<Property> col = profile.getProperties().get("textures");
			
			return !col.isEmpty() ? col.iterator().next().getValue() : null;
		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex){
			ex.printStackTrace();
		}
		
		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity e){
		// A fresh compound is handed to the handle's e and then converted; the cast holds because
		// a compound, type 10, always converts to CompoundTag2.
		final NBTTagCompound tag = new NBTTagCompound();
		
		((CraftEntity) e).getHandle().e(tag);
		
		return (CompoundTag2) toNbtValue(tag);
	}

	/**
	 * Recursive converter keyed on the server tag's type id, 1 to 11. Any other id returns null,
	 * and lists and compounds drop children that convert to null, so unsupported entries disappear
	 * instead of causing a failure. Example: a compound holding key "n" with int 5 and key "l"
	 * with a list of two strings becomes a CompoundTag2 with two entries, the second a ListTag of
	 * two ItemIdTag values.
	 */
	private Tag<?> toNbtValue(final NBTBase base) {

		switch (base.getTypeId()) {
			case 1: // byte
				return new ByteTag2(((NBTTagByte) base).g()); // byte

			case 2: // short
				return new NBTShortValue(((NBTTagShort) base).f()); // short

			case 3: // int
				return new IntTag2(((NBTTagInt) base).e()); // int

			case 4: // long
				return new LongTagValue(((NBTTagLong) base).d()); // long

			case 5: // float
				return new FloatTag2(((NBTTagFloat) base).i()); // float

			case 6: // double
				return new DoubleTag2(((NBTTagDouble) base).asDouble()); // double

			case 7: // byte array
				return new ByteArrayTag2(((NBTTagByteArray) base).c()); // byte array

			case 8: // string
				return new ItemIdTag(((NBTTagString) base).c_()); // string

			case 9: { // list
				final NBTTagList list = (NBTTagList) base;
				// The capacity is presized to the source size, and elements are read by index
				// through h.
				final ListTag listTag = new ListTag(new ArrayList<>(list.size()));

				for (int i = 0; i < list.size(); ++i) {
					final Tag<?> subValue = toNbtValue(list.h(i));

					if (subValue != null)
						listTag.getValue().add(subValue);
				}

				return listTag;
			}

			case 10: { // compound
				final NBTTagCompound compound = (NBTTagCompound) base;
				// Keys come from the compound's c set, so the order of entries follows that set's
				// iteration order.
				final CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(compound.c().size()));

				for (String key : compound.c()) {
					final Tag<?> subValue = toNbtValue(compound.get(key));

					if (subValue != null)
						compoundTag.getValue().add(new CompoundEntry(key, subValue));
				}

				return compoundTag;
			}

			case 11: // int array
				return new IntArrayTag2(((NBTTagIntArray) base).d());

			default:
				return null;
		}
	}

	/**
	 * Inverse of toNbtValue, switching on the plugin tag type. Each case casts to the concrete
	 * wrapper class, so a Tag whose type does not match its class throws ClassCastException.
	 * Nested lists and compounds skip any child that converts to null.
	 */
	public NBTBase toNbtTag(final Tag<?> nbt){

		switch(nbt.getType()){
			case BYTE: // byte
				return new NBTTagByte(((ByteTag2) nbt).getValue().byteValue());

			case SHORT: // short
				return new NBTTagShort(((NBTShortValue) nbt).getValue().shortValue());

			case INTEGER: // int
				return new NBTTagInt(((IntTag2) nbt).getValue().intValue());

			case LONG: // long
				return new NBTTagLong(((LongTagValue) nbt).getValue().longValue());

			case FLOAT: // float
				return new NBTTagFloat(((FloatTag2) nbt).getValue().floatValue());

			case DOUBLE: // double
				return new NBTTagDouble(((DoubleTag2) nbt).getValue().doubleValue());

			case ARRAY_BYTE: // byte array
				return new NBTTagByteArray(((ByteArrayTag2) nbt).getValue());

			case STRING: // string
				return new NBTTagString(((ItemIdTag) nbt).getValue());

			case COLLECTION: {
				final ListTag listTag = (ListTag) nbt;
				final NBTTagList list = new NBTTagList();

				for (Tag<?> subValue : listTag.getValue()) {
					final NBTBase subTag = toNbtTag(subValue);

					if (subTag != null)
						list.add(subTag);
				}

				return list;
			}

			case COLLECTION_FLAGS: {
				final CompoundTag2 compoundTag = (CompoundTag2) nbt;
				final NBTTagCompound compound = new NBTTagCompound();

				for (CompoundEntry entry : compoundTag.getValue()) {
					final NBTBase subTag = toNbtTag(entry.getValue());

					if (subTag != null)
						compound.set(entry.getKey(), subTag);
				}

				return compound;

			}

			// NBT has no boolean tag, so a BooleanTag becomes byte 1 or 0. A round trip through
			// toNbtValue therefore returns a ByteTag2, not a BooleanTag: true goes out as byte 1
			// and comes back as a ByteTag2 holding 1.
			case BOOLEAN:
				return new NBTTagByte((byte) (((BooleanTag) nbt).getValue() ? 1 : 0));

			case ARRAY_INTEGER: // int array
				return new NBTTagIntArray(((IntArrayTag2) nbt).getValue());

			default:
				return null; // unsupported tag type
		}
	}

	/**
	 * Writes the handle's fromPlayer status: ALLOWED when pickup is true, DISALLOWED otherwise.
	 */
	@Override
	public void setArrowPickup(Arrow a, boolean pickup){
		((CraftArrow) a).getHandle().fromPlayer = pickup ? EntityArrow.PickupStatus.ALLOWED : EntityArrow.PickupStatus.DISALLOWED;
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		// Uses the location's block coordinates. Returns null when the block has no tile entity;
		// otherwise the compound written by the tile entity's save is converted to the plugin
		// tree.
		final CraftWorld cw = (CraftWorld) loc.getWorld();
		final TileEntity te = cw.getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(te == null)
			return null;

		final NBTTagCompound tag = new NBTTagCompound();
		
		te.save(tag);
		
		return (CompoundTag2) toNbtValue(tag);
	}

	@Override
	public boolean setBlockNbt(final Location loc, final Object nbtTag, final Function<String, Collection<String>> customKeyHandler){
		// nbtTag must be a server NBTTagCompound, for example the result of toNbtValue(Tag); other
		// objects throw ClassCastException. The tile entity's a receives it, and true is returned
		// whether or not a tile entity was present.
		final CraftWorld cw = (CraftWorld) loc.getWorld();
		final TileEntity te = cw.getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(te == null)
			return true;

		te.a((NBTTagCompound) nbtTag);
		return true;
	}

	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, Object nbt) {
		// The handle is created from the type name as a MinecraftKey, given the compound through
		// f, and only then added to the world, so the data is set before the entity joins. nbt
		// must be an NBTTagCompound.
		final WorldServer ws = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_11_R1.Entity nmsEntity = EntityTypes.a(new MinecraftKey(type.getName()), ws);

		nmsEntity.f((NBTTagCompound) nbt);

		ws.addEntity(nmsEntity);
		return nmsEntity.getBukkitEntity();
	}

	@Override
	public String getLocale(final Player p){
		// Delegates to Spigot's per-player locale.
		return p.spigot().getLocale();
	}

	@Override
	public void disableSitting(final Entity e){
		// Only tameable animals are accepted. The sit goal is swapped for a subclass whose a
		// always returns false: the old goal is read from the goalSit field, removed from
		// goalSelector, and the new one registered with 2. The field is then pointed at the new
		// goal so the field and the selector agree.
		final EntityTameableAnimal animal = (EntityTameableAnimal) ((CraftEntity) e).getHandle();
		final PathfinderGoalSit goal = new PathfinderGoalSit(animal){

			@Override
			public boolean a(){
				return false;
			}

		};

		try{
			final Field f = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");

			final PathfinderGoalSit oldGoal = (PathfinderGoalSit) f.get(animal);

			animal.goalSelector.a(oldGoal);
			animal.goalSelector.a(2, goal);

			f.set(animal, goal);
		} catch(Exception ee){
			ee.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(final Player p){
		// Returns null when the profile has no properties or no textures entry; otherwise it
		// returns the value and signature of the first textures property.
		final GameProfile profile = ((CraftPlayer) p).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> c = profile.getProperties().get("textures");

		if(c.isEmpty())
			return null;

		final Property property = c.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	@Override
	@Nullable
	@SuppressWarnings("unchecked")
	public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int x, final int z){
		try{
			// Returns null when the world has no chunk map, when no PlayerChunk is tracked at
			// these chunk coordinates, or when any exception occurs (it is printed). The player
			// list is read from the chunk's c field and iterated through a copy, and each handle
			// is mapped to its Bukkit player.
			final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();

			if(chunkMap == null)
				return null;

			final PlayerChunk chunk = chunkMap.getChunk(x, z);

			if(chunk == null)
				return null;

			final List<EntityPlayer> players = (List<EntityPlayer>) chunk.c;
			final List<Player> bukkitPlayers = new ArrayList<>(players.size());

			for(EntityPlayer ep:new ArrayList<>(players))
				bukkitPlayers.add(ep.getBukkitEntity());

			return bukkitPlayers;
		} catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player p){
		// For every attribute instance in the player's map, records its name, base value and
		// modifiers. Each modifier's UUID, name, amount and operation number are read into locals
		// of those names. The operation number indexes Operation.values(), so operation 1 becomes
		// values()[1], and applyAttributeSnapshots writes the ordinal 1 back.
		final Collection<AttributeInstance> nmsAttrs = ((CraftPlayer) p).getHandle().getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(nmsAttrs.size());

		for(AttributeInstance nmsAttr:nmsAttrs){
			final String name = nmsAttr.getAttribute().getName();
			final double baseValue = nmsAttr.b();
			final Collection<AttributeModifier> nmsModifiers = nmsAttr.c();
			final List<AttributeData.Modifier2> modifiers = new ArrayList<>(nmsModifiers.size());

			for(AttributeModifier nmsModif:nmsModifiers){
				final UUID uuid = nmsModif.a();
				final String modifierName = nmsModif.b();
				final double amount = nmsModif.d();
				final int operationNum = nmsModif.c();

				modifiers.add(new AttributeData.Modifier2.UuidModifier(
						uuid,
						modifierName,
						amount,
						AttributeData.Modifier2.Operation.values()[operationNum]));
			}

			list.add(new AttributeData(name, baseValue, modifiers));
		}

		return list;
	}

	@Override
	public void applyAttributeSnapshots(Player p, List<AttributeData> snapshots){
		// Snapshot names that the player's map does not know are skipped; for known ones the base
		// value is restored first.
		final AttributeMapBase map = ((CraftPlayer) p).getHandle().getAttributeMap();

		for(AttributeData snapshot:snapshots){
			final AttributeInstance nmsAttr = map.a(snapshot.getName());

			if(nmsAttr == null)
				continue;

			nmsAttr.setValue(snapshot.getBaseValue());

			// Every current modifier is removed before the snapshot's are added, so the result
			// holds only what the snapshot lists.
			for(AttributeModifier nmsModifier:nmsAttr.c())
				nmsAttr.c(nmsModifier);

			// Only snapshot modifiers of type UuidModifier are added back, with their id, name,
			// amount and operation ordinal; other modifier kinds in the snapshot are not applied.
			snapshot.modifiersOfType(AttributeData.Modifier2.UuidModifier.class)
					.forEachRemaining(nmsModifier -> nmsAttr.b(new AttributeModifier(
							nmsModifier.getId(),
							nmsModifier.getName(),
							nmsModifier.getAmount(),
							nmsModifier.getOperation().ordinal())));
		}
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack item) {
		// Returns null when the conversion yields no server item; otherwise the compound written
		// by save is converted.
		final net.minecraft.server.v1_11_R1.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound compound = new NBTTagCompound();

		return nmsItemStack != null
				? (CompoundTag2) toNbtValue(nmsItemStack.save(compound))
				: null;
	}

	@Override
	public ItemStack createItemFromNbt(final CompoundTag2 nbt) {
		// nbt must convert to a compound. The server ItemStack is built from it and copied back
		// into a Bukkit item.
		return CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack((NBTTagCompound) toNbtTag(nbt)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player p) {
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		ep.abilities.a(compound);

		// The abilities are written under the key "abilities" and unwrapped here. setPlayerAbilities
		// wraps them back under the same key.
		return (CompoundTag2) ((CompoundTag2) toNbtValue(compound)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player p, CompoundTag2 nbt) {
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		compound.set("abilities", toNbtTag(nbt));

		ep.abilities.b(compound);
		ep.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player p){
		// Returns the plain text of the combat tracker's current death message, without
		// formatting.
		return ((CraftPlayer) p).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void simulateChestOpening(org.bukkit.World world, int x, int y, int z){
		// Dispatches on the tile entity at the coordinates: ender chests use their own a, and
		// other lootable containers get startOpen with a viewer from createChestViewer. Any other
		// block, or a missing tile entity, is ignored. simulateChestClosing mirrors this branch
		// for branch, with e and closeContainer.
		final TileEntity te = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(te == null)
			return;

		if(te instanceof TileEntityEnderChest){
			final TileEntityEnderChest teec = (TileEntityEnderChest) te;

			teec.a();
		} else if(te instanceof TileEntityLootable){
			final TileEntityLootable tel = (TileEntityLootable) te;

			tel.startOpen(createChestViewer(te.getWorld()));
		}
	}

	@Override
	public void simulateChestClosing(org.bukkit.World world, int x, int y, int z){
		// Uses the same dispatch as simulateChestOpening. The viewer is picked afresh on each
		// call, so the player used here may differ from the one used when opening.
		final TileEntity te = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(te == null)
			return;

		if(te instanceof TileEntityEnderChest){
			final TileEntityEnderChest teec = (TileEntityEnderChest) te;

			teec.e();
		} else if(te instanceof TileEntityLootable){
			final TileEntityLootable tel = (TileEntityLootable) te;

			tel.closeContainer(createChestViewer(te.getWorld()));
		}
	}

	/**
	 * Returns the handle of the first online player who is not a spectator. If there is none, a
	 * throwaway EntityHuman with a random UUID is built in the given world; it reports isSpectator
	 * as false and z as false. Either way, the viewer returned is never a spectator.
	 */
	private EntityHuman createChestViewer(final World worldObj){
		for(Player p:Bukkit.getOnlinePlayers()){
			if(p.getGameMode() != GameMode.SPECTATOR)
				return ((CraftPlayer) p).getHandle();
		}

		return new EntityHuman(worldObj, new GameProfile(UUID.randomUUID(), "asd")) {

			@Override
			public boolean isSpectator(){
				return false;
			}

			@Override
			public boolean z(){
				return false;
			}

		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public void enableSkinLayers(Object nmsEntityObj) {
		try {
			// The DataWatcherObject is read from the static field bq, hence get(null). The value
			// 127 is 0b1111111, so all seven low bits are set. Reflection errors are printed; a
			// handle of the wrong type throws ClassCastException.
			final DataWatcherObject<Byte> entityWatcher = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bq").get(null);

			((EntityHuman) nmsEntityObj).getDataWatcher().set(entityWatcher, (byte)127);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMetaData(final ItemMeta meta, final String key, final Tag<?> val) {
		// Values live in a single compound keyed by getPluginName() inside the meta's
		// unhandled-tags map.
		try {
			// get the unhandled tags map
			final Map<String, NBTBase> map = getNbtMetaMap(meta);

			// A null value removes the key. computeIfPresent deletes the whole plugin compound
			// once it is empty, because returning null from the remapping function removes the map
			// entry. Example: with only key "x" stored, removing "x" leaves an empty compound, so
			// the plugin entry is dropped.
			if (val == null) {
				// remove tag if possible
				map.computeIfPresent(getPluginName(), (tag, base) -> {
					((NBTTagCompound) base).remove(key);

					if (((NBTTagCompound) base).isEmpty())
						return null; // delete the compound

					return base;
				});

			} else {
				// get (current) tag
				NBTTagCompound pluginCompound = (NBTTagCompound) map.get(getPluginName());

				// create compound
				if (pluginCompound == null) {
					// replace the map with a modifiable copy
					final Map<String, NBTBase> newMap = new HashMap<>(map);
					// The copy is written back into the meta before the put, so the new compound
					// lands in the map the meta now holds.
					PacketClassRegistry.unhandledTagsField.set(meta, newMap);

					newMap.put(getPluginName(), pluginCompound = new NBTTagCompound());
				}

				pluginCompound.set(key, toNbtTag(val));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(final ItemMeta meta, final String key) {
		// Returns null when no plugin compound exists, when the key is absent, when the stored tag
		// is of an unsupported type, or when reading the map fails (it is printed).
		try {
			final Map<String, NBTBase> map = getNbtMetaMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) map.get(getPluginName());

			if (compound == null)
				return null;

			final NBTBase tag = compound.get(key);

			if (tag == null)
				return null;

			return toNbtValue(tag);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the meta's unhandled-tags map through a field held by PacketClassRegistry. Checked
	 * reflection exceptions are passed on unchanged through rethrow, so callers see them even
	 * though there is no throws clause; both callers here catch Exception.
	 */
	private Map<String, NBTBase> getNbtMetaMap(final ItemMeta meta) {
		try {
			return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
		} catch (Throwable r) {
			throw rethrow(r);
		}
	}

	@Override
	public void playPickupAnimation(Entity collector, Entity collected, int amount) {
		// The collector must be a living entity; receive gets the collected entity's handle and
		// the amount.
		final EntityLiving nmsEntityToAttach = (EntityLiving) ((CraftEntity) collector).getHandle();
		final net.minecraft.server.v1_11_R1.Entity nmsEntityTarget = ((CraftEntity) collected).getHandle();

		nmsEntityToAttach.receive(nmsEntityTarget, amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int cx, int cz, int cy){
		// cy is the index into the chunk's section array, so it must lie within that array's
		// bounds. A null section counts as empty; otherwise the private nonEmptyBlockCount
		// decides, with 0 meaning empty. A reflective failure is printed and answers false.
		final net.minecraft.server.v1_11_R1.Chunk nmsChunk = ((CraftWorld) world).getHandle().getChunkAt(cx, cz);

		final ChunkSection nmsSection = nmsChunk.getSections()[cy];

		if(nmsSection == null)
			return true;

		try{
			final Field field = ChunkSection.class.getDeclaredField("nonEmptyBlockCount");
			field.setAccessible(true);

			return field.getInt(nmsSection) == 0;
		} catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public Tag<?> parseSnbt(final String rawTag) throws InvalidParameterException {
		try{
			// A null parse result becomes an empty CompoundTag2, and a syntax error becomes an
			// InvalidParameterException carrying the parser's message.
			final NBTTagCompound compound = MojangsonParser.parse(rawTag);

			return compound != null ? toNbtValue(compound) : new CompoundTag2();
		} catch(MojangsonParseException ex){
			throw new InvalidParameterException(ex.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(final ItemStack item, final String rawCompound) throws InvalidParameterException {
		try{
			// Works on a converted copy, so the given item is not modified. The parsed compound is
			// merged into an existing tag through a, or becomes the tag when there is none, and a
			// CraftItemStack mirroring the copy is returned. When the parse gives null or the item
			// has no server form, the original item comes back.
			net.minecraft.server.v1_11_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			NBTTagCompound compound = MojangsonParser.parse(rawCompound);

			if(compound == null || nmsItem == null)
				return item; // no changes

			if(nmsItem.getTag() != null)
				nmsItem.getTag().a(compound); // merge
			else
				nmsItem.setTag(compound);

			return CraftItemStack.asCraftMirror(nmsItem);
		} catch(MojangsonParseException ex){
			throw new InvalidParameterException(ex.getMessage());
		}
	}

	@Override
	public String getItemData(final ItemStack item){
		// Returns null for an item with no server form or no tag; otherwise the tag is rendered by
		// nbtBaseToString.
		final net.minecraft.server.v1_11_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		return nmsItem == null || nmsItem.getTag() == null ?
				null
				: nbtBaseToString(nmsItem.getTag());
	}

	@Override
	public String toSnbt(final CompoundTag2 nbt) {
		// Returns null when the root cannot be converted.
		final NBTBase base = toNbtTag(nbt);

		return base != null ? nbtBaseToString(base) : null;
	}

	/**
	 * Lists, compounds and byte arrays are rendered here recursively; every other tag uses its own
	 * toString. Separators go only between elements: the compound counts the keys written and adds
	 * a comma while that count differs from the size. Keys are written bare, without quoting.
	 * Example: a byte array holding 1 and -2 becomes [1b,-2b].
	 */
	private String nbtBaseToString(final NBTBase base) {

		if (base.getTypeId() == 9) { // list
			final NBTTagList list = (NBTTagList) base;
			final StringBuilder b = new StringBuilder("[");

			for (int i = 0; i < list.size(); ++i) {
				if (i != 0)
					b.append(',');

				b.append(nbtBaseToString(list.h(i)));
			}

			return b.append(']').toString();

		} else if (base.getTypeId() == 10) { // compound
			final NBTTagCompound compound = (NBTTagCompound) base;
			final StringBuilder b = new StringBuilder("{");

			int i = 0;

			for (String key : compound.c()) {
				b.append(key);
				b.append(":");
				b.append(nbtBaseToString(compound.get(key)));

				++i;

				if (i != compound.c().size())
					b.append(",");
			}

			return b.append('}').toString();

		} else if (base.getTypeId() == 7) { // byte array
			final NBTTagByteArray array = (NBTTagByteArray) base;
			final StringBuilder b = new StringBuilder("[");

			int i = 0;

			for (byte element : array.c()) {
				b.append(element + "b");

				++i;

				if (i != array.c().length)
					b.append(",");
			}

			return b.append("]").toString();
		}

		return base.toString();
	}

	@Override
	public void setFireballDirection(Entity e, Vector direction, double speed){
		// The direction is normalised and scaled to length 0.1 for the dir fields; the motion is
		// that times speed, and velocityChanged is set. Example: direction (3,0,4) has length 5,
		// giving dir (0.06,0,0.08); with speed 2 the motion is (0.12,0,0.16).
		final EntityFireball ef = ((CraftFireball) e).getHandle();

		double x = direction.getX();
		double y = direction.getY();
		double z = direction.getZ();

		double d0 = Math.sqrt(x * x + y * y + z * z);

		// A zero vector would divide by zero, so it is rejected before any field changes.
		if (d0 == 0)
			throw new IllegalArgumentException("direction is zero");

		ef.dirX = x / d0 * 0.1D;
		ef.dirY = y / d0 * 0.1D;
		ef.dirZ = z / d0 * 0.1D;
		ef.motX = ef.dirX * speed;
		ef.motY = ef.dirY * speed;
		ef.motZ = ef.dirZ * speed;
		ef.velocityChanged = true;
	}

	@Override
	public void setMotd(final String levelName) {
		// Passes the argument to the server as its message of the day.
		MinecraftServer.getServer().setMotd(levelName);
	}

	@Override
	public float getAttackDamage(Player p) {
		final EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// The value from o(0.5F) is held as attackCooldown, called c here. Base damage is the
		// attribute value scaled by 0.2 + c*c*0.8, and the enchantment bonus is scaled by c.
		// Example: attack 6 at c 0.5 gives 6 × 0.4 = 2.4; at c 1.0 it stays 6.
		final float attackCooldown = ep.o(0.5F);

		float f = (float) ep.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float f1 = EnchantmentManager.a(ep.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		f *= 0.2F + attackCooldown * attackCooldown * 0.8F;
		float f2 = f1 * attackCooldown;

		// When neither part is positive, the result is 0.
		if (f > 0.0F || f2 > 0.0F) {
			boolean flag = attackCooldown > 0.9F;

			// critical hit
			if (flag && ep.fallDistance > 0.0F && !ep.onGround && !ep.m_() && !ep.isInWater() && !ep.hasEffect(MobEffects.BLINDNESS) && !ep.isPassenger() && !ep.isSprinting()) {
				f *= 1.5F;
			}

			return f + f2;
		}

		return 0.0F;
	}

	@Nullable
	@Override
	public Entity getEntityById(org.bukkit.World world, int id) {
		// Returns null when the world has no entity with that id.
		final net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(id);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
		// Builds one packet per map entry, in the map's iteration order. The slot's
		// getInternalIdV9 string must name an EnumItemSlot constant, otherwise valueOf throws
		// IllegalArgumentException.
		final Object[] args = new Object[equipment.size()];
		int i = 0;

		for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet()) {
			args[i++] = new PacketPlayOutEntityEquipment(
					entityId,
					EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(entry.getValue()));
		}

		return args;
	}

	@Override
	public double getItemDamage(final ItemStack item) {
		final net.minecraft.server.v1_11_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		// Reads the attack-damage modifiers the item grants in the main hand and combines them in
		// three passes by operation number. With none, the base stays 1.0; the enchantment bonus
		// is added in both cases.
		final Collection<AttributeModifier> damageAttributes = nmsItem.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());

		double base = 1.0D;

		if (!damageAttributes.isEmpty()) {
			// Example: operation 0 adds to amount, which starts at 1.0, so a modifier of 6 gives
			// 7.0; operation 1 then adds amount times d to the total, so 0.5 adds 3.5 and the
			// total becomes 10.5.
			double amount = 1.0D;

			for (AttributeModifier mod : damageAttributes) {
				if (mod.c() == 0) {
					amount += mod.d();
				}
			}

			double total = amount;

			for (AttributeModifier mod : damageAttributes) {
				if (mod.c() == 1) {
					total += amount * mod.d();
				}
			}

			// Operation 2 multiplies the running total by (1 + d). Continuing the example, a
			// modifier of 0.1 multiplies 10.5 by 1.1, giving 11.55, before a() is applied.
			for (AttributeModifier mod : damageAttributes) {
				if (mod.c() == 2) {
					total *= (1.0D + mod.d());
				}
			}

			// The combined total passes through the attribute's a before the enchantment bonus is
			// added.
			base = GenericAttributes.ATTACK_DAMAGE.a(total);
		}

		base += EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);

		return base;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String label, Command cmd) {
		// Inserts straight into the command map's knownCommands under the exact label. Map.put
		// replaces any command already registered under that label, and this method adds no
		// prefixed form or alias.
		final SimpleCommandMap map = ((CraftServer) Bukkit.getServer()).getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map))
				.put(label, cmd);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap map, Runnable cb) {
		// The given map must be a SimpleHelpMap. Only initializeGeneralTopics is overridden in the
		// new map: it runs the old map's version first and then the callback, whose exceptions are
		// printed rather than propagated.
		final SimpleHelpMap mMap = (SimpleHelpMap) map;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				// execute old callbacks
				mMap.initializeGeneralTopics();

				// execute bw callback
				try {
					cb.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

		};
	}

	/**
	 * Installs the map returned by wrapHelpMap on the server, since that method only
	 * builds a new map.
	 */
	@Override
	public void setHelpMap(HelpMap map) {
		try {
			// On failure the trace is printed and the server keeps its previous help map.
			final Field f = ReflectionUtil.findField(CraftServer.class, "helpMap");

			f.set(Bukkit.getServer(), map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World world) {
		// Only creates the handle: unlike spawnEntity, it is not added to the world, and the raw
		// server object is returned.
		return EntityTypes.a(new MinecraftKey(type.getName()), ((CraftWorld) world).getHandle());
	}

	@Nullable
	@Override
	public String getHurtSoundName(final Entity e) {
		// The entity must be living. The method bW is looked up and invoked reflectively; a null
		// result, or any failure (printed), gives null. Otherwise the sound's key, found through
		// SoundEffect.a.b, is returned in namespace:path form.
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) e).getHandle();

		try {
			final Method soundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bW");

			final SoundEffect value = (SoundEffect) soundMethod.invoke(nmsEntity);

			if (value == null)
				return null;

			final MinecraftKey key = (MinecraftKey) SoundEffect.a.b(value);

			return key.toString();

		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return null;
	}

	@Nullable
	@Override
	public String getDeathSoundName(final Entity e) {
		// Works like getHurtSoundName, but invokes bX.
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) e).getHandle();

		try {
			final Method soundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bX");

			final SoundEffect value = (SoundEffect) soundMethod.invoke(nmsEntity);

			if (value == null)
				return null;

			final MinecraftKey key = (MinecraftKey) SoundEffect.a.b(value);

			return key.toString();

		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return null;
	}

	@Nullable
	@Override
	public Sound getSoundByName(String name) {
		// Example: "minecraft:entity.player.hurt" is upper-cased to
		// "MINECRAFT:ENTITY.PLAYER.HURT", loses its prefix, and has its dots turned into
		// underscores, giving ENTITY_PLAYER_HURT for Sound.valueOf. An unknown name returns null,
		// and a null name throws NullPointerException.
		name = name.toUpperCase().replaceFirst("MINECRAFT:", "");

		try {
			return Sound.valueOf(name.replace(".", "_"));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	@Override
	public float getEntityWidth(Entity e) {
		return ((CraftEntity) e).getHandle().width;
	}

	@Override
	public float getEntityHeight(Entity e) {
		// The height is read from the handle's length field.
		return ((CraftEntity) e).getHandle().length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeScheduledTick(org.bukkit.World world, final int x, final int y, final int z) {
		// Scans the world's nextTickList for the first entry whose position matches x, y and z,
		// and removes it from both that set and nextTickListHash so the two stay in step. Only one
		// entry is removed per call; the result is false when nothing matches or reflection fails
		// (printed).
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try {
			final Field f = ReflectionUtil.findField(WorldServer.class, "nextTickList");
			final Set<NextTickListEntry> set = (Set<NextTickListEntry>) f.get(nmsWorld);

			final Iterator<NextTickListEntry> i = set.iterator();

			while (i.hasNext()) {
				final NextTickListEntry el = i.next();
				final BlockPosition pos = el.a;

				if (pos.getX() == x && pos.getY() == y && pos.getZ() == z) {
					i.remove();
					((Collection<?>) ReflectionUtil.findField(WorldServer.class, "nextTickListHash").get(nmsWorld)).remove(el);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void resetContainerTickCount(final Player player){
		// Sets the private tickCount of the player's open container to 0; a player without an
		// active container is left alone.
		final Container c = ((CraftPlayer) player).getHandle().activeContainer;

		if(c == null)
			return;

		try{
			final Field f = ReflectionUtil.findField(Container.class, "tickCount");
			f.set(c, 0);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Despite sharing its name with the private converter, this overload goes the other way, from
	 * the plugin's Tag to a server tag, by delegating to toNbtTag.
	 */
	@Override
	public Object toNbtValue(final Tag<?> value){
		return toNbtTag(value);
	}
	
	/**
	 * Throws t without wrapping it. T is inferred as RuntimeException at the call site, so checked
	 * exceptions need no throws clause. The method never returns; its RuntimeException return type
	 * only lets callers write throw rethrow(r).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
