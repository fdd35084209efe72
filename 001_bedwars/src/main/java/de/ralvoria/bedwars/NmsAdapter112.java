/*
 * Implements the plugin's version adapter against the v1_12_R1 server internals. Each method casts
 * Bukkit objects to their CraftBukkit classes, takes the server-side handle, and then calls server
 * methods directly or reads and writes fields looked up by name through reflection. Data crosses
 * between plugin and server mostly as NBT: fromNbt turns server tags into the plugin's Tag types
 * and toNbt does the reverse, and getEntityNbt, getBlockNbt, getItemNbt, createItemFromNbt, the
 * meta-data methods, the ability methods, parseSnbt and toSnbt all pass through these two. The
 * class keeps no fields of its own, and many reflection failures are printed and swallowed, so
 * callers see null, false or an unchanged object instead of an exception.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.v1_12_R1.AttributeInstance;
import net.minecraft.server.v1_12_R1.AttributeMapBase;
import net.minecraft.server.v1_12_R1.AttributeModifier;
import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.Blocks;
import net.minecraft.server.v1_12_R1.ChatMessage;
import net.minecraft.server.v1_12_R1.ChunkSection;
import net.minecraft.server.v1_12_R1.Container;
import net.minecraft.server.v1_12_R1.ContainerAnvil;
import net.minecraft.server.v1_12_R1.DamageSource;
import net.minecraft.server.v1_12_R1.DataWatcherObject;
import net.minecraft.server.v1_12_R1.DedicatedServer;
import net.minecraft.server.v1_12_R1.EnchantmentManager;
import net.minecraft.server.v1_12_R1.EntityFireball;
import net.minecraft.server.v1_12_R1.EntityHuman;
import net.minecraft.server.v1_12_R1.EntityInsentient;
import net.minecraft.server.v1_12_R1.EntityLiving;
import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.EntityTameableAnimal;
import net.minecraft.server.v1_12_R1.EntityTypes;
import net.minecraft.server.v1_12_R1.EnumGamemode;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.EnumMonsterType;
import net.minecraft.server.v1_12_R1.GenericAttributes;
import net.minecraft.server.v1_12_R1.MinecraftKey;
import net.minecraft.server.v1_12_R1.MinecraftServer;
import net.minecraft.server.v1_12_R1.MobEffects;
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
import net.minecraft.server.v1_12_R1.NextTickListEntry;
import net.minecraft.server.v1_12_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_12_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_12_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_12_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_12_R1.PathEntity;
import net.minecraft.server.v1_12_R1.PathfinderGoalSit;
import net.minecraft.server.v1_12_R1.PlayerChunk;
import net.minecraft.server.v1_12_R1.PlayerChunkMap;
import net.minecraft.server.v1_12_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_12_R1.SoundEffect;
import net.minecraft.server.v1_12_R1.TileEntity;
import net.minecraft.server.v1_12_R1.TileEntityEnderChest;
import net.minecraft.server.v1_12_R1.TileEntityLootable;
import net.minecraft.server.v1_12_R1.TileEntitySkull;
import net.minecraft.server.v1_12_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SkullType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_12_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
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

public class NmsAdapter112 extends MessagingVersionAdapter {

	/**
	 * Passes version straight to MessagingVersionAdapter; nothing else is stored here.
	 */
	public NmsAdapter112(final int version) {
		super(version);
	}

	/**
	 * The same fresh compound is passed to the handle's c, then gets var written as the int 1 for
	 * true or 0 for false, then is passed to f. Writing var between the two calls is what puts the
	 * flag into the compound f receives.
	 */
	public void setNbtFlag(Entity entity, String var, boolean val) {
		final net.minecraft.server.v1_12_R1.Entity handle = ((CraftEntity)entity).getHandle();

		NBTTagCompound tag = new NBTTagCompound();
        handle.c(tag);

        if (val)
            tag.setInt(var, 1);
        else
            tag.setInt(var, 0);

        handle.f(tag);
	}

	@Override
	public void respawnPlayer(Player player){
		((CraftPlayer)player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void setFollowRange(Entity entity, double d) {
		((EntityInsentient)((CraftEntity)entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(d);
	}

	@Override
	public void setMovementSpeed(Entity entity, double d) {
		((EntityInsentient)((CraftEntity)entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(d);
	}

	@Override
	public void navigateTo(Entity entity, Location l) {
		final EntityInsentient entityInstance = ((EntityInsentient)((CraftEntity)entity).getHandle());

		if(l != null){
			final PathEntity path = entityInstance.getNavigation().a(l.getX(), l.getY(), l.getZ());

			entityInstance.getNavigation().a(path, 1);
		}else
			entityInstance.getNavigation().a((PathEntity)null, 1);
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack item, EntityType type) {
		final SpawnEggMeta meta = (SpawnEggMeta)item.getItemMeta();
		meta.setSpawnedType(type);
		item.setItemMeta(meta);
		return item;
	}

	@Override
	public EntityType getSpawnEggType(ItemStack item) {
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound nmsTag = nmsItem.getTag();

		if(nmsTag != null){
			final NBTTagCompound entityTag = (NBTTagCompound) nmsTag.get("EntityTag");

			if(entityTag == null)
				return null;

			final String typeName = entityTag.getString("id");

			if(typeName != null)
				return findEntityType(typeName.replace("minecraft:", ""));
		}

		return null;
	}

	@Override
	public void sendWorldTimePacket(Player player, long time) {
		// The packet carries the player's current getPlayerTime as its first value and the given
		// time as its second, and it goes to this one player only; no world time is changed here.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Linear scan over EntityType constants comparing enum names without regard to case; null
	 * input or no match gives null.
	 */
	private EntityType findEntityType(String name){
		if(name == null)
			return null;

		for(EntityType t:EntityType.values())
			if(t.name().equalsIgnoreCase(name))
				return t;

		return null;
	}

	@Override
	public void sendGameStateChange(Player player, int type, float value) {
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(type, value));
	}

	
	/**
	 * Two packets go to every player: first the name-only packet from sendTeamRemoval with "i"
	 * set to 1, then the full packet with "i" set to 0. That order is kept.
	 */
	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team) {
		// The removal packet is sent before any reflection below runs, so it still reaches every
		// player even if building the full packet fails.
		sendTeamRemoval(players, team.getName());
		
		try {
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			
			// Fields are looked up by their one-letter names on every call and filled after the
			// no-argument constructor.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, team.getPrefix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, team.getSuffix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);
			
			// With no color, g keeps whatever the constructor left in it; otherwise it receives
			// the color's enum ordinal.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, team.getColor().ordinal());

			// One packet instance is built and the same object is sent to each player.
			for(Player player:players)
				((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}catch(Throwable e){ // IllegalArgumentException, IllegalAccessException
			e.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player player:players)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(Player player, int mode) {
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, mode));
	}

	@Override
	public void setGameModeForPlayers(Player player, List<Player> sendTo, int id) {
		final EntityPlayer e = ((CraftPlayer)player).getHandle();
        final PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new EntityPlayer[]{
                e
        });

        try {
            Field field;

            field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
            field.setAccessible(true);

            // The packet was built from a one-element array, so its list b holds exactly one
            // entry, which index 0 picks.
            Object list = ((List<?>) field.get(info)).get(0);

            field = list.getClass().getDeclaredField("c");
            field.setAccessible(true);
            field.set(list, EnumGamemode.getById(id));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        for (Player p : sendTo)
            ((CraftPlayer)p).getHandle().playerConnection.sendPacket(info);
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {

		final EntityPlayer p = ((CraftPlayer) player).getHandle();

		ContainerAnvil container = null;
		
		// test if the container has the canUse()-presence
		try {
			// Only one of the two subclasses can be created: if ContainerAnvil has
			// canUse(EntityHuman), that method is overridden to return true; otherwise
			// a(EntityHuman) is. Both variants override b with an empty body.
			if(ReflectionUtil.hasMethod(ContainerAnvil.class, "canUse", EntityHuman.class)){
				container = new ContainerAnvil(p.inventory, p.world, new BlockPosition(p), p){
					
					public boolean canUse(EntityHuman human){ return true; }
					
		            public void b(EntityHuman entityhuman) { }
				};
			}else{
				container = new ContainerAnvil(p.inventory, p.world, new BlockPosition(p), p){
					
					public boolean a(EntityHuman human){ return true; }
					
		            public void b(EntityHuman entityhuman) { }
				};
			}
		}catch(SecurityException e){
			e.printStackTrace();
		}

		final Inventory inv = container.getBukkitView().getTopInventory();
		final int counter = p.nextContainerCounter();

		inv.setItem(0, createAnvilInputItem(gui)); // add the paper item

		// The window title is a ChatMessage keyed by the anvil block's a() plus ".name", with no
		// arguments.
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(counter, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));
		p.playerConnection.sendPacket(packet);

		// The container is set as active, given the packet's id and then gets the player as slot
		// listener, all after the open packet has been sent.
		p.activeContainer = container;
		p.activeContainer.windowId = counter;
		p.activeContainer.addSlotListener(p);

		return inv;
	}
	
	@Override
	public String getServerProperty(String key){
		return ((DedicatedServer)MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location pos) {
		if(!(entity instanceof CraftPlayer)){
			
			final net.minecraft.server.v1_12_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
			
			if(!pos.getWorld().equals(entity.getWorld())){
				nmsEntity.teleportTo(pos, false);
			}else{
				nmsEntity
                .setLocation(pos.getX(), pos.getY(), pos.getZ(), pos.getYaw(), pos.getPitch());
				nmsEntity.setHeadRotation(pos.getYaw());
				nmsEntity.world.entityJoinedWorld(nmsEntity, false);
			}

			return;
		}
		
	    final EntityPlayer player = ((CraftPlayer) entity).getHandle();
	    
	    if(entity.getWorld().equals(pos.getWorld()))
	      player.playerConnection.teleport(pos);
	    else{
	      final CraftServer craftServer = (CraftServer)Bukkit.getServer();
	      final WorldServer worldTo = ((CraftWorld)pos.getWorld()).getHandle();
	      craftServer.getHandle().moveToWorld(player, worldTo.dimension, true, pos, true);
	    }
	}

	@Override
	public void sendPacket(Player player, Object packet) {
		((CraftPlayer)player).getHandle().playerConnection.sendPacket((net.minecraft.server.v1_12_R1.Packet<?>)packet);
	}

	@Override
	public void setSkullTexture(Skull skull, String value, UUID id) {
		final CraftSkull cSkull = (CraftSkull)skull;
		final GameProfile profile = new GameProfile(id, null);

	    profile.getProperties().put("textures", new Property("textures", value, null));

	    cSkull.setSkullType(SkullType.PLAYER);
	    ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), cSkull, profile);
	}
	
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
	      final Block block = skull.getBlock();
	      final CraftWorld world = (CraftWorld)block.getWorld();
	      final TileEntitySkull rawSkull = (TileEntitySkull) world.getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
	      final GameProfile profile = rawSkull.getGameProfile();

	      if(profile == null)
	    	  return null;

	      // The property map's get on an absent key gives an empty collection, so the isEmpty
	      // check also covers a profile without textures.
	      final Collection<Property> textures = profile.getProperties().get("textures");
	      
	      if(!textures.isEmpty()){
	    	  return textures.iterator().next().getValue();
	      }

	    return null;
	}

	@Override
	public void setSkullMetaTexture(SkullMeta meta, String value, UUID id){
		final GameProfile profile = new GameProfile(id, null);
		profile.getProperties().put("textures", new Property("textures", value));
		
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(meta, profile);
		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			final GameProfile profile = (GameProfile)profileField.get(meta);

			if(profile == null)
				return null;

			final Collection<Property> textures = profile.getProperties().get("textures");
		      
		    if(!textures.isEmpty())
		    	return textures.iterator().next().getValue();
			
		}catch(NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity entity) {
		final NBTTagCompound tag = new NBTTagCompound();

		((CraftEntity)entity).getHandle().save(tag);

		return (CompoundTag2)fromNbt(tag);
	}

	/**
	 * Dispatches on the server tag's type id and handles ids 1 through 11; any other id returns
	 * null. Scalars are read through the accessor used in each case and wrapped in the matching
	 * plugin tag. Lists and compounds recurse.
	 */
	private Tag<?> fromNbt(NBTBase tag) {
		switch (tag.getTypeId()) {
			case 1:
				return new ByteTag2(((NBTTagByte) tag).g());
			case 2:
				return new NBTShortValue(((NBTTagShort) tag).f());
			case 3:
				return new IntTag2(((NBTTagInt) tag).e());
			case 4:
				return new LongTagValue(((NBTTagLong) tag).d());
			case 5: {
				return new FloatTag2(((NBTTagFloat) tag).i());
			}
			case 6:
				return new DoubleTag2(((NBTTagDouble) tag).asDouble());
			case 7:
				return new ByteArrayTag2(((NBTTagByteArray) tag).c());
			case 8:
				return new ItemIdTag(((NBTTagString) tag).c_());
			case 9:
				NBTTagList list = (NBTTagList) tag;
				// Pre-sized to the source size, but children that convert to null are skipped, so
				// the result can be shorter. For example, a three-element list with one
				// unsupported element yields two entries.
				ListTag listTag = new ListTag(new ArrayList<>(list.size()));

				for(int i=0; i<list.size(); i++){
					Tag value = fromNbt(list.i(i));

					if(value != null)
						listTag.getValue().add(value);
				}

				return listTag;
			case 10:
				NBTTagCompound comp = (NBTTagCompound) tag;
				// Entries are added in the order comp.c() iterates its keys; keys whose value
				// converts to null are dropped.
				CompoundTag2 compTag = new CompoundTag2(new ArrayList<>(comp.c().size()));

				for(String key:comp.c()){
					Tag tagVal = fromNbt(comp.get(key));

					if(tagVal != null)
						compTag.getValue().add(new CompoundEntry(key, tagVal));
				}

				return compTag;
			case 11: {
				return new IntArrayTag2(((NBTTagIntArray) tag).d());
			}
			default:
				return null;
		}
	}

	/**
	 * Reverse of fromNbt, keyed on the plugin tag's type. Types without a case return null, and
	 * list and compound parents silently drop such children. BOOLEAN becomes a byte of 1 or 0, so
	 * true converted back by fromNbt comes out as a ByteTag2 holding 1 rather than a BooleanTag.
	 */
	public NBTBase toNbt(Tag<?> tag) {
		switch (tag.getType()) {
			case COLLECTION:
				final ListTag listTag = (ListTag) tag;
				final NBTTagList list = new NBTTagList();

				for (Tag value : listTag.getValue()) {
					final NBTBase base = toNbt(value);

					if (base != null)
						list.add(base);
				}

				return list;

			case COLLECTION_FLAGS:
				final CompoundTag2 compTag = (CompoundTag2) tag;
				final NBTTagCompound comp = new NBTTagCompound();

				for (CompoundEntry entry : compTag.getValue()) {
					final NBTBase base = toNbt(entry.getValue());

					// Entries are set in list order, so if two entries share a key the later one
					// replaces the earlier.
					if (base != null)
						comp.set(entry.getKey(), base);
				}

				return comp;

			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) tag).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) tag).getValue());
			case LONG:
				return new NBTTagLong(((LongTagValue) tag).getValue());
			case INTEGER:
				return new NBTTagInt(((IntTag2) tag).getValue());
			case BOOLEAN:
				return new NBTTagByte((byte) (((BooleanTag) tag).getValue() ? 1 : 0));
			case SHORT:
				return new NBTTagShort(((NBTShortValue) tag).getValue());
			case BYTE:
				return new NBTTagByte(((ByteTag2) tag).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleTag2) tag).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatTag2) tag).getValue());

			case STRING:
				return new NBTTagString(((ItemIdTag) tag).getValue());
			default:
				return null;
		}
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		final CraftWorld world = (CraftWorld)loc.getWorld();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		final TileEntity tile = world.getHandle().getTileEntity(blockPos);
		
		if(tile == null)
			return null;

		final NBTTagCompound tag = new NBTTagCompound();
		tile.save(tag);
		
		return (CompoundTag2)fromNbt(tag);
	}

	@Override
	public boolean setBlockNbt(Location loc, Object nbt, Function<String, Collection<String>> blockStateInsertion){
		final CraftWorld world = (CraftWorld)loc.getWorld();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		final TileEntity tile = world.getHandle().getTileEntity(blockPos);
		
		if(tile != null){
			try{
				TileEntity.class.getMethod("load", NBTTagCompound.class);
				tile.load((NBTTagCompound)nbt);
			}catch(NoSuchMethodException e){
				try{
					tile.getClass().getMethod("a", NBTTagCompound.class).invoke(tile, nbt);
				}catch(Exception e1){
					e1.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return true;
	}

	@Override
	public Entity spawnEntity(World world, EntityType type, Object nbt){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_12_R1.Entity nmsEntity = EntityTypes.a(new MinecraftKey(type.getName()), worldServer);
		nmsEntity.f((NBTTagCompound) nbt);

        worldServer.addEntity(nmsEntity);

        return nmsEntity.getBukkitEntity();
	}

	@Override
	public void disableSitting(org.bukkit.entity.Entity e){
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal)((CraftEntity) e).getHandle();
		final PathfinderGoalSit goalSit = new PathfinderGoalSit(nmsEntity) {
            public boolean a(){ return false; }
        };

        try{
            final Field f = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
            final PathfinderGoalSit originalGoal = (PathfinderGoalSit) f.get(nmsEntity);

            nmsEntity.goalSelector.a(originalGoal);
            nmsEntity.goalSelector.a(2, goalSit);
            f.set(nmsEntity, goalSit);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player player){
		final GameProfile profile = ((CraftPlayer)player).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		if(textures.isEmpty())
			return null;

		final Property prop = textures.iterator().next();

		return new PlayerSkin(prop.getValue(), prop.getSignature());
	}

	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(World world, int x, int z){
		try{
			final PlayerChunkMap manager = ((CraftWorld)world).getHandle().getPlayerChunkMap();

			if(manager == null)
				return null;

			final PlayerChunk chunk = manager.getChunk(x, z);

			if(chunk == null)
				return null;

			final List<EntityPlayer> instances = chunk.c;
			final List<Player> players = new ArrayList<>(instances.size());

			// Iterates over a copy of chunk.c, so the loop never walks the live list itself.
			for(EntityPlayer cPlayer:new ArrayList<>(instances))
				players.add(cPlayer.getBukkitEntity());

			return players;
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player player) {
		final Collection<AttributeInstance> a = ((CraftPlayer)player).getHandle().getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<AttributeData>(a.size());
		
		for(AttributeInstance o:a){
			String name = o.getAttribute().getName();
			double baseValue = o.b();
			Collection<AttributeModifier> modifiers = o.c();
			List<AttributeData.Modifier2> modifierList = new ArrayList<AttributeData.Modifier2>(modifiers.size());
			
			for(AttributeModifier mod:modifiers){
				UUID uid = mod.a();
				String modName = mod.b();
				double amount = mod.d();
				int operation = mod.c();
				
				modifierList.add(new AttributeData.Modifier2.UuidModifier(uid, modName, amount, AttributeData.Modifier2.Operation.values()[operation]));
			}
			
			list.add(new AttributeData(name, baseValue, modifierList));
		}
		
		return list;
	}
	
	@Override
	public void applyAttributeSnapshots(Player player, List<AttributeData> list) {
		final AttributeMapBase attributes = ((CraftPlayer)player).getHandle().getAttributeMap();
		
		for(AttributeData entry:list){
			final AttributeInstance a = attributes.a(entry.getName());
			
			if(a == null)
				continue;
			
			a.setValue(entry.getBaseValue()); // set the standard base value
			
			for(AttributeModifier m:a.c()) // remove the existing modifiers
				a.c(m);
			
			entry.modifiersOfType(AttributeData.Modifier2.UuidModifier.class).forEachRemaining(e -> {
				a.b(new AttributeModifier(e.getId(), e.getName(), e.getAmount(), e.getOperation().ordinal()));
			});
		}
	}
	
	@Override
	public CompoundTag2 getItemNbt(ItemStack item){
		net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = new NBTTagCompound();
		
		return nmsStack != null ? (CompoundTag2)fromNbt(nmsStack.save(tag)) : null;
	}
	
	@Override
	public ItemStack createItemFromNbt(CompoundTag2 rawData){
		return CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_12_R1.ItemStack((NBTTagCompound)toNbt(rawData)));
	}
	
	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final net.minecraft.server.v1_12_R1.EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();
		
		// Abilities are saved under the "abilities" key. This returns only that inner compound,
		// and setPlayerAbilities wraps it under the same key again.
		nmsPlayer.abilities.a(tag);
		
		return (CompoundTag2)((CompoundTag2) fromNbt(tag)).getEntry("abilities").getValue();
	}
	
	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 rawData){
		final net.minecraft.server.v1_12_R1.EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final NBTTagCompound h = new NBTTagCompound();
		h.set("abilities", toNbt(rawData));
		
		// updateAbilities runs after b, so it acts on the values just loaded.
		nmsPlayer.abilities.b(h);
		nmsPlayer.updateAbilities();
	}
	
	@Override
	public String getDeathMessage(Player player){
		return ((CraftPlayer)player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void simulateChestOpening(World world, int x, int y, int z) {
		final WorldServer worldServer = ((CraftWorld)world).getHandle();
    	final TileEntity tile = worldServer.getTileEntity(new BlockPosition(x, y, z));
    	
    	if(tile == null)
    		return;
    	
    	if(tile instanceof TileEntityEnderChest)
    		((TileEntityEnderChest)tile).a();
    	else if(tile instanceof TileEntityLootable)
    		((TileEntityLootable)tile).startOpen(getChestViewer(tile.getWorld()));
	}
	
	@Override
	public void simulateChestClosing(World world, int x, int y, int z) {
		final WorldServer worldServer = ((CraftWorld)world).getHandle();
    	final TileEntity tile = worldServer.getTileEntity(new BlockPosition(x, y, z));
    	
    	if(tile == null)
    		return;
    	
    	if(tile instanceof TileEntityEnderChest)
    		((TileEntityEnderChest)tile).f();
    	else if(tile instanceof TileEntityLootable)
    		((TileEntityLootable)tile).closeContainer(getChestViewer(tile.getWorld()));
	}
	
	/**
	 * Returns the first online player who is not in spectator mode, in any world, since the world
	 * argument is only used for the fallback human.
	 */
	private EntityHuman getChestViewer(net.minecraft.server.v1_12_R1.World world){
        for(Player p:Bukkit.getOnlinePlayers()){
        	if(p.getGameMode() != GameMode.SPECTATOR)
        		return ((CraftPlayer)p).getHandle();
        }

        // no suitable online player: use a dummy viewer
        return new EntityHuman(world, new GameProfile(UUID.randomUUID(),"asd")){
        	public boolean isSpectator(){ return false; }

        	public boolean z(){ return false; }
        };
    }

	@Override
	public void enableSkinLayers(Object entity) {
		try{
			DataWatcherObject<Byte> dataWatcherObject = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "br").get(null);
			
			((EntityHuman)entity).getDataWatcher().set(dataWatcherObject, (byte)127);
		}catch(IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setMetaData(ItemMeta meta, String key, Tag<?> value){
		try{
			final Map<String, NBTBase> tagMap = getMetaNbtMap(meta);

			if(value == null){
				tagMap.computeIfPresent(getPluginName(), (k, v) -> {
					final NBTTagCompound tag = (NBTTagCompound)v;

					tag.remove(key);
					return tag.isEmpty() ? null : tag;
				});

			}else{
				NBTTagCompound tag = (NBTTagCompound) tagMap.get(getPluginName());

				// When there is no plugin compound yet, the map is copied into a new HashMap and
				// that copy replaces the meta's field. The new compound is put into the copy,
				// which is now the meta's own map, so the set below lands in the meta.
				if(tag == null){
					final Map<String, NBTBase> newMap = new HashMap<>(tagMap);

					PacketClassRegistry.unhandledTagsField.set(meta, newMap);
					newMap.put(getPluginName(), (tag = new NBTTagCompound()));
				}

				tag.set(key, toNbt(value));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key){
		try{
			final Map<String, NBTBase> tagMap = getMetaNbtMap(meta);
			final NBTTagCompound tag = (NBTTagCompound) tagMap.get(getPluginName());

			if(tag == null)
				return null;

			final NBTBase raw = tag.get(key);

			if(raw == null)
				return null;

			return fromNbt(raw);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Any failure reading the field is rethrown through sneakyThrow, and both callers catch it as
	 * an Exception.
	 */
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta){
		try {
			return (Map<String, NBTBase>)PacketClassRegistry.unhandledTagsField.get(meta);
		}catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount) {
		((EntityLiving)((CraftEntity)collector).getHandle()).receive(((CraftEntity)item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(World world, int chunkX, int chunkZ, int y) {
		final ChunkSection section = ((CraftWorld)world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[y];

		if(section == null)
			return true;

		try{
			final Field f = ChunkSection.class.getDeclaredField("nonEmptyBlockCount");
			f.setAccessible(true);
			int count = f.getInt(section);

			return count == 0;
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public Tag<?> parseSnbt(String rawData) {
		try{
			final NBTBase tag = MojangsonParser.parse(rawData);

			return tag != null ? fromNbt(tag) : new CompoundTag2();
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(ItemStack item, String rawData) {
		try{
			final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound dataTag = MojangsonParser.parse(rawData);

			if(dataTag == null || nmsItem == null)
				return item;

			if (nmsItem.getTag() != null)
				nmsItem.getTag().a(dataTag);
			else
				nmsItem.setTag(dataTag);

			return CraftItemStack.asCraftMirror(nmsItem);
		}catch(MojangsonParseException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(ItemStack item) {
		final net.minecraft.server.v1_12_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		return nmsItem != null && nmsItem.getTag() != null ? nmsItem.getTag().toString() : null;
	}

	@Override
	public String toSnbt(CompoundTag2 compound) {
		final NBTBase nbt = toNbt(compound);

		return nbt != null ? nbt.toString() : null;
	}

	@Override
	public void setFireballDirection(Entity entity, Vector direction, double speed) {
		final EntityFireball fireball = ((CraftFireball)entity).getHandle();

		double dx = direction.getX();
		double dy = direction.getY();
		double dz = direction.getZ();
		double speed_ = Math.sqrt(dx * dx + dy * dy + dz * dz);

		if(speed_ == 0){
			throw new IllegalArgumentException("direction is zero");
		}else{
			fireball.dirX = (dx / speed_) * 0.1;
			fireball.dirY = (dy / speed_) * 0.1;
			fireball.dirZ = (dz / speed_) * 0.1;
			fireball.motX = fireball.dirX * speed;
			fireball.motY = fireball.dirY * speed;
			fireball.motZ = fireball.dirZ * speed;
			fireball.velocityChanged = true;
		}
	}

	@Override
	public void setMotd(String motd) {
		MinecraftServer.getServer().setMotd(motd);
	}

	@Override
	public float getAttackDamage(Player player){
		final net.minecraft.server.v1_12_R1.EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();

		final float h = nmsPlayer.n(0.5f);
		float i = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float j =  EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		i *= 0.2f + h * h * 0.8f;
		j *= h;

		if(i <= 0f && j <= 0f){
			return 0f;
		}else{
			// When h is above 0.9 and the player is falling, off the ground, not in water, not
			// blind, not riding, not m_() and not sprinting, i is multiplied by 1.5. For example,
			// h 1 with i 4 and j 1 gives 6 + 1 = 7.
			final boolean flag = h > 0.9f;
			boolean flag1 = flag && (nmsPlayer.fallDistance > 0f && !nmsPlayer.onGround && !nmsPlayer.m_() && !nmsPlayer.isInWater() && !nmsPlayer.hasEffect(MobEffects.BLINDNESS) &&  !nmsPlayer.isPassenger());

			if(flag1 && !nmsPlayer.isSprinting())
				i *= 1.5f;

			i = i + j;

			return i;
		}
	}
	
	@Override
	@Nullable
	public Entity getEntityById(World world, int id) {
  		final net.minecraft.server.v1_12_R1.Entity entity = ((CraftWorld)world).getHandle().getEntity(id);
  		
  		return entity != null ? entity.getBukkitEntity() : null;
	}

	@Override
	public Object[] createEquipmentPackets(final int entityID, Map<HologramEquipment.Slot, ItemStack> equipment) {
  		final Object[] args = new Object[equipment.size()];
  		int index = 0;
  		
  		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipment.entrySet()){
			final EnumItemSlot enumSlot = EnumItemSlot.valueOf(entry.getKey().getInternalIdV9());
			final net.minecraft.server.v1_12_R1.ItemStack itemStack = CraftItemStack.asNMSCopy(entry.getValue());
			
  			args[index++] = new PacketPlayOutEntityEquipment(entityID, enumSlot, itemStack);
  		}
  		
  		return args;
	}
	
	@Override
	public double getItemDamage(ItemStack stack){
		final net.minecraft.server.v1_12_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
		
		// Main-hand ATTACK_DAMAGE modifiers are applied by operation on top of a base of 1. First
		// op 0 adds, then op 1 adds damage × amount, then op 2 multiplies by 1 + amount,
		// where damage is the total after op 0. For example +6, then 0.5, then 0.1 gives 7, then
		// 10.5, then 11.55 before ATTACK_DAMAGE.a.
		final Collection<AttributeModifier> c = nmsStack.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		double damage = 1, totalDamage;

		// With no ATTACK_DAMAGE modifiers, damage stays at 1 and ATTACK_DAMAGE.a is never applied.
		if(!c.isEmpty()){
			totalDamage = 1.0D;

			for (AttributeModifier am : c)
				if (am.c() == 0)
					totalDamage += am.d();

			damage = totalDamage;

			for (AttributeModifier am : c)
				if (am.c() == 1)
					totalDamage += damage * am.d();

			for (AttributeModifier am : c)
				if (am.c() == 2)
					totalDamage *= 1.0D + am.d();

			damage = GenericAttributes.ATTACK_DAMAGE.a(totalDamage);
		}
		
		// The enchantment bonus is added after ATTACK_DAMAGE.a, so it is not passed through a, and
		// it is also added when there are no modifiers.
		damage += EnchantmentManager.a(nmsStack, EnumMonsterType.UNDEFINED);
		
		return damage;
	}

	@Override
	public void registerCommand(String id, Command command) {
		final SimpleCommandMap map = ((CraftServer)Bukkit.getServer()).getCommandMap();
		final Map<String, Command> commands = (Map<String, Command>)ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map);
		
		commands.put(id, command);
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap originalMap, Runnable callback) {
		final SimpleHelpMap map = (SimpleHelpMap) originalMap;
		
		return new SimpleHelpMap(((CraftServer)Bukkit.getServer())){
			@Override
			public synchronized void initializeGeneralTopics(){
				map.initializeGeneralTopics();

				try{
					callback.run();
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap newMap){
		try{
			ReflectionUtil.findField(CraftServer.class, "helpMap")
				.set(Bukkit.getServer(), newMap);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, World world) {
		return EntityTypes.a(new MinecraftKey(type.getName()), ((CraftWorld) world).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSoundName(org.bukkit.entity.Entity bukkitEntity) {
		final EntityLiving entity = (EntityLiving) ((CraftEntity)bukkitEntity).getHandle();

		try{
			final Method m = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "d", DamageSource.class);
			final SoundEffect soundEffect = (SoundEffect) m.invoke(entity, DamageSource.GENERIC);

			if(soundEffect == null)
				return null;

			return SoundEffect.a.b(soundEffect).toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	@Nullable
	public String getDeathSoundName(org.bukkit.entity.Entity bukkitEntity) {
		final EntityLiving entity = (EntityLiving) ((CraftEntity)bukkitEntity).getHandle();

		try{
			final Method m = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "cf");
			final SoundEffect soundEffect = (SoundEffect) m.invoke(entity);

			if(soundEffect == null)
				return null;

			return SoundEffect.a.b(soundEffect).toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean removeScheduledTick(World world, int x, int y, int z){
		final WorldServer worldServer = ((CraftWorld)world).getHandle();

		try{
			final Iterable<NextTickListEntry> list = (Iterable<NextTickListEntry>)ReflectionUtil.findField(WorldServer.class, "nextTickList").get(worldServer);

			for(Iterator<NextTickListEntry> iterator = list.iterator(); iterator.hasNext();){
				final NextTickListEntry nextTick = iterator.next();

				if(nextTick.a.getX() == x && nextTick.a.getY() == y && nextTick.a.getZ() == z){
					iterator.remove();
					((Collection<NextTickListEntry>)ReflectionUtil.findField(WorldServer.class, "nextTickListHash").get(worldServer)).remove(nextTick);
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
		final Container inv = ((CraftPlayer)player).getHandle().activeContainer;

		if(inv == null)
			return;

		try{
			final Field f = ReflectionUtil.findField(Container.class, "tickCount");

			f.set(inv, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object toNbtValue(Tag<?> nbt) {
		return toNbt(nbt);
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so thrown leaves as it is; the declared
		// RuntimeException return lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
