/*
 * Implements the version-specific operations of VersionAdapterBase by casting Bukkit objects to
 * their CraftBukkit classes and working on the internal server objects behind them. It builds and
 * sends raw packets, and reaches private fields and methods through reflection. The class declares
 * no fields of its own, so each method acts on its arguments and on shared server objects such as
 * the command map, help map and MOTD. The pair convertFromNbt and toNbt translates between the
 * internal NBT classes and the plugin's Tag types. Entity, block, item, ability and item-meta data
 * and SNBT parsing all pass through that pair, and nbtBaseToString turns internal NBT back into
 * text. Most reflective paths print their exception and fall back to null, false or doing nothing,
 * while getItemNbtMap rethrows through rethrow.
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

import net.minecraft.server.v1_9_R1.AttributeInstance;
import net.minecraft.server.v1_9_R1.AttributeMapBase;
import net.minecraft.server.v1_9_R1.AttributeModifier;
import net.minecraft.server.v1_9_R1.BlockChest;
import net.minecraft.server.v1_9_R1.BlockPosition;
import net.minecraft.server.v1_9_R1.Blocks;
import net.minecraft.server.v1_9_R1.ChatComponentText;
import net.minecraft.server.v1_9_R1.ChatMessage;
import net.minecraft.server.v1_9_R1.ChunkSection;
import net.minecraft.server.v1_9_R1.Container;
import net.minecraft.server.v1_9_R1.ContainerAnvil;
import net.minecraft.server.v1_9_R1.DataWatcherObject;
import net.minecraft.server.v1_9_R1.DedicatedServer;
import net.minecraft.server.v1_9_R1.EnchantmentManager;
import net.minecraft.server.v1_9_R1.EntityArrow;
import net.minecraft.server.v1_9_R1.EntityFireball;
import net.minecraft.server.v1_9_R1.EntityHuman;
import net.minecraft.server.v1_9_R1.EntityInsentient;
import net.minecraft.server.v1_9_R1.EntityLiving;
import net.minecraft.server.v1_9_R1.EntityPlayer;
import net.minecraft.server.v1_9_R1.EntityTameableAnimal;
import net.minecraft.server.v1_9_R1.EntityTypes;
import net.minecraft.server.v1_9_R1.EnumItemSlot;
import net.minecraft.server.v1_9_R1.EnumMonsterType;
import net.minecraft.server.v1_9_R1.GenericAttributes;
import net.minecraft.server.v1_9_R1.IChatBaseComponent;
import net.minecraft.server.v1_9_R1.IMerchant;
import net.minecraft.server.v1_9_R1.MerchantRecipe;
import net.minecraft.server.v1_9_R1.MerchantRecipeList;
import net.minecraft.server.v1_9_R1.MinecraftServer;
import net.minecraft.server.v1_9_R1.MobEffects;
import net.minecraft.server.v1_9_R1.MojangsonParseException;
import net.minecraft.server.v1_9_R1.MojangsonParser;
import net.minecraft.server.v1_9_R1.NBTBase;
import net.minecraft.server.v1_9_R1.NBTTagByte;
import net.minecraft.server.v1_9_R1.NBTTagByteArray;
import net.minecraft.server.v1_9_R1.NBTTagCompound;
import net.minecraft.server.v1_9_R1.NBTTagDouble;
import net.minecraft.server.v1_9_R1.NBTTagFloat;
import net.minecraft.server.v1_9_R1.NBTTagInt;
import net.minecraft.server.v1_9_R1.NBTTagIntArray;
import net.minecraft.server.v1_9_R1.NBTTagList;
import net.minecraft.server.v1_9_R1.NBTTagLong;
import net.minecraft.server.v1_9_R1.NBTTagShort;
import net.minecraft.server.v1_9_R1.NBTTagString;
import net.minecraft.server.v1_9_R1.NextTickListEntry;
import net.minecraft.server.v1_9_R1.Packet;
import net.minecraft.server.v1_9_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_9_R1.PacketPlayOutChat;
import net.minecraft.server.v1_9_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_9_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_9_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_9_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_9_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_9_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_9_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_9_R1.PathEntity;
import net.minecraft.server.v1_9_R1.PathfinderGoalSit;
import net.minecraft.server.v1_9_R1.PlayerChunk;
import net.minecraft.server.v1_9_R1.PlayerChunkMap;
import net.minecraft.server.v1_9_R1.ScoreboardTeam;
import net.minecraft.server.v1_9_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_9_R1.SoundEffect;
import net.minecraft.server.v1_9_R1.TileEntity;
import net.minecraft.server.v1_9_R1.TileEntityChest;
import net.minecraft.server.v1_9_R1.TileEntityEnderChest;
import net.minecraft.server.v1_9_R1.TileEntitySkull;
import net.minecraft.server.v1_9_R1.WorldServer;
import net.minecraft.server.v1_9_R1.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SkullType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_9_R1.CraftServer;
import org.bukkit.craftbukkit.v1_9_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_9_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftArrow;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_9_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_9_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_9_R1.inventory.CraftItemStack;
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
 * Every override reaches the server internals the same way: a Bukkit object is cast to its
 * CraftBukkit class and getHandle() yields the internal object. A Bukkit object from any other
 * implementation makes that cast throw ClassCastException.
 */
public class NmsAdapterV1_9R1 extends VersionAdapterBase {

	public NmsAdapterV1_9R1(int schemId) {
		super(schemId);
	}


	/**
	 * The entity's current data is written into a fresh compound through c. The key is then
	 * overwritten with int 1 for true or 0 for false, and the whole compound is handed back
	 * through f.
	 */
	public void setEntityFlag(Entity entity, String key, boolean value) {
		net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity)entity).getHandle();
		NBTTagCompound nbt = new NBTTagCompound();
		nmsEntity.c(nbt);

		if(value)
			nbt.setInt(key, Integer.valueOf(1));
		else
			nbt.setInt(key, Integer.valueOf(0));

		nmsEntity.f(nbt);
	}

	/**
	 * The client-command packet is built here and passed straight to the connection's a method
	 * rather than sent with sendPacket.
	 */
	@Override
	public void respawnPlayer(Player p) {
		((CraftPlayer)p).getHandle().playerConnection.a(new PacketPlayInClientCommand(net.minecraft.server.v1_9_R1.PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void setFollowRange(Entity entity, double range) {
		// The handle must be an EntityInsentient; any other entity makes the cast throw
		// ClassCastException before the attribute is touched. setMovementSpeed below has the same
		// rule.
		EntityInsentient nmsEntity = (EntityInsentient)((CraftEntity)entity).getHandle();

		nmsEntity.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
	}

	@Override
	public void setMovementSpeed(Entity entity, double speed) {
		((EntityInsentient)((CraftEntity)entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed);
	}

	@Override
	public void navigateTo(Entity entity, Location loc) {
		EntityInsentient nmsEntity = (EntityInsentient)((CraftEntity)entity).getHandle();

		// A null location passes a null path with 1.0 to the navigation's a. A non-null location
		// first asks a for a path to the exact coordinates and then passes that path with the same
		// 1.0.
		if(loc == null)
			nmsEntity.getNavigation().a((PathEntity)null, 1.0);
		else {
			final PathEntity path = nmsEntity.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());

			nmsEntity.getNavigation().a(path, 1.0);
		}
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type) {
		final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		// An existing tag is kept, so other item data survives. Only the EntityTag entry is
		// replaced, which drops any earlier keys inside it.
		NBTTagCompound nmsTag = nmsItem.getTag();
		if(nmsTag == null)
			nmsTag = new NBTTagCompound();

		final NBTTagCompound nmsTagEntity = new NBTTagCompound();
		// The entity type's save name is stored, so ZOMBIE becomes "Zombie" and PIG_ZOMBIE
		// becomes "PigZombie".
		nmsTagEntity.setString("id", type.getName());

		nmsTag.set("EntityTag", nmsTagEntity);
		nmsItem.setTag(nmsTag);

		return CraftItemStack.asBukkitCopy(nmsItem);
	}

	@Override
	public EntityType getSpawnEggType(ItemStack item) {
		// Returns null at each missing layer: no tag, no EntityTag compound, or no id string.
		final NBTTagCompound nmsTag = CraftItemStack.asNMSCopy(item).getTag();

		if(nmsTag == null)
			return null;

		// get NBT subcompound
		final NBTTagCompound nmsTagEntity = (NBTTagCompound)nmsTag.get("EntityTag");
		if(nmsTagEntity == null)
			return null;

		// get id
		final String id = nmsTagEntity.getString("id");
		if(id == null)
			return null;

		// Every "minecraft:" occurrence is removed, so "minecraft:Zombie" becomes "Zombie", which
		// the scan below then matches.
		return findEntityTypeByName(id.replace("minecraft:", ""));
	}

	private EntityType findEntityTypeByName(String name) {
		if(name == null)
			return null;

		// This is a linear scan. The first enum constant whose name or save name equals the input,
		// ignoring case, wins. No match yields null.
		for(EntityType type:EntityType.values()){
			// name sits on the left of the second equalsIgnoreCase, so a constant whose getName()
			// is null simply fails that test instead of throwing.
			if(!type.name().equalsIgnoreCase(name) && !name.equalsIgnoreCase(type.getName()))
				continue;

			return type;
		}

		return null;
	}

	@Override
	public void sendWorldTimePacket(Player player, long time) {
		// The packet carries the player's own getPlayerTime() as its first value, the given time
		// as its second, and true as its flag.
		final PacketPlayOutUpdateTime pkt = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, true);

		((CraftPlayer)player).getHandle().playerConnection.sendPacket(pkt);
	}

	@Override
	public void sendGameStateChange(Player player, int type, float value) {
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(type, value));
	}

	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team) {
		// Each call sends a removal for the team name first and then a full creation packet, so
		// repeated calls for the same name always follow the same remove-then-add order.
		sendTeamRemoval(players, team.getName());

		try {
			// The packet's private fields are filled by reflection. Field i is 0 here, while
			// sendTeamRemoval sets the same field to 1.
			final PacketPlayOutScoreboardTeam pkt = new PacketPlayOutScoreboardTeam();
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(pkt, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(pkt, team.getPrefix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(pkt, team.getSuffix());
			
			// The plugin's visibility and collision ids are used as indexes into the internal
			// enums' values(), so both orders must line up, and field e of the chosen constant is
			// stored. An id past the end throws ArrayIndexOutOfBoundsException, which the catch
			// below prints, and no creation packet is sent.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(pkt, ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(pkt, ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(pkt, team.getEntries());
			
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(pkt, 0);

			// Field g is set only when a color is present, using the color's ordinal. Otherwise it
			// keeps the value it had after construction.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(pkt, team.getColor().ordinal());

			// send
			for(Player player:players)
				((CraftPlayer)player).getHandle().playerConnection.sendPacket(pkt);
		} catch(Throwable t){
			// Any failure while building the packet is printed and nothing more is sent. The
			// removal packet has already gone out by then.
			t.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		// Only the name in field a and 1 in field i are set; every other field keeps its value
		// from construction.
		final PacketPlayOutScoreboardTeam pkt = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), pkt, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), pkt, 1);

		for(Player player:players)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(pkt);
	}


	/**
	 * The numeric mode is passed unchanged as the packet's float value with type 3, and only this
	 * player receives it. The player's server-side game mode is not touched here.
	 */
	@Override
	public void setGameModeValue(Player player, int mode) {
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, mode));
	}

	@Override
	public void setGameModeForPlayers(Player player, List<Player> players, int mode) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		// The packet holds player's own entry and is sent to every player in players, so each of
		// them receives that entry with the overwritten mode.
		final PacketPlayOutPlayerInfo pkt = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new EntityPlayer[] {nmsPlayer});

		try {
			// Field b holds the packet's entry list. Its first entry, built from the one-element
			// array, gets field c overwritten with EnumGamemode.getById(mode). If reflection
			// fails, the error is printed and the packet is still sent with the entry unchanged.
			final Field dataField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			dataField.setAccessible(true);
			final Object listData = ((List<?>)dataField.get(pkt)).get(0);
			final Field gameModeField = listData.getClass().getDeclaredField("c");
			gameModeField.setAccessible(true);
			gameModeField.set(listData, WorldSettings.EnumGamemode.getById(mode));
		} catch(Exception e){
			e.printStackTrace();
		}

		for(Player p:players)
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(pkt);
	}

	@Override
	public void openVillagerGui(VillagerGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		
		// prepare recipes
		final MerchantRecipeList list = new MerchantRecipeList();
		
		// One recipe is built per offer, in getOffers() order, from copies of both prices and the
		// result. The two trailing constructor arguments are 0 and Integer.MAX_VALUE.
		for(VillagerOffer offer:gui.getOffers())
			list.add(new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getFirstPrice()),
					CraftItemStack.asNMSCopy(offer.getSecondPrice()),
					CraftItemStack.asNMSCopy(offer.getResult()), 0, Integer.MAX_VALUE));
		
		// open gui
		nmsPlayer.openTrade(new IMerchant(){

			// The anonymous merchant only serves the prepared list and the player from t_.
			// setTradingPlayer and both a callbacks are empty, so nothing is recorded when they
			// are called.
			@Override
			public void setTradingPlayer(EntityHuman human) {}

			@Override
			public EntityHuman t_() {
				return nmsPlayer;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman human) {
				return list;
			}

			@Override
			public void a(MerchantRecipe recipe) {}

			@Override
			public void a(net.minecraft.server.v1_9_R1.ItemStack itemstack) {}

			@Override
			public IChatBaseComponent getScoreboardDisplayName() {
				// The window title is gui.getTitle() passed through getPlayerDisplayName with a
				// null team.
				return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
			}
		});
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		// The container overrides a to always return true and b to do nothing. Position 0,0,0 is
		// given as its block position.
		final ContainerAnvil container = new ContainerAnvil(
				nmsPlayer.inventory,
				nmsPlayer.world,
				new BlockPosition(0, 0, 0),
				nmsPlayer){

					  @Override
					  public boolean a(EntityHuman entihumann) {
						  return true;
					  }

					  @Override
					  public void b(EntityHuman human){}

		};

		// The returned Inventory is the top inventory of this container's Bukkit view, and slot 0
		// receives the item from createAnvilInputItem.
		final Inventory inventory = container.getBukkitView().getTopInventory();

		// set the paper item
		inventory.setItem(0, createAnvilInputItem(gui));

		// set the open data
		final int windowId = nmsPlayer.nextContainerCounter();
		final PacketPlayOutOpenWindow pkt = new PacketPlayOutOpenWindow(
				windowId,
				"minecraft:anvil",
				new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[] {}));
		nmsPlayer.playerConnection.sendPacket(pkt);
		nmsPlayer.activeContainer = container;
		container.windowId = windowId;
		container.addSlotListener(nmsPlayer);

		return inventory;
	}


	@Override
	public void sendTitle(Player player, String title, String subTitle, int fadeIn, int stayIn, int fadeOut) {
		// The timing packet is sent before player.sendTitle, so fade-in, stay and fade-out are
		// queued ahead of the title text.
		final PacketPlayOutTitle pktTitle = new PacketPlayOutTitle(fadeIn, stayIn, fadeOut);

		((CraftPlayer)player).getHandle().playerConnection.sendPacket(pktTitle);
		player.sendTitle(title, subTitle);
	}

	@Override
	public String getServerProperty(String configKey) {
		// The server must be a DedicatedServer or the cast throws. The key is read from its loaded
		// properties, and, as with Properties.getProperty, an absent key yields null.
		return ((DedicatedServer)MinecraftServer.getServer()).propertyManager.properties.getProperty(configKey);
	}

	@Override
	public void setEntitySilent(Entity entity, boolean silent) {
		((CraftEntity)entity).getHandle().b(silent);
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location location) {
		// Non-players in the same world get position and rotation set directly; in another world,
		// teleportTo is called with false. Players in the same world are moved through the
		// connection's teleport, and otherwise through moveToWorld with the target world's
		// dimension.
		if(!(entity instanceof CraftPlayer)) {
			final net.minecraft.server.v1_9_R1.Entity nmsEntity = ((CraftEntity)entity).getHandle();

			if(!location.getWorld().equals(entity.getWorld())) {
				nmsEntity.teleportTo(location, false);
				return;
			}

			nmsEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		} else {
			final EntityPlayer nmsPlayer = ((CraftPlayer)entity).getHandle();

			if(entity.getWorld().equals(location.getWorld()))
				nmsPlayer.playerConnection.teleport(location);
			else {
				final CraftServer server = (CraftServer)Bukkit.getServer();
				final WorldServer nmsWorld = ((CraftWorld)location.getWorld()).getHandle();

				server.getHandle().moveToWorld(nmsPlayer, nmsWorld.dimension, true, location, true);
			}
		}
	}

	@Override
	public void sendActionBar(Player p, String text) {
		final IChatBaseComponent cbc = new ChatComponentText(text);
		final PacketPlayOutChat ppoc = new PacketPlayOutChat(cbc, (byte) 2);
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(ppoc);
	}

	/**
	 * packet must be an internal Packet instance or the cast throws ClassCastException.
	 */
	@Override
	public void sendPacket(Player p, Object packet) {
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(Skull skullBlock, String textureEncodedJson, UUID randomUUID) {
		// The profile has the given random id and no name. Its textures property carries the
		// encoded JSON with a null signature. The skull type is set to PLAYER before the private
		// profile field is written.
		final CraftSkull cs = (CraftSkull)skullBlock;

		final GameProfile gp = new GameProfile(randomUUID, null);
		gp.getProperties().put("textures", new Property("textures", textureEncodedJson, null));

		cs.setSkullType(SkullType.PLAYER);
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), cs, gp);
	}

	@Override
	@Nullable
	public String getSkullTexture(Skull skullBlock) {
		final Block block = skullBlock.getBlock();
		// The block must hold a skull tile entity; otherwise the cast or the getGameProfile call
		// fails.
		final TileEntitySkull te = (TileEntitySkull)((CraftWorld)block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = te.getGameProfile();

		if(profile == null)
			return null;

		// A profile without textures gives an empty collection and so null. With several entries,
		// only the first value is returned.
		final Collection<Property> props = profile.getProperties().get("textures");

		return !props.isEmpty() ? props.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta skullMeta, String textureEncodedJson, UUID randomUUID) {
		// The profile has the same shape as in setSkullTexture and is written into the profile
		// field looked up on the meta's runtime class. Reflection errors are printed and leave the
		// meta unchanged.
		final GameProfile gp = new GameProfile(randomUUID, null);
		final Property property = new Property("textures", textureEncodedJson);
		gp.getProperties().put("textures", property);

		Field profileField;

		try {
			profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(skullMeta, gp);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta skullMeta) {

		Field profileField;

		try {
			// Reads the field that setSkullMetaTexture writes. The result is null when the field
			// is unset, holds no textures, or reflection fails.
			profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			final GameProfile gp = (GameProfile)profileField.get(skullMeta);

			if(gp == null)
				return null;

			final Collection<Property> props = gp.getProperties().get("textures");

			return !props.isEmpty() ? props.iterator().next().getValue() : null;
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity entity) {
		final NBTTagCompound tag = new NBTTagCompound();
		final net.minecraft.server.v1_9_R1.Entity entit = ((CraftEntity)entity).getHandle();

		// The entity's data is written through e into the empty compound. A compound converts to a
		// CompoundTag2, so the cast holds.
		entit.e(tag);

		return (CompoundTag2)convertFromNbt(tag);
	}

	/**
	 * Each internal type id is matched to the class the code casts to: 1 byte, 2 short, 3 int, 4
	 * long, 5 float, 6 double, 7 byte array, 8 string (built as ItemIdTag), 9 list, 10 compound
	 * and 11 int array. Any other id gives null.
	 */
	private Tag<?> convertFromNbt(NBTBase baseTag) {
		switch(baseTag.getTypeId()){
		case 1:
			return new ByteTag2( ((NBTTagByte)baseTag).f() );
		case 2:
			return new NBTShortValue( ((NBTTagShort)baseTag).e() );
		case 3:
			return new IntTag2( ((NBTTagInt)baseTag).d() );
		case 4:
			return new LongTagValue( ((NBTTagLong)baseTag).c() );
		case 5:
			return new FloatTag2( ((NBTTagFloat)baseTag).h() );
		case 6:
			return new DoubleTag2( ((NBTTagDouble)baseTag).g() );
		case 7:
			return new ByteArrayTag2( ((NBTTagByteArray)baseTag).c() );
		case 8:
			return new ItemIdTag( ((NBTTagString)baseTag).a_() );
		case 9:{
			final NBTTagList nbtTag = (NBTTagList)baseTag;
			final ListTag list = new ListTag( new ArrayList<Tag<?>>(nbtTag.size()) );

			for(int i = 0; i < nbtTag.size(); i++){
				// Lists and compounds recurse, and children that convert to null are skipped
				// rather than stored. For example, a compound holding one int and one child of an
				// unknown type converts to a compound with a single entry.
				final Tag<?> value = convertFromNbt(nbtTag.h(i));

				if(value != null)
					list.getValue().add(value);
			}

			return list;
		}
		case 10:{
			final NBTTagCompound nbtTagComp = (NBTTagCompound)baseTag;
			// Keys come from c() and become CompoundEntry objects in the order c() yields them.
			final CompoundTag2 root = new CompoundTag2( new ArrayList<CompoundEntry>(nbtTagComp.c().size()) );

			// fill in root
			for(String path:nbtTagComp.c()) {
				final Tag<?> value = convertFromNbt(nbtTagComp.get(path));

				if(value != null)
					root.getValue().add(new CompoundEntry(path, value));
			}

			return root;
		}
		case 11:{
			final NBTTagIntArray nmsTag = (NBTTagIntArray)baseTag;

			return new IntArrayTag2(nmsTag.c());
		}}

		// unknown
		return null;
	}

	/**
	 * The inverse of convertFromNbt, chosen by the tag's type instead of a numeric id. BOOLEAN has
	 * no NBT type of its own and is written as byte 1 or 0, so converting it back yields a
	 * ByteTag2 rather than a BooleanTag. COLLECTION_FLAGS is written as a compound. Children that
	 * convert to null are skipped, and an unmatched type returns null.
	 */
	public NBTBase toNbt(Tag<?> value) {
		switch(value.getType()){
		case BYTE:
			return new NBTTagByte( ((ByteTag2)value).getValue() );
		case COLLECTION_FLAGS:{
			final CompoundTag2 compTag = (CompoundTag2)value;
			final NBTTagCompound compNbt = new NBTTagCompound();

			// loop through keys
			for(CompoundEntry entry:compTag.getValue()){
				final NBTBase base = toNbt(entry.getValue());

				if(base != null)
					compNbt.set(entry.getKey(), base);
			}

			return compNbt;
		}
		case BOOLEAN:{
			final BooleanTag boolBw = (BooleanTag)value;
			return new NBTTagByte((byte)(boolBw.getValue() ? 1 : 0));
		}
		case COLLECTION:{
			final ListTag listBw = (ListTag)value;
			final NBTTagList list = new NBTTagList();

			for(Tag<?> c:listBw.getValue()){
				final NBTBase base = toNbt(c);

				if(base != null)
					list.add(base);
			}

			return list;
		}
		case STRING: {
			final ItemIdTag strTag = (ItemIdTag)value;

			return new NBTTagString(strTag.getValue());
		}
		case DOUBLE: {
			final DoubleTag2 doubleTag = (DoubleTag2)value;

			return new NBTTagDouble(doubleTag.getValue());
		}
		case FLOAT: {
			final FloatTag2 floatTag = (FloatTag2)value;

			return new NBTTagFloat(floatTag.getValue());
		}
		case LONG: {
			final LongTagValue longTag = (LongTagValue)value;

			return new NBTTagLong(longTag.getValue());
		}
		case INTEGER: {
			final IntTag2 integerTag = (IntTag2)value;

			return new NBTTagInt(integerTag.getValue());
		}
		case SHORT: {
			final NBTShortValue shortTag = (NBTShortValue)value;

			return new NBTTagShort(shortTag.getValue());
		}
		case ARRAY_BYTE:{
			final ByteArrayTag2 byteArrayTag = (ByteArrayTag2)value;

			return new NBTTagByteArray(byteArrayTag.getValue());
		}
		case ARRAY_INTEGER:{
			final IntArrayTag2 intArrayTag = (IntArrayTag2)value;

			return new NBTTagIntArray(intArrayTag.getValue());
		}}

		// unknown
		return null;
	}

	/**
	 * true stores ALLOWED and false stores DISALLOWED in the arrow's fromPlayer field.
	 */
	@Override
	public void setArrowPickup(Arrow arrow, boolean status) {
		((CraftArrow)arrow).getHandle().fromPlayer = status ?
				EntityArrow.PickupStatus.ALLOWED : EntityArrow.PickupStatus.DISALLOWED;
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc) {
		// Returns null when no tile entity exists at the block coordinates of loc. Otherwise save
		// fills the compound that is then converted.
		final TileEntity nmsTileEntity = ((CraftWorld)loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		if(nmsTileEntity == null)
			return null;

		final NBTTagCompound nmsTag = new NBTTagCompound();
		nmsTileEntity.save(nmsTag);

		return (CompoundTag2)convertFromNbt(nmsTag);
	}

	@Override
	public boolean setBlockNbt(Location loc, Object nbt, Function<String, Collection<String>> validateCallback) {
		final TileEntity nmsTileEntity = ((CraftWorld)loc.getWorld()).getHandle().getTileEntity(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));

		// Both branches return true. A present tile entity loads nbt, which must be an
		// NBTTagCompound or the cast throws.
		if(nmsTileEntity == null)
			return true;

		// load the given NBT data into the tile entity
		nmsTileEntity.a((NBTTagCompound)nbt);

		return true;
	}

	@Override
	public Entity spawnEntity(World world, EntityType entityType, Object nbt) {
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final net.minecraft.server.v1_9_R1.Entity nmsEntity = EntityTypes.createEntityByName(entityType.getName(), nmsWorld);
		
		// The compound is applied before the entity is added to the world. nbt must be an
		// NBTTagCompound.
		nmsEntity.f((NBTTagCompound)nbt);
		nmsWorld.addEntity(nmsEntity);
		
		return nmsEntity.getBukkitEntity();
	}

	@Override
	public String getLocale(Player player) {
		return player.spigot().getLocale();
	}

	@Override
	public void disableSitting(Entity entity) {
		// The handle must be an EntityTameableAnimal. A replacement goal whose a() always returns
		// false is created. The goal held in the private goalSit field is removed from
		// goalSelector and the replacement is added with 2. goalSit is then pointed at the
		// replacement, so later reads of the field see it. Reflection errors are printed.
		final EntityTameableAnimal horse = (EntityTameableAnimal)((CraftEntity)entity).getHandle();
		final PathfinderGoalSit aiSit = new PathfinderGoalSit(horse){
			
			@Override
			public boolean a(){return false;}
			
		};

		try {
			final Field goalSitField = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit oldSit = (PathfinderGoalSit)goalSitField.get(horse);

			horse.goalSelector.a(oldSit);
			horse.goalSelector.a(2, aiSit);

			goalSitField.set(horse, aiSit);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player player) {
		// Returns null when the profile has no properties at all or none under textures; otherwise
		// it returns the first textures property's value and signature.
		final GameProfile gp = ((CraftPlayer)player).getHandle().getProfile();

		if(gp.getProperties().isEmpty())
			return null;

		final Collection<Property> props = gp.getProperties().get("textures");

		if(props.isEmpty())
			return null;

		final Property prop = props.iterator().next();

		return new PlayerSkin(prop.getValue(), prop.getSignature());
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(World world, int chunkX, int chunkZ) {
		// Returns null when the world has no chunk map, no entry exists for the chunk, or anything
		// throws. The list c is copied into a new ArrayList before the loop, so the loop walks a
		// snapshot, and each internal player is mapped to its Bukkit entity.
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();

		try {
			final PlayerChunkMap map = nmsWorld.getPlayerChunkMap();

			if(map == null)
				return null;

			final PlayerChunk nmsChunk = map.b(chunkX, chunkZ);

			if(nmsChunk == null)
				return null;

			// get players
			final List<Player> players = new ArrayList<>(nmsChunk.c.size());

			for(EntityPlayer nmsPlayer:(List<EntityPlayer>)new ArrayList(nmsChunk.c))
				players.add((Player)nmsPlayer.getBukkitEntity());

			return players;
		} catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}


	@Override
	public List<AttributeData> getAttributeSnapshots(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		// The attribute map's a() supplies the instances. For each one, the attribute name, b() as
		// the base value and every modifier from c() are recorded.
		final Collection<AttributeInstance> instances = nmsPlayer.getAttributeMap().a();
		final List<AttributeData> data = new ArrayList<>(instances.size());

		for(AttributeInstance instance:instances) {
			final String attributeName = instance.getAttribute().getName();
			final double baseValue = instance.b();
			final Collection<AttributeModifier> modifiers = instance.c();
			final List<AttributeData.Modifier2> elements = new ArrayList<>(modifiers.size());
			
			for(AttributeModifier modifier:modifiers) {
				// The getters a, b, d and c fill the same positions that applyAttributeSnapshots
				// fills from getId, getName, getAmount and getOperation().ordinal(), so the two
				// methods round-trip. c() indexes Operation.values(), so a larger index throws
				// ArrayIndexOutOfBoundsException.
				elements.add(new AttributeData.Modifier2.UuidModifier(
						modifier.a(),
						modifier.b(),
						modifier.d(),
						AttributeData.Modifier2.Operation.values()[modifier.c()]));
			}
			
			data.add(new AttributeData(attributeName, baseValue, elements));
		}

		return data;
	}

	@Override
	public void applyAttributeSnapshots(Player player, List<AttributeData> snapshots) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final AttributeMapBase aMap = (AttributeMapBase)nmsPlayer.getAttributeMap();

		for(AttributeData data:snapshots) {
			// Snapshots whose name the map's a does not resolve are skipped without error.
			final AttributeInstance inst = aMap.a(data.getName());
			
			if(inst == null)
				continue;
			
			inst.setValue(data.getBaseValue());
			
			// Every current modifier is passed to c(mod). Then only the snapshot's UuidModifier
			// entries are added back through b, each with its operation's ordinal.
			for(final AttributeModifier mod:inst.c())
				inst.c(mod);

			data.modifiersOfType(AttributeData.Modifier2.UuidModifier.class).forEachRemaining(m -> inst.b(new AttributeModifier(
					m.getId(),
					m.getName(),
					m.getAmount(),
					m.getOperation().ordinal())));
		}
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack itemStack) {
		final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);
		final NBTTagCompound nmsTag = new NBTTagCompound();

		// Returns null when asNMSCopy gives null. Otherwise save writes the item into the
		// compound, which is converted.
		return (CompoundTag2)(nmsItem != null ? convertFromNbt(nmsItem.save(nmsTag)) : null);
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 compound) {
		// The compound is converted with toNbt and cast to NBTTagCompound. createStack builds the
		// internal stack, and asBukkitCopy turns it into the result.
		return CraftItemStack.asBukkitCopy(
				net.minecraft.server.v1_9_R1.ItemStack.createStack((NBTTagCompound)toNbt(compound)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final NBTTagCompound nmsTag = new NBTTagCompound();

		// The compound filled by a is read back through its abilities entry. setPlayerAbilities
		// wraps its input under the same key before calling b.
		nmsPlayer.abilities.a(nmsTag);
		
		return (CompoundTag2)((CompoundTag2)convertFromNbt(nmsTag)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 abilities) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final NBTTagCompound nmsTag = new NBTTagCompound();
		
		// The compound is wrapped under "abilities", mirroring how getPlayerAbilities unwraps it, and
		// updateAbilities then pushes the result to the client.
		nmsTag.set("abilities", toNbt(abilities));
		
		nmsPlayer.abilities.b(nmsTag);
		nmsPlayer.updateAbilities();
	}

	/**
	 * The combat tracker's death message component is flattened with toPlainText.
	 */
	@Override
	public String getDeathMessage(Player player) {
		return ((CraftPlayer)player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void simulateChestOpening(World world, int x, int y, int z) {
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final TileEntity ent = (TileEntity)nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if(ent == null)
			return;

		// Ender chests only get b(). For a regular chest, a negative l is first raised to 0 and
		// then l grows by one. The new l is sent as a block action with 1, a redstone change may
		// fire, and physics are applied at the chest and at the block below.
		if(ent instanceof TileEntityEnderChest)
			((TileEntityEnderChest)ent).b();
		else if(ent instanceof TileEntityChest){
			final TileEntityChest chest = (TileEntityChest)ent;
			if(chest.l < 0)
				chest.l = 0;

			// Power is l clamped to 0..15 before and after the change, and the redstone event
			// fires only for trapped chests when the two values differ. For example, l going from
			// 0 to 1 gives power 0 then 1 and fires; l going from 15 to 16 gives 15 both times and
			// fires nothing.
			final int oldPower = Math.max(0, Math.min(15, chest.l));

			++chest.l;

			// A chest without a world stops here after l has already been changed.
			if (chest.getWorld() == null)
				return;

			chest.getWorld().playBlockAction(chest.getPosition(), chest.getBlock(), 1, chest.l);

			if (chest.getBlock() == Blocks.TRAPPED_CHEST){
				final int newPower = Math.max(0, Math.min(15, chest.l));

				if (oldPower != newPower)
					CraftEventFactory.callRedstoneChange(chest.getWorld(), chest.getPosition().getX(), chest.getPosition().getY(), chest.getPosition().getZ(), oldPower, newPower);
			}

			chest.getWorld().applyPhysics(chest.getPosition(), chest.getBlock());
			chest.getWorld().applyPhysics(chest.getPosition().down(), chest.getBlock());
		}
	}

	@Override
	public void simulateChestClosing(World world, int x, int y, int z) {
		// Mirrors simulateChestOpening: ender chests get d(), and regular chests whose block is a
		// BlockChest lower l by one with no lower clamp. For example, l going from 1 to 0 gives
		// power 1 then 0 and fires on a trapped chest; from 0, l becomes -1 and the power stays 0.
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final TileEntity ent = (TileEntity)nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if(ent == null)
			return;

		if(ent instanceof TileEntityEnderChest)
			((TileEntityEnderChest)ent).d();
		else if(ent instanceof TileEntityChest){
			final TileEntityChest chest = (TileEntityChest)ent;

			if(!(chest.getBlock() instanceof BlockChest))
				return;

			final int oldPower = Math.max(0, Math.min(15, chest.l));

			--chest.l;

			if (chest.getWorld() == null)
				return;

			chest.getWorld().playBlockAction(chest.getPosition(), chest.getBlock(), 1, chest.l);

			if (chest.getBlock() == Blocks.TRAPPED_CHEST){
				final int newPower = Math.max(0, Math.min(15, chest.l));

				if (oldPower != newPower)
					CraftEventFactory.callRedstoneChange(chest.getWorld(), chest.getPosition().getX(), chest.getPosition().getY(), chest.getPosition().getZ(), oldPower, newPower);
			}

			chest.getWorld().applyPhysics(chest.getPosition(), chest.getBlock());
			chest.getWorld().applyPhysics(chest.getPosition().down(), chest.getBlock());
		}
	}

	@Override
	public void enableSkinLayers(Object entityHuman) {
		try {
			// The static field bp is read with a null receiver. The DataWatcherObject it holds is
			// then set to byte 127 on the given entity, which must be an EntityHuman.
			final DataWatcherObject dOption = (DataWatcherObject)ReflectionUtil.findField(EntityHuman.class, "bp").get(null);

			((EntityHuman)entityHuman).getDataWatcher().set(dOption, (byte)127);
		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setMetaData(ItemMeta meta, String key, Tag<?> value) {
		try {
			// The map read from the meta holds one compound per plugin under getPluginName(). A
			// null value removes key from that compound. The whole mapping is dropped once the
			// compound is empty, because computeIfPresent removes an entry whose function returns
			// null.
			final Map<String, NBTBase> unhandledNbtTags = getItemNbtMap(meta);
			
			if(value == null) {
				unhandledNbtTags.computeIfPresent(getPluginName(), (k, base) -> {
					final NBTTagCompound tag = (NBTTagCompound)base;
					
					tag.remove(key);
					
					return tag.isEmpty() ? null : tag;
				});
			}else {
				// With no compound yet, the meta's map is first replaced by a HashMap copy and the
				// new compound goes into that copy, so the insertion lands in the map the meta now
				// holds. The value is then converted with toNbt and stored under key, replacing
				// any earlier value.
				NBTTagCompound tag = (NBTTagCompound)unhandledNbtTags.get(getPluginName());
				
				if(tag == null) {
					final Map<String, NBTBase> copiedTags;

					PacketClassRegistry.unhandledTagsField.set(meta,
							copiedTags = new HashMap<>(unhandledNbtTags));
					
					copiedTags.put(getPluginName(), tag = new NBTTagCompound());
				}
				
				tag.set(key, toNbt(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key) {
		try {
			final Map<String, NBTBase> unhandledNbtTags = getItemNbtMap(meta);
			// Returns null when there is no plugin compound, no entry under key, a child type that
			// does not convert, or any exception.
			final NBTTagCompound tag = (NBTTagCompound)unhandledNbtTags.get(getPluginName());
			
			if(tag == null)
				return null;
			
			final NBTBase base = tag.get(key);
			
			if(base == null)
				return null;
			
			return convertFromNbt(base);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getItemNbtMap(ItemMeta meta) {
		try {
			// A reflective failure escapes through rethrow with its original type instead of being
			// wrapped.
			return (Map<String, NBTBase>)PacketClassRegistry.unhandledTagsField.get(meta);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * receive is called on the collector's handle, which must be an EntityLiving, with the item
	 * entity's handle and amount.
	 */
	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount) {
		((EntityLiving)((CraftEntity) collector).getHandle()).receive(((CraftEntity)item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(World world, int chunkX, int chunkZ, int sectionY) {
		// chunkX and chunkZ pick the chunk and sectionY picks the section index, which must be 0..15 or the array
		// access throws. For example, index 4 covers block heights 64 to 79. A missing section
		// counts as true.
		final ChunkSection section = ((CraftWorld)world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[sectionY];
		return section == null || section.a();
	}

	@Override
	public Tag<?> parseSnbt(String data) {
		try {
			// A null parse result becomes an empty CompoundTag2. A syntax error becomes an
			// InvalidParameterException carrying the parser's message.
			final NBTTagCompound tag = MojangsonParser.parse(data);
			
			return tag != null ? convertFromNbt(tag) : new CompoundTag2();
		} catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(ItemStack stack, String data) {
		try {
			// The parsed compound is merged into an existing tag via a, or becomes the tag when
			// the item has none. If parsing yields null or the copy is null, the stack passed in
			// is returned as is; otherwise asCraftMirror wraps the changed internal stack.
			final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound tag = MojangsonParser.parse(data);
			
			if(tag == null || nmsItem == null)
				return stack;
			
			if(nmsItem.getTag() != null)
				nmsItem.getTag().a(tag);
			else
				nmsItem.setTag(tag);
			
			return CraftItemStack.asCraftMirror(nmsItem);
		} catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(ItemStack stack) {
		// Returns null when there is no internal stack or the stack has no tag.
		final net.minecraft.server.v1_9_R1.ItemStack nm = CraftItemStack.asNMSCopy(stack);
		
		return nm != null && nm.getTag() != null ? nbtBaseToString(nm.getTag()) : null;
	}

	@Override
	public String toSnbt(CompoundTag2 baseTag) {
		// Returns null when toNbt gives null for the root's type.
		final NBTBase base = toNbt(baseTag);
		
		return base != null ? nbtBaseToString(base) : null;
	}

	/**
	 * Lists, compounds and byte arrays are written here, and every other type falls back to its
	 * own toString. Compound keys are written bare, followed by a colon, and entries are joined by
	 * commas in the order c() yields them. For example, bytes 1 and 2 give "[1b,2b]", an empty
	 * list "[]" and an empty compound "{}".
	 */
	private String nbtBaseToString(NBTBase base) {
		if(base.getTypeId() == 9) {
			final NBTTagList list = (NBTTagList)base;
			final StringBuilder builder = new StringBuilder("[");
			
			for(int i = 0; i < list.size(); i++) {
				if(i != 0)
					builder.append(',');
				
				builder.append(nbtBaseToString(list.h(i)));
			}
			
			return builder.append(']').toString();
		}else if(base.getTypeId() == 10) {
			final NBTTagCompound comp = (NBTTagCompound)base;
			final StringBuilder builder = new StringBuilder("{");
			int index = 0;
			
			for(String str:comp.c()) {
				builder.append(str);
				builder.append(":");
				builder.append(nbtBaseToString(comp.get(str)));
				
				// The running count is compared with the key set's size, so no comma follows the
				// last entry.
				if(++index != comp.c().size())
					builder.append(",");
			}
			
			return builder.append('}').toString();
		}else if(base.getTypeId() == 7) {
			final NBTTagByteArray array = (NBTTagByteArray)base;
			final StringBuilder builder = new StringBuilder("[");
			int index = 0;
			
			for(byte b:array.c()) {
				builder.append(b + "b");
				
				if(++index != array.c().length)
					builder.append(",");
			}
			
			return builder.append("]").toString();
		}else
			return base.toString();
	}

	@Override
	public void setFireballDirection(Entity e, Vector vector, double power) {
		final EntityFireball fw = ((CraftFireball)e).getHandle();
		final double x = vector.getX();
		final double y = vector.getY();
		final double z = vector.getZ();
		// The vector is normalised and scaled by 0.1 for the direction, and the direction is
		// scaled by power for the motion. For example, (3,0,4) has length 5, giving direction
		// (0.06,0,0.08), and with power 2 the motion is (0.12,0,0.16). A zero vector throws before
		// any field changes.
		final double length = Math.sqrt(x * x + y * y + z * z);
		
		if(length == 0)
			throw new IllegalArgumentException("direction is zero");
		   
		fw.dirX = x / length * 0.1;
		fw.dirY = y / length * 0.1;
		fw.dirZ = z / length * 0.1;
		fw.motX = fw.dirX * power;
		fw.motY = fw.dirY * power;
		fw.motZ = fw.dirZ * power;
		fw.velocityChanged = true;
	}

	@Override
	public void setMotd(String motd) {
		// This writes motd as the server's MOTD.
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player p) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)p).getHandle();
		// str comes from o(0.5F), and the attribute damage is scaled by 0.2 + 0.8·str². For
		// example, attribute 4 with str 1 gives 4, and with str 0.5 gives 4·0.4 = 1.6. The
		// enchantment value is scaled by str and added at the end.
		final float str = nmsPlayer.o(0.5F);
		float damage = (float)nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float enchanted = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);
		float attackIfFullAttackStrength = damage * (0.2F + str * str * 0.8F);
		float attackIfNotFullAttackStrength = enchanted * str;

		// When neither part is above 0, the result is 0. The base part is multiplied by 1.5 only
		// if str > 0.9, fallDistance > 0, the player is off the ground, n_() is false, the player
		// is not in water, has no blindness, is not a passenger and is not sprinting. For example,
		// attribute 4, str 1 and an enchantment value of 1.25 while falling give 4·1.5 + 1.25 =
		// 7.25; sprinting instead gives 5.25.
		return (attackIfFullAttackStrength > 0.0F || attackIfNotFullAttackStrength > 0.0F) ?
			((str > 0.9F && nmsPlayer.fallDistance > 0.0F
			&& !nmsPlayer.onGround && !nmsPlayer.n_()
			&& !nmsPlayer.isInWater()
			&& !nmsPlayer.hasEffect(MobEffects.BLINDNESS)
			&& !nmsPlayer.isPassenger() ? true : false)
			&& !nmsPlayer.isSprinting()
			? attackIfFullAttackStrength * 1.5F : attackIfFullAttackStrength) + attackIfNotFullAttackStrength:
				0.0F;
	}

	@Override
	@Nullable
	public Entity getEntityById(World world, int entityId) {
		// Returns null when the world holds no entity with that id.
		final net.minecraft.server.v1_9_R1.Entity ent = ((CraftWorld)world).getHandle().getEntity(entityId);
		return ent != null ? (Entity)ent.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipments) {
		// One packet is built per map entry, filling the array in the map's iteration order, and
		// an empty map yields an empty array. The slot is resolved with EnumItemSlot.valueOf on
		// getInternalIdV9(), which throws IllegalArgumentException when no constant has that name.
		final Object[] argList = new Object[equipments.size()];
		int i = 0;
		
		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipments.entrySet())
			argList[i++] = new PacketPlayOutEntityEquipment(entityId, EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue()));
		
		return argList;
	}

	@Override
	public double getItemDamage(ItemStack stack) {
		final net.minecraft.server.v1_9_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		// Only modifiers the main-hand slot gives under the attack-damage attribute name are used.
		// With none, the result is 1 plus the enchantment value.
		final Collection<AttributeModifier> attributeElements = (Collection<AttributeModifier>)nmsStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		// Modifiers are summed in three passes by operation 0, 1 and 2, so their order in the
		// collection does not matter. With base 1, an op-0 amount of 6, an op-1 amount of 0.5 and
		// an op-2 amount of 0.1: initial 7, then 7 + 7 * 0.5 = 10.5, then 10.5 * (1 + 0.1) =
		// 11.55.
		double finalValue = 1D;
		
		if(!attributeElements.isEmpty()){
			double initialValue = 1D;
			
			for(AttributeModifier attributeElement:attributeElements){
				if(attributeElement.c() != 0)
					continue;
				
				initialValue += attributeElement.d();
			}
			
			finalValue = initialValue;
			
			for(AttributeModifier attributeElement:attributeElements){
				if(attributeElement.c() != 1)
					continue;
				
				finalValue += initialValue * attributeElement.d();
			}
			
			for(AttributeModifier attributeElement:attributeElements){
				if(attributeElement.c() != 2)
					continue;
				
				finalValue *= 1D + attributeElement.d();
			}
			
			finalValue = GenericAttributes.ATTACK_DAMAGE.a(finalValue);
		}
		
		finalValue += EnchantmentManager.a(nmsStack, EnumMonsterType.UNDEFINED);
		
		return finalValue;
	}

	
	@Override
	public void registerCommand(String name, Command command) {
		// The command is put straight into the private knownCommands map under name, and Map.put
		// replaces any command already stored under that exact key.
		final SimpleCommandMap commandMap = ((CraftServer)Bukkit.getServer()).getCommandMap();
		
		((Map<String, Command>)ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap helpMap, Runnable r) {
		final SimpleHelpMap simpleHelpMap = (SimpleHelpMap)helpMap;
		
		// helpMap must be a SimpleHelpMap or the cast throws. The wrapper is a new SimpleHelpMap
		// that overrides only initializeGeneralTopics. That method first delegates to the given
		// map and then runs r, whose exceptions are printed so that topic setup still returns
		// normally.
		return new SimpleHelpMap((CraftServer)Bukkit.getServer()){

			@Override
			public synchronized void initializeGeneralTopics(){
				simpleHelpMap.initializeGeneralTopics();
				
				try{
					r.run();
				} catch(Throwable e){
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap helpMap) {
		try {
			// This installs the map, for example the one returned by wrapHelpMap,
			// directly into the server.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType entityTypeBw, World world) {
		// Builds the internal entity from the type's save name without adding it to any world,
		// unlike spawnEntity.
		return EntityTypes.createEntityByName(entityTypeBw.getName(), ((CraftWorld)world).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSoundName(Entity entity) {
		final EntityLiving nmsEntity = (EntityLiving)((CraftEntity)entity).getHandle();
		
		try {
			// The private method bR is invoked by reflection; getDeathSoundName does the same with
			// bS. A null sound or any exception yields null, and a found sound becomes a name
			// through SoundEffect.a.b and toString.
			final SoundEffect sound = (SoundEffect)ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bR").invoke(nmsEntity);
			
			if(sound == null)
				return null;
			
			return SoundEffect.a.b(sound).toString();
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	@Nullable
	public String getDeathSoundName(Entity entity) {
		final EntityLiving nmsEntity = (EntityLiving)((CraftEntity)entity).getHandle();
		
		try {
			final SoundEffect sound = (SoundEffect)ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bS").invoke(nmsEntity);
			
			if(sound == null)
				return null;
			
			return SoundEffect.a.b(sound).toString();
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	@Nullable
	public Sound getSoundByName(String name) {
		// Uppercasing comes first, so the prefix is matched as MINECRAFT:, and dots then become
		// underscores. For example, "minecraft:entity.player.hurt" becomes ENTITY_PLAYER_HURT. A
		// name with no matching constant gives null through the caught IllegalArgumentException.
		final String testedName = name.toUpperCase().replaceFirst("MINECRAFT:", "");
		
		try {
			//just the simple way
			return Sound.valueOf(testedName.replace(".", "_"));
		} catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public float getEntityWidth(Entity entity) {
		return ((CraftEntity)entity).getHandle().width;
	}

	@Override
	public float getEntityHeight(Entity entity) {
		return ((CraftEntity)entity).getHandle().length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeScheduledTick(World world, int x, int y, int z) {
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		
		try {
			// The private nextTickList is walked, and the first entry whose position in a equals
			// x, y and z is removed through the iterator and from nextTickListHash, returning
			// true. At most one entry goes per call, and no match or any reflection error gives
			// false.
			for(Iterator<NextTickListEntry> it = ((Iterable<NextTickListEntry>)ReflectionUtil.findField(WorldServer.class, "nextTickList").get(nmsWorld)).iterator(); it.hasNext();){
				final NextTickListEntry ntle = it.next();
				
				if(ntle.a.getX() != x || ntle.a.getY() != y || ntle.a.getZ() != z)
					continue;
				
				it.remove();
				((Collection<?>) ReflectionUtil.findField(WorldServer.class, "nextTickListHash").get(nmsWorld)).remove(ntle);
				
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public void resetContainerTickCount(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		// Does nothing when the player has no active container. Otherwise the private tickCount
		// field is set to 0, and reflection errors are printed.
		final Container container = nmsPlayer.activeContainer;
		
		if(container == null)
			return;
		
		try {
			ReflectionUtil.findField(Container.class, "tickCount").set(container, 0);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object toNbtValue(Tag<?> value) {
		// Gives callers outside this class access to toNbt, typed as Object.
		return toNbt(value);
	}

	// throws the given throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged
		// even when it is checked. The RuntimeException return type lets a caller write throw
		// rethrow(e) and end that path without a return.
		throw (T) thrown;
	}
}
