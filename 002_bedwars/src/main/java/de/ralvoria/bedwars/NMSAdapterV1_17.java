/*
 * Adapts the game's server internals to the operations the rest of the code calls: packets, NBT
 * conversion, block and entity data, skull textures, AI goals, anvil GUIs and combat values. Each
 * override casts Bukkit objects to their Craft types to reach the internal handle, then either
 * calls internal methods directly or reaches private fields and methods through reflection.
 * Reflective handles used by several methods are resolved once in field initializers and the
 * constructor, and the constructor refuses to finish if any private instance field is still null.
 * fromNbt and toNbt translate between internal tags and the NbtValue tree, and most NBT-facing
 * methods route through them, just as every packet send routes through connectionOf.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.IRegistry;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagLongArray;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.ChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayInClientCommand;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.PropertyManager;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunk;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityFireball;
import net.minecraft.world.inventory.ContainerAccess;
import net.minecraft.world.inventory.ContainerAnvil;
import net.minecraft.world.inventory.ContainerAnvilAbstract;
import net.minecraft.world.inventory.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardTeam;
import net.minecraft.world.scores.ScoreboardTeamBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_17_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

public class NMSAdapterV1_17 extends NMSAdapter2 {

	/**
	 * Takes the first constant of the client command enum by position; performRespawn wraps it in
	 * each packet it builds.
	 */
	private final PacketPlayInClientCommand.EnumClientCommand respawnCommand = PacketPlayInClientCommand.EnumClientCommand.values()[0];
	/**
	 * Read once from the static field named "a" of PacketPlayOutGameStateChange.a, hence the null
	 * receiver; sendGameStateChange looks reasons up in this map by integer id.
	 */
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateReasons = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", (Object) null);
	/**
	 * Resolved from the container registry under "anvil"; getContainerByName may return null,
	 * which the constructor check turns into a SecurityException.
	 */
	private final Containers<?> anvilContainerType = getContainerByName("anvil");
	/**
	 * Field "d" of PathfinderGoalSelector, read by replaceSitGoal to reach the selector's set of
	 * wrapped goals.
	 */
	private final Field goalSetField = ReflectionUtil.getAccessibleField(PathfinderGoalSelector.class, "d");
	/**
	 * Static watcher key read from EntityHuman field "bP" with a null receiver;
	 * setAllSkinLayersVisible writes through it.
	 */
	private final DataWatcherObject<Byte> skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bP", (Object) null);
	/**
	 * Chosen in the constructor from nmsVersion; replaceSitGoal reads an entity's goal selector
	 * through it.
	 */
	private final Field aiFlagField;
	private final Method hurtSoundMethod;
	private final Method deathSoundMethod;

	/**
	 * An nmsVersion of 1 or more picks field "bP", lower values pick "bO"; getField only finds
	 * public fields, so a missing or non-public field throws NoSuchFieldException out of the
	 * constructor.
	 */
	public NMSAdapterV1_17(int nmsVersion) throws Exception {
		super(nmsVersion);

		this.aiFlagField = EntityInsentient.class.getField(nmsVersion >= 1 ? "bP" : "bO");
		// Both sound methods are looked up once here and reused by getHurtSound and getDeathSound;
		// the hurt variant takes a DamageSource argument.
		this.hurtSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundHurt", DamageSource.class);
		this.deathSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundDeath");

		// Assert that the private fields were initialized correctly
		for (Field f : getClass().getDeclaredFields()) {
			// Only private instance fields are checked, which covers the fields declared above;
			// the loop must run after every final field is assigned, or the unassigned ones would
			// read as null.
			if (Modifier.isPrivate(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
				if (f.get(this) == null) {
					// The message names both the field and its type, so a failed registry lookup
					// and a failed reflective lookup can be told apart.
					throw new SecurityException("Failed to initialize field " + f.getName() + " (" + f.getType().getName() + ")");
				}
			}
		}
	}

	/**
	 * Saves the entity into a fresh compound, overwrites one key with int 1 or 0, then loads the
	 * compound back, so the compound handed to load carries the entity's current data with only
	 * this key changed. Example: value true stores 1 under tag.
	 */
	public void setBooleanTag(Entity entity, String tag, boolean value) {
		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		
		NBTTagCompound nbtTag = new NBTTagCompound();
		nmsEntity.d(nbtTag); // save to tag

		nbtTag.setInt(tag, value ? 1 : 0);
		nmsEntity.load(nbtTag); // load from tag
	}

	@Override
	public void performRespawn(Player player) {
		// Passes an inbound client command packet to the player's connection through a(...) rather
		// than sending anything to the client.
		final PlayerConnection connection = connectionOf(((CraftPlayer) player).getHandle());
		connection.a(new PacketPlayInClientCommand(respawnCommand));
	}

	@Override
	public void navigateTo(Entity entity, Location loc) {
		final EntityInsentient handle = ((EntityInsentient) ((CraftEntity) entity).getHandle());
		final Navigation nav = (Navigation) handle.getNavigation();

		// A null location stops navigation via nav.o() instead of setting a target.
		if(loc == null) {
			nav.o();
			return;
		}

		// The trailing argument 1 is the same for every target.
		handle.getNavigation().a(loc.getX(), loc.getY(), loc.getZ(), 1);
	}

	@Override
	public void sendWorldTimePacket(Player player, long time) {
		// The player's own time goes first and the requested time second, with false as the flag;
		// only this player receives the packet.
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		connectionOf(((CraftPlayer) player).getHandle()).sendPacket((Packet<?>) packet);
	}

	@Override
	public void sendGameStateChange(Player player, int reason, float value) {
		// An id with no entry in gameStateReasons gives null, and then no packet is sent and no
		// error is raised.
		PacketPlayOutGameStateChange.a reason_ = gameStateReasons.get(reason);

		if (reason_ != null) {
			final Packet<?> packet = new PacketPlayOutGameStateChange(reason_, value);
			connectionOf(((CraftPlayer) player).getHandle()).sendPacket((Packet<?>) packet);
		}
	}

	@Override
	public void sendTeamColor(Collection<Player> players, Collection<Player> receivers, ChatColor color) {
		// The two-argument overload runs for the receivers first, even when players is empty and
		// the method returns right after.
		sendTeamColor(receivers, color);

		if (players.isEmpty())
			return;

		// The team lives on a throwaway Scoreboard that is not registered anywhere in the shown
		// code; it only serves to build the packet under the name from
		// NmsAdapter7.getTeamColorKey(color).
		final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getTeamColorKey(color));

		// The Bungee color is converted to a Bukkit color, and its format character is passed to
		// EnumChatFormat.a to pick the team color.
		team.setColor(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));

		for (Player p : players)
			team.getPlayerNameSet().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p))); // ChatColor.stripColor means we're sending it directly to the client -> strip colors

		// The packet is built once, after all names are added, and the same instance goes to each
		// receiver.
		final Packet<?> packet = PacketPlayOutScoreboardTeam.a(team, true);

		for (Player p : receivers)
			connectionOf(((CraftPlayer) p).getHandle()).sendPacket((Packet<?>) packet);
	}

	@Override
	public void hideNameTags(Collection<Player> players, Collection<Player> receivers) {
		// resetTeam runs for the receivers before the empty check, so an empty players collection
		// still resets them.
		resetTeam(receivers);

		if (players.isEmpty())
			return;

		ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getPlayerKey());

		// Visibility constant b is set on a team named by NmsAdapter7.getPlayerKey(); names are
		// stripped of color before being added, as in sendTeamColor.
		team.setNameTagVisibility(ScoreboardTeamBase.EnumNameTagVisibility.b);

		// add players
		for (Player p : players)
			team.getPlayerNameSet().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p))); // ChatColor.stripColor means we're sending it directly to the client -> strip colors

		// send packet
		final Packet<?> packet = PacketPlayOutScoreboardTeam.a(team, true);
		
		for (Player target : receivers)
			connectionOf(((CraftPlayer) target).getHandle()).sendPacket((Packet<?>) packet);
	}

	@Override
	public void sendTeamPacket(Collection<Player> players, String teamName) {
		// The direct buffer holds a hand-written packet body: the team name written by
		// serializer.a, then the mode byte.
		final ByteBuf byteBuf = Unpooled.directBuffer();

		try {
			final PacketDataSerializer serializer = new PacketDataSerializer(byteBuf);

			serializer.a(teamName);
			serializer.writeByte(1); // 1 = destroy

			// The packet is built by reading from the serializer, so the name and mode must be
			// written in this order before the constructor runs.
			final Packet<?> packet = new PacketPlayOutScoreboardTeam(serializer);

			// Send to players
			for (Player p : players)
				connectionOf(((CraftPlayer) p).getHandle()).sendPacket((Packet<?>) packet);
		} finally {
			// Release sits in finally so the buffer is freed even if building or sending the
			// packet throws.
			byteBuf.release();
		}
	}

	@Override
	public void setGameMode(Player player, int id) {
		// Game mode changes travel as game-state reason 3 with the id as the float value; if
		// gameStateReasons has no entry for 3, nothing is sent.
		sendGameStateChange(player, 3, id);
	}
	
	@Override
	public void setPlayerInfoGameMode(Player player, List<Player> receivers, int id) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Only the packet is changed below; the player's game mode on the server stays as it is.
		final Object packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, new EntityPlayer[] { nmsPlayer });
		
		// set game mode
		{
			final Field f;
			
			try {
				f = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
				f.setAccessible(true);
				
				final List<Object> list = (List<Object>) f.get(packet); // entries of the packet, each holding a game mode field
				
				// For each entry, the first declared field whose type is EnumGamemode is
				// overwritten with EnumGamemode.getById(id) and the field scan stops there.
				for (Object data : list) {
					for (Field fd : data.getClass().getDeclaredFields()) {
						// EnumGameMode
						if (fd.getType() == EnumGamemode.class) {
							fd.setAccessible(true);
							fd.set(data, EnumGamemode.getById(id));
							break;
						}
					}
				}
			}catch(Exception e) {
				// On any reflection failure the trace is printed and the packet still goes out
				// with the game mode it was built with.
				e.printStackTrace();
			}
		}
		
		for (Player target : receivers)
			connectionOf(((CraftPlayer) target).getHandle()).sendPacket((Packet<?>) packet);
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Cloned so the position reported by the replacement access stays fixed even if the player
		// moves afterwards.
		final Location location = player.getLocation().clone();

		// The same id is used for the container and for the open-window packet, which ties the
		// client window to this container.
		final int containerId = nmsPlayer.nextContainerCounter();

		// canUse returns true for any player and the inherited b(...) is replaced by an empty
		// body.
		ContainerAnvil anvilContainer = new ContainerAnvil(containerId, nmsPlayer.getInventory()) {
			@Override
			public boolean canUse(EntityHuman s) {
				return true;
			}
			@Override
			public void b(EntityHuman s) {}
		};

		try {
			// Apply fake-view of location here
			Field f = ContainerAnvilAbstract.class.getDeclaredField("q");
			f.setAccessible(true);

			// The replacement access reports the cloned location's world and block position and
			// returns an empty Optional from a(...), so any function passed there is never run.
			f.set(anvilContainer, new ContainerAccess() {
				
				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function) {
					return Optional.empty();
				}
				
				@Override
				public World getWorld() {
					return ((CraftWorld) location.getWorld()).getHandle();
				}
				
				@Override
				public BlockPosition getPosition() {
					return new BlockPosition(location.getX(), location.getY(), location.getZ());
				}
			});
		}catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			// If the field cannot be replaced, the anvil keeps the access it was built with and
			// the GUI still opens.
			e.printStackTrace();
		}

		// The Bukkit view's top inventory is both filled below and returned to the caller.
		Inventory inventory = anvilContainer.getBukkitView().getTopInventory();

		// Apply item
		ItemStack item = new ItemStack(Material.PAPER);
		ItemMeta meta = item.getItemMeta();

		// A paper item named with the GUI's default message goes into slot 0.
		meta.setDisplayName(gui.getDefaultMessage());

		item.setItemMeta(meta);

		// Apply to inventory
		inventory.setItem(0, item);

		// Uses anvilContainerType resolved at construction and the GUI's title as the window
		// title.
		PacketPlayOutOpenWindow openPacket = new PacketPlayOutOpenWindow(containerId, anvilContainerType, new ChatMessage(gui.getTitle()));
		connectionOf(nmsPlayer).sendPacket((Packet<?>) openPacket);

		// The container is stored in the player's bV field and initMenu is called on it, after the
		// window packet has gone out.
		nmsPlayer.bV = anvilContainer;
		nmsPlayer.initMenu(anvilContainer);

		return inventory;
	}

	@Override
	public void sendTitleTimed(final String title, final String subtitle, final Player player, final int stay, final int fadeIn, final int fadeOut) {
		// Bukkit's sendTitle takes fadeIn, stay, fadeOut, so the arguments are reordered from this
		// method's stay, fadeIn, fadeOut. Example: stay 40, fadeIn 10, fadeOut 20 calls
		// sendTitle(title, subtitle, 10, 40, 20).
		player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
	}

	@Override
	public String getServerProperty(String key) {
    	try {
			// PropertyManager.getString(key, default) is reached reflectively and called with a
			// null default.
			final Method m = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			
			m.setAccessible(true);
			
			// The cast fails on a server that is not a DedicatedServer; that and any reflection
			// error are caught, printed and turned into null.
			return (String) m.invoke(((DedicatedServer) MinecraftServer.getServer()).getDedicatedServerProperties(), key, null);
    	}catch(Exception e) {
    		e.printStackTrace();
        	return null;
    	}
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location loc) {
		final WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();

		// Non-player entities are moved on their handle directly; players go through their
		// connection or the server's player list.
		if (!(entity instanceof CraftPlayer)) {
			final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			if (!loc.getWorld().equals(entity.getWorld())) {
				// A world change uses teleportTo with a block position, so yaw and pitch of loc
				// are not applied on this path.
				nmsEntity.teleportTo(world, new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
				return;
			}

			// Within the same world, position, yaw and pitch are set, and the head rotation is
			// copied from the yaw separately.
			nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
			nmsEntity.setHeadRotation(loc.getYaw());
			return;
		}

		final EntityPlayer player = ((CraftPlayer) entity).getHandle();

		// Same-world players go through connection.teleport; otherwise moveToWorld on the server's
		// player list takes the target world and location.
		if (entity.getWorld().equals(loc.getWorld()))
			connectionOf(player).teleport(loc);
		else
			((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(player, world, true, loc, true);
	}

	@Override
	public void sendPacket(Player player, Object packet) {
		// Any object that is not a Packet fails the cast with ClassCastException.
		connectionOf(((CraftPlayer) player).getHandle()).sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullOwner(final Skull skull, final String texture) {
		final CraftSkull craftSkull = (CraftSkull) skull;
		// A random UUID and a null name give a profile that exists only to carry the texture
		// property.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", texture, null));
		// Only the CraftSkull's private profile field is set here; no update of the block state is
		// called.
		ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	@Override
	@Nullable
	public String getSkullTexture(Skull skull) {
		final Block bukkitBlock = skull.getBlock();
		// The tile entity at the skull's block is cast to TileEntitySkull; the profile it returns
		// from d() may be null.
		final TileEntitySkull nmsSkull = (TileEntitySkull) ((CraftWorld) bukkitBlock.getWorld()).getHandle().getTileEntity(new BlockPosition(bukkitBlock.getX(), bukkitBlock.getY(), bukkitBlock.getZ()));
		final GameProfile profile = nmsSkull.d();

		if (profile == null)
			return null;

		final Collection<Property> properties = profile.getProperties().get("textures");

		// When several textures properties exist only the first is returned; none gives null.
		return properties.size() < 1 ? null : properties.iterator().next().getValue();
	}

	@Override
	public void setSkullMetaTexture(SkullMeta meta, String texture) {
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", texture));

		try {
			// The meta class is loaded by its full name and setProfile is invoked on meta;
			// failures are only printed.
			final Class<?> clazz = Class.forName("org.bukkit.craftbukkit.v1_17_R1.inventory.CraftMetaSkull");
			final Method m = ReflectionUtil.getAccessibleMethod(clazz, "setProfile", GameProfile.class);

			m.invoke(meta, profile);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta) {
		try {
			// getDeclaredField looks only at meta's own runtime class, so the profile field must
			// be declared there; otherwise NoSuchFieldException is printed and null returned.
			Field f = meta.getClass().getDeclaredField("profile");
			f.setAccessible(true);
			
			final GameProfile profile = (GameProfile) f.get(meta);

			if (profile == null)
				return null;

			final Collection<Property> properties = profile.getProperties().get("textures");

			return properties.size() < 1 ? null : properties.iterator().next().getValue();
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundNbtValue saveEntityNbt(Entity entity) {
		final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		// The entity is saved into a fresh compound, and the result is turned into the NbtValue
		// tree by fromNbt.
		return (CompoundNbtValue) fromNbt(nmsEntity.save(nbt));
	}

	/**
	 * Converts by numeric tag type id, recursing for lists (9) and compounds (10); ids outside 1
	 * to 12 return null. Null children are dropped, so a list holding an unsupported tag comes
	 * back shorter. Example: a compound {a: 5, b: [1L, 2L]} becomes a CompoundNbtValue holding
	 * EnchantTag("a", IntNbtValue 5) and EnchantTag("b", NbtList of two LongNbtValue).
	 */
	private NbtValue<?> fromNbt(NBTBase base) {
		switch (base.getTypeId()) {
			case 1: {
				return new ByteNbtValue(((NBTTagByte) base).asByte());
			}
			case 2: {
				return new ShortNbtValue(((NBTTagShort) base).asShort());
			}
			case 3: {
				return new IntNbtValue(((NBTTagInt) base).asInt());
			}
			case 4: {
				return new LongNbtValue(((NBTTagLong) base).asLong());
			}
			case 5: {
				return new FloatNbtValue(((NBTTagFloat) base).asFloat());
			}
			case 6: {
				return new DoubleNbtValue(((NBTTagDouble) base).asDouble());
			}
			case 7: {
				return new ByteArrayNbtValue(((NBTTagByteArray) base).getBytes());
			}
			case 8: {
				return new StringNbtValue(base.asString());
			}
			case 9: {
				final NBTTagList tagList = (NBTTagList) base;
				final NbtList list = new NbtList(new ArrayList<>(tagList.size()));

				for (int i = 0; i < tagList.size(); i++) {
					final NBTBase childTag = tagList.get(i);
					final NbtValue<?> childValue = fromNbt(childTag);

					if (childValue != null)
						list.getValue().add(childValue);
				}
				return list;
			}
			case 10: {
				final NBTTagCompound tagComp = (NBTTagCompound) base;
				// The deque is presized with tagComp.e(); entries are added in the order getKeys()
				// yields them.
				final CompoundNbtValue comp = new CompoundNbtValue(new ArrayDeque<>(tagComp.e()));

				for (String key : tagComp.getKeys()) {
					final NBTBase childTag = tagComp.get(key);
					final NbtValue<?> childValue = fromNbt(childTag);

					if (childValue != null) {
						comp.getValue().add(new EnchantTag(key, childValue));
					}
				}
				return comp;
			}
			case 11: {
				return new IntArrayNbtValue(((NBTTagIntArray) base).getInts());
			}
			case 12: {
				return new LongArrayNbtValue(((NBTTagLongArray) base).getLongs());
			}
		}
		return null;
	}

	/**
	 * Inverse of fromNbt keyed by the NbtValue type; BOOLEAN has no tag of its own and is written
	 * as byte 1 or 0, so a round trip through fromNbt returns a ByteNbtValue. Children that
	 * convert to null are left out, and a type without a case returns null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public NBTBase toNbt(NbtValue<?> value) {
		switch (value.getType()) {
			case BYTE: {
				return NBTTagByte.a(((ByteNbtValue) value).getValue().byteValue());
			}
			case SHORT: {
				return NBTTagShort.a(((ShortNbtValue) value).getValue().shortValue());
			}
			case INTEGER: {
				return NBTTagInt.a(((IntNbtValue) value).getValue());
			}
			case LONG: {
				return NBTTagLong.a(((LongNbtValue) value).getValue());
			}
			case FLOAT: {
				return NBTTagFloat.a(((FloatNbtValue) value).getValue());
			}
			case DOUBLE: {
				return NBTTagDouble.a(((DoubleNbtValue) value).getValue());
			}
			case ARRAY_BYTE: {
				return new NBTTagByteArray(((ByteArrayNbtValue) value).getValue());
			}
			case STRING: {
				return NBTTagString.a(((StringNbtValue) value).getValue());
			}
			case BOOLEAN: {
				final byte b = (byte) (((NbtBoolean) value).getValue() ? 1 : 0);
				return NBTTagByte.a(b);
			}
			case COLLECTION: {
				final NbtList comp = (NbtList) value;
				final NBTTagList list = new NBTTagList();

				for (NbtValue<?> childValue : comp.getValue()) {
					final NBTBase tagInside = toNbt(childValue);

					if (tagInside != null)
						list.add(tagInside);
				}
				return list;
			}
			// COLLECTION_FLAGS maps a CompoundNbtValue to a compound, each EnchantTag key becoming
			// a tag key.
			case COLLECTION_FLAGS: {
				final CompoundNbtValue comp = ((CompoundNbtValue) value);
				final NBTTagCompound compo = new NBTTagCompound();

				for (EnchantTag entry : comp.getValue()) {
					final NBTBase childValue = toNbt((NbtValue<?>) entry.getValue());

					if (childValue != null)
						compo.set(entry.getKey(), childValue);
				}
				return compo;
			}
			case ARRAY_INTEGER: {
				final IntArrayNbtValue val = (IntArrayNbtValue) value;
				return new NBTTagIntArray(val.getValue());
			}
			case ARRAY_LONG: {
				final LongArrayNbtValue val = (LongArrayNbtValue) value;
				return new NBTTagLongArray(val.getValue());
			}
		}
		return null;
	}

	/**
	 * Builds a compound with up to three keys: "type", "hologram" for tile entity data and "state"
	 * for block properties; setBlockFromNbt reads the same keys back.
	 */
	@Override
	@Nullable
	public CompoundNbtValue getBlockNbt(Location loc) {
		final CompoundNbtValue blockNbt = new CompoundNbtValue();
		final CraftWorld craftWorld = (CraftWorld) loc.getWorld();
		final World world = craftWorld.getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// write block type to NBT
		{
			final net.minecraft.world.level.block.Block nmsBlock = world.getType(pos).getBlock();
			// Stores getKey() of the block's registry key; setBlockFromNbt turns this string back
			// into a block through new MinecraftKey(...), while getBlockName returns toString() of
			// the same key.
			final String blockName = getBlockKey(nmsBlock).getKey();
			
			blockNbt.add(new EnchantTag("type", new StringNbtValue(blockName)));
		}

		// write hologram tag to NBT
		final TileEntity entity = world.getTileEntity(pos);

		if (entity != null) {
			final NBTTagCompound entityNbt = entity.save(new NBTTagCompound());

			// Tile data is kept only when entityNbt.e() is at least 5; otherwise no "hologram" key
			// is added.
			if (entityNbt.e() >= 5) {
				// Parse entity data
				final CompoundNbtValue entityData = (CompoundNbtValue) fromNbt(entityNbt);

				// remove needless data
				entityData.remove("id"); // type

				// Coordinates are dropped so the data is not tied to its old position;
				// setBlockFromNbt writes the target coordinates back in before loading.
				entityData.remove("x"); // x
				entityData.remove("y"); // y
				entityData.remove("z"); // z

				blockNbt.getValue().add(new EnchantTag("hologram", entityData));
			}
		}

		// write block state to NBT
		{
			final CompoundNbtValue stateNbt = new CompoundNbtValue();

			
			for (Iterator<Map.Entry<IBlockState<?>, Comparable<?>>> it = world.getType(pos).getStateMap().entrySet().iterator(); it.hasNext();) {
				final Map.Entry<IBlockState<?>, Comparable<?>> entry = it.next();
				final IBlockState<?> state = entry.getKey();

				// Each property is stored under its name, with its value turned into a string by
				// stateValueName, which is the form setBlockFromNbt parses back with state.b(...).
				stateNbt.add(new EnchantTag(state.getName(), new StringNbtValue(stateValueName(state, entry.getValue()))));
			}
			// An empty state compound is not added, so blocks without properties carry no "state"
			// key.
			if(stateNbt.getValue().size() >= 1)
				blockNbt.add(new EnchantTag("state", stateNbt));
		}

		return blockNbt.getValue().size() >= 1 ? blockNbt : null;
	}
	
	// pfff... it requires specific parameter types
	private static <T extends Comparable<T>> String stateValueName(IBlockState<T> state, Comparable<?> comparable) {
		return state.a((T) comparable);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setBlockFromNbt(Location loc, Object obj) {
		// obj must be an NBTTagCompound; each of the three keys is optional, and a key holding
		// another tag type fails the casts below with ClassCastException.
		final NBTTagCompound nbt = (NBTTagCompound) obj;
		final NBTTagCompound hologramTag = (NBTTagCompound) nbt.get("hologram");
		final NBTTagCompound stateTag = (NBTTagCompound) nbt.get("state");
		final NBTTagString typeTag = (NBTTagString) nbt.get("type");

		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// --- apply block type ---
		if (typeTag != null) {
			// convert from name to block
			final net.minecraft.world.level.block.Block nmsBlock = getBlockByName(typeTag.asString());
			// Starts from the block's default data and then applies stored properties one at a
			// time onto it.
			IBlockData data = nmsBlock.getBlockData();
			
			// --- apply state ---
			if(stateTag != null) {
				final BlockStateList stateList = (BlockStateList) nmsBlock.getStates();
	
				for (String key : stateTag.getKeys()) {
					final NBTBase baseTag = stateTag.get(key);
	
					// state values are stored as string tags (type 8)
					if(baseTag.getTypeId() != 8)
						continue;
					
					// Names unknown to the block's state list give null and are skipped, as are
					// values that state.b(...) cannot parse, so such entries leave the default
					// value in place.
					final IBlockState<?> state = stateList.a(key);
	
					if (state != null) {
						final Optional<?> optState = state.b(((NBTTagString) baseTag).asString());
						
						if(optState.isPresent())
							data = withBlockState(data, state, optState.get());
					}
				}
			}
			
			// The chunk is found by shifting the block coordinates right by 4, which floors for
			// negatives: x -17 gives chunk -2, x 37 gives chunk 2.
			world.getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).setType(pos, data, false);
		}
		
		// write hologram tag to NBT
		if (hologramTag != null) {
			// This runs after the block was set, so the tile entity looked up here belongs to the
			// new block; with no tile entity the hologram data is dropped.
			final TileEntity entity = world.getTileEntity(pos);
			
			if (entity != null) {
				// re-add needed data to tag
				hologramTag.setInt("x", loc.getBlockX());
				hologramTag.setInt("y", loc.getBlockY());
				hologramTag.setInt("z", loc.getBlockZ());
				
				entity.load(hologramTag);
			}
		}
	}
	
	// pfff... it requires specific parameter types
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object state, Object value) {
		return data.set((IBlockState<T>) state, (T) value);
	}

	@Override
	public Entity spawnEntityFromNbt(org.bukkit.World bwrld, EntityType type, Object obj) {
		final WorldServer world = ((CraftWorld) bwrld).getHandle();
		
		// The entity type is found in the registry by the Bukkit type's name and created via
		// a(world); the compound is loaded before addEntity, so the entity joins the world with
		// the loaded data.
		net.minecraft.world.entity.Entity entity = getEntityTypeByName(type.getName()).a(world);
		entity.load((NBTTagCompound) obj);
		
		world.addEntity(entity);
		
		return entity.getBukkitEntity();
	}

	@Override
	public void replaceSitGoal(Entity entity) {
		// The cast requires the handle to be a tameable animal, otherwise ClassCastException is
		// thrown before the try block.
		final EntityTameableAnimal omegaWolf = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// A single instance whose a() always returns false replaces every sit goal found, so all
		// replacement wrappers share it.
		final PathfinderGoalSit newSitGoal = new PathfinderGoalSit(omegaWolf) {
			
			@Override
			public boolean a() { // never start sitting
				return false;
			}
		};
		
		try {
			// The selector comes from aiFlagField and its goal set from goalSetField, both
			// resolved once per adapter.
			final PathfinderGoalSelector selector = (PathfinderGoalSelector) aiFlagField.get(omegaWolf);
			final Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) goalSetField.get(selector);
			final Iterator<PathfinderGoalWrapped> it = goals.iterator();
			final List<PathfinderGoalWrapped> toAdd = new ArrayList<>();
			
			while (it.hasNext()) {
				final PathfinderGoalWrapped goalWrapper = it.next();
	
				// Matching wrappers are removed through the iterator and their replacements
				// collected in toAdd; adding to goals during the loop would break the iteration,
				// so addAll runs after it. Each new wrapper keeps the old one's h() value.
				if ((goalWrapper.j() instanceof PathfinderGoalSit)) {
					it.remove();
					toAdd.add(new PathfinderGoalWrapped(goalWrapper.h(), newSitGoal));
				}
			}
	
			goals.addAll(toAdd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlayerProfile getSkinTextures(Player player) {
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		// Null when the profile has no properties at all or none named textures; otherwise the
		// first textures property is used.
		if (profile.getProperties().isEmpty())
			return null;

		final Collection<Property> properties = profile.getProperties().get("textures");

		if (properties.isEmpty())
			return null;

		final Property prop = properties.iterator().next();

		// Value and signature are turned into bytes with the platform default charset via
		// getBytes().
		return new PlayerProfile(prop.getValue().getBytes(), prop.getSignature().getBytes());
	}

	@Override
	@Nullable
	public List<Player> getChunkViewers(org.bukkit.World world, final int chunkX, final int chunkZ) {
		try {
			// Reads the chunk map from the chunk provider's field a; each non-null player in its
			// a(...) result for this chunk is added as a Bukkit player, and any exception gives
			// null instead of a list.
			final PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getChunkProvider().a;
			final ArrayList<Player> players = new ArrayList<>();

			playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(p -> {
				if (p == null)
					return;

				players.add(p.getBukkitEntity());
			});
			return players;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public CompoundNbtValue itemStackToNbt(final ItemStack stack) {
		final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		final NBTTagCompound nbt = new NBTTagCompound();

		// A null result from asNMSCopy gives null instead of a compound.
		return nmsStack != null ? (CompoundNbtValue) fromNbt(nmsStack.save(nbt)) : null;
	}

	@Override
	public ItemStack nbtToItemStack(final CompoundNbtValue val) {
		// val must convert to an NBTTagCompound; the internal stack is built from it via
		// ItemStack.a and copied into a Bukkit stack.
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(val)));
	}

	@Override
	public CompoundNbtValue getAbilitiesNbt(final Player player) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		// The abilities are written into a wrapper compound by a(nbt) and only its "abilities"
		// child is returned, which is the shape setAbilitiesNbt expects back.
		p.getAbilities().a(nbt);

		final CompoundNbtValue fromNbt = (CompoundNbtValue)fromNbt(nbt);

		return fromNbt.get("abilities").getAs(CompoundNbtValue.class);
	}

	@Override
	public void setAbilitiesNbt(final Player player, final CompoundNbtValue value) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		// The value is put back under "abilities" to mirror getAbilitiesNbt, and updateAbilities
		// runs only after b(nbt) has applied it.
		nbt.set("abilities", toNbt(value));

		p.getAbilities().b(nbt);
		p.updateAbilities();
	}

	@Override
	public String getDeathMessage2(final Player p) {
		// Returns the combat tracker's current death message as a plain string.
		return ((CraftPlayer)p).getHandle().getCombatTracker().getDeathMessage().getString();
	}

	@Override
	public void refreshChunks(final Player p) {
		final WorldServer world = ((CraftPlayer) p).getHandle().getWorldServer();
		final EntityPlayer nmsP = ((CraftPlayer) p).getHandle();

		// The coordinates are captured before the first move so the exact position can be
		// restored.
		final double x = nmsP.locX(), y = nmsP.locY(), z = nmsP.locZ();

		// The player is shifted 1000 blocks on x and z, about 62 chunks, and movePlayer runs; then
		// the raw position is restored and movePlayer runs again, so the chunk map sees the player
		// far away and then back at the original spot.
		nmsP.setPositionRaw(x + 1000, y, z + 1000);
		world.getChunkProvider().a.movePlayer(nmsP);

		nmsP.setPositionRaw(x, y, z);
		world.getChunkProvider().a.movePlayer(nmsP);
	}

	@Override
	public Material materialFromLegacy(final Material mat, final byte b) {
		final CraftMagicNumbers nms = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		// The material is taken to its legacy form, paired with data byte b, and converted back.
		return nms.fromLegacy(new MaterialData(nms.toLegacy(mat), b));
	}

	@Override
	public String getBlockName(final BlockData data) {
		// Unlike getBlockNbt, this returns the full registry key string from toString().
		return getBlockKey(((CraftBlockData) data).getState().getBlock()).toString();
	}

	@Override
	public void setAllSkinLayersVisible(final Object nmsPlayer) {
		final EntityHuman p = (EntityHuman) nmsPlayer;

		// 127 sets the seven low bits of the byte stored under skinLayersWatcher.
		p.getDataWatcher().set(skinLayersWatcher, (byte) 127);
	}

	@Override
	public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairs = new ArrayList<>(equipment.size());

		for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet()) {
			// Slot names come from getInternalIdV9() and must match an EnumItemSlot constant
			// exactly, or valueOf throws IllegalArgumentException.
			final EnumItemSlot slot = EnumItemSlot.valueOf(entry.getKey().getInternalIdV9());

			pairs.add(new Pair<>(slot, CraftItemStack.asNMSCopy(entry.getValue())));
		}

		// All slots travel in one packet, returned as a one-element array.
		return new Object[]{new PacketPlayOutEntityEquipment(entityId, pairs)};
	}


	@Override
	public void setCustomNbt(final ItemMeta meta, final String tagName, final NbtValue<?> value) {
		try {
			// The meta's map of unhandled tags is read through NmsReflection; custom values live
			// in one compound under getCustomTagKey(), created here when missing, so later writes
			// add to the same compound.
			final Map<String, NBTBase> unhandledTagsMap = getTagMap(meta);
			final NBTTagCompound nmsTag = (NBTTagCompound) unhandledTagsMap.computeIfAbsent(getCustomTagKey(), k -> {
				return new NBTTagCompound();
			});

			// An existing value under tagName is replaced; failures anywhere in the method are
			// only printed.
			nmsTag.set(tagName, toNbt(value));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public NbtValue<?> getCustomNbt(final ItemMeta meta, final String tagName) {
		try {
			final Map<String, NBTBase> unhandledTagsMap = getTagMap(meta);
			// Null when the custom compound or the named tag is absent, or when reading throws.
			final NBTTagCompound nmsTag = (NBTTagCompound) unhandledTagsMap.get(getCustomTagKey());

			if (nmsTag == null)
				return null;

			final NBTBase base = nmsTag.get(tagName);

			if (base == null)
				return null;

			final NbtValue<?> val = fromNbt(base);

			return val;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Map<String, NBTBase> getTagMap(ItemMeta meta) throws Exception {
		// Returns the map object held by the meta itself, so callers that change it change the
		// meta directly.
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	/**
	 * The collector's handle must be an EntityLiving; receive is called with the item's handle and
	 * the amount.
	 */
	@Override
	public void collectItem(Entity collector, Entity item, int amount) {
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int x, int z, int index) {
		// index must lie inside the sections array or ArrayIndexOutOfBoundsException is thrown; a
		// null section counts as empty, otherwise section.c() decides.
		final ChunkSection[] sections = ((CraftWorld) world).getHandle().getChunkAt(x, z).getSections();
		final ChunkSection section = sections[index];

		return section == null || section.c();
	}

	@Override
	public NbtValue<?> parseNbt(String nbt) {
		try {
			// Parse errors become InvalidParameterException carrying the parser's message; a null
			// result gives an empty compound.
			final NBTTagCompound compound = MojangsonParser.parse(nbt);
			return compound != null ? fromNbt(compound) : new CompoundNbtValue();
		}catch(CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack mergeNbt(final ItemStack stack, String nbt) {
		try {
			// The parsed compound is merged into the copy's existing tag through a(compound), or
			// becomes the tag when there is none; a null parse result returns stack as given.
			final net.minecraft.world.item.ItemStack stack1 = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound compound = MojangsonParser.parse(nbt);
			if (compound == null)
				return stack;

			if (stack1.getTag() != null)
				stack1.getTag().a(compound);
			else
				stack1.setTag(compound);

			// A mirror of the internal copy is returned rather than stack itself.
			return CraftItemStack.asCraftMirror(stack1);
		}catch(CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getNbtString(final ItemStack stack) {
		final net.minecraft.world.item.ItemStack stack1 = CraftItemStack.asNMSCopy(stack);
		// Null when the copy is null or has no tag; otherwise the tag's toString form.
		return stack1 != null && stack1.getTag() != null ? stack1.getTag().toString() : null;
	}

	@Override
	public String nbtToString(final CompoundNbtValue nbt) {
		NBTBase base = toNbt(nbt);
		// Null when toNbt has no case for the value's type.
		return base != null ? base.toString() : null;
	}

	/**
	 * Sets fireball fields b, c and d to the unit direction of speed times unknownD times 0.1. The
	 * factor 10 cancels in the division by d3, so only the direction of speed matters. Example:
	 * speed (3, 0, 4) and unknownD 1 give d0 30, d2 40, d3 50, hence b 0.06, c 0 and d 0.08. A
	 * zero speed makes d3 zero and all three fields NaN.
	 */
	@Override
	public void setFireballVelocity(Entity entity, Vector speed, double unknownD) {
		final EntityFireball fireball = (EntityFireball) ((CraftEntity) entity).getHandle();

		// Apply base velocity
		double d0 = speed.getX() * 10; // Multiplied here
		double d1 = speed.getY() * 10; // Multiplied here
		double d2 = speed.getZ() * 10; // Multiplied here

		// normalize the direction & scale it by unknownD
		double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

		fireball.b = d0 / d3 * unknownD * 0.1D;
		fireball.c = d1 / d3 * unknownD * 0.1D;
		fireball.d = d2 / d3 * unknownD * 0.1D;
	}

	@Override
	public void setMotd10(String motd) {
		MinecraftServer.getServer().setMotd(motd);
	}

	/**
	 * Each connection access in this class, including every packet send, goes through this helper.
	 */
	private static PlayerConnection connectionOf(EntityPlayer player) {
		return player.b; // playerConnection
	}
	
	/**
	 * Linear search over the stream from IRegistry.al.g() for an attribute whose getName() equals
	 * key; null when none matches.
	 */
	@Nullable
	private static AttributeBase findAttribute(String key) {
		return IRegistry.al.g()
			.filter(attr -> attr.getName().equals(key))
			.findAny().orElse(null);
	}
	
	/**
	 * Scans DamageSource's public static fields, comparing each source's u() with key; reflection
	 * errors are rethrown wrapped in RuntimeException, and no match gives null.
	 */
	@Nullable
	private static DamageSource findDamageSource(String key) {
		try {
			for(Field field : DamageSource.class.getFields()) {
				if(!Modifier.isStatic(field.getModifiers()))
					continue;
				
				final DamageSource src = (DamageSource) field.get(null);
				
				if(src.u().equals(key))
					return src;
			}
			
			return null;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Name lookups build a MinecraftKey from key; items use registry Z, and the block, entity type
	 * and container helpers below use W, Y and ai in the same way.
	 */
	private static Item getItemByName(String key) {
		return (Item) IRegistry.Z.get(new MinecraftKey(key));
	}
	
	private static MinecraftKey getItemKey(Item item) {
		return IRegistry.Z.getKey(item);
	}
	
	private static net.minecraft.world.level.block.Block getBlockByName(String key) {
		return (net.minecraft.world.level.block.Block) IRegistry.W.get(new MinecraftKey(key));
	}

	private static MinecraftKey getBlockKey(net.minecraft.world.level.block.Block block) {
		return IRegistry.W.getKey(block);
	}
	
	private static EntityTypes<?> getEntityTypeByName(String key) {
		return (EntityTypes<?>) IRegistry.Y.get(new MinecraftKey(key));
	}

	@Nullable
	private static Containers<?> getContainerByName(String key) {
		return IRegistry.ai.get(new MinecraftKey(key));
	}

	/**
	 * Scales base damage by 0.2 + 0.8 * cooldown squared and enchantment damage by cooldown.
	 * Example: base 7, enchant 2 and cooldown 0.5 give 7 * 0.4 = 2.8 plus 1, total 3.8. With
	 * cooldown 1.0 a qualifying critical lifts base 7 to 10.5, total 12.5.
	 */
	@Override
	public float getAttackDamage(Player player) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		float baseDamage;
		float enchantDamage;
		float cooldown = handle.getAttackCooldown(0.5F);

		baseDamage = (float) handle.b(GenericAttributes.f);
		enchantDamage = EnchantmentManager.a(handle.getItemInMainHand(), EnumMonsterType.a);

		baseDamage *= 0.2F + cooldown * cooldown * 0.8F;
		enchantDamage *= cooldown;

		// When both parts are zero or below, 0 is returned before the critical check.
		if ((baseDamage <= 0.0F) && (enchantDamage <= 0.0F))
			return 0;
		else {
			/* CRITICAL HIT CODE */
			final boolean critical = (cooldown > 0.9F
				&& handle.K > 0.0F && !handle.isOnGround()
				&& !handle.isClimbing() && !handle.isInWater() && !handle.hasEffect(MobEffects.o)
				&& !handle.isPassenger());
			
			// The 1.5 multiplier applies only when cooldown exceeds 0.9, handle.K is positive, the
			// player is off the ground, not climbing, not in water, without effect MobEffects.o,
			// not riding and not sprinting.
			if(critical && !handle.isSprinting())
				baseDamage *=  1.5F;

			return baseDamage + enchantDamage;
		}
	}

	@Nullable
	@Override
	public Entity getEntityById(org.bukkit.World world, int id) {
		net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().getEntity(id);
		// Null when no entity with this id exists in the world.
		return entity != null ? entity.getBukkitEntity() : null;
	}

	@Override
	public boolean isChunkVisibleForEntity(Player recipient, org.bukkit.World bukkitWorld, EntityType bukkitType, double x, double y, double z) {
		try {
			// The double is cast to int before shifting, e.g. x 37.5 becomes 37 and then chunk 2.
			final int cx = (int) x >> 4;
			final int cz = (int) z >> 4;
			
			final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
			final PlayerChunkMap playerChunkMap = world.getChunkProvider().a;
			final EntityPlayer nmsPlayer = ((CraftPlayer) recipient).getHandle();
			
			// EntityTypes.a(...) returns an Optional whose get() throws for an unknown name; that
			// exception is caught below and gives false.
			final EntityTypes<?> type = EntityTypes.a(bukkitType.getName()).get();
			
			// check whether it's within the maximum distance
			{
				final Vec3D diff = new Vec3D(nmsPlayer.locX(), nmsPlayer.locY(), nmsPlayer.locZ()).d(new Vec3D(x, y, z));
				// The range is the smaller of the type's chunk range and the world's view distance
				// minus one, both in blocks. Example: chunk range 10 and view distance 8 give
				// min(160, 112) = 112.
				final int maxDiff = Math.min(type.getChunkRange() * 16, (world.spigotConfig.viewDistance - 1) * 16);
				
				// Only diff.b and diff.d are checked, each against plus or minus maxDiff; diff.c
				// is not compared.
				if(!(diff.b >= -maxDiff && diff.b <= +maxDiff && diff.d >= -maxDiff && diff.d <= +maxDiff))
					return false;
			}

			// get visible chunk
			{
				final ChunkCoordIntPair chunkPos = new ChunkCoordIntPair(cx, cz);
				
				// getVisibleChunk is looked up on every call and invoked with the chunk position
				// packed by pair(); the chunk counts as visible only when the holder and its chunk
				// are both non-null.
				final Method m = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "getVisibleChunk", long.class);
				final PlayerChunk visbileChunk = (PlayerChunk) m.invoke(playerChunkMap, chunkPos.pair());
	
				return visbileChunk != null && visbileChunk.getChunk() != null;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public double getItemDamage(final ItemStack item) {
		// The modifiers are read from the internal copy for slot EnumItemSlot.a and attribute
		// GenericAttributes.f.
		final net.minecraft.world.item.ItemStack origStack = CraftItemStack.asNMSCopy(item);

		final Multimap<AttributeBase, AttributeModifier> attrModifiers = origStack.a(EnumItemSlot.a);
		final Collection<AttributeModifier> atkDmgModifiers = attrModifiers.get(GenericAttributes.f);

		// Without modifiers the result stays 1 before the enchantment bonus is added.
		double result = 1;

		if (!atkDmgModifiers.isEmpty()) {
			// The modifiers are folded in three passes, and the order of the passes matters.
			// Example: an Operation.a amount of 5 gives d1 = 6. An Operation.b amount of 0.5 then
			// gives d2 = 6 + 6 * 0.5 = 9. An Operation.c amount of 0.1 then gives d2 = 9 * (1 +
			// 0.1) = 9.9.
			double d1 = 1;

			for (AttributeModifier modifier : atkDmgModifiers) {
				if (modifier.getOperation() == AttributeModifier.Operation.a)
					d1 += modifier.getAmount();
			}

			double d2 = d1;

			for (AttributeModifier modifier : atkDmgModifiers) {
				if (modifier.getOperation() == AttributeModifier.Operation.b) {
					d2 += d1 * modifier.getAmount();
				}
			}

			for (AttributeModifier modifier : atkDmgModifiers) {
				if (modifier.getOperation() == AttributeModifier.Operation.c) {
					d2 *= 1 + modifier.getAmount();
				}
			}

			// The folded value goes through GenericAttributes.f.a before replacing result.
			double d3 = GenericAttributes.f.a(d2);
			result = d3;
		}

		// The bonus from EnchantmentManager.a for EnumMonsterType.a is added whether or not
		// modifiers were found.
		return result + EnchantmentManager.a(origStack, EnumMonsterType.a);
	}

	@Override
	public void registerCommand(String commandName, Command command) {
		// The command is put straight into the map's knownCommands under commandName, replacing
		// any entry with that name; nothing else in the map is touched.
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(commandName, command);
	}

	@Override
	public void sendGameStateFlag(final Player player, final boolean flag) {
		// Sends reason PacketPlayOutGameStateChange.l with value 1 for true and 0 for false.
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, flag ? 1 : 0));
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap map, final Runnable callback) {
		final SimpleHelpMap original = (SimpleHelpMap) map;

		// Returns a new SimpleHelpMap whose initializeGeneralTopics runs the inherited setup first
		// and then callback; a throwable from callback is printed so topic setup still completes.
		// map must be a SimpleHelpMap or the cast above throws.
		map = new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
			
			@Override
			public synchronized void initializeGeneralTopics() {
				super.initializeGeneralTopics();

				try {
					callback.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};

		return map;
	}

	@Override
	public void setHelpMap(HelpMap map) {
		try {
			// Replaces CraftServer's helpMap field on the running server, for example with a map
			// from wrapHelpMap; failures are only printed.
			ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object createEntityHandle(EntityType type, org.bukkit.World world) {
		// Creates the internal entity for the type without loading data into it or adding it to
		// the world.
		return getEntityTypeByName(type.getName()).a(((CraftWorld) world).getHandle());
	}

	@Nullable
	@Override
	public String getHurtSound(Entity entity) {
		EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			// DamageSource.n is the source passed to getSoundHurt; a null sound or a reflective
			// failure gives null, otherwise the sound's key from registry T as a string.
			final SoundEffect sound = (SoundEffect) hurtSoundMethod.invoke(handle, DamageSource.n);

			if (sound == null)
				return null;

			return IRegistry.T.getKey(sound).toString();
		}catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Nullable
	@Override
	public String getDeathSound(Entity entity) {
		EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			// Same path as getHurtSound, but the death sound method takes no damage source.
			final SoundEffect sound = (SoundEffect) deathSoundMethod.invoke(handle);

			if (sound == null)
				return null;

			return IRegistry.T.getKey(sound).toString();
		}catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
