/*
 * Carries out the plugin's server-specific operations. Most overrides cast Bukkit objects to their
 * CraftBukkit classes to reach the server's internal handles. They then call internal methods,
 * build packets and send them to each target player's connection, or read and write non-public
 * fields through ReflectionUtil or plain java.lang.reflect. Most NBT-facing methods (entity,
 * block, item, item meta, player abilities, SNBT) pass data through one pair of recursive
 * converters: toNBTValue turns the server's NBT classes into the plugin's Tag types, toNBT goes
 * back, and nbtBaseToString writes text. The class keeps no fields of its own; the only shared
 * state is the server objects it touches. Many reflective paths catch their exception, print it
 * and then return null, false or nothing, so callers see a failure only as a missing result.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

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
import net.minecraft.server.v1_8_R3.Container;
import net.minecraft.server.v1_8_R3.ContainerAnvil;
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
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftArrow;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Most overrides assume the Bukkit objects they receive are CraftBukkit implementations; where the
 * cast comes before any try block, a wrong type escapes as ClassCastException.
 */
public class NmsVersionAdapter extends VersionAdapterBase {
    /**
     * The version number is only handed to VersionAdapterBase; nothing in this class reads it.
     */
    public NmsVersionAdapter(final int version) {
        super(version);
    }

    /**
     * Builds the PERFORM_RESPAWN client command packet and hands it to the player's own connection
     * through its a method instead of sending it out, so nothing travels over the network for
     * this.
     */
    @Override
    public void respawnPlayer(final Player player) {
        ((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    /**
     * The handle is cast to EntityInsentient, so only mob-type entities work here and in
     * setMovementSpeed; other entities throw ClassCastException. The number goes straight to
     * setValue on the attribute instance.
     */
    @Override
    public void setFollowRange(final Entity entity, final double range) {
        ((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
    }

    @Override
    public void setMovementSpeed(final Entity entity, final double speed) {
        ((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed);
    }

    @Override
    public void navigateTo(final Entity entity, final Location loc) {
        final EntityInsentient ei = (EntityInsentient)((CraftEntity) entity).getHandle();

        // A null location is not an error: a null path goes to the navigation's a method with
        // speed 1.0, in place of a computed one.
        if(loc == null) {
            ei.getNavigation().a((PathEntity)null, 1.0D);
            return;
        }

        // The path is computed to the location's exact double coordinates and then handed over
        // with the same speed of 1.0.
        final PathEntity path = ei.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
        ei.getNavigation().a(path, 1.0D);
    }

    /**
     * Stores the entity type's numeric id in the item's durability, which getSpawnEggType reads
     * back; the same stack is changed and returned, not a copy. Example: an id of 50 makes
     * durability 50, and getSpawnEggType then returns EntityType.fromId(50).
     */
    @Override
    public ItemStack setSpawnEggType(ItemStack is, EntityType et) {
        @SuppressWarnings("deprecation")
        short id = et.getTypeId();
        is.setDurability(id);
        return is;
    }

    /**
     * Returns whatever EntityType.fromId gives for the durability, which is null when no type has
     * that id.
     */
    @Override
    public EntityType getSpawnEggType(ItemStack is) {
        return EntityType.fromId(is.getDurability());
    }

    @Override
    public void sendWorldTimePacket(Player p, long time) {
        // The player's own time, p.getPlayerTime(), goes into the first time argument and the
        // given time into the second, with false as the flag; only this one player receives the
        // packet.
        PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);
        ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Sends a raw game state change with the given id and value to this one player; no server-side
     * state is changed here.
     */
    @Override
    public void sendGameStateChange(Player p, int stateId, float value) {
        ((CraftPlayer)p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(stateId, value));
    }
    
    @Override
    public void sendTeam(Collection<Player> players, ScoreboardTeam2 scoreboardTeam) {
    	// A removal packet for the same team name goes out first, so the packet built below, whose
    	// field h is set to 0, reaches clients that may already hold a team of that name.
    	this.sendTeamRemoval(players, scoreboardTeam.getName());

    	try {
	    	PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			// Fields are written by their single-letter names: a gets the name, c the prefix, d
			// the suffix, e the name tag visibility, g the entries and h the mode 0.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, scoreboardTeam.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, scoreboardTeam.getPrefix());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, scoreboardTeam.getSuffix());
			// The visibility is looked up by position: getNameTagVisibility().getId() indexes
			// EnumNameTagVisibility.values() and the e field of that constant is stored, so the
			// plugin's ids must follow that enum's declaration order; an id past the end throws
			// and is caught below.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[scoreboardTeam.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, scoreboardTeam.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, 0);

			// Field f is written only when a color is set, and then gets the color's ordinal;
			// otherwise it keeps what the new packet was created with.
			if(scoreboardTeam.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, scoreboardTeam.getColor().ordinal());

	        // The same packet object goes to every player. Sending sits inside the try, so a
	        // failure while filling fields means no player gets this packet, although the removal
	        // above was already sent.
	        for(Player p: players)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    	}catch(Throwable e){
    		e.printStackTrace();
    	}
    }

    @Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		// Only the name in field a and mode 1 in field h are set; every other field keeps the
		// value the empty packet was created with, and the one packet object is sent to each
		// player.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h"), packet, 1);

		for(Player p: players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
    
    /**
     * The mode is widened to float and sent as game state 3 to this player only; nothing on the
     * server is changed here.
     */
    @Override
    public void setGameModeValue(final Player p, final int mode) {
        // set gamemode without triggering game mode event
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(
                new PacketPlayOutGameStateChange(3, mode)
        );
    }

    @Override
    public void setGameModeForPlayers(final Player p, final List<Player> recievers, final int mode) {
        // refer to method setGameMode for an explanation

        try{
            final EntityPlayer ep = ((CraftPlayer) p).getHandle();
            final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE);
            // PlayerInfoData is an inner class of the packet, so its constructor takes the
            // enclosing PacketPlayOutPlayerInfo as its first argument and is reached by
            // reflection. The player's profile, ping and list name are kept; only the game mode
            // comes from mode through EnumGamemode.getById.
            final Object data = PacketPlayOutPlayerInfo.PlayerInfoData.class.getConstructor(PacketPlayOutPlayerInfo.class, GameProfile.class, int.class, WorldSettings.EnumGamemode.class, IChatBaseComponent.class)
                    .newInstance(packet, ep.getProfile(), ep.ping, WorldSettings.EnumGamemode.getById(mode), ep.getPlayerListName());

            // The one-entry list is written into field b, so the packet describes this player
            // alone.
            ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutPlayerInfo.class, "b"), packet, Collections.singletonList(data));

            // Only the listed receivers get the update; p itself is not included unless it is in
            // the list.
            for(final Player m: recievers)
                ((CraftPlayer) m).getHandle().playerConnection.sendPacket(packet);
        }catch(final Exception e){
            // A missing constructor or inaccessible field is printed, and then no receiver gets
            // anything.
            e.printStackTrace();
        }
    }

    @Override
    public void openVillagerGui(final VillagerGUI gui, final Player p) {
        final CraftPlayer cp = (CraftPlayer) p;
        final EntityPlayer ep = cp.getHandle();
        // Each offer becomes one MerchantRecipe from NMS copies of its two prices and its result,
        // with 0 and Integer.MAX_VALUE as the last two arguments, in the order getOffers returns
        // them.
        final MerchantRecipeList recipeList = new MerchantRecipeList();

        for(VillagerOffer offer: gui.getOffers())
            recipeList.add(
                new MerchantRecipe(
                        CraftItemStack.asNMSCopy(offer.getFirstPrice()),
                        CraftItemStack.asNMSCopy(offer.getSecondPrice()),
                        CraftItemStack.asNMSCopy(offer.getResult()),
                        0, Integer.MAX_VALUE
                )
            );

        // The anonymous merchant has no entity behind it: v_ reports the opening player, getOffers
        // returns the same recipe list on every call, the callbacks named a and a_ do nothing, and
        // the display name is built from the GUI title.
        ep.openTrade(new IMerchant(){
            @Override
            public void a_(EntityHuman arg0) {}

            @Override
            public EntityHuman v_() {
                return ep;
            }
            
            @Override
            public MerchantRecipeList getOffers(EntityHuman arg0) {
                return recipeList;
            }

            @Override
            public void a(MerchantRecipe arg0) {}

            @Override
            public void a_(net.minecraft.server.v1_8_R3.ItemStack arg0) {}

            @Override
            public IChatBaseComponent getScoreboardDisplayName() {
                // getPlayerDisplayName is called with a null team and the title as the name.
                return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, gui.getTitle()));
            }
        });
    }

    @Override
    public Inventory openAnvilGui(final AnvilGUI gui, final Player p) {
        final CraftPlayer cp = (CraftPlayer) p;
        final EntityPlayer ep = cp.getHandle();

        // A ContainerAnvil subclass is built at block position 0,0,0 of the player's world, with
        // its a method fixed to return true and its b method given an empty body.
        final ContainerAnvil container = new ContainerAnvil(ep.inventory, ep.world, new BlockPosition(0, 0, 0), ep) {
            @Override
            public boolean a(final EntityHuman entityhuman){
                return true;
            }
            
            @Override
            public void b(final EntityHuman entityhuman){
                return;
            }
        };
        // The top inventory of this container's Bukkit view is both where the input item goes and
        // what the caller gets back.
        final Inventory inv = container.getBukkitView().getTopInventory();

        // Slot 0 receives the item from createAnvilInputItem before the open packet is sent.
        inv.setItem(0, createAnvilInputItem(gui));

        // The window id comes from the player's own counter; the same id goes into the open packet
        // and into the container's windowId below.
        final int id = ep.nextContainerCounter();
        // The window type string and a ChatMessage made from the anvil block's a() plus .name form
        // the title.
        final PacketPlayOutOpenWindow packetOpenWindow = new PacketPlayOutOpenWindow(id, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name"));
        ep.playerConnection.sendPacket(packetOpenWindow);
        // The container becomes the player's active container only after the packet is sent, and
        // the slot listener is attached last, once the window id is set.
        ep.activeContainer = container;
        ep.activeContainer.windowId = id;
        ep.activeContainer.addSlotListener(ep);

        return inv;
    }

    /**
     * The timing packet built from fadeIn, stay and fadeOut is sent before p.sendTitle, so it
     * reaches the client ahead of the title text.
     */
    @Override
    public void sendTitle(final Player p, final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));

        // sadly can't pass the fadeIn, stay and fadeOut into this one
        p.sendTitle(title, subtitle);
    }

    /**
     * Reads from the dedicated server's loaded properties; Properties.getProperty gives null for
     * an absent key. The cast fails if the server object is not a DedicatedServer.
     */
    @Override
    public String getServerProperty(final String key) {
        final DedicatedServer server = (DedicatedServer) MinecraftServer.getServer();
        return server.propertyManager.properties.getProperty(key);
    }

    /**
     * Passes the flag to the handle's b method and does nothing more.
     */
    @Override
    public void setEntitySilent(final Entity entity, final boolean value) {
        ((CraftEntity) entity).getHandle().b(value);
    }

    @Override
    public void teleportWithoutEvent(final Entity entity, final Location loc) {
        // Players and other entities take different paths. For a non-player, moving to another
        // world goes through teleportTo, while a move within one world sets coordinates, yaw and
        // pitch in place.
        if(!(entity instanceof CraftPlayer)){
            final net.minecraft.server.v1_8_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();

            if(!loc.getWorld().equals(entity.getWorld()))
                nmsEntity.teleportTo(loc, false); // make sure to do this whenever switching worlds, aka portals/teleport
            else
                nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

        }else{
            // A player in the same world is moved through its connection's teleport; crossing
            // worlds goes through the server's player list moveToWorld with the target world's
            // dimension and the exact location.
            final EntityPlayer nmsEntity = ((CraftPlayer) entity).getHandle();

            if(entity.getWorld().equals(loc.getWorld())){
                nmsEntity.playerConnection.teleport(loc);

            }else{
                final CraftServer server = (CraftServer) Bukkit.getServer();
                final WorldServer toWorld = ((CraftWorld) loc.getWorld()).getHandle();

                server.getHandle().moveToWorld(nmsEntity, toWorld.dimension, true, loc, true);
            }
        }
    }

    @Override
    public void sendActionBar(final Player p, final String message) {
        // Builds a chat packet of type byte 2 from the plain text; the message is placed in the
        // component unchanged.
        final IChatBaseComponent cbc = new ChatComponentText(message);
        final PacketPlayOutChat ppoc = new PacketPlayOutChat(cbc, (byte) 2);
        ((CraftPlayer)p).getHandle().playerConnection.sendPacket(ppoc);
    }

    @Override
    public void sendPacket(final Player player, final Object packetObj){
        // The object must be a server Packet; anything else fails this cast with
        // ClassCastException.
        final Packet packet = (Packet) packetObj;

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void setSkullTexture(final Skull skull, final String value, final UUID uuid) {
        final CraftSkull skullCraft = (CraftSkull) skull;
        // The profile gets the given UUID and a null name, and its textures property carries the
        // value with the literal signature string Randomized.
        final GameProfile profile = new GameProfile(uuid, null);

        profile.getProperties().put("textures", new Property("textures", value, "Randomized"));

        // The skull type is set to PLAYER before the profile field is written by reflection.
        skullCraft.setSkullType(SkullType.PLAYER);
        ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), skullCraft, profile);
    }

    @Override
    @Nullable
    public String getSkullTexture(final Skull skull){
        // Reads from the tile entity at the block's position in the world, not from the Skull
        // object, and the cast assumes a TileEntitySkull is there.
        final Block block = skull.getBlock();
        final TileEntitySkull tileEntity = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(
                new BlockPosition(block.getX(), block.getY(), block.getZ())
        );

        if(tileEntity.getGameProfile() == null)
            return null;

        // Only the first textures property is used; an empty collection gives null.
        final Collection<com.mojang.authlib.properties.Property> properties = tileEntity.getGameProfile().getProperties().get("textures");

        return properties.isEmpty() ? null : properties.iterator().next().getValue();
    }

    @Override
    public void setSkullMetaTexture(final SkullMeta meta, final String value, final UUID uuid){
        // Unlike setSkullTexture, this textures property is built without a signature.
        final GameProfile profile = new GameProfile(uuid, null);
        profile.getProperties().put("textures", new Property("textures", value));

        // alter the private field, lol
        Field profileField;

        try {
            // getDeclaredField looks only at the meta's runtime class, so the profile field must
            // be declared there and not in a superclass; otherwise NoSuchFieldException is printed
            // and the meta stays as it was.
            profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            profileField.set(meta, profile);

        }catch(final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException error) {
            error.printStackTrace();
        }
    }

    /**
     * Uses the same field lookup as setSkullMetaTexture; a null profile, no textures property or
     * any reflection error gives null, and only the first textures value is returned.
     */
    @Override
    @Nullable
    @SuppressWarnings("deprecation")
    public String getSkullMetaTexture(final SkullMeta meta){
        Field profileField;

        try{
            profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);

            final GameProfile gp = (GameProfile) profileField.get(meta);

            if(gp == null)
                return null;

            final Collection<Property> properties = gp.getProperties().get("textures");

            return properties.isEmpty() ? null : properties.iterator().next().getValue();

        }catch(final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException error){
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Has the chunk loader's private method a fill a fresh compound from the world's chunk, then
     * keeps each top-level entry whose type readNBTEntry supports. If the reflective call fails,
     * the error is printed and the still-empty compound yields an empty collection.
     */
    @SuppressWarnings("unchecked")
    public static Collection<CompoundEntry> loadChunkEntities(Chunk c){
        ChunkRegionLoader loader = new ChunkRegionLoader(null);
        World world = ((CraftWorld) c.getWorld()).getHandle();
        net.minecraft.server.v1_8_R3.Chunk chunk = world.getChunkAt(c.getX(), c.getZ());
        NBTTagCompound tag = new NBTTagCompound();
        
        try{
            Method loadEntitiesMethod = loader.getClass().getDeclaredMethod("a", chunk.getClass(), World.class, tag.getClass());
            loadEntitiesMethod.setAccessible(true);
            loadEntitiesMethod.invoke(loader, chunk, world, tag);
            
        }catch(NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException error){
            error.printStackTrace();
        }
        
        // The deque is sized to the key count, but entries of types readNBTEntry skips, such as
        // lists and compounds, are left out, so the result can be smaller.
        Collection<CompoundEntry> entries = new ArrayDeque<>(tag.c().size());

        for(String id: tag.c()){
            CompoundEntry entry = NmsVersionAdapter.readNBTEntry(tag, id);

            if(entry != null)
                entries.add(entry);
        }

        return entries;
    }

	/**
	 * Maps one key to a plugin tag by its standard NBT type id: 1 byte, 2 short, 3 int, 4 long, 5
	 * float, 6 double, 7 byte array, 8 string, 11 int array. Lists (9), compounds (10) and any
	 * other id give null, unlike toNBTValue, which recurses into them. The key must exist, since
	 * tag.get(k) is dereferenced at once.
	 */
	@Nullable
	private static CompoundEntry readNBTEntry(final NBTTagCompound tag, final String k) {
		CompoundEntry entry;

        switch(tag.get(k).getTypeId()) {
			case 1:
				entry = new CompoundEntry(k, new ByteTag2(tag.getByte(k)));
				break;
			case 2:
				entry = new CompoundEntry(k, new NBTShortValue(tag.getShort(k)));
				break;
			case 3:
				entry = new CompoundEntry(k, new IntTag2(tag.getInt(k)));
				break;
			case 4:
				entry = new CompoundEntry(k, new LongTagValue(tag.getLong(k)));
				break;
			case 5:
				entry = new CompoundEntry(k, new FloatTag2(tag.getFloat(k)));
				break;
			case 6:
				entry = new CompoundEntry(k, new DoubleTag2(tag.getDouble(k)));
				break;
			case 7:
				entry = new CompoundEntry(k, new ByteArrayTag2(tag.getByteArray(k)));
				break;
			case 8:
				// Strings are wrapped in ItemIdTag, the same class toNBTValue and toNBT use for
				// string tags.
				entry = new CompoundEntry(k, new ItemIdTag(tag.getString(k)));
				break;
			case 11:
				entry = new CompoundEntry(k, new IntArrayTag2(tag.getIntArray(k)));
				break;
			default:
				entry = null;
				break;
		}

		return entry;
	}

    @Override
    public CompoundTag2 getEntityNbt(final Entity entity){
        // The handle's e method fills this new compound, which toNBTValue then converts; the cast
        // holds because a compound always converts to CompoundTag2.
        final NBTTagCompound nmsNbt = new NBTTagCompound();

        ((CraftEntity) entity).getHandle().e(nmsNbt);

        return (CompoundTag2) toNBTValue(nmsNbt);
    }
    
    /**
     * Recursive converter from server NBT to plugin tags, keyed by the standard type ids. Lists
     * and compounds convert each child and drop any child that comes back null, so unknown types
     * vanish rather than fail. Example: a compound with Health 20.0f and a one-string list Tags
     * becomes a CompoundTag2 with a FloatTag2 entry Health and a ListTag entry Tags holding one
     * ItemIdTag.
     */
    private Tag<?> toNBTValue(final NBTBase nmsNbt){
    	switch(nmsNbt.getTypeId()) {
			case 1:
				return new ByteTag2(((NBTTagByte)nmsNbt).f());
			case 2:
				return new NBTShortValue(((NBTTagShort)nmsNbt).e());
			case 3:
				return new IntTag2(((NBTTagInt)nmsNbt).d());
			case 4:
				return new LongTagValue(((NBTTagLong)nmsNbt).c());
			case 5:
				return new FloatTag2(((NBTTagFloat)nmsNbt).h());
			case 6:
				return new DoubleTag2(((NBTTagDouble)nmsNbt).g());
			case 7:
				return new ByteArrayTag2(((NBTTagByteArray)nmsNbt).c());
			case 8:
				return new ItemIdTag(((NBTTagString)nmsNbt).a_());
			case 9:
				NBTTagList nbtList = (NBTTagList)nmsNbt;
				// The list is pre-sized and then filled through getValue(), which relies on
				// ListTag returning the list passed to its constructor.
				ListTag listTag = new ListTag(new ArrayList<>(nbtList.size()));

				for(int i = 0; i < nbtList.size(); i++){
                    Tag<?> value = toNBTValue(nbtList.g(i));

                    if(value != null)
                    	listTag.getValue().add(value);
				}

				return listTag;
			case 10:
				NBTTagCompound nbtCompound = (NBTTagCompound)nmsNbt;
				CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(nbtCompound.c().size()));

				// Keys come from c(), cast to a set of strings; each value is fetched by its key
				// and converted in turn.
				for(String key: (Set<String>)nbtCompound.c()) {
                    Tag<?> value = toNBTValue(nbtCompound.get(key));

                    if(value != null)
                        compoundTag.getValue().add(new CompoundEntry(key, value));
                }

				return compoundTag;
			case 11:
				return new IntArrayTag2(((NBTTagIntArray)nmsNbt).c());
			default:
				return null;
		}
    }

    /**
     * Inverse of toNBTValue, chosen by the tag's type enum. BOOLEAN has no NBT type of its own and
     * becomes a byte of 1 or 0, so a BooleanTag(true) written and read back through toNBTValue
     * returns as ByteTag2 holding 1.
     */
    public NBTBase toNBT(Tag<?> value){
    	switch(value.getType()) {
			case BYTE:
				return new NBTTagByte(((ByteTag2)value).getValue().byteValue());
			case SHORT:
				return new NBTTagShort(((NBTShortValue)value).getValue().shortValue());
			case INTEGER:
				return new NBTTagInt(((IntTag2)value).getValue().intValue());
			case LONG:
				return new NBTTagLong(((LongTagValue)value).getValue().longValue());
			case FLOAT:
				return new NBTTagFloat(((FloatTag2)value).getValue().floatValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleTag2)value).getValue().doubleValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2)value).getValue());
			case STRING:
				return new NBTTagString(((ItemIdTag)value).getValue());
			case BOOLEAN:
				return new NBTTagByte((byte)(((BooleanTag)value).getValue() ? 1:0));
			// COLLECTION maps to an NBT list and COLLECTION_FLAGS to a compound; each converts its
			// children in order and skips any that convert to null.
			case COLLECTION:
				ListTag listTag = (ListTag)value;
				NBTTagList list = new NBTTagList();

				for(Tag<?> entryVal: listTag.getValue()) {
                    NBTBase nmsVal = this.toNBT(entryVal);

                    if(nmsVal != null)
                        list.add(nmsVal);
				}

				return list;
			case COLLECTION_FLAGS:
				CompoundTag2 compoundTag = (CompoundTag2)value;
                NBTTagCompound nbtCompound = new NBTTagCompound();
                
				for(CompoundEntry entry: compoundTag.getValue()) {
                    NBTBase nmsVal = this.toNBT(entry.getValue());

                    if(nmsVal != null)
                        nbtCompound.set(entry.getKey(), nmsVal);
				}

				return nbtCompound;
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2)value).getValue());
			// Types without a case return null, which the collection branches above then drop.
			default:
				return null;
		}
    }

    /**
     * Writes 1 or 0 into the handle's fromPlayer field.
     */
    @Override
    public void setArrowPickup(final Arrow arrow, final boolean fromPlayer){
        ((CraftArrow) arrow).getHandle().fromPlayer = fromPlayer ? 1 : 0;
    }

    @Override
    @Nullable
    public CompoundTag2 getBlockNbt(final Location loc){
        // Returns null when no tile entity stands at the block; otherwise the tile entity's b
        // method writes into a fresh compound, which is converted.
        final TileEntity te = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(
                new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())
        );

        if(te == null)
            return null;

        final NBTTagCompound nbt = new NBTTagCompound();
        te.b(nbt);

        return (CompoundTag2) toNBTValue(nbt);
    }

    @Override
    public boolean setBlockNbt(final Location loc, final Object nbtObj, final Function<String, Collection<String>> getMaterialNames){
        // nbtObj must be an NBTTagCompound, such as the result of toNbtValue; it is loaded through
        // the tile entity's a method, and without a tile entity nothing is loaded and true is
        // returned.
        final TileEntity te = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(
                new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())
        );

        if(te == null)
            return true;

        te.a((NBTTagCompound) nbtObj);

        return true;
    }

    @Override
    public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object nbtObj){
        // nbtObj must be an NBTTagCompound. The entity is created from the type's name, gets the
        // compound through its f method, and only then is added to the world, so it enters the
        // world with that data already applied.
        final NBTTagCompound nbt = (NBTTagCompound) nbtObj;
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final net.minecraft.server.v1_8_R3.Entity entity = EntityTypes.createEntityByName(type.getName(), nmsWorld);

        entity.f(nbt);
        nmsWorld.addEntity(entity);

        return entity.getBukkitEntity();
    }

    @Override
    public String getLocale(final Player p){
        // Reads the locale through the Spigot player API.
        return p.spigot().getLocale();
    }

    @Override
    public void disableSitting(final Entity entity){
        // The cast requires a tameable animal. The replacement sit goal is a subclass whose a()
        // always returns false.
        final EntityTameableAnimal tameableAnimal = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

        final PathfinderGoalSit willNotSit = new PathfinderGoalSit(tameableAnimal) {
            @Override
            public boolean a(){
                return false;
            }
        };

        try{
            // the bm field holds the sit goal
            final Field goalSitField = ReflectionUtil.findField(EntityTameableAnimal.class, "bm");

            // The old goal read from field bm is removed from the goal selector and the
            // replacement added at priority 2; bm is then pointed at the replacement so the
            // selector and the field refer to the same object.
            final PathfinderGoalSit oldGoal = (PathfinderGoalSit) goalSitField.get(tameableAnimal);
            tameableAnimal.goalSelector.a(oldGoal); // remove sit goal

            tameableAnimal.goalSelector.a(2, willNotSit);

            goalSitField.set(tameableAnimal, willNotSit); // update the sit goal field

        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(final Player player) {
        // Returns null when the profile has no properties at all or none named textures; otherwise
        // the first textures property supplies both the value and its signature.
        final GameProfile gp = ((CraftPlayer) player).getHandle().getProfile();

        if(gp.getProperties().isEmpty())
            return null;

        final Collection<Property> properties = gp.getProperties().get("textures");

        if(properties.isEmpty())
            return null;

        final Property property = properties.iterator().next();

        return new PlayerSkin(property.getValue(), property.getSignature());
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World bukkitWorld, final int x, final int z){
        // Finds the server's per-chunk entry in the player chunk map's field d, keyed by
        // offsetting each coordinate by 2147483647 and shifting z into the upper 32 bits. Example:
        // x 1 and z 0 give low part 2147483648 and high part 2147483647 << 32. Returns null with
        // no chunk map, no entry for the key, or a reflection error.
        try{
            // find the chunk through getting the playerchunk
            final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
            final PlayerChunkMap manager = nmsWorld.getPlayerChunkMap();

            if(manager == null)
                return null;

            // get the long hashmap field
            final Field field = ReflectionUtil.findField(PlayerChunkMap.class, "d");
            final LongHashMap<? extends Object> longHashMap = (LongHashMap<? extends Object>) field.get(manager);
            final Object playerChunk = longHashMap.getEntry(
                    (x + 2147483647L) | ((z + 2147483647L) << 32)
            );

            if(playerChunk == null)
                return null;

            // get the chunk players
            final Field playersField = ReflectionUtil.findField(playerChunk.getClass(), "b");
            final List<EntityPlayer> players = (List<EntityPlayer>) playersField.get(playerChunk);
            final List<Player> result = new ArrayList<>(players.size());

            // make sure to create a copy
            for(EntityPlayer player: new ArrayList<>(players))
                result.add(player.getBukkitEntity());

            // The result is a new list of Bukkit players, detached from the entry's own list.
            return result;

        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Snapshots each attribute instance: its name, the value from b(), and each modifier from c()
     * as a UuidModifier with the modifier's UUID from a(), name from b(), amount from d() and
     * operation from c(). The operation number indexes Operation.values(), so that enum's order
     * must match the server's operation numbers.
     */
    @Override
    public List<AttributeData> getAttributeSnapshots(final Player player) {
        final AttributeMapBase map = ((CraftPlayer) player).getHandle().getAttributeMap();
        final Collection<AttributeInstance> instances = map.a();
        final List<AttributeData> attributes = new ArrayList<>(instances.size());

        for(AttributeInstance instance: instances) {
            final String name = instance.getAttribute().getName();
            final double value = instance.b();
            final Collection<AttributeModifier> nmsModifiers = instance.c();
            final List<AttributeData.Modifier2> modifiers = new ArrayList<>(nmsModifiers.size());

            for(AttributeModifier nmsModifier: nmsModifiers) {
                final UUID uuid = nmsModifier.a();
                final String modifierName = nmsModifier.b();
                final double amount = nmsModifier.d();
                final int op = nmsModifier.c();

                modifiers.add(new AttributeData.Modifier2.UuidModifier(uuid, modifierName, amount, AttributeData.Modifier2.Operation.values()[op]));
            }

            attributes.add(new AttributeData(name, value, modifiers));
        }

        return attributes;
    }

    /**
     * Applies snapshots such as those from getAttributeSnapshots by attribute name; names the map
     * does not know are skipped.
     */
    @Override
    public void applyAttributeSnapshots(final Player player, final List<AttributeData> data) {
        final AttributeMapBase map = ((CraftPlayer) player).getHandle().getAttributeMap();

        for(AttributeData attributeData: data) {
            AttributeInstance instance = map.a(attributeData.getName());

            if(instance == null)
                continue;

            // The base value is set first, then every current modifier is removed, then only the
            // snapshot's UuidModifier entries are added back with the operation's ordinal as its
            // number.
            instance.setValue(attributeData.getBaseValue());

            for(AttributeModifier modifier: instance.c())
                instance.c(modifier);

            attributeData.modifiersOfType(AttributeData.Modifier2.UuidModifier.class)
                    .forEachRemaining(b -> instance.b(new AttributeModifier(
                            b.getId(), b.getName(), b.getAmount(), b.getOperation().ordinal()
                    )));
        }
    }
    
    @Override
    public CompoundTag2 getItemNbt(final ItemStack is) {
        // Saves the NMS copy of the stack into a new compound and converts it; null when asNMSCopy
        // gives null.
        final net.minecraft.server.v1_8_R3.ItemStack nmsCopy = CraftItemStack.asNMSCopy(is);
        final NBTTagCompound tag = new NBTTagCompound();
        
        return nmsCopy != null ? (CompoundTag2) this.toNBTValue(nmsCopy.save(tag)) : null;
    }
    
    @Override
    public ItemStack createItemFromNbt(final CompoundTag2 tag) {
        // The tag must convert to a compound, since the toNBT result is cast to NBTTagCompound
        // before createStack builds the item and asBukkitCopy wraps it.
        final NBTTagCompound nbtCompound = (NBTTagCompound) this.toNBT(tag);
        
        return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R3.ItemStack.createStack(nbtCompound));
    }

    @Override
    public CompoundTag2 getPlayerAbilities(final Player p) {
        final EntityPlayer ep = ((CraftPlayer) p).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();

        // The abilities' a method writes into a wrapper compound, and the code then unwraps its
        // abilities entry, so the caller gets only the inner compound.
        ep.abilities.a(tag);
        return (CompoundTag2) ((CompoundTag2) this.toNBTValue(tag)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(final Player p, final CompoundTag2 nbt) {
        final EntityPlayer ep = ((CraftPlayer) p).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();

        // Mirrors getPlayerAbilities: the given compound goes back under the abilities key so the
        // b method reads the same layout, and updateAbilities is called after loading.
        tag.set("abilities", toNBT(nbt));
        ep.abilities.b(tag);
        ep.updateAbilities();
    }

    @Override
    public String getDeathMessage(final Player player) {
        // Returns the c() string of the combat tracker's b() result.
        return ((CraftPlayer) player).getHandle().combatTracker.b().c();
    }

    @Override
    public void simulateChestOpening(final org.bukkit.World world, final int x, final int y, final int z) {
        // An ender chest only gets its b() call. A chest tile entity has its l count raised by
        // one, then a sound, a block action carrying the new count and two physics updates follow.
        final TileEntity tileEntity = ((CraftWorld)world).getHandle().getTileEntity(new BlockPosition(x, y, z));
        
        if(tileEntity == null)
            return;
        
        if(tileEntity instanceof TileEntityEnderChest)
            ((TileEntityEnderChest)tileEntity).b();
        else if(tileEntity instanceof TileEntityChest) {
            final TileEntityChest tileEntityChest = (TileEntityChest)tileEntity;
            final BlockPosition position = tileEntityChest.getPosition();
            
            // A negative count is reset to 0 before it is raised.
            if(tileEntityChest.l < 0)
                tileEntityChest.l = 0;

            // The redstone level is the count clamped to 0..15, taken before and after the
            // increment. Example: l 0 gives old 0 and new 1, so a trapped chest fires a redstone
            // change from 0 to 1; at l 16 both levels are 15 and no event fires.
            int oldAmount = Math.max(0, Math.min(15, tileEntityChest.l));
            
            ++tileEntityChest.l;

            // Without a world the count has already been raised, but no sound, block action or
            // physics update follows.
            if(tileEntityChest.getWorld() == null)
                return;

            tileEntityChest.getWorld().makeSound(x + 0.5, y + 0.5, z + 0.5, "random.chestopen", 0.5f, ThreadLocalRandom.current().nextFloat() * 0.1f + 0.9f);
            tileEntityChest.getWorld().playBlockAction(position, tileEntityChest.w(), 1, tileEntityChest.l);

            if(tileEntityChest.w() == Blocks.TRAPPED_CHEST) {
                int newAmount = Math.max(0, Math.min(15, tileEntityChest.l));

                if(oldAmount != newAmount)
                    CraftEventFactory.callRedstoneChange(tileEntityChest.getWorld(), tileEntityChest.getPosition().getX(),
                            tileEntityChest.getPosition().getY(), tileEntityChest.getPosition().getZ(), oldAmount, newAmount);
            }

            // Physics is applied at the chest and at the block below it, both with the chest's
            // block.
            tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition(), tileEntityChest.w());
            tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition().down(), tileEntityChest.w());
        }
    }

    /**
     * Counterpart of simulateChestOpening: an ender chest gets d(); a chest whose block is a
     * BlockChest has l lowered by one, with the same clamped before and after levels, a close
     * sound, a block action with the new count and the same two physics updates. Example: l 1
     * gives old 1 and new 0, so a trapped chest fires a change from 1 to 0.
     */
    @Override
    public void simulateChestClosing(final org.bukkit.World world, final int x, final int y, final int z) {
        final TileEntity tileEntity = ((CraftWorld)world).getHandle().getTileEntity(new BlockPosition(x, y, z));

        if(tileEntity == null)
            return;
        
        if(tileEntity instanceof TileEntityEnderChest)
            ((TileEntityEnderChest)tileEntity).d();
        else if(tileEntity instanceof TileEntityChest){
            final TileEntityChest tileEntityChest = (TileEntityChest)tileEntity;

            if(tileEntityChest.w() instanceof BlockChest){
                final BlockPosition position = tileEntityChest.getPosition();
                int oldAmount = Math.max(0, Math.min(15, tileEntityChest.l));
                
                --tileEntityChest.l;

                if(tileEntityChest.getWorld() == null)
                    return;
                
                tileEntityChest.getWorld().makeSound(x + 0.5, y + 0.5, z + 0.5, "random.chestclosed", 0.5f, ThreadLocalRandom.current().nextFloat() * 0.1f + 0.9f);
                tileEntityChest.getWorld().playBlockAction(position, tileEntityChest.w(), 1, tileEntityChest.l);

                if(tileEntityChest.w() == Blocks.TRAPPED_CHEST){
                    int newAmount = Math.max(0, Math.min(15, tileEntityChest.l));

                    if(oldAmount != newAmount)
                        CraftEventFactory.callRedstoneChange(tileEntityChest.getWorld(), tileEntityChest.getPosition().getX(),
                                tileEntityChest.getPosition().getY(), tileEntityChest.getPosition().getZ(), oldAmount, newAmount);
                }

                tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition(), tileEntityChest.w());
                tileEntityChest.getWorld().applyPhysics(tileEntityChest.getPosition().down(), tileEntityChest.w());
            }
        }
    }
    
    @Override
    public void enableSkinLayers(final Object human) {
        ((EntityHuman) human).getDataWatcher().watch(10, (byte) 127); // TODO: find a way to show the skin parts without hard-coding the indexes
    }
    
    /**
     * Stores the value under key in one compound kept in the meta's unhandled tags map under
     * getPluginName(). A null value removes the key, and returning null from computeIfPresent
     * drops the whole compound once it is empty.
     */
    @Override
    public void setMetaData(final ItemMeta meta, final String key, final Tag<?> value) {
        try{
            Map<String, NBTBase> unhandledTagsMap = this.getItemNBTMap(meta);

            if(value == null) {
                unhandledTagsMap.computeIfPresent(getPluginName(), (k, base) -> {
                    final NBTTagCompound compound0 = (NBTTagCompound) base;

                    compound0.remove(key);
                    return compound0.isEmpty() ? null : compound0;
                });

            }else{
                NBTTagCompound compound = (NBTTagCompound) unhandledTagsMap.get(getPluginName());

                // When the compound is missing, the map is replaced by a HashMap copy written back
                // into the meta before the new compound is put in, so the insertion lands in a map
                // this meta holds.
                if(compound == null){
                    PacketClassRegistry.unhandledTagsField.set(meta, unhandledTagsMap = new HashMap<>(unhandledTagsMap));

                    unhandledTagsMap.put(getPluginName(), compound = new NBTTagCompound());
                }

                compound.set(key, this.toNBT(value));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the compound that setMetaData writes; null when the compound or the key is absent or
     * on any error, otherwise the converted value.
     */
    @Override
    public Tag<?> getMetaData(final ItemMeta meta, final String key) {
        try{
            final NBTTagCompound compound = (NBTTagCompound) this.getItemNBTMap(meta).get(getPluginName());
            
            if(compound == null)
                return null;

            final NBTBase nmsValue = compound.get(key);
            
            if(nmsValue == null)
                return null;
            else
                return this.toNBTValue(nmsValue);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Reads the unhandled tags map through the shared field in PacketClassRegistry. An
     * IllegalAccessException leaves through sneakyThrow as an undeclared throw, which the callers'
     * catch of Exception then handles.
     */
    @SuppressWarnings("unchecked")
    private Map<String, NBTBase> getItemNBTMap(final ItemMeta meta) {
        try{
            return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
        }catch(final IllegalAccessException e){
            throw sneakyThrow(e);
        }
    }

    /**
     * The collector must be a living entity; its receive method gets the collected entity's handle
     * and the amount.
     */
    @Override
    public void playPickupAnimation(final Entity collector, final Entity collected, final int amount) {
        ((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) collected).getHandle(), amount);
    }

    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionY){
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final net.minecraft.server.v1_8_R3.Chunk chunk = nmsWorld.getChunkAt(chunkX, chunkZ);
        // sectionY indexes the chunk's section array directly, so it must lie within that array; a
        // null section counts as empty, otherwise the section's a() decides.
        final ChunkSection section = chunk.getSections()[sectionY];

        return section == null || section.a();
    }

    /**
     * A parse error becomes InvalidParameterException carrying the parser's message; a null parse
     * result gives an empty CompoundTag2.
     */
    @Override
    public Tag<?> parseSnbt(final String stringNBT){
        try{
            final NBTTagCompound compound = MojangsonParser.parse(stringNBT);

            return compound != null ?
                    this.toNBTValue(compound) :
                        new CompoundTag2();

        }catch(final MojangsonParseException e){
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Works on an NMS copy: the parsed compound goes to the existing tag's a method, or becomes
     * the tag when there is none, and a CraftItemStack mirror of the copy is returned. The input
     * stack comes back as it is when the parse or the copy gives null.
     */
    @Override
    public ItemStack withItemData(final ItemStack is, final String stringNBT) {
        try{
            final net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);
            final NBTTagCompound compound = MojangsonParser.parse(stringNBT);

            if(compound == null || nmsStack == null)
                return is;

            if(nmsStack.getTag() != null)
                nmsStack.getTag().a(compound);
            else
                nmsStack.setTag(compound);

            return CraftItemStack.asCraftMirror(nmsStack);

        }catch(final MojangsonParseException e){
            throw new InvalidParameterException(e.getMessage());
        }
    }
    
    @Override
    public String getItemData(final ItemStack is) {
        // Null when the copy or its tag is null; otherwise the tag in the text form
        // nbtBaseToString writes.
        final net.minecraft.server.v1_8_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);

        return nmsStack != null && nmsStack.getTag() != null ?
                nbtBaseToString(nmsStack.getTag()) :
                    null;
    }
    
    @Override
    public String toSnbt(final CompoundTag2 tag) {
        // Null only when toNBT gives null for the tag.
        final NBTBase base = toNBT(tag);

        return base != null ? nbtBaseToString(base) : null;
    }
    
    /**
     * Writes the text by hand for lists (9), compounds (10) and byte arrays (7), and falls back to
     * the tag's own toString for every other type, including values nested inside these.
     */
    private String nbtBaseToString(final NBTBase base) {
        if(base.getTypeId() == 9){ // List
            final NBTTagList list = (NBTTagList)base;
            final StringBuilder builder = new StringBuilder("[");

            for(int i = 0; i < list.size(); ++i){
                // A comma goes before every element but the first.
                if(i != 0)
                    builder.append(',');

                builder.append(nbtBaseToString(list.g(i)));
            }

            return builder.append(']').toString();

        }else if(base.getTypeId() == 10){ // Compound
            final NBTTagCompound compound = (NBTTagCompound)base;
            final StringBuilder builder = new StringBuilder("{");
            int count = 0;

            // A comma follows each entry while count is below the key count, so the last entry has
            // none; keys a and b give a:…,b:… inside the braces.
            for(final String key: (Set<String>)compound.c()){
                builder.append(key);
                builder.append(":");
                builder.append(nbtBaseToString(compound.get(key)));
                ++count;

                if(count != compound.c().size())
                    builder.append(",");
            }

            return builder.append('}').toString();

        }else if(base.getTypeId() == 7){ // ByteArray
            final NBTTagByteArray array = (NBTTagByteArray)base;
            final StringBuilder builder = new StringBuilder("[");
            int count = 0;

            // Each byte is written with a b suffix. Example: bytes 1 and -2 give [1b,-2b].
            for(byte b: array.c()){
                builder.append(b + "b");
                ++count;

                if(count != array.c().length)
                    builder.append(",");
            }

            return builder.append("]").toString();

        }else
            return base.toString();
    }

    @Override
    public void setFireballDirection(final Entity entity, final Vector direction, final double acceleration) {
        final EntityFireball fireball = ((CraftFireball) entity).getHandle();

        // normalize the direction and derive the motion from it
        final double d3 = direction.getX();
        final double d4 = direction.getY();
        final double d5 = direction.getZ();
        // Example: direction (3, 0, 4) has length 5, so the dir fields become (0.06, 0, 0.08), and
        // acceleration 2 gives motion (0.12, 0, 0.16). A zero vector throws before any field is
        // changed.
        final double d6 = Math.sqrt(d3 * d3 + d4 * d4 + d5 * d5);

        if(d6 != 0){
            fireball.dirX = d3 / d6 * 0.1d;
            fireball.dirY = d4 / d6 * 0.1d;
            fireball.dirZ = d5 / d6 * 0.1d;

        }else
            throw new IllegalArgumentException("direction is zero");

        fireball.motX = fireball.dirX * acceleration;
        fireball.motY = fireball.dirY * acceleration;
        fireball.motZ = fireball.dirZ * acceleration;

        // velocityChanged is set only after every motion field holds its new value.
        fireball.velocityChanged = true;
    }
    
    @Override
    public void setMotd(final String motd) {
        // Sets the MOTD on the running server object.
        MinecraftServer minecraftServer = MinecraftServer.getServer();
        minecraftServer.setMotd(motd);
    }
    
    @Override
    public float getAttackDamage(final Player p) {
        // Starts from the attack damage attribute value and the enchantment bonus for the item
        // from bA() against EnumMonsterType.UNDEFINED, returning 0 when neither is positive.
        EntityPlayer nmsPlayer = ((CraftPlayer)p).getHandle();
        
        float f = (float)nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
        float enchantmentDamage = EnchantmentManager.a(nmsPlayer.bA(), EnumMonsterType.UNDEFINED);
        
        if(f <= 0 && enchantmentDamage <= 0)
            return 0;
        
        // The 1.5 multiplier needs fall distance above 0, not on ground, k_() and V() both false,
        // no blindness and no vehicle; it applies only to a positive base, and the enchantment
        // bonus is added after. Example: base 1 while falling gives 1.5, and a bonus of 1.25 then
        // gives 2.75.
        boolean flag = nmsPlayer.fallDistance > 0.0F && !nmsPlayer.onGround && !nmsPlayer.k_() && !nmsPlayer.V() && !nmsPlayer.hasEffect(MobEffectList.BLINDNESS) && nmsPlayer.vehicle == null;
        
        if(flag && f > 0.0F)
            f *= 1.5F;
        
        f += enchantmentDamage;
        
        return f;
    }

    @Override
    @Nullable
    public Entity getEntityById(final org.bukkit.World world, final int id){
        // Looks the id up with the world handle's a method; null when nothing is found.
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final net.minecraft.server.v1_8_R3.Entity nmsEntity = nmsWorld.a(id);

        return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
    }
    
    @Override
    public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> map) {
    	// One equipment packet per map entry, in the map's iteration order, each carrying the
    	// slot's getInternalIdV8 number and an NMS copy of the item; the array length equals the
    	// map size.
    	final Object[] packets = new Object[map.size()];
    	int index = 0;
    	
    	for(Map.Entry<HologramEquipment.Slot, ItemStack> e: map.entrySet())
    		packets[index++] = new PacketPlayOutEntityEquipment(
    				entityId,
    				e.getKey().getInternalIdV8(),
    				CraftItemStack.asNMSCopy(e.getValue())
    		);
    	
    	return packets;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public double getItemDamage(final ItemStack stack) {
    	final net.minecraft.server.v1_8_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);
        // Reads the modifiers that the item's B() map holds under the attack damage attribute's
        // name.
        final Collection<AttributeModifier> collection = nmsItem.B().get(GenericAttributes.ATTACK_DAMAGE.getName());
        
        // With no modifiers the value stays 1; in both branches the enchantment bonus is added
        // after the modifier steps.
        double damage = 1;
        
        // Modifiers are applied in operation order. Operation 0 adds to the base of 1. Operation 1
        // adds that sum times its amount. Operation 2 multiplies by 1 plus its
        // amount. For example, with one op-0 modifier of 4 and one op-1 modifier of 0.5, d0 = 5
        // and damage = 5 + 2.5 = 7.5, before the attribute's own clamp is applied.
        if(!collection.isEmpty()){
            double d0 = 1;

            for(AttributeModifier attributeModifier: collection){
                if(attributeModifier.c() == 0)
                	d0 += attributeModifier.d();
            }

            damage = d0;

            for(AttributeModifier attributeModifier: collection){
                if(attributeModifier.c() == 1)
                	damage += d0 * attributeModifier.d();
            }

            for(AttributeModifier attributeModifier: collection){
                if(attributeModifier.c() == 2)
                	damage *= 1 + attributeModifier.d();
            }

            damage = GenericAttributes.ATTACK_DAMAGE.a(damage);
        }
        
        damage += EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
        
        return damage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerCommand(final String cmdName, final Command cmd) {
        // Puts the command straight into knownCommands under exactly cmdName, replacing any
        // command already stored under that key; no aliases or prefixed names are added here.
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        knownCommands.put(cmdName, cmd);
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap helpMap, final Runnable initializer) {
        // Returns a new SimpleHelpMap whose initializeGeneralTopics first runs the wrapped map's
        // own method and then the initializer; an error thrown by the initializer is printed so it
        // does not leave the call.
        final SimpleHelpMap baseHelpMap = (SimpleHelpMap) helpMap;

        return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
            @Override
            public synchronized void initializeGeneralTopics(){
                baseHelpMap.initializeGeneralTopics();

                try{
                    initializer.run();
                }catch(final Throwable t){
                	t.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(final HelpMap newHelpMap) {
        // Swaps the server's helpMap field for the given map; a reflection failure is printed and
        // the old map stays.
        try{
            ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), newHelpMap);
        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createNmsEntity(final EntityType entityType, final org.bukkit.World world) {
        // Creates the entity by type name without adding it to the world; the caller gets the raw
        // server handle.
        final World nmsWorld = ((CraftWorld) world).getHandle();

        return EntityTypes.createEntityByName(entityType.getName(), nmsWorld);
    }

    @Override
    @Nullable
    public String getHurtSoundName(final Entity entity) {
        // Invokes the declared method bo of EntityLiving by reflection and returns its string;
        // null on any failure.
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            return (String) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bo").invoke(nmsEntity);
        }catch(final Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @Nullable
    public String getDeathSoundName(final Entity entity) {
        // Invokes the declared method bp of EntityLiving by reflection and returns its string;
        // null on any failure.
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            return (String) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "bp").invoke(nmsEntity);
        }catch(final Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @Nullable
    public Sound getSoundByName(final String soundName){
        // Only the input is lower-cased; each Sound's CraftSound name is compared as it is.
        // Example: Random.ChestOpen becomes random.chestopen before the scan. The first match
        // wins, and null comes back when none match.
        final String lowerCaseName = soundName.toLowerCase();

        for(final Sound sound: Sound.values()){
            if(CraftSound.getSound(sound).equals(lowerCaseName)){
                return sound;
            }
        }

        return null;
    }

    @Override
    public float getEntityWidth(final Entity entity) {
    	// Width comes from the handle's width field.
    	return ((CraftEntity) entity).getHandle().width;
    }

    @Override
    public float getEntityHeight(final Entity entity) {
    	// Height comes from the handle's length field.
    	return ((CraftEntity) entity).getHandle().length;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean removeScheduledTick(final org.bukkit.World bukkitWorld, final int x, final int y, final int z){
        // Scans the scheduled tick collection in field M for the first entry at exactly x, y, z,
        // removes it through the iterator and from the set in field L, and returns true; later
        // entries at that spot stay. False when nothing matches or reflection fails.
        final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();

        try{
            final Field field = ReflectionUtil.findField(WorldServer.class, "M");

            for(final Iterator<NextTickListEntry> it = ((Iterable<NextTickListEntry>) field.get(nmsWorld)).iterator(); it.hasNext();){
                final NextTickListEntry entry = it.next();

                if(entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z){
                    it.remove();
                    ((Set<?>) ReflectionUtil.findField(WorldServer.class, "L").get(nmsWorld)).remove(entry);
                    return true;
                }
            }

        }catch(final Exception e){
            e.printStackTrace();
        }

        return false;
    }
    
    @Override
    public void resetContainerTickCount(final Player p) {
    	// Does nothing without an active container; otherwise its tickCount field is set to 0 by
    	// reflection, and errors are printed.
    	final Container container = ((CraftPlayer)p).getHandle().activeContainer;
    	
    	if(container == null)
    		return;
    	
    	try {
			ReflectionUtil.findField(Container.class, "tickCount").set(container, 0);
		}catch(Exception e) {
			e.printStackTrace();
		}
    }

    @Nullable
    public Arrow getArrowFromPickup(final PlayerPickupItemEvent event){
        // Returns the picked-up entity as an Arrow when its Bukkit entity is one, else null.
        final net.minecraft.server.v1_8_R3.Entity nmsEntity = ((CraftEntity) event.getItem()).getHandle();

        return nmsEntity.getBukkitEntity() instanceof Arrow ?
                (Arrow) nmsEntity.getBukkitEntity() :
                    null;
    }

    @Override
    public Object toNbtValue(final Tag<?> value){
        // Public route to toNBT whose Object result fits the Object parameters of spawnEntity and
        // setBlockNbt.
        return this.toNBT(value);
    }

    // rethrows the given exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) and satisfy the
        // compiler.
        throw (T) thrown;
    }
}
