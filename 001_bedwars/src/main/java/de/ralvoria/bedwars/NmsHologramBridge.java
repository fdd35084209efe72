/*
 * Connects the plugin's version-neutral adapter calls to the server's internal classes for
 * packets, NBT, blocks, entities, items, sounds and help or command maps. The constructor resolves
 * every reflective handle once and refuses to finish if any private instance field is still null,
 * so later methods use those handles without null checks. toDataTag and toNbt translate between
 * the plugin's Tag tree and server NBT, and most data methods go through them: item metadata,
 * player abilities, block snapshots, entity and item compounds. Block snapshots have a fixed
 * layout that getBlockNbt writes, adaptObject upgrades from an older data version and setBlockNbt
 * places back.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.EnumChatFormat;
import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.item.ArgumentParserItemStack;
import net.minecraft.commands.arguments.item.ArgumentPredicateItemStack;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.IRegistryCustom;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.DynamicOpsNBT;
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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutNamedSoundEffect;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.PropertyManager;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.util.datafix.DataConverterRegistry;
import net.minecraft.util.datafix.fixes.DataConverterTypes;
import net.minecraft.util.datafix.fixes.ItemStackComponentizationFix;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.PlayerInventory;
import net.minecraft.world.inventory.ContainerAccess;
import net.minecraft.world.inventory.ContainerAnvil;
import net.minecraft.world.inventory.ContainerAnvilAbstract;
import net.minecraft.world.inventory.Containers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ITileEntity;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardObjective;
import net.minecraft.world.scores.ScoreboardTeam;
import net.minecraft.world.scores.ScoreboardTeamBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_21_R2.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R2.CraftServer;
import org.bukkit.craftbukkit.v1_21_R2.CraftSound;
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_21_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R2.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftMagicNumbers;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftNamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.scoreboard.Objective;

/**
 * Unchecked casts are needed throughout because reflective reads and the NBT switch return Object
 * or wildcard types that the code casts to the concrete server types it expects.
 */
@SuppressWarnings("unchecked")
public class NmsHologramBridge extends AttributeVersionAdapter2 {
	
	/**
	 * Constructor of the scoreboard team packet that reads from a RegistryFriendlyByteBuf;
	 * sendTeamRemoval fills such a buffer itself and hands it over.
	 */
	private final Constructor<?> teamPacketConstructor;
	/**
	 * Lookup from integer action id to game-state type, read from the static field "a";
	 * sendGameStateChange silently sends nothing for ids that are not in it.
	 */
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateNames;
	/**
	 * Watcher key read from a static field of EntityHuman; enableSkinLayers writes a byte under
	 * this key on a player handle.
	 */
	private final DataWatcherObject<Byte> skinLayersWatcher;
	/**
	 * Declared method of PropertyManager taking two Strings; getServerProperty passes the key and
	 * null as its arguments.
	 */
	private final Method serverPropertyGetter;
	/**
	 * Field holding the entry list of a player-info update packet, read and replaced by
	 * setGameModeForPlayers.
	 */
	private final Field playerInfoEntries;
	/**
	 * Field of the abstract anvil container that openAnvilGui overwrites with its own
	 * ContainerAccess.
	 */
	private final Field anvilAccessField;
	/**
	 * Field of AttributeModifiable read as a Map keyed by MinecraftKey in getModifierTargets.
	 */
	private final Field attributeMapField;
	/**
	 * Constructor of the nested class "$a" of ItemStackComponentizationFix, taking item key, count
	 * and a Dynamic; used by fixItemDataVersion to build a temporary holder.
	 */
	private final Constructor<?> itemStackConstructor;
	/**
	 * Getter on the same nested class whose result is a Dynamic wrapping the fixed compound.
	 */
	private final Method itemStackDataGetter;
	/**
	 * Static method of ItemStackComponentizationFix that takes a nested-class instance and a
	 * Dynamic; fixItemDataVersion invokes it with a null receiver.
	 */
	private final Method itemStackDataFixer;
	
	/**
	 * Resolves all reflective handles for the given protocol version, which is passed on to the
	 * parent class. Any failure, checked or not, leaves the constructor through rethrow, so a
	 * bridge instance either has every handle or is never created.
	 */
	@SuppressWarnings({"rawtypes"})
	public NmsHologramBridge(final int version) {
		super(version);
		
		try {
			// The nested class is loaded by binary name because it is not reachable as a
			// source-level type; raw Class lets it be passed into the lookups below.
			final Class itemStackDataClass = Class.forName(ItemStackComponentizationFix.class.getName() + "$a");
			
			// Passing null as the target reads a static field.
			this.gameStateNames = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
			this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bX", null);
			this.serverPropertyGetter = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
			this.playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");
			this.anvilAccessField = ReflectionUtil.findField(ContainerAnvilAbstract.class, "q");
			this.teamPacketConstructor = ReflectionUtil.findConstructor(PacketPlayOutScoreboardTeam.class, RegistryFriendlyByteBuf.class);
			this.itemStackConstructor = ReflectionUtil.findConstructor(itemStackDataClass, String.class, int.class, Dynamic.class);
			this.itemStackDataGetter = ReflectionUtil.findDeclaredMethod(itemStackDataClass, "a");
			this.itemStackDataFixer = ReflectionUtil.findDeclaredMethod(ItemStackComponentizationFix.class, "a", itemStackDataClass, Dynamic.class);
			this.attributeMapField = ReflectionUtil.findField(AttributeModifiable.class, "g");
			
			// Guard pass over this object's own declared fields: every private, non-static field
			// must be non-null, otherwise a SecurityException names the field and its type. Fields
			// added later that may legitimately be null would have to be static or non-private to
			// pass.
			for(final Field field:this.getClass().getDeclaredFields()) {
				if(!Modifier.isPrivate(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
					continue;
				
				if(field.get(this) == null)
					throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
			}
		}catch(final Throwable throwable) {
			// rethrow never returns normally; writing "throw" in front only tells the compiler
			// that this branch ends here.
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Moves a mob along its navigation. Non-mob entities fail the EntityInsentient cast with
	 * ClassCastException. A null location calls o() on the navigation and returns before any
	 * coordinates are read; otherwise the coordinates go to a(...) with 1.0 as the last argument.
	 */
	@Override
	public void navigateTo(final Entity entity, final Location location) {
		final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navigation = (Navigation) handle.L();
		
		if(location == null) {
			navigation.o();
			return;
		}
		
		handle.L().a(location.getX(), location.getY(), location.getZ(), 1.0);
	}
	
	/**
	 * Sends a time update to this one player only. The player's current player time and the given
	 * units are passed together, with false as the third argument, so other players see no change.
	 */
	@Override
	public void sendWorldTimePacket(final Player player, final long units) {
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
				player.getPlayerTime(), units, false);
		
		getConnection(((CraftPlayer) player).getHandle()).b(packet);
	}
	
	/**
	 * Resolves the action id through gameStateNames first. An unknown id returns quietly, so a
	 * caller gets no error for a wrong number.
	 */
	@Override
	public void sendGameStateChange(final Player player, final int action, final float value) {
		final PacketPlayOutGameStateChange.a effectType = this.gameStateNames.get(action);
		if(effectType != null)
			getConnection(((CraftPlayer) player).getHandle()).b(new PacketPlayOutGameStateChange(effectType, value));
	}
	
	/**
	 * Rebuilds a client-side team for the given players from the plugin's team description. The
	 * team is built on a fresh, throwaway Scoreboard, so nothing on the server's scoreboards is
	 * changed.
	 */
	@Override
	public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 team) {
		// The old team is removed first, so sending a team whose name the players already know
		// replaces it instead of clashing with it.
		this.sendTeamRemoval(players, team.getName());
		
		final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), team.getName());
		if(!team.getPrefix().isEmpty())
			nmsTeam.b(CraftChatMessage.fromStringOrNull(team.getPrefix()));
		if(!team.getSuffix().isEmpty())
			nmsTeam.c(CraftChatMessage.fromStringOrNull(team.getSuffix()));
		if(team.getColor() != null)
			nmsTeam.a(EnumChatFormat.a(team.getColor().getChar()));
		
		// Name-tag visibility and collision rule are mapped by ordinal. The plugin enums must
		// therefore keep the same constant order as the server enums, or players get the wrong
		// setting, or an index error when the plugin enum has more constants.
		nmsTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().ordinal()]);
		nmsTeam.a(ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().ordinal()]);
		
		// Entries are added to the team's member collection before the packet is created, so the
		// packet carries them.
		nmsTeam.g().addAll(team.getEntries());
		
		// One packet object is built and the same instance is sent to every player.
		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(nmsTeam, true);
		players.forEach(player -> getConnection(((CraftPlayer) player).getHandle()).b(packet));
	}
	
	/**
	 * Builds a team packet from raw bytes instead of a team object, since removal only needs the
	 * team name. The buffer is written in the order the reflected constructor reads it: first the
	 * name, then the integer 1.
	 */
	@Override
	public void sendTeamRemoval(final Collection<Player> players, final String teamName) {
		// Direct buffers hold memory outside the heap and must be released, which the finally
		// block does even when building or sending the packet throws.
		final ByteBuf buffer = Unpooled.directBuffer();
		
		try {
			final RegistryFriendlyByteBuf friendlyBuffer = new RegistryFriendlyByteBuf(buffer, IRegistryCustom.b);
			friendlyBuffer.a(teamName);
			friendlyBuffer.l(1);
			
			try {
				// Failures while building or sending are only printed, so a caller cannot tell
				// whether players received the removal.
				final PacketPlayOutScoreboardTeam packet = (PacketPlayOutScoreboardTeam) this.teamPacketConstructor.newInstance(friendlyBuffer);
				players.forEach(player -> getConnection(((CraftPlayer) player).getHandle()).b(packet));
			}catch(final Exception e) {
				e.printStackTrace();
			}
		}finally {
			buffer.release();
		}
	}
	
	/**
	 * Delegates to sendGameStateChange with action 3, so nothing is sent unless gameStateNames
	 * holds that id.
	 */
	@Override
	public void setGameModeValue(final Player player, final int value) {
		this.sendGameStateChange(player, 3, value);
	}
	
	/**
	 * Makes the viewers see the player in the given game mode while the player's own handle is
	 * left untouched. The player-info packet is built for the real handle, then its entries are
	 * copied with only the game-mode component swapped for EnumGamemode.a(value).
	 */
	@Override
	public void setGameModeForPlayers(final Player player, final List<Player> viewers, final int value) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		// ClientboundPlayerInfoUpdatePacket.a.c is the action passed to the packet constructor
		// together with the player's handle.
		final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, handle);
		
		try {
			// The entry list is read reflectively. If that read or the later replacement throws,
			// the error is printed and the packet is still sent unchanged, so viewers then see the
			// real game mode.
			final List<ClientboundPlayerInfoUpdatePacket.b> list = (List<ClientboundPlayerInfoUpdatePacket.b>) this.playerInfoEntries.get(packet);
			if(!list.isEmpty()) {
				final List<ClientboundPlayerInfoUpdatePacket.b> newList = new ArrayList<>(list.size());
				for(final ClientboundPlayerInfoUpdatePacket.b info:list) {
					// Every component except the fifth is copied from the old entry in the same
					// position, so the record keeps the player's identity and other data.
					newList.add(new ClientboundPlayerInfoUpdatePacket.b(
							info.a(),
							info.b(),
							info.c(),
							info.d(),
							EnumGamemode.a(value),
							info.f(),
							info.g(),
							info.h()));
					
					this.playerInfoEntries.set(packet, newList);
				}
			}
		}catch(final Exception e) {
			e.printStackTrace();
		}
		
		// The packet goes only to the listed viewers; the player is not added to that list
		// automatically.
		for(final Player viewer:viewers)
			getConnection(((CraftPlayer) viewer).getHandle()).b(packet);
	}
	
	/**
	 * Opens an anvil window that is not tied to a real anvil block and returns its top inventory,
	 * with slot 0 already filled from the GUI. The container subclass overrides c to return true
	 * and d to do nothing.
	 */
	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player player) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		// A fresh container id from the player keeps the open-window packet and the registered
		// container on the same id.
		int containerId = handle.nextContainerCounter();

        // The location is cloned before the anonymous ContainerAccess below captures it, so later
        // changes to the player's Location object do not move the anvil's world or position.
        final Location location = player.getLocation().clone();
        final PlayerInventory playerInventory = handle.gi();

        // Anonymous subclass of ContainerAnvil with the two overrides; every anvil opened here
        // gets its own instance.
        final ContainerAnvil container = new ContainerAnvil(containerId, playerInventory) {

            @Override
            public boolean c(final EntityHuman human) {
                return true;
            }

            @Override
            public void d(final EntityHuman human) { }
        };
        
        try {
			// Replaces the container's access object through the reflected field. If that fails,
			// the error is printed and the anvil keeps its default access.
			this.anvilAccessField.set(container, new ContainerAccess() {
			    
			    @Override
			    public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> arg0) {
			        return Optional.empty();
			    }
			    
			    @Override
			    public World getWorld() {
			        return ((CraftWorld) location.getWorld()).getHandle();
			    }
			    
			    @Override
			    public BlockPosition getPosition() {
			        return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
			    }
			});
		} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
			e.printStackTrace();
		}
        
        // The container's own title is set to IChatBaseComponent.i(); the title the client shows
        // comes from the GUI in the open-window packet below.
        container.setTitle(IChatBaseComponent.i());
        final Inventory inventory = container.getBukkitView().getTopInventory();
        // The input item is placed before the window opens, so it is present when the client first
        // shows the window.
        inventory.setItem(0, createAnvilInputItem(gui));
        
        // send packet to client
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                containerId,  Containers.i, CraftChatMessage.fromStringOrNull(gui.getTitle()));
        
        getConnection(handle).b(packet);
        
        // list the container as an activeContainer
        handle.cd = container;
        // Both the field write and the call use the same container instance that the packet
        // announced by id.
        handle.a(container);
        
        return inventory;
	}
	
	/**
	 * Reads a value from the dedicated server's property manager through the reflected method,
	 * passing null as the second argument. Any reflective failure is printed and gives null, which
	 * is also the result for a missing key only as far as that method returns null.
	 */
	@Override
	public String getServerProperty(final String key) {
		try {
			return (String) this.serverPropertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
		}catch(final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Moves an entity without going through Bukkit's teleport call. Non-players and players take
	 * separate paths, and each path is chosen by whether the target lies in the entity's current
	 * world.
	 */
	@Override
	public void teleportWithoutEvent(final Entity entity, final Location location) {
		// Non-player path: for another world only c(x, y, z) is called, while in the same world
		// a(...) receives position, yaw and pitch, and q receives the yaw again.
		if(!(entity instanceof CraftPlayer)) {
			final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
			
			if(!location.getWorld().equals(entity.getWorld()))
				nmsEntity.c(location.getX(), location.getY(), location.getZ());
			else {
				nmsEntity.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
				nmsEntity.q(location.getYaw());
			}
		}else{
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();
			
			// Player path: same world uses the connection's teleport; a world change goes through
			// the server's respawn with PLUGIN as the respawn reason and the target location.
			if(entity.getWorld().equals(location.getWorld()))
				getConnection(handle).teleport(location);
			else{
				((CraftServer) Bukkit.getServer()).getHandle().respawn(
						handle, true,
						net.minecraft.world.entity.Entity.RemovalReason.e,
						PlayerRespawnEvent.RespawnReason.PLUGIN, location);
			}
		}
	}
	
	/**
	 * The packet is cast to Packet<?>, so any other object fails with ClassCastException before
	 * anything is sent.
	 */
	@Override
	public void sendPacket(final Player player, final Object packet) {
		getConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
	}
	
	/**
	 * Serializes the entity into a fresh compound through f(...) and converts the result. The cast
	 * assumes a compound-type result, which toDataTag gives for type 10.
	 */
	@Override
	public CompoundTag2 getEntityNbt(final Entity entity) {
		return (CompoundTag2) this.toDataTag(((CraftEntity) entity).getHandle().f(new NBTTagCompound()));
	}
	
	/**
	 * Converts server NBT into the plugin's Tag tree by the standard numeric NBT type ids 1 to 12,
	 * recursing into lists and compounds. Any other id, including 0, gives null, and the list and
	 * compound branches drop such nulls, so an unsupported child vanishes without error instead of
	 * failing the whole conversion.
	 */
	private Tag<?> toDataTag(final NBTBase base) {
		switch(base.b()) {
			case 1:
				return new ByteTag2(((NBTTagByte) base).i());
				
			case 2:
				return new NBTShortValue(((NBTTagShort) base).h());
				
			case 3:
				return new IntTag2(((NBTTagInt) base).g());
				
			case 4:
				return new LongTagValue(((NBTTagLong) base).f());
				
			case 5:
				return new FloatTag2(((NBTTagFloat) base).k());
				
			case 6:
				return new DoubleTag2(((NBTTagDouble) base).j());
				
			case 7:
				return new ByteArrayTag2(((NBTTagByteArray) base).e());
				
			case 8:
				// String tags (id 8) become ItemIdTag, and u_() supplies the text.
				return new ItemIdTag(base.u_());
				
			case 9: {
				final NBTTagList list = (NBTTagList) base;
				final ListTag listTag = new ListTag(new ArrayList<>(list.size()));
				
				for(int i = 0; i < list.size(); i++) {
					// Children are converted one by one in index order, so the resulting list
					// keeps the NBT element order.
					final Tag<?> value = this.toDataTag(list.k(i));
					if(value != null)
						listTag.getValue().add(value);
				}
				
				return listTag;
			}
				
			case 10: {
				final NBTTagCompound compound = (NBTTagCompound) base;
				final CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(compound.f()));
				
				// Compound keys are iterated as the server compound returns them; each key with a
				// convertible value becomes one CompoundEntry.
				for(final String k:compound.e()) {
					final Tag<?> value = this.toDataTag(compound.c(k));
					if(value != null)
						compoundTag.getValue().add(new CompoundEntry(k, value));
				}
				
				return compoundTag;
			}
				
			case 11:
				return new IntArrayTag2(((NBTTagIntArray) base).g());
				
			case 12:
				return new LongArrayTagValue(((NBTTagLongArray) base).g());
				
			default:
				return null;
		}
	}
	
	/**
	 * Reverse of toDataTag, switching on the plugin tag type instead of a numeric id. Unknown
	 * types give null, which the collection branches skip. BOOLEAN has no NBT counterpart and is
	 * written as a byte, so a boolean comes back through toDataTag as a ByteTag2, not a
	 * BooleanTag.
	 */
	public NBTBase toNbt(final Tag<?> value) {
		switch(value.getType()) {
			case BYTE:
				return NBTTagByte.a(((ByteTag2) value).getValue().byteValue());
				
			case SHORT:
				return NBTTagShort.a(((NBTShortValue) value).getValue().shortValue());
				
			case INTEGER:
				return NBTTagInt.a(((IntTag2) value).getValue().intValue());
				
			case LONG:
				return NBTTagLong.a(((LongTagValue) value).getValue().longValue());
				
			case FLOAT:
				return NBTTagFloat.a(((FloatTag2) value).getValue().floatValue());
				
			case DOUBLE:
				return NBTTagDouble.a(((DoubleTag2) value).getValue().doubleValue());
				
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) value).getValue());
				
			case STRING:
				return NBTTagString.a(((ItemIdTag) value).getValue());
				
			// Booleans map to byte 1 for true and 0 for false.
			case BOOLEAN:
				return NBTTagByte.a((byte) (((BooleanTag) value).getValue() ? 1 : 0));
				
			// COLLECTION maps to an NBT list and COLLECTION_FLAGS to an NBT compound; both recurse
			// through toNbt for each element.
			case COLLECTION: {
				final ListTag listTag = (ListTag) value;
				final NBTTagList list = new NBTTagList();
				
				for(final Tag<?> v:listTag.getValue()) {
					final NBTBase element = this.toNbt(v);
					if(element != null)
						list.add(element);
				}
				
				return list;
			}
				
			case COLLECTION_FLAGS: {
				final CompoundTag2 compoundTag = (CompoundTag2) value;
				final NBTTagCompound compound = new NBTTagCompound();
				
				for(final CompoundEntry e:compoundTag.getValue()) {
					final NBTBase element = this.toNbt(e.getValue());
					if(element != null)
						compound.a(e.getKey(), element);
				}
				
				return compound;
			}
				
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) value).getValue());
				
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) value).getValue());
				
			default:
				return null;
		}
	}
	
	/**
	 * Upgrades a saved block snapshot from the given data version to the running server's data
	 * version, in place on the passed compound, which is also returned. A missing "type", an
	 * unknown block type after conversion, or an unresolvable block entity type returns the
	 * compound with only the steps done so far.
	 */
	@Override
	public Object adaptObject(final Object value, final int version) {
		final NBTTagCompound compound = (NBTTagCompound) value;
		// The "type" entry must be an NBTTagString; another tag type under that key fails the
		// cast.
		final NBTTagString typeTag = (NBTTagString) compound.c("type");
		if(typeTag == null)
			return compound;
		
		final int dataVersion = SharedConstants.b().d().c();
		MinecraftKey blockKey = MinecraftKey.a(typeTag.u_());
		
		// Registry lookup by key. An already known block skips the type conversion, so current
		// snapshots are not rewritten.
		Optional<Block> blockOpt = BuiltInRegistries.e.b(blockKey);
		
		// adapt type
		if(!blockOpt.isPresent()) {
			// The old key is wrapped as a string Dynamic and run through the data converter with
			// DataConverterTypes.C from the saved version to the current one.
			final Dynamic<NBTTagString> dynamic = new Dynamic<>(DynamicOpsNBT.a, NBTTagString.a(blockKey.toString()));
			final Dynamic<?> updatedDynamic = DataConverterRegistry.a().update(DataConverterTypes.C, dynamic, version, dataVersion);

			blockKey = MinecraftKey.a(((NBTBase) updatedDynamic.getValue()).u_());
			blockOpt = BuiltInRegistries.e.b(blockKey);
			
			// If even the converted key is unknown, the compound is returned with its original
			// "type", so the caller keeps the old name.
			if(!blockOpt.isPresent())
				return compound;
				
			compound.a("type", ((NBTBase) updatedDynamic.getValue()));
		}
		
		// adapt block entity data
		final NBTTagCompound blockEntityData = (NBTTagCompound) compound.c("hologram");
		
		// Block entity data in "hologram" is only converted for blocks implementing ITileEntity;
		// for other blocks the entry stays as it is.
		if(blockEntityData != null && blockOpt.get() instanceof ITileEntity) {
			MinecraftKey blockEntityKey = blockKey;
			
			// When the block key is not registered in BuiltInRegistries.j, the first entry of that
			// registry whose a(...) accepts the block's m() data is used, and its key becomes the
			// id.
			if(!BuiltInRegistries.j.d(blockEntityKey)) {
				final IBlockData blockData = blockOpt.get().m();
				
				// The stream stops at the first match, so when several entries accept the same
				// data, registry iteration order decides.
				blockEntityKey = BuiltInRegistries.j.s()
						.filter(type -> type.a(blockData))
						.findFirst()
						.map(BuiltInRegistries.j::b)
						.orElse(null);
				
				if(blockEntityKey == null)
					return compound;
			}
			
			// The converter needs an "id" entry, which getBlockNbt removes; it is added to a copy,
			// so the stored "hologram" entry is only replaced by the converter's output.
			final NBTTagCompound blockEntityDataCopy = (NBTTagCompound) blockEntityData.i();
			blockEntityDataCopy.a("id", blockEntityKey.toString());
			
			final Dynamic<NBTTagCompound> dynamic = new Dynamic<>(DynamicOpsNBT.a, blockEntityDataCopy);
			final Dynamic<?> updatedDynamic = DataConverterRegistry.a().update(DataConverterTypes.s, dynamic, version, dataVersion);
			
			// The converted data, including the "id" the converter returns with it, replaces the
			// "hologram" entry.
			compound.a("hologram", (NBTBase) updatedDynamic.getValue());
			
			return compound;
		}
		
		return compound;
	}
	
	/**
	 * Upgrades saved entity NBT to the current data version by running a copy, tagged with the
	 * Bukkit type's key as "id", through the converter with DataConverterTypes.B. The passed
	 * compound is not modified, and the returned value is the converter's output object.
	 */
	@Override
	public Object adaptEntityObject(final EntityType type, final Object value, final int version) {
		final int dataVersion = SharedConstants.b().d().c();
		final NBTTagCompound copy = ((NBTTagCompound) value).i();
		
		copy.a("id", type.getKey().toString());
		
		final Dynamic<NBTTagCompound> dynamic = new Dynamic<>(DynamicOpsNBT.a, copy);
		final Dynamic<?> updatedDynamic = DataConverterRegistry.a().update(DataConverterTypes.B, dynamic, version, dataVersion);
		
		return updatedDynamic.getValue();
	}
	
	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(final Location pos) {
		// Writes "type", an optional "hologram" entry holding block entity data without id and
		// coordinates, and a "state" entry mapping property names to value strings.
		// setBlockNbt and adaptObject read these same keys.
		final CompoundTag2 compound = new CompoundTag2();
		// Block coordinates are taken from the Location's integer block coordinates, so fractional
		// positions round down to the containing block.
		final World world = ((CraftWorld) pos.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
		
		// "type" is the registry key of the block at the position, taken from the block state's
		// b().
		compound.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(world.a_(blockPos).b()).toString())));
		
		{
			final TileEntity blockEntity = world.c_(blockPos);
			
			if(blockEntity != null) {
				final NBTTagCompound blockEntityCompound = blockEntity.b(IRegistryCustom.b);
				
				// Block entity data is only stored when f() on its compound is at least 5; smaller
				// compounds are left out of the snapshot.
				if(blockEntityCompound.f() >= 5) {
					final CompoundTag2 blockEntityData = (CompoundTag2) this.toDataTag(blockEntityCompound);
					// Id and coordinates are removed so a snapshot can be placed elsewhere;
					// setBlockNbt writes new coordinates and adaptObject adds an id when
					// upgrading.
					blockEntityData.removeEntry("id");
					blockEntityData.removeEntry("x");
					blockEntityData.removeEntry("y");
					blockEntityData.removeEntry("z");
					
					compound.getValue().add(new CompoundEntry("hologram", blockEntityData));
				}
			}
		}
		
		final CompoundTag2 stateCompound = new CompoundTag2();
		
		// Each property of the block state becomes one string entry: the property name from f()
		// mapped to the value's name from blockStateValueName.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> entry:world.a_(blockPos).G().entrySet()) {
			final IBlockState<?> state = entry.getKey();
			
			stateCompound.addEntry(new CompoundEntry(state.f(), new ItemIdTag(blockStateValueName(state, entry.getValue()))));
		}
		
		// Blocks without properties get no "state" entry at all, instead of an empty one.
		if(!stateCompound.getValue().isEmpty())
			compound.addEntry(new CompoundEntry("state", stateCompound));
		
		return !compound.getValue().isEmpty() ? compound : null;
	}
	
	/**
	 * Generic helper that ties the wildcard property and value together under one type T so
	 * state.b can be called. The unchecked cast holds because the value comes from the same
	 * state's property map entry as the property.
	 */
	private static <T extends Comparable<T>> String blockStateValueName(final IBlockState<T> state, final Comparable<?> value) {
		return state.b((T) value);
	}
	
	/**
	 * Places a snapshot in the layout getBlockNbt writes at the given position. It returns false
	 * only when "type" is missing or names an unknown block; from that point on it returns true,
	 * including when some state entries are skipped or no block entity is found.
	 */
	@Override
	public boolean setBlockNbt(final Location newPos, final Object value, final Function<String, Collection<String>> tagResolver) {
		final NBTTagCompound compound = (NBTTagCompound) value;
		final NBTTagCompound blockEntityData = (NBTTagCompound) compound.c("hologram");
		final NBTTagCompound stateCompound = (NBTTagCompound) compound.c("state");
		final NBTTagString typeTag = (NBTTagString) compound.c("type");
		final World world = ((CraftWorld) newPos.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(newPos.getBlockX(), newPos.getBlockY(), newPos.getBlockZ());
		
		// The type check comes after the world and position are resolved but before anything in
		// the world is changed, so a false result means nothing was placed.
		if(typeTag == null)
			return false;
		
		final Optional<Block> blockClassOpt = BuiltInRegistries.e.b(MinecraftKey.a(typeTag.u_()));
		if(!blockClassOpt.isPresent())
			return false;
		
		// Placement starts from the block's m() data, and each valid state entry then changes one
		// property of it.
		IBlockData blockData = blockClassOpt.get().m();
		
		if(stateCompound != null) {
			final BlockStateList container = blockClassOpt.get().l();
			
			for(final String stateName:stateCompound.e()) {
				final NBTBase tag = stateCompound.c(stateName);
				
				// Only string entries (NBT id 8) are used; entries of other types are skipped
				// without error.
				if(tag.b() != 8)
					continue;
				
				final IBlockState state = container.a(stateName);
				
				if(state == null)
					continue;
				
				final String stateValueName = tag.u_();
				// Unknown property names and value names that the property cannot parse are
				// skipped, so a partly matching snapshot still places the block with the remaining
				// properties.
				final Optional<?> stateValueOpt = state.b(stateValueName);
				
				if(stateValueOpt.isPresent()) {
					// set block data
					blockData = withBlockState(blockData, state, stateValueOpt.get());
				}
			}
		}
		
		// Block coordinates shifted right by 4 give chunk coordinates, which floor toward negative
		// infinity: x 37 gives 2, x -1 gives -1. The old data is read before the new data is set
		// so both can be passed to the second world.a call.
		final IBlockData oldBlockData = world.d(newPos.getBlockX() >> 4, newPos.getBlockZ() >> 4).a_(blockPos);
		
		// The second world.a call, with the old and the new data and 3, runs only when the first
		// call with flags 1024 + 16 + 2 returns true.
		if(world.a(blockPos, blockData, 1024 + 16 + 2))
			world.a(blockPos, oldBlockData, blockData, 3);
		
		// Block entity data is applied after the block is set, so the world already holds the
		// block entity created for the new block.
		if(blockEntityData != null) {
			final TileEntity blockEntity = world.c_(blockPos);
			
			if(blockEntity != null) {
				// set block entity data
				blockEntityData.a("x", newPos.getBlockX());
				blockEntityData.a("y", newPos.getBlockY());
				blockEntityData.a("z", newPos.getBlockZ());
				
				blockEntity.d(blockEntityData, IRegistryCustom.b);
			}
		}
		
		return true;
	}
	
	/**
	 * Same generic trick as blockStateValueName, for changing one property of block data. The
	 * caller passes a property from the block's own state list and a value that property parsed,
	 * which keeps the unchecked casts consistent.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData blockData, final Object key, final Object value) {
		return (blockData).b((IBlockState<T>) key, (T) value);
	}
	
	/**
	 * Creates an entity of the given Bukkit type, passes the NBT to g(...), and adds the entity
	 * through worldServer.e. Type lookup goes through getEntityTypes, which throws when the name
	 * is not registered.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object value) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final net.minecraft.world.entity.Entity entity = getEntityTypes(type.getName()).a(worldServer, EntitySpawnReason.f);
		
		// The NBT is passed to the entity before it is added to the world.
		entity.g((NBTTagCompound) value);
		worldServer.e(entity);
		
		return entity.getBukkitEntity();
	}
	
	/**
	 * Replaces every sit goal in the entity's goal set with the anonymous goal below, whose b()
	 * returns false. Entities that are not EntityTameableAnimal fail the cast before anything is
	 * changed.
	 */
	@Override
	public void disableSitting(final Entity entity) {
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit sitGoal = new PathfinderGoalSit(nmsEntity) {
			
			@Override
			public boolean b() {
				return false;
			}
		};
		
		// replace the sit goals with one that never starts, so that the entity doesn't sit down
		try {
			// Matching goals are removed through the iterator and their replacements are collected
			// separately, because adding to the set while iterating it would throw
			// ConcurrentModificationException.
			final Set<PathfinderGoalWrapped> goalWrapped = nmsEntity.bT.b();
			final Iterator<PathfinderGoalWrapped> iterator = goalWrapped.iterator();
			final List<PathfinderGoalWrapped> sitGoalWrapped = new ArrayList<>(2);
			
			while(iterator.hasNext()) {
				final PathfinderGoalWrapped wrapped = iterator.next();
				
				if(wrapped.k() instanceof PathfinderGoalSit) {
					iterator.remove();
					sitGoalWrapped.add(new PathfinderGoalWrapped(wrapped.i(), sitGoal));
				}
			}
			
			// Replacements keep each removed wrapper's i() value and share the one anonymous goal
			// instance.
			goalWrapped.addAll(sitGoalWrapped);
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first "textures" property of the player's profile as value and signature. A
	 * profile without properties or without a textures entry gives null.
	 */
	@Override
	public PlayerSkin getPlayerSkin(final Player player) {
		final GameProfile profile = ((CraftPlayer) player).getProfile();
		if(profile.getProperties().isEmpty())
			return null;
		
		final Collection<Property> textureProperty = profile.getProperties().get("textures");
		if(textureProperty.isEmpty())
			return null;
		
		// When several texture properties exist, only the first in iteration order is used.
		final Property textureProp = textureProperty.iterator().next();
		
		return new PlayerSkin(textureProp.value(), textureProp.signature());
	}
	
	/**
	 * Writes the player's data through gj().a into a fresh compound and returns only the converted
	 * "abilities" entry. A missing entry fails with NullPointerException on getValue.
	 */
	@Override
	public CompoundTag2 getPlayerAbilities(final Player player) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		
		handle.gj().a(compound);
		
		return (CompoundTag2) ((CompoundTag2) this.toDataTag(compound)).getEntry("abilities").getValue();
	}
	
	@Override
	public void setPlayerAbilities(final Player player, final CompoundTag2 compound) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbtTag = new NBTTagCompound();
		
		// The compound is wrapped under "abilities" before loading, mirroring the layout
		// getPlayerAbilities reads.
		nbtTag.a("abilities", this.toNbt(compound));
		
		// The wrapped compound is passed to gj().b, and handle.x() is then called on the player.
		handle.gj().b(nbtTag);
		
		handle.x();
	}
	
	@Override
	public String getDeathMessage(final Player player) {
		return ((CraftPlayer) player).getHandle().eQ().a().getString();
	}
	
	/**
	 * Round-trips through the legacy material system: the modern material is turned into its
	 * legacy form, combined with the data byte, and converted back, so a material and data pair
	 * yields the matching modern material.
	 */
	@Override
	public Material getMaterialByData(final Material material, final byte data) {
		final Material flatMaterial = CraftMagicNumbers.INSTANCE.toLegacy(material);
		final MaterialData matData = new MaterialData(flatMaterial, data);
		
		return CraftMagicNumbers.INSTANCE.fromLegacy(matData);
	}
	
	@Override
	public String getBlockDataName(final BlockData data) {
		return getBlockKey(((CraftBlockData) data).getState().b()).toString();
	}
	
	/**
	 * Writes the byte 127, which has its seven low bits set, under the reflected watcher key of
	 * the given human handle; any other object fails the EntityHuman cast.
	 */
	@Override
	public void enableSkinLayers(final Object handle) {
		((EntityHuman) handle).au().a(this.skinLayersWatcher, (byte) 127);
	}
	
	/**
	 * Builds a single equipment packet for the entity id that covers every slot in the map, so the
	 * returned array always has exactly one element. Each slot is mapped through its
	 * getInternalIdV17 id, and each item is copied with asNMSCopy.
	 */
	@Override
	public Object[] createEquipmentPackets(final int id, final Map<HologramEquipment.Slot, org.bukkit.inventory.ItemStack> slots) {
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(slots.size());
		
		// The pairs follow the map's iteration order; an empty map still gives one packet with an
		// empty list.
		for(final Map.Entry<HologramEquipment.Slot, org.bukkit.inventory.ItemStack> entry:slots.entrySet())
			list.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));
			
		return new Object[] {new PacketPlayOutEntityEquipment(id, list)};
	}
	
	/**
	 * Stores plugin data inside the item meta's persistent container under one compound named
	 * after the plugin, with one entry per key. A null value removes the key.
	 */
	@Override
	public void setMetaData(final ItemMeta meta, final String key, @Nullable final Tag<?> value) {
		try {
			// getRaw exposes the container's backing map, so changes made here end up in the meta
			// without a separate write.
			final Map<String, NBTBase> tags = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();
			
			// Removal path: with no plugin compound there is nothing to remove. After removing the
			// key, the plugin compound itself is dropped when its g() is true.
			if(value == null) {
				final NBTTagCompound compound = (NBTTagCompound) tags.get(getPluginName());
				if(compound == null)
					return;
				
				compound.r(key);
				
				if(compound.g())
					tags.remove(getPluginName());
			}else{
				// Write path: the plugin compound is created on first use, and the converted value
				// is stored under the key.
				final NBTTagCompound compound =
						(NBTTagCompound) tags.computeIfAbsent(getPluginName(), s -> new NBTTagCompound());
				
				compound.a(key, this.toNbt(value));
			}
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads one key from the plugin's compound in the meta's persistent data. A missing compound,
	 * a missing key or any exception all give null.
	 */
	@Override
	public Tag<?> getMetaData(final ItemMeta meta, final String key) {
		try {
			final NBTTagCompound compound = (NBTTagCompound) ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw().get(getPluginName());
			if(compound == null)
				return null;
			
			final NBTBase tag = compound.c(key);
			if(tag == null)
				return null;
			
			return this.toDataTag(tag);
		}catch(final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void playPickupAnimation(final Entity collector, final Entity collected, final int amount) {
		((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) collected).getHandle(), amount);
	}
	
	/**
	 * Reports whether a chunk section holds nothing. sectionY << 4 turns the section index into a
	 * block Y, e.g. 3 gives 48 and -4 gives -64, which worldServer.f maps back to a section index
	 * for the chunk.
	 */
	@Override
	public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionY) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		// Getting the chunk through worldServer.d may load it when it is not already loaded.
		final ChunkSection section = worldServer.d(chunkX, chunkZ).b(
				worldServer.f(sectionY << 4));
		
		return section == null || section.c();
	}
	
	/**
	 * Builds an item from a compound in the layout with "id", "Count" and an optional "tag" entry.
	 * It runs the item through fixItemDataVersion to the current data version and then parses it.
	 * Parsing that yields nothing gives ItemStack.j, and any exception is wrapped in
	 * RuntimeException.
	 */
	@Override
	public org.bukkit.inventory.ItemStack createItemFromNbt(final CompoundTag2 compound) {
		try {
			final NBTTagCompound itemNbt = (NBTTagCompound) this.toNbt(compound);
			
			// A missing "tag" entry is replaced by a fresh compound, so the data fixer always
			// receives a compound.
			final NBTTagCompound fixedItemNbt = this.fixItemDataVersion(
					itemNbt.e("tag") ? itemNbt.p("tag") : new NBTTagCompound(),
					itemNbt.l("id"),
					itemNbt.f("Count"));
			
			return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack
					.a(
							(HolderLookup.a) CraftRegistry.getMinecraftRegistry(),
							(NBTBase) fixedItemNbt)
					.orElse(net.minecraft.world.item.ItemStack.j));
		}catch(final Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Applies raw SNBT to a copy of the stack. The SNBT is upgraded with the stack's own item key
	 * and count, the stack's current saved NBT is merged into it, and the result is parsed. A null
	 * parse result returns the original stack; parse and other failures throw
	 * IllegalArgumentException.
	 */
	@Override
	public org.bukkit.inventory.ItemStack withItemData(final org.bukkit.inventory.ItemStack stack, final String rawNbt) {
		try {
			final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound itemNbt = MojangsonParser.a(rawNbt);
			
			if(itemNbt == null || nmsStack == null)
				return stack;
			
			// The item key comes from the item registry entry of the copy, and the count from L().
			NBTTagCompound nmsStackDataCompound = this.fixItemDataVersion(itemNbt, BuiltInRegistries.g.b(nmsStack.h()).a(), nmsStack.L());
			
			// The stack's current data is merged into the upgraded compound; mergeNbt writes the
			// stack's leaf values over those of the upgraded compound.
			this.mergeNbt((NBTTagCompound) nmsStack.a(CraftRegistry.getMinecraftRegistry()), nmsStackDataCompound);
			
			// If the merged compound does not parse into a stack, the unmodified copy is returned
			// as a Bukkit mirror.
			return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack
					.a(
							(HolderLookup.a) CraftRegistry.getMinecraftRegistry(),
							(NBTBase) nmsStackDataCompound)
					.orElse(nmsStack));
		}catch(final Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Merges target into add recursively, leaving the result in add. Nested compounds in target
	 * (id 10) are merged key by key: when add's compound under that key reports g(), target's
	 * compound is stored there whole, otherwise the merge recurses. Every other target value is
	 * written into add under its key, so on leaf conflicts target wins: target {Count:1} merged
	 * into add {Count:5} leaves add with Count 1.
	 */
	private void mergeNbt(final NBTTagCompound target, final NBTTagCompound add) {
		for(final String key:target.e()) {
			final NBTBase value = target.c(key);
			if(value.b() == 10) {
				final NBTTagCompound targetCompound = (NBTTagCompound) value;
				final NBTTagCompound addCompound = add.p(key);
				
				if(addCompound.g())
					add.a(key, targetCompound);
				else
					this.mergeNbt(targetCompound, addCompound);
			}else
				add.a(key, value);
		}
	}
	
	/**
	 * Builds a temporary holder from the nested fix class with the item key, the count and a map
	 * whose "tag" entry holds the extra data. It lets the reflected static fixer work on that
	 * holder and returns the compound from its getter. All reflective failures leave through
	 * rethrow.
	 */
	private NBTTagCompound fixItemDataVersion(final NBTTagCompound extraDataCompound, final String itemKey, final int count) {
		try {
			final Dynamic<NBTBase> extraDataTag = new Dynamic<NBTBase>(DynamicOpsNBT.a, extraDataCompound.i());
			// The holder takes its data as a Dynamic; emptyMap().set("tag", ...) builds a
			// one-entry map of the same Dynamic ops around the extra data.
			final Object temporaryItemStackData = this.itemStackConstructor.newInstance(itemKey, count, extraDataTag.emptyMap().set("tag", extraDataTag));
			
			// fix data versions by letting the DataFixerUpper upgrade it
			this.itemStackDataFixer.invoke(null, temporaryItemStackData, extraDataTag.emptyMap());
			
			// The result is read back from the same holder the fixer received, so the fixer's
			// changes appear in the getter's Dynamic.
			return (NBTTagCompound) ((Dynamic<?>) this.itemStackDataGetter.invoke(temporaryItemStackData)).getValue();
		}catch(final Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	/**
	 * Parses SNBT into the plugin's Tag tree. A null parser result gives an empty CompoundTag2,
	 * and syntax errors become InvalidParameterException carrying only the parser's message.
	 */
	@Override
	public Tag<?> parseSnbt(final String raw) {
		try {
			final NBTTagCompound tag = MojangsonParser.a(raw);
			
			return tag != null ? this.toDataTag(tag) : new CompoundTag2();
		}catch(final CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	/**
	 * Converts to NBT and uses its toString as SNBT text; a tag that toNbt cannot convert gives
	 * null.
	 */
	@Override
	public String toSnbt(final CompoundTag2 tag) {
		final NBTBase nbt = this.toNbt(tag);
		
		return nbt != null ? nbt.toString() : null;
	}
	
	/**
	 * Every packet sent by this class goes through this connection field of the player handle.
	 */
	private static PlayerConnection getConnection(final EntityPlayer player) {
		return player.f;
	}
	
	/**
	 * Shared by getBlockNbt and getBlockDataName so both produce block keys the same way.
	 */
	private static MinecraftKey getBlockKey(final Block block) {
		return BuiltInRegistries.e.b(block);
	}
	
	/**
	 * Looks up the entity type by name in the entity registry. Optional.get throws
	 * NoSuchElementException when the name is not registered, so callers fail fast on an unknown
	 * type.
	 */
	private static EntityTypes<?> getEntityTypes(final String name) {
		return (EntityTypes<?>) ((Holder.c<?>) BuiltInRegistries.f.c(MinecraftKey.a(name)).get()).a();
	}
	
	/**
	 * Estimates the player's current melee damage from the attack attribute, enchantment bonus and
	 * attack cooldown, returning 0 when neither part is positive.
	 */
	@Override
	public float getAttackDamage(final Player player) {
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		
		// The cooldown value scales both parts below. With base 7 and cooldown 0.5 the base part
		// is 7 × (0.2 + 0.25 × 0.8) = 2.8; at cooldown 1 it is the full 7.
		final float cooldownStrength = handle.H(0.5F);
		
		final float fDamage = (float) handle.h(GenericAttributes.c);
		float fMagicDamage = EnchantmentManager.a(handle.y(), handle.ea(), handle, handle.dX().p(), fDamage) - fDamage;
		
		// The enchantment bonus is the difference between EnchantmentManager's result and the base
		// damage, scaled linearly by cooldown rather than by its square.
		float f2 = fDamage * (0.2F + cooldownStrength * cooldownStrength * 0.8F);
		float enchantmentDamage = fMagicDamage * cooldownStrength;
		
		// A further amount from handle.ea().h().a(...) is added to the base part before the 1.5
		// multiplier check.
		if(f2 > 0.0F || enchantmentDamage > 0.0F) {
			f2 = f2 + handle.ea().h().a(handle, f2, handle.dX().p());
			
			// The 1.5 multiplier applies only when cooldown exceeds 0.9, Y is positive and every
			// listed check on the handle is false, including not having the MobEffects.o effect.
			if(cooldownStrength > 0.9F && handle.Y > 0f && !handle.aJ() && !handle.q_()
					&& !handle.bj() && !handle.b(MobEffects.o) && !handle.bZ() && !handle.cj())
				f2 *= 1.5F;
			
			// The enchantment part is added after the multiplier, so it is never multiplied by
			// 1.5.
			return f2 += enchantmentDamage;
		}
		
		return 0.0F;
	}
	
	/**
	 * Looks the id up in the given world only; ids from other worlds or of removed entities give
	 * null.
	 */
	@Override
	@Nullable
	public Entity getEntityById(final org.bukkit.World world, final int id) {
		final net.minecraft.world.entity.Entity handle = ((CraftWorld) world).getHandle().a(id);
		
		return handle != null ? handle.getBukkitEntity() : null;
	}
	
	/**
	 * Computes an item's attack damage from its attribute modifiers for attribute
	 * GenericAttributes.c and then lets EnchantmentManager adjust the total. Damage starts at 1.
	 */
	@Override
	public double getItemDamage(final org.bukkit.inventory.ItemStack stack) {
		final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		final MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
		
		// ItemAttributeModifiers.a is the fallback when the item has no modifiers component, so
		// the loop then adds nothing.
		final ItemAttributeModifiers modifiers = nmsStack.a(
				DataComponents.o,
				ItemAttributeModifiers.a);
		
		final WorldServer world = (WorldServer) server.L().iterator().next();
		// A throwaway player with a random UUID on the first world is created only to be passed to
		// the enchantment calculation; it is never added to the world.
		final EntityPlayer entity = new EntityPlayer(
				server,
				world,
				new GameProfile(UUID.randomUUID(), "ProbePlayer"),
				ClientInformation.a());
		
		// Modifiers are applied in list order, so the result depends on that order when operation
		// c is present.
		double damage = 1d;
		for(final ItemAttributeModifiers.b modifier:modifiers.b()) {
			if(modifier.a().a() != GenericAttributes.c.a())
				continue;
			
			final double d2 = modifier.b().c();
			
			// Operation a and operation b both add the amount; operation c multiplies the running
			// total by (1 + amount). Example: 1, then a with 6 gives 7, then c with 0.5 gives
			// 10.5.
			switch(modifier.b().d()) {
				case a:
					damage += d2;
					break;
					
				case b:
					damage += d2 * 1d;
					break;
					
				case c:
					damage += d2 * damage;
					break;
					
				default:
					break;
			}
		}
		
		// The final value comes from EnchantmentManager with the first world, the item copy, the
		// throwaway player and the summed damage cast to float.
		return EnchantmentManager.a(
				(WorldServer) MinecraftServer.getServer().L().iterator().next(),
				nmsStack,
				entity,
				entity.dX().a(entity),
				(float) damage);
	}
	
	/**
	 * Puts the command straight into the command map's knownCommands map read by reflection, so an
	 * existing command under the same name is replaced.
	 */
	@Override
	public void registerCommand(final String name, final Command command) {
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}
	
	/**
	 * Sends game-state change PacketPlayOutGameStateChange.m with value 1 when allowed and 0
	 * otherwise, to this player only.
	 */
	@Override
	public void setFlightAllowed(final Player player, final boolean allowed) {
		this.sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.m, allowed ? 1f : 0f));
	}
	
	/**
	 * Returns a new help map whose initializeGeneralTopics first runs the old map's version and
	 * then the callback. The old map must be a SimpleHelpMap, or the cast fails.
	 */
	@Override
	public HelpMap wrapHelpMap(final HelpMap old, final Runnable callback) {
		final SimpleHelpMap origin = (SimpleHelpMap) old;
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
			
			@Override
			public synchronized void initializeGeneralTopics() {
				// The original map runs first, so the callback sees the topics it has set up.
				origin.initializeGeneralTopics();
				
				// Errors from the callback are printed and swallowed, so they do not escape the
				// help-map setup.
				try {
					callback.run();
				}catch(final Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Replaces the server's help map by writing the reflected "helpMap" field; failures are
	 * printed and the old map stays.
	 */
	@Override
	public void setHelpMap(final HelpMap map) {
		try {
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the server entity for the type without adding it to the world, unlike spawnEntity,
	 * which also calls worldServer.e.
	 */
	@Override
	public Object createNmsEntity(final EntityType type, final org.bukkit.World world) {
		return getEntityTypes(type.getName()).a(((CraftWorld) world).getHandle(), EntitySpawnReason.f);
	}
	
	/**
	 * Reads the Bukkit objective's "objective" field and passes BlankFormat.a to its b(...).
	 * Objective classes without that field fail inside ReflectionUtil.
	 */
	@Override
	public void initObjective(final Objective objective) {
		((ScoreboardObjective) ReflectionUtil.getFieldValue(objective.getClass(), "objective", objective)).b(BlankFormat.a);
	}
	
	/**
	 * Broadcasts a sound given by key from the position to players in range. Range is 16 for
	 * volume up to 1 and 16 × volume above that: volume 0.5 gives 16, volume 2 gives 32.
	 */
	@Override
	public void playCustomSound(final Location position, final String sound, final float volume, final float pitch, final long seed) {
		final WorldServer world = ((CraftWorld) position.getWorld()).getHandle();
		final Packet<?> packet = createNamedSoundPacket(position, sound, volume, pitch, seed);
		final double range = volume > 1 ? 16f * volume : 16d;
		
		// A null first argument is passed with the position, range, the world's ah() key and the
		// packet.
		world.p().ag().a(
				null,
				position.getX(), position.getY(), position.getZ(), range, world.ah(),
				packet);
	}
	
	/**
	 * Sends the sound only to this player, with no range check.
	 */
	@Override
	public void playCustomSound(final Player player, final Location position, final String sound, final float volume, final float pitch, final long seed) {
		this.sendPacket(player, createNamedSoundPacket(position, sound, volume, pitch, seed));
	}
	
	@Override
	public void playSound(final Location position, final Sound sound, final float volume, final float pitch, final long seed) {
		final WorldServer world = ((CraftWorld) position.getWorld()).getHandle();
		final Packet<?> packet = createSoundPacket(position, sound, volume, pitch, seed);
		// Same range rule as playCustomSound: 16 × volume above 1, otherwise 16.
		final double range = volume > 1 ? 16f * volume : 16d;
		
		world.p().ag().a(
				null,
				position.getX(), position.getY(), position.getZ(), range, world.ah(),
				packet);
	}
	
	@Override
	public void playSound(final Player player, final Location position, final Sound sound, final float volume, final float pitch, final long seed) {
		this.sendPacket(player, createSoundPacket(position, sound, volume, pitch, seed));
	}
	
	/**
	 * Sound packets built here always use SoundCategory.a; a Bukkit Sound is turned into a server
	 * holder by CraftSound.
	 */
	private static Packet<?> createSoundPacket(final Location position, final Sound sound, final float volume, final float pitch, final long seed) {
		return new PacketPlayOutNamedSoundEffect(
				CraftSound.bukkitToMinecraftHolder(sound),
				SoundCategory.a,
				position.getX(),
				position.getY(),
				position.getZ(),
				volume,
				pitch,
				seed);
	}
	
	/**
	 * Builds the sound from a key string, so names not in the sound registry can also be played.
	 * Holder.a wraps the SoundEffect built from the key.
	 */
	private static Packet<?> createNamedSoundPacket(final Location position, final String sound, final float volume, final float pitch, final long seed) {
		return new PacketPlayOutNamedSoundEffect(
				Holder.a(SoundEffect.a(MinecraftKey.a(sound))),
				SoundCategory.a,
				position.getX(),
				position.getY(),
				position.getZ(),
				volume,
				pitch,
				seed);
	}
	
	/**
	 * Serializes a copy of the stack into the plugin's compound form. Null copies and stacks for
	 * which f() is true give null.
	 */
	@Override
	public CompoundTag2 itemToCompound(final ItemStack stack) {
		final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		if(nmsStack != null && !nmsStack.f())
			return (CompoundTag2) this.toDataTag(nmsStack.b(CraftRegistry.getMinecraftRegistry(), new NBTTagCompound()));
		
		return null;
	}
	
	/**
	 * Reverse of itemToCompound; the converted compound is parsed with the server registry and
	 * wrapped as a Bukkit mirror.
	 */
	@Override
	public ItemStack compoundToItem(final CompoundTag2 compound) {
		return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a(
				CraftRegistry.getMinecraftRegistry(),
				(NBTTagCompound) this.toNbt(compound)));
	}
	
	/**
	 * Applies item-argument text, for example text starting with '[', to a copy of the stack. The
	 * text is parsed after a fixed stone id only so the parser has an item; just the parsed b()
	 * part is applied, so the stack keeps its own item type. When f() is true on the copy, the
	 * original stack is returned unchanged.
	 */
	@Override
	public ItemStack applyItemTag(final ItemStack stack, final String rawData) {
		final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		if(nmsStack.f())
			return stack;
			
		final ArgumentParserItemStack parser = new ArgumentParserItemStack(CraftRegistry.getMinecraftRegistry());
		
		try {
			// Parse errors and failures while applying the components become
			// IllegalArgumentException.
			nmsStack.b(parser.a(new StringReader("minecraft:stone" + rawData)).b());
			
			return CraftItemStack.asCraftMirror(nmsStack);
		}catch(final Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Inverse of applyItemTag: renders the stack as item-argument text and keeps only the part
	 * from the first '[' on, which applyItemTag accepts again. Returns null when f() or a().e() is
	 * true on the copy.
	 */
	public String getItemTagText(final ItemStack stack) {
		final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		if(nmsStack.f() || nmsStack.a().e())
			return null;
		else {
			final String text = new ArgumentPredicateItemStack(Holder.a(nmsStack.h()), nmsStack.e())
					.a(CraftRegistry.getMinecraftRegistry());
			// Everything before the first '[' is dropped. For "x[1][2]" the result is "[1][2]". With
			// no '[' the method returns null.
			final int firstBracketIndex = text.indexOf('[');
			
			if(firstBracketIndex == -1)
				return null;
			else
				return text.substring(firstBracketIndex);
		}
	}
	
	/**
	 * Collects the keys of the reflected map inside the attribute's server handle and converts
	 * each MinecraftKey into a Bukkit NamespacedKey. The result is a new set on every call.
	 */
	@Override
	public Set<Object> getModifierTargets(final AttributeInstance instance) {
		final Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);
		
		return ((Map<MinecraftKey, ?>) ReflectionUtil.getField(this.attributeMapField, handle))
				.keySet()
				.stream()
				.map(CraftNamespacedKey::fromMinecraft)
				.collect(Collectors.toSet());
	}
	
	/**
	 * Public entry point that exposes toNbt to callers typed only against Object.
	 */
	@Override
	public Object toNbtValue(final Tag<?> value) {
		return this.toNbt(value);
	}
	
	/**
	 * Sneaky rethrow: the unchecked cast to T is erased, so any Throwable, checked ones included,
	 * is thrown without being declared or wrapped. Because the method never returns, callers write
	 * "throw rethrow(...)" to satisfy the compiler's flow analysis.
	 */
	@SuppressWarnings({"unchecked", "unused"})
	private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}
}
