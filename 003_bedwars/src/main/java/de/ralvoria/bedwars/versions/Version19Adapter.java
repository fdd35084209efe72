/*
 * Implements the NmsAdapter3 operations against the v1_9_R1 server internals: each method unwraps
 * Bukkit objects to their server handles (CraftPlayer, CraftEntity, CraftWorld, CraftItemStack).
 * It then sends hand-built packets, edits NBT, attributes or chunk data directly, or writes
 * non-public fields through reflection. NBT is exchanged with the rest of the plugin as flag
 * Values; nbtToFlag and flagToNbt convert recursively in both directions, and the entity, tile
 * entity, item, player ability and item meta accessors all go through that pair. getWorldHandle,
 * loadChunkArea(World) and setWorldHandle pass chunk providers around as plain Objects.
 * refreshChunk and cleanWorld close cached region files through closeRegionFile, while
 * refreshChunk and applyWorldRules drop chunks from the provider's maps. The class declares no
 * fields, and refreshChunk is its only synchronized method.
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
import de.ralvoria.bedwars.versions.AttributeData.Modifier;
import de.ralvoria.bedwars.versions.VillagerMerchant.Trade;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_9_R1.AttributeInstance;
import net.minecraft.server.v1_9_R1.AttributeMapBase;
import net.minecraft.server.v1_9_R1.AttributeModifier;
import net.minecraft.server.v1_9_R1.Block;
import net.minecraft.server.v1_9_R1.BlockPosition;
import net.minecraft.server.v1_9_R1.Blocks;
import net.minecraft.server.v1_9_R1.ChatComponentText;
import net.minecraft.server.v1_9_R1.ChatMessage;
import net.minecraft.server.v1_9_R1.Chunk;
import net.minecraft.server.v1_9_R1.ChunkProviderServer;
import net.minecraft.server.v1_9_R1.ChunkSection;
import net.minecraft.server.v1_9_R1.ContainerAnvil;
import net.minecraft.server.v1_9_R1.ContainerMerchant;
import net.minecraft.server.v1_9_R1.DamageSource;
import net.minecraft.server.v1_9_R1.DataWatcher;
import net.minecraft.server.v1_9_R1.DataWatcherObject;
import net.minecraft.server.v1_9_R1.DedicatedServer;
import net.minecraft.server.v1_9_R1.EntityFireball;
import net.minecraft.server.v1_9_R1.EntityHuman;
import net.minecraft.server.v1_9_R1.EntityInsentient;
import net.minecraft.server.v1_9_R1.EntityLiving;
import net.minecraft.server.v1_9_R1.EntityPlayer;
import net.minecraft.server.v1_9_R1.EntityTameableAnimal;
import net.minecraft.server.v1_9_R1.EntityTypes;
import net.minecraft.server.v1_9_R1.GenericAttributes;
import net.minecraft.server.v1_9_R1.IChatBaseComponent;
import net.minecraft.server.v1_9_R1.IChunkLoader;
import net.minecraft.server.v1_9_R1.IMerchant;
import net.minecraft.server.v1_9_R1.InventoryMerchant;
import net.minecraft.server.v1_9_R1.MerchantRecipe;
import net.minecraft.server.v1_9_R1.MerchantRecipeList;
import net.minecraft.server.v1_9_R1.MinecraftServer;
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
import net.minecraft.server.v1_9_R1.Packet;
import net.minecraft.server.v1_9_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_9_R1.PacketPlayOutChat;
import net.minecraft.server.v1_9_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_9_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_9_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_9_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_9_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_9_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_9_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_9_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_9_R1.PathEntity;
import net.minecraft.server.v1_9_R1.PathfinderGoalSit;
import net.minecraft.server.v1_9_R1.PlayerChunk;
import net.minecraft.server.v1_9_R1.PlayerChunkMap;
import net.minecraft.server.v1_9_R1.RegionFile;
import net.minecraft.server.v1_9_R1.RegionFileCache;
import net.minecraft.server.v1_9_R1.ScoreboardTeam;
import net.minecraft.server.v1_9_R1.TileEntity;
import net.minecraft.server.v1_9_R1.TileEntityEnderChest;
import net.minecraft.server.v1_9_R1.TileEntitySkull;
import net.minecraft.server.v1_9_R1.World;
import net.minecraft.server.v1_9_R1.WorldServer;
import net.minecraft.server.v1_9_R1.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_9_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_9_R1.CraftServer;
import org.bukkit.craftbukkit.v1_9_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_9_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class Version19Adapter extends NmsAdapter3 {

    /**
     * Stores the boolean as an int tag, 1 for true and 0 for false, rather than as a byte. The
     * same compound object is passed to c before the tag is written and to f afterwards, so
     * whatever c put into it is handed to f together with the new tag.
     */
    @SuppressWarnings("deprecation")
    public void setEntityNbtBoolean(final Entity e, final String tag, final boolean value) {
        final net.minecraft.server.v1_9_R1.Entity a = ((CraftEntity) e).getHandle();
        final NBTTagCompound b = new NBTTagCompound();

        a.c(b);

        if (value) {
            b.setInt(tag, 1);
        } else {
            b.setInt(tag, 0);
        }

        a.f(b);
    }

    /**
     * Hands a PERFORM_RESPAWN client command to the player's own connection through a, as a packet
     * built on the server side rather than one received from the client.
     */
    @Override
    public void resetPlayer(Player p) {
        ((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    /**
     * Despite the int parameter, this writes the FOLLOW_RANGE attribute of the entity; the cast
     * requires an EntityInsentient handle, so players or other non-insentient entities throw
     * ClassCastException.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setEntityInt(Entity e, int value) {
        ((EntityInsentient) ((CraftEntity) e).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
    }

    /**
     * Writes the MOVEMENT_SPEED attribute of an EntityInsentient handle; other entity handles fail
     * the cast.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setEntityDouble(Entity e, double value) {
        ((EntityInsentient) ((CraftEntity) e).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
    }

    /**
     * A null location passes a null path to the navigation's a with speed 1.0, while a real
     * location first builds a PathEntity towards its exact coordinates and then passes that path
     * with the same speed factor.
     */
    @Override
    public void teleportEntity(Entity e, Location loc) {
        final EntityInsentient en = (EntityInsentient) ((CraftEntity) e).getHandle();
        if (loc == null) {
            en.getNavigation().a(null, 1.D);
            return;
        }

        final PathEntity go = en.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
        en.getNavigation().a(go, 1.D);
    }

    /**
     * Works on an NMS copy and returns a CraftItemStack mirror of it. When unbreakable is true an
     * empty "ench" list is stored; when false an existing "ench" entry is removed and a missing
     * one is left alone.
     */
    @Override
    public ItemStack setUnbreakable(ItemStack item, boolean unbreakable) {
        final net.minecraft.server.v1_9_R1.ItemStack weapon = CraftItemStack.asNMSCopy(item);
        NBTTagCompound tag = null;

        // An item without a tag gets a fresh compound attached first, so tag is never null when
        // the "ench" key is written or removed below.
        if (!weapon.hasTag()) {
            tag = new NBTTagCompound();
            weapon.setTag(tag);
        }

        if (tag == null)
            tag = weapon.getTag();

        final NBTTagList ench = new NBTTagList();

        if (unbreakable)
            tag.set("ench", ench);
        else {
            if (tag.hasKey("ench"))
                tag.remove("ench");
        }

        weapon.setTag(tag);
        return CraftItemStack.asCraftMirror(weapon);
    }

    /**
     * Returns null for null input and returns writable books unchanged. Every other item is cloned
     * and its AttributeModifiers entry is replaced by an empty list, so any modifier entries
     * stored in the tag are dropped.
     */
    @Override
    public ItemStack removeAttributes(ItemStack item) {
        if (item == null)
            return item;
        if (item.getType() == Material.BOOK_AND_QUILL)
            return item;

        item = item.clone();

        final net.minecraft.server.v1_9_R1.ItemStack i = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound compound;

        if (!i.hasTag()) {
            compound = new NBTTagCompound();
            i.setTag(compound);
        } else
            compound = i.getTag();

        compound.set("AttributeModifiers", new NBTTagList());
        i.setTag(compound);

        return CraftItemStack.asCraftMirror(i);
    }

    /**
     * Keeps any other data already in the item's tag; only the EntityTag child is replaced, and it
     * holds nothing but the id string.
     */
    @Override
    public ItemStack setSpawnEggType(final ItemStack is, final EntityType type) {
        final net.minecraft.server.v1_9_R1.ItemStack stack = CraftItemStack.asNMSCopy(is);
        final net.minecraft.server.v1_9_R1.NBTTagCompound nbtCompund = stack.getTag() == null ? new net.minecraft.server.v1_9_R1.NBTTagCompound() : stack.getTag();
        final net.minecraft.server.v1_9_R1.NBTTagCompound entityTag = new net.minecraft.server.v1_9_R1.NBTTagCompound();

        // Uses the entity's save name: ZOMBIE becomes Zombie, and CAVE_SPIDER becomes
        // CaveSpider.
        entityTag.setString("id", type.getName());
        nbtCompund.set("EntityTag", entityTag);
        stack.setTag(nbtCompund);

        return CraftItemStack.asBukkitCopy(stack);
    }

    /**
     * Returns null when the item has no tag or no EntityTag. A present id has any "minecraft:"
     * prefix stripped before lookup, so "minecraft:zombie" is searched as "zombie".
     */
    @SuppressWarnings("deprecation")
	@Override
    public EntityType getSpawnEggType(final ItemStack is) {
        final net.minecraft.server.v1_9_R1.ItemStack stack = CraftItemStack.asNMSCopy(is);
        final NBTTagCompound nbtCompund = stack.getTag();

        if (nbtCompund != null) {
            final NBTTagCompound entityTag = (NBTTagCompound) nbtCompund.get("EntityTag");

            if (entityTag == null)
                return null;

            final String name = entityTag.getString("id");

            if (name != null)
                return findEntityTypeByName(name.replace("minecraft:", ""));
        }

        return null;
    }

    /**
     * Tries enum constant names first, ignoring case: "zombie" matches ZOMBIE. Names that differ
     * from the constant, such as "CaveSpider" against CAVE_SPIDER, fall through to
     * EntityType.fromName, which may still return null.
     */
    private EntityType findEntityTypeByName(String search) {
        if (search == null)
            return null;

        for (EntityType type : EntityType.values()) {
            if (type.name().equalsIgnoreCase(search))
                return type;
        }

        return EntityType.fromName(search);
    }

    /**
     * Sends a time update built from the player's current player time and the given ticks, with
     * the boolean argument set to true; only this player receives it and the world time is not
     * changed.
     */
    @Override
    public void sendTime(Player p, long ticks) {
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), ticks, true);
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Sends a game state change packet whose reason is id and whose value is f; it is sent to this
     * one player only.
     */
    @Override
    public void playSound(Player p, int id, float f) {
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, f));
    }

    /**
     * Each reached player first receives the packet from sendColoredMessage (field i = 1) and then
     * this packet (field i = 0), both for the team name derived from the colour. Field h carries
     * the names of the given players with chat colours stripped.
     */
    @Override
    public void sendTeamMessage(List<Player> players, List<Player> reachedPlayers, ChatColor team) {
        sendColoredMessage(reachedPlayers, team);

        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        ReflectionUtil.setField(ReflectionUtil.findField(packet.getClass(), "a"), packet, this.getTeamName(team));
        ReflectionUtil.setField(ReflectionUtil.findField(packet.getClass(), "c"), packet, team.toString());
        ReflectionUtil.setField(ReflectionUtil.findField(packet.getClass(), "h"), packet, ChatUtil.stripChatColors(EntityUtil.getNames(players)));
        ReflectionUtil.setField(ReflectionUtil.findField(packet.getClass(), "i"), packet, 0);

        for (Player p : reachedPlayers)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Builds one scoreboard team packet that sets only the team name and i = 1, and sends the same
     * instance to each listed player.
     */
    @Override
    public void sendColoredMessage(List<Player> players, ChatColor team)  {
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        ReflectionUtil.setField(ReflectionUtil.findField(packet.getClass(), "a"), packet, this.getTeamName(team));
        ReflectionUtil.setField(ReflectionUtil.findField(packet.getClass(), "i"), packet, 1);

        for (Player p : players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Applies f damage to the entity with a player-attack source naming the killer, so the damage
     * is attributed to that player.
     */
    @Override
    public void playSoundFor(Entity e, Player killer, float f) {
        ((CraftEntity) e).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) killer).getHandle()), f);
    }

    /**
     * Applies f damage to the entity using the STUCK damage source.
     */
    @Override
    public void setEntityFloat(Entity e, float f) {
        ((CraftEntity) e).getHandle().damageEntity(DamageSource.STUCK, f);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Bukkit.getOnlinePlayers();
    }

    /**
     * Writes the block straight into the chunk section, with no packet or block update sent from
     * here; sendChunkTo can push the changed chunk to players. Worked example: x = -17 gives chunk
     * x -2 and local x 15, and y = 70 gives section 4 with base y 64 and local y 6.
     */
    @Override
    public void setBlockAt(Location loc, Material m, byte data) {
        final World w = ((CraftWorld) loc.getWorld()).getHandle();
        final Block b = Block.getById(m.getId());
        final int x = loc.getBlockX();
        final int y = loc.getBlockY();
        final int z = loc.getBlockZ();
        final Chunk c = w.getChunkAt(x >> 4, z >> 4);
        final ChunkSection[] sections = c.getSections();
        ChunkSection section = sections[y >> 4];

        // A missing section is created with base y (y >> 4) << 4 and stored back into the array
        // before use; the second argument is the negation of worldProvider.m().
        if (section == null)
            sections[y >> 4] = (section = new ChunkSection(y >> 4 << 4, !w.worldProvider.m()));

        section.setType(x & 15, y & 15, z & 15, b.fromLegacyData(data));
        // Drops any tile entity stored at this position so a tile entity from the previous block
        // is not kept on the new one.
        c.getTileEntities().remove(new BlockPosition(x, y, z));
    }

    /**
     * Builds one full-chunk packet whose section mask 65535 has all 16 low bits set, and sends
     * that same instance to every given player.
     */
    @Override
    public void sendChunkTo(org.bukkit.Chunk chunk, Player... players) {
        final net.minecraft.server.v1_9_R1.Chunk c = ((CraftChunk) chunk).getHandle();
        final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(c, true, 65535);

        for (Player p : players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Sends a game state change with reason 3 and the int as its value to this player only.
     */
    @Override
    public void setLevel(Player p, int i) {
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, i));
    }

    /**
     * Sends to each player in players a game-mode update about p alone, carrying game mode gm. The
     * packet is created with an empty list and its b field is then replaced by the list built
     * here.
     */
    @Override
    public void showPlayersWithin(Player p, List<Player> players, int gm) {
        final EntityPlayer e = ((CraftPlayer) p).getHandle();
        final List<EntityPlayer> players2 = new ArrayList<>();

        for (Player p2 : players)
            players2.add(((CraftPlayer) p2).getHandle());

        final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new ArrayList<>());
        final List<PacketPlayOutPlayerInfo.PlayerInfoData> entries = new ArrayList<>();
        final Class<?> packetClass = packet.getClass();

        try {
            // Constructs the entry through the first public constructor found by reflection, with
            // null as the first argument; if that fails the trace is printed and the packet goes
            // out with an empty entries list.
            entries.add((PacketPlayOutPlayerInfo.PlayerInfoData) PacketPlayOutPlayerInfo.PlayerInfoData.class.getConstructors()[0].newInstance(null, e.getProfile(), e.ping, WorldSettings.EnumGamemode.getById(gm), e.getPlayerListName()));
        } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
            e1.printStackTrace();
        }
        ReflectionUtil.setField(ReflectionUtil.findField(packetClass, "b"), packet, entries);

        for (EntityPlayer p2 : players2)
            p2.playerConnection.sendPacket(packet);
    }

    /**
     * Builds a throwaway merchant around the player, so no villager entity is involved. The
     * LinkedHashMap keeps the offers in the merchant's order and lets the callbacks map the
     * server-side recipe back to the plugin's Trade.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void openTrade(final VillagerMerchant merchant, Player player) {
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final MerchantRecipeList offers = new MerchantRecipeList();
        final Map<MerchantRecipe, Trade> tradeMap = new LinkedHashMap<>();

        for (Trade trade : merchant.getOffers()) {
            // Each trade must supply at least two ingredients, since index 1 is read
            // unconditionally; the recipe starts with 0 uses and is capped at the trade's max
            // uses.
            final MerchantRecipe recipe = new MerchantRecipe(CraftItemStack.asNMSCopy(trade.getIngredients()[0]), CraftItemStack.asNMSCopy(trade.getIngredients()[1]), CraftItemStack.asNMSCopy(trade.getResult()), 0, trade.getMaxUses());
            tradeMap.put(recipe, trade);
        }
        offers.addAll(tradeMap.keySet());

        entityPlayer.openTrade(new IMerchant() {

            // Left empty, so the trading player is fixed to the one captured above and never
            // changes.
            @Override
            public void setTradingPlayer(EntityHuman entityhuman) {
            }

            @Override
            public EntityHuman t_() {
                return entityPlayer;
            }

            @Override
            public MerchantRecipeList getOffers(EntityHuman entityhuman) {
                return offers;
            }

            // Runs the buy listener of the trade whose recipe is currently selected in the
            // merchant inventory; the recipe argument itself is not used for the lookup, and
            // unknown recipes or missing listeners do nothing.
            @Override
            public void a(MerchantRecipe merchantrecipe) {
                final InventoryMerchant merchantInventory = this.getMerchantInventory();
                final Trade trade = tradeMap.get(merchantInventory.getRecipe());

                if (trade != null && trade.getBuyListener() != null) {
                    trade.getBuyListener().run();
                }
            }

            // When the result slot (index 2) holds an item, it is replaced with the trade's actual
            // result, so the player receives that item instead of the displayed result. An empty
            // slot or an unknown recipe leaves the inventory as it is.
            @Override
            public void a(net.minecraft.server.v1_9_R1.ItemStack itemstack) {
                final InventoryMerchant merchantInventory = this.getMerchantInventory();

                if (merchantInventory.getItem(2) == null)
                    return;

                final Trade trade = tradeMap.get(merchantInventory.getRecipe());

                if (trade == null)
                    return;

                merchantInventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
            }

            @Override
            public IChatBaseComponent getScoreboardDisplayName() {
                return new ChatComponentText(ScoreboardTeam.getPlayerDisplayName(null, merchant.getTitle()));
            }

            // Reads the merchant inventory from the player's active container, which must be a
            // ContainerMerchant while this trade window is open, or the cast throws.
            private InventoryMerchant getMerchantInventory() {
                return ((ContainerMerchant) entityPlayer.activeContainer).e();
            }
        });
    }

    /**
     * Opens an anvil screen not tied to any real anvil block; the container is placed at 0,0,0 and
     * its a(EntityHuman) override always returns true. Slot 0 holds paper named with the GUI's
     * default message, and the returned top inventory is what callers read and edit.
     */
    @Override
    public Inventory createAnvilInventory(final AnvilGUI gui, final Player player) {
        final EntityPlayer p = ((CraftPlayer) player).getHandle();
        final ContainerAnvil container = new ContainerAnvil(p.inventory, p.world, new BlockPosition(0, 0, 0), p) {
            @Override
            public boolean a(EntityHuman entityhuman) {
                return true;
            }
        };
        final Inventory inv = container.getBukkitView().getTopInventory();

        inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

        // The window id comes from the player's container counter and is used both in the open
        // packet and on the container; the two must match so the client's clicks reach this
        // container.
        final int containerCounter = p.nextContainerCounter();
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerCounter, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name", new Object[0]));

        p.playerConnection.sendPacket(packet);

        // The container becomes the player's active container only after the open packet is sent,
        // and adding the player as slot listener makes later slot changes reach the client.
        p.activeContainer = container;
        p.activeContainer.windowId = containerCounter;
        p.activeContainer.addSlotListener(p);

        return inv;
    }

    /**
     * The fade-in, stay and fade-out times are sent in that order before the subtitle and title.
     * With in-chat titles enabled the title goes out as a chat line, followed by the subtitle only
     * when it is not the empty string.
     */
    @Override
    public void sendTitle(String title, String subtitle, Player player, int durationStay, int durationIn, int durationOut) {
        if (!ConfigValue.title_inchat) {
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(durationIn, durationStay, durationOut));
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + subtitle + "\"}")));
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + title + "\"}")));
        } else {
            player.sendMessage(title);

            if (!subtitle.equals(""))
                player.sendMessage(subtitle);
        }
    }

    /**
     * Returns the server.properties value stored under str, or null when that key is absent; no
     * colour codes are converted.
     */
    @Override
    public String translateColor(String str) {
        return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(str);
    }

    /**
     * Passes the boolean straight to the entity handle's b.
     */
    @Override
    public void setEntityFlag(Entity e, boolean flag) {
        ((CraftEntity) e).getHandle().b(flag);
    }

    /**
     * Non-player entities are first moved to another world with teleportTo when needed, then
     * placed with setLocation including yaw and pitch. Players in the same world are moved through
     * their connection's teleport; otherwise the player list moves them to the target world's
     * dimension at l.
     */
    @Override
    public void moveEntity(Entity entity, Location l) {
        if (!(entity instanceof CraftPlayer)) {
            final net.minecraft.server.v1_9_R1.Entity e = ((CraftEntity) entity).getHandle();

            if (!l.getWorld().equals(entity.getWorld()))
                e.teleportTo(l, false);

            e.setLocation(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        } else {
            final EntityPlayer p = ((CraftPlayer) entity).getHandle();

            if (entity.getWorld().equals(l.getWorld()))
                p.playerConnection.teleport(l);
            else {
                final CraftServer server = (CraftServer) Bukkit.getServer();
                final WorldServer w = ((CraftWorld) l.getWorld()).getHandle();
                server.getHandle().moveToWorld(p, w.dimension, true, l, true);
            }
        }
    }

    /**
     * Chat packet type 2 puts the message in the action bar rather than the chat box. The message
     * is inserted into the JSON text unescaped.
     */
    @Override
    public void sendActionBar(final Player player, final String message)  {
        final IChatBaseComponent actionbarStr = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + message + "\"}");
        final PacketPlayOutChat actionbar = new PacketPlayOutChat(actionbarStr, (byte) 2);

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(actionbar);
    }

    /**
     * The object must be a v1_9_R1 Packet, or the cast throws ClassCastException.
     */
    @Override
    public void sendPacket(Player player, Object packet) {
    	((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

	/**
	 * Builds one REMOVE_PLAYER info packet listing every player in players and sends it to each
	 * reached player, removing them from those clients' player lists.
	 */
	@Override
	public void hidePlayers(List<Player> players, List<Player> reachedPlayers) {
        final List<EntityPlayer> players2 = new ArrayList<>();

        for (Player p : players)
             players2.add(((CraftPlayer) p).getHandle());
		
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, players2);
		
	    for (Player p : reachedPlayers) 
	        sendPacket(p,packet);
	}
	
	/**
	 * Counterpart of hidePlayers: one ADD_PLAYER info packet for all of players, sent to each
	 * reached player.
	 */
	@Override
	public void showPlayers(List<Player> players, List<Player> reachedPlayers) {
        final List<EntityPlayer> players2 = new ArrayList<>();

        for (Player p : players)
             players2.add(((CraftPlayer) p).getHandle());
		
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, players2);
	    
		for (Player p : reachedPlayers) 
	        sendPacket(p,packet);
	}

	/**
	 * Synchronized on the adapter, so two refreshChunk calls never overlap. Region files hold
	 * 32x32 chunks, so chunk (-1, 40) maps to r.-1.1.mca. The cached region file is closed, the
	 * chunk's entities are removed, and the chunk is taken out of the provider's maps.
	 */
	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk chunk) {
		int x = chunk.getX(), z = chunk.getZ();
		WorldServer ws = ((CraftWorld) chunk.getWorld()).getHandle();
		Chunk cnk = ws.getChunkAt(x, z);
		
		File chunkFile = new File(new File(chunk.getWorld().getWorldFolder(), "region"), "r." + (x >> 5) + "." + (z >> 5) + ".mca");
        closeRegionFile(chunkFile);
        
        cnk.removeEntities();
        
        // Iterates over a copy of the entries so removing from chunks inside the loop does not
        // throw ConcurrentModificationException. Every key whose chunk equals this one is removed
        // from both the loaded map and the unload queue.
        for(Map.Entry<Long, Chunk> long2 : new ArrayList<>(ws.getChunkProviderServer().chunks.entrySet())) {
        	if(ws.getChunkProviderServer().chunks.get(long2.getKey()).equals(cnk)) {
            	ws.getChunkProviderServer().chunks.remove(long2.getKey());
                ws.getChunkProviderServer().unloadQueue.remove(long2.getKey());
        	}
        }
	}

	/**
	 * Gives the skull a profile with a random UUID, no name and only a textures property holding
	 * base64. The profile is set on the tile entity and the block state is then force-updated so
	 * the block is refreshed.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public void setSkullOwner(Skull s, String base64) {
		final org.bukkit.block.Block block = s.getBlock();
		final CraftWorld world = (CraftWorld) block.getWorld();
        final net.minecraft.server.v1_9_R1.World w = world.getHandle();
		
		TileEntitySkull skull = (TileEntitySkull) w.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
	    
	    GameProfile p = new GameProfile(UUID.randomUUID(), null);
	    p.getProperties().put("textures", new Property("textures",base64));
	    
	    ((TileEntitySkull) skull).setGameProfile(p);
		block.getState().update(true);
	}

	/**
	 * Returns the value of the first textures property of the skull's profile, or null when the
	 * skull has no profile or no textures property.
	 */
	@Override
	@Nullable
	public String getSkullOwner(final Skull s) {
		final org.bukkit.block.Block block = s.getBlock();
		final CraftWorld world = (CraftWorld) block.getWorld();
        final net.minecraft.server.v1_9_R1.World w = world.getHandle();
        final TileEntitySkull skull = (TileEntitySkull) w.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
	    final GameProfile profile = skull.getGameProfile();
	    if (profile == null)
	        return null;
	    final Collection<Property> prop = profile.getProperties().get("textures");
	    
	    return prop.size() >= 1 ? prop.iterator().next().getValue() : null;
	}

	/**
	 * Writes a profile with a random UUID and the textures property into the meta's private
	 * "profile" field. getDeclaredField only searches the meta's exact runtime class, not its
	 * superclasses; failures are printed and leave the meta unchanged.
	 */
	@Override
	public void setSkullMetaOwner(SkullMeta skullmeta, String base64) {
	    GameProfile p = new GameProfile(UUID.randomUUID(), null);
	    p.getProperties().put("textures", new Property("textures",base64));
	    
	    try {
			final Field profileField = skullmeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(skullmeta, p);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the same private "profile" field as setSkullMetaOwner and returns its first textures
	 * value. Null comes back when there is no profile, no textures property, or the reflection
	 * fails.
	 */
	@Override
	@Nullable
	public String getSkullMetaOwner(SkullMeta skullmeta) {
		try {
			final Field profileField = skullmeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			
		    final GameProfile profile = (GameProfile) profileField.get(skullmeta);
		    if (profile == null)
		        return null;
		    final Collection<Property> prop = profile.getProperties().get("textures");
			return prop.size() >= 1 ? prop.iterator().next().getValue() : null;
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes the entities of every loaded chunk first, then empties the loaded-chunk map and the
	 * unload queue, each step under the lock of the collection it touches. Nothing is saved or
	 * unloaded through the provider.
	 */
	@Override
	public void applyWorldRules(org.bukkit.World w) {
		final WorldServer ws = ((CraftWorld) w).getHandle();
		final ChunkProviderServer cps = ws.getChunkProviderServer();
		
		synchronized(cps.chunks) {
			for(Chunk cnk : cps.chunks.values())
				cnk.removeEntities();
		}
		synchronized(cps.chunks) {
			cps.chunks.clear();
		}
		synchronized(cps.unloadQueue) {
			cps.unloadQueue.clear();
		}
	}

	/**
	 * Sets the world's public isClientSide field to flag through reflection; a missing field is
	 * printed and nothing changes.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setWorldFlag(final org.bukkit.World w, final boolean flag) {
		final WorldServer world = ((CraftWorld) w).getHandle();
		
		try {
			final Field f = world.getClass().getField("isClientSide");
			ReflectionUtil.setField(f, world, flag);
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the world's public captureBlockStates field to flag through reflection.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setWorldRule(final org.bukkit.World w, final boolean flag) {
		final WorldServer world = ((CraftWorld) w).getHandle();
		
		try {
			final Field f = world.getClass().getField("captureBlockStates");
			ReflectionUtil.setField(f, world, flag);
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Deprecated
	public boolean isModernVersion() {
		return false;
	}

	/**
	 * The empty compound is passed to the handle's e, and the filled tree is converted into flags;
	 * the cast assumes the root converts to a CompoundFlag.
	 */
	@Override
	public CompoundFlag getEntityFlag(final Entity e) {
		final net.minecraft.server.v1_9_R1.Entity en = ((CraftEntity) e).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		
		en.e(compound);
		return (CompoundFlag) this.nbtToFlag(compound);
	}

	@Override
	public void setEntityFlagValue(final Entity e, final CompoundFlag flag) {
		final net.minecraft.server.v1_9_R1.Entity en = ((CraftEntity) e).getHandle();
		
		this.applyFlagsToEntity(en, flag);
	}
	
	/**
	 * The flag tree is converted back to a compound and handed to the handle's f; spawnEntity and
	 * setEntityFlagValue both route through here.
	 */
	private void applyFlagsToEntity(final net.minecraft.server.v1_9_R1.Entity en, final CompoundFlag flag) {
		final NBTTagCompound compound = (NBTTagCompound) this.flagToNbt(flag);
		
		en.f(compound);
	}
	
	/**
	 * Recursively maps NBT type ids 1 to 11 to their flag types. Any other id yields null, and
	 * list or compound children that yield null are left out, so unknown tag types are dropped
	 * rather than failing the conversion.
	 */
	private Value<?> nbtToFlag(final NBTBase nbt) {
		switch (nbt.getTypeId()) {
        	case 1: // Byte
        		return new ByteFlag(((NBTTagByte) nbt).f());
        	case 2: // Short
        		return new ShortFlag(((NBTTagShort) nbt).e());
            case 3: // Integer
            	return new IntFlag(((NBTTagInt) nbt).d());
            case 4: // Long
            	return new LongFlag(((NBTTagLong) nbt).c());
            case 5: // Float
            	return new FloatFlag(((NBTTagFloat) nbt).h());
            case 6: // Double
            	return new DoubleFlag(((NBTTagDouble) nbt).g());
            case 7: // Byte Array
            	return new ByteArrayFlag(((NBTTagByteArray) nbt).c());
            case 8: // String
            	return new StringFlag(((NBTTagString) nbt).a_());
            case 9: // List
            	final NBTTagList list = (NBTTagList) nbt;
            	
            	// Entries are added in list order, so index i of the NBT list becomes position i
            	// of the flag list when nothing is skipped.
            	ListFlag flag = new ListFlag(new ArrayDeque<>(list.size()));
            	Value<?> value;
            	NBTBase base;
            	
            	for(int index=0; index<list.size(); index++) {
            		base = list.h(index);
            		value = this.nbtToFlag(base);
            		
            		if(value != null)
            			flag.getValue().add(value);
            	}
            	
            	return flag;
            case 10: // Compound
            	final NBTTagCompound compound = (NBTTagCompound) nbt;
            	// Entries follow the iteration order of the compound's key set, so their order is
            	// not guaranteed to match the order the keys were written in.
            	CompoundFlag compFlag = new CompoundFlag(new ArrayDeque<>(compound.c().size()));
            	FlagEntry flagE;
            	
            	for(String key : compound.c()) {
            		base = compound.get(key);
            		value = this.nbtToFlag(base);
            		
            		if(value != null) {
            			flagE = new FlagEntry(key, value);
            			compFlag.getValue().add(flagE);
            		}
            	}
            	return compFlag;
            case 11: // Integer Array
            	return new IntArrayFlag(((NBTTagIntArray) nbt).c());
        }
        return null;
	}
	
	/**
	 * Inverse of nbtToFlag. Flag types with no case here return null, and such children are
	 * skipped inside lists and compounds. Converting a flag tree produced by nbtToFlag therefore
	 * rebuilds the same tag types.
	 */
	private NBTBase flagToNbt(Value<?> flag) {
		switch (flag.getType()) {
			case BYTE:
				return new NBTTagByte(((ByteFlag) flag).getValue());
			case SHORT:
				return new NBTTagShort(((ShortFlag) flag).getValue());
			case INTEGER:
				return new NBTTagInt(((IntFlag) flag).getValue());
			case LONG:
				return new NBTTagLong(((LongFlag) flag).getValue());
			case FLOAT:
				return new NBTTagFloat(((FloatFlag) flag).getValue());
			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) flag).getValue());
			case STRING:
				return new NBTTagString(((StringFlag) flag).getValue());
			case COLLECTION:
				final ListFlag listFlag = (ListFlag) flag;
				final NBTTagList list = new NBTTagList();
				
				for(Value<?> value : listFlag.getValue()) {
					NBTBase base = this.flagToNbt(value);
					
					if(base != null)
						list.add(base);
				}
				
				return list;
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) flag).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) flag).getValue());
			case COLLECTION_FLAGS:
				final CompoundFlag compFlag = (CompoundFlag) flag;
				final NBTTagCompound compound = new NBTTagCompound();
				
				for(FlagEntry entry : compFlag.getValue()) {
					NBTBase base = this.flagToNbt(entry.getValue());
					
					if(base != null)
						compound.set(entry.getKey(), base);
				}
				
				return compound;
		}
		return null;
	}

	/**
	 * Returns null when no tile entity exists at the block; otherwise the tile entity is saved
	 * into a fresh compound and converted, coordinates and id included.
	 */
	@Override
	@Nullable
	public CompoundFlag getLocationFlag(final Location l) {
		final World w = ((CraftWorld) l.getWorld()).getHandle();
		final TileEntity tileEntity = w.getTileEntity(new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
		
		if(tileEntity == null)
			return null;
		
		final NBTTagCompound compound = new NBTTagCompound();
		tileEntity.save(compound);
		
		return (CompoundFlag) this.nbtToFlag(compound);
	}

	/**
	 * Does nothing when the block has no tile entity; otherwise the converted compound is handed
	 * to the tile entity's a.
	 */
	@Override
	public void setLocationFlag(final Location l, final CompoundFlag flag) {
		final World w = ((CraftWorld) l.getWorld()).getHandle();
		final TileEntity tileEntity = w.getTileEntity(new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
		
		if(tileEntity == null)
			return;
		
		final NBTTagCompound compound = (NBTTagCompound) this.flagToNbt(flag);
		tileEntity.a(compound);
	}
	
	/**
	 * Returns the world's current ChunkProviderServer as an Object, so it can be kept and later
	 * handed back to setWorldHandle.
	 */
	@Override
	public Object getWorldHandle(org.bukkit.World world) {		
		return ((CraftWorld) world).getHandle().getChunkProviderServer();
	}

	/**
	 * Writes the given object into World's chunkProvider field through reflection; it must be a
	 * provider compatible with that field, or set throws IllegalArgumentException, which is
	 * printed.
	 */
	@Override
	public void setWorldHandle(org.bukkit.World world, Object chunkProvider) {
		final Field field = ReflectionUtil.findField(World.class, "chunkProvider");
		
		try {
			field.set(((CraftWorld) world).getHandle(), chunkProvider);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Creates a ChunkProviderServer with null loader and generator whose extra methods return
	 * null, do nothing, or return true. It is not installed here; setWorldHandle is what puts it
	 * into the world.
	 */
	@Override
	public Object loadChunkArea(org.bukkit.World w) {
		final WorldServer ws = ((CraftWorld) w).getHandle();
        final ChunkProviderServer cps = new ChunkProviderServer(ws, null, null) {
            public Chunk originalGetChunkAt(int i, int j) {
                return null;
            }

            public Chunk loadChunk(int i, int j) {
                return null;
            }

            public void saveChunkNOP(Chunk c) {
            }

            public void c() {
            }

            public boolean unloadChunks() {
                return true;
            }

		};
		return cps;
	}

	/**
	 * Removes the entity through the world handle's removeEntity.
	 */
	@Override
	public void killEntity(Entity entity) {
		CraftWorld w = (CraftWorld) entity.getWorld();
		final net.minecraft.server.v1_9_R1.Entity en = ((CraftEntity) entity).getHandle();
		
		w.getHandle().removeEntity(en);
	}

	/**
	 * Creates the entity from the type's save name, loads the flag data into it, and only then
	 * adds it to the world, so it enters the world already carrying that data.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, CompoundFlag base) {
		final WorldServer ws = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_9_R1.Entity e = EntityTypes.createEntityByName(type.getName(), ws);
		
        this.applyFlagsToEntity(e, base);
        ws.addEntity(e);
        
        return e.getBukkitEntity();
	}

	/**
	 * Returns the client locale reported by the player's Spigot handle, not a team.
	 */
	@Override
	public String getPlayerTeam(Player p) {
		return p.spigot().getLocale();
	}

	/**
	 * Replaces the animal's sit goal with a subclass whose a() always returns false. The old goal
	 * is removed from the goal selector, the new one added at priority 2, and the goalSit field
	 * pointed at it. Failures are printed and may leave only part of this done.
	 */
	@Override
	public void hideEntity(Entity entity) {
		final CraftEntity ce = (CraftEntity) entity;
		final EntityTameableAnimal sheep = (EntityTameableAnimal) ce.getHandle();
	    final PathfinderGoalSit petGoalSit = new PathfinderGoalSit(sheep) {
	        @Override
	        public boolean a() {
	            return false;
	        }
	    };
		
		try {
		    final Field field = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
		    final PathfinderGoalSit pathfinderGoalSit = ((PathfinderGoalSit) field.get(sheep));
		    sheep.goalSelector.a(pathfinderGoalSit);
		    sheep.goalSelector.a(2, petGoalSit);
		    field.set(sheep, petGoalSit);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * With no profile properties the skin data gets empty byte arrays. Otherwise the first
	 * property found supplies value and signature, converted with the platform default charset by
	 * String.getBytes().
	 */
	@Override
	public SkinData loadPlayerData(File bedwarsWorldFolder, Player player) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final GameProfile s = p.getProfile();
		
		if(s.getProperties().size()==0)
			return new SkinData(bedwarsWorldFolder, s.getId(), new byte[0], new byte[0]);
		
	    final Property prop = s.getProperties().values().iterator().next();
	    
	    return new SkinData(bedwarsWorldFolder, s.getId(), prop.getValue().getBytes(), prop.getSignature().getBytes());
	}

	@Override
	@Deprecated
	public void getEntityFlagsUnsupported(Entity entity, int index, Object value) {
		throw new RuntimeException("Unsupported");
	}

	/**
	 * Returns null when no PlayerChunk exists at chunk x,z or when reading it throws, and an empty
	 * list when it exists but holds no players. The list c is copied before iterating so
	 * concurrent changes do not break the loop.
	 */
	@Override
	@Nullable
	public List<Player> getPlayersInChunk(org.bukkit.World world, int x, int z) {
		try {
			final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			final PlayerChunk playerChunk = chunkMap.b(x, z);
			if(playerChunk == null)
				return null;
			
			final List<EntityPlayer> lAttacking = playerChunk.c;
			final List<Player> players = new ArrayList<>(lAttacking.size());
			for(EntityPlayer entityPlayer : new ArrayList<>(lAttacking))
				players.add(entityPlayer.getBukkitEntity());
			
			return players;
		}catch(Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * Snapshots every attribute of the player as name, base value and modifiers. The int from c()
	 * indexes Modifier.Operation.values(), so that enum's order must match the server's operation
	 * numbers; setHotbarFlags writes the ordinal back.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public List<AttributeData> getHotbarFlags(Player p) {
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		final Collection<AttributeInstance> collection = player.getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(collection.size());
		
		for(AttributeInstance o : collection) {
			final String name = o.getAttribute().getName();
			final double base = o.b();
			
			Collection<AttributeModifier> collection2 = o.c();
			List<Modifier> modifiers = new ArrayList<>(collection2.size());
			for(AttributeModifier mod : collection2)
				modifiers.add(new Modifier(mod.a(), mod.b(), mod.d(), Modifier.Operation.values()[mod.c()]));
			
			list.add(new AttributeData(name, base, modifiers));
		}
		return list;
	}

	/**
	 * Attributes whose name is not found on the player are skipped. For the rest the base value is
	 * set, all current modifiers are removed through a copy of the collection, and the stored
	 * modifiers are added, so modifiers are replaced rather than accumulated.
	 */
	@Override
	public void setHotbarFlags(Player p, List<AttributeData> attributes) {
		final AttributeMapBase attributeMap = ((CraftPlayer) p).getHandle().getAttributeMap();
		
		for(AttributeData data : attributes) {
			final AttributeInstance instance = attributeMap.a(data.getName());
			if(instance == null)
				continue;
			
			instance.setValue(data.getBaseValue());
			for(AttributeModifier mod : new ArrayList<>(instance.c()))
				instance.c(mod);
			
			for(Modifier mod : data.getModifiers())
				instance.b(new AttributeModifier(mod.getId(), mod.getName(), mod.getAmount(), mod.getOperation().ordinal()));
		}
	}

	/**
	 * Saves the whole item (id, count, damage and tag) into a compound and converts it, so
	 * createItemFromFlag can rebuild the item from the result.
	 */
	@Override
	public CompoundFlag getItemFlag(ItemStack item) {
		final net.minecraft.server.v1_9_R1.ItemStack i = CraftItemStack.asNMSCopy(item);
		return (CompoundFlag) this.nbtToFlag(i.save(new NBTTagCompound()));
	}

	/**
	 * Rebuilds an item from a compound in the layout produced by getItemFlag and returns a Bukkit
	 * copy.
	 */
	@Override
	public ItemStack createItemFromFlag(CompoundFlag base) {
        return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R1.ItemStack.createStack((NBTTagCompound) this.flagToNbt(base)));
	}

	/**
	 * The abilities are written into a wrapper compound and only its "abilities" child is
	 * returned, so the flag matches what setPlayerFlag expects.
	 */
	@Override
	public CompoundFlag getPlayerFlag(Player player) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		p.abilities.a(compound);
		
		return ((CompoundFlag) this.nbtToFlag(compound)).find("abilities").as(CompoundFlag.class);
	}

	/**
	 * Wraps the flag under "abilities" again before the abilities read it, then updateAbilities
	 * pushes the new values to the client.
	 */
	@Override
	public void setPlayerFlag(Player player, CompoundFlag flag) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		compound.set("abilities", this.flagToNbt(flag));
		
		p.abilities.b(compound);
		p.updateAbilities();
	}
	
	/**
	 * Reads the chunk loader from ChunkProviderServer and the world folder from the loader's field
	 * d through reflection. Returns quietly when the region folder does not exist.
	 */
	@Override
	public void cleanWorld(org.bukkit.World w) {
		try {
			final WorldServer ws = ((CraftWorld) w).getHandle();
			final ChunkProviderServer cps = ws.getChunkProviderServer();
			final IChunkLoader chunkLoader = (IChunkLoader) ReflectionUtil.findField(ChunkProviderServer.class, "chunkLoader").get(cps);
			final File worldFolder = (File) ReflectionUtil.findField(chunkLoader.getClass(), "d").get(chunkLoader);
			final File regionDir = new File(worldFolder, "region");

			if(!regionDir.exists())
				return;
			
            // Every file in the region folder is dropped from RegionFileCache.a and closed;
            // nothing is deleted on disk.
            for(File file : regionDir.listFiles()) 
            	closeRegionFile(file);
            
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the plain text of the player's current combat-tracker death message.
	 */
	@Override
	public String getPlayerDisplayName(final Player player) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final IChatBaseComponent base = p.combatTracker.getDeathMessage();
		
		return base.toPlainText();
	}

	/**
	 * Removing and re-adding the player in the player chunk map makes the server go through the
	 * player's chunk tracking again.
	 */
	@Override
	public void refreshInventory(Player player) {
        final PlayerChunkMap playerChunkMap = ((CraftPlayer) player).getHandle().x().getPlayerChunkMap();
        final EntityPlayer p = ((CraftPlayer) player).getHandle();
        playerChunkMap.removePlayer(p);
        playerChunkMap.addPlayer(p);
	}

	/**
	 * Gets the chunk at chunk coordinates x,z from the world handle, loading it if needed, and
	 * recalculates its lighting.
	 */
	@Override
	public void loadChunkArea(org.bukkit.World w, int x, int z) {
		final WorldServer ws = ((CraftWorld) w).getHandle();
		final Chunk chunk = ws.getChunkAt(x, z);
		
		chunk.initLighting();
	}

	/**
	 * Checks a square of (2r+1)^2 chunks around the player's chunk, where r is the world's view
	 * distance: r = 10 checks 441 chunks. An unload packet is sent only for chunks whose
	 * PlayerChunk lists this player, so the world itself keeps them loaded.
	 */
	@Override
	public void clearPlayerEffects(Player p) {
		final CraftWorld cw = (CraftWorld) p.getWorld();
		final EntityPlayer e = ((CraftPlayer) p).getHandle();
		final int radius = cw.getHandle().spigotConfig.viewDistance;
		final PlayerChunkMap playerChunkMap = cw.getHandle().getPlayerChunkMap();
		final int xP = p.getLocation().getBlockX() >> 4;
		final int zP = p.getLocation().getBlockZ() >> 4;
	
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				final int cx = x + xP, cz = z + zP;
				final PlayerChunk chunk = playerChunkMap.b(cx, cz);
	
				if (chunk != null)
					if (chunk.c.contains(e))
						e.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(cx, cz));
			}
		}
	}

	/**
	 * Acts only when the block holds an ender chest tile entity, calling its b(); any other block
	 * or tile entity is ignored.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setBlockRegion(org.bukkit.World w, int x, int y, int z) {
        final WorldServer world = ((CraftWorld) w).getHandle();
        final TileEntity tile = world.getTileEntity(new BlockPosition(x, y, z));
		
        if(tile == null)
        	return;
        
        if (tile instanceof TileEntityEnderChest)
            ((TileEntityEnderChest) tile).b();
	}

	/**
	 * Acts only on an ender chest tile entity, calling its d(); everything else is ignored.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void clearBlockRegion(org.bukkit.World w, int x, int y, int z) {
		final WorldServer world = ((CraftWorld) w).getHandle();
        final TileEntity tile = world.getTileEntity(new BlockPosition(x, y, z));
		
        if(tile == null)
        	return;
        
        if (tile instanceof TileEntityEnderChest)
        	((TileEntityEnderChest) tile).d();
	}

	/**
	 * Reads the static DataWatcherObject in EntityHuman's field bp (hence get(null)) and sets it
	 * to 127 on the given handle, the seven low bits all on. The argument must be an EntityHuman.
	 */
	@Override
	public void releaseHandle(Object playerHandle) {
        try {
            final DataWatcherObject<Byte> bw = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bp").get(null);
            final DataWatcher dw = ((EntityHuman) playerHandle).getDataWatcher();
            dw.set(bw, (byte) ((1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5) | (1 << 6)));
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Stores the value inside a child compound of the meta's tag map, keyed by getMetaTagKey();
	 * computeIfAbsent creates that child on first use. Errors are printed and the meta is left as
	 * it was.
	 */
	@Override
	public void setMetaValue(final ItemMeta istack, final String key, final Value<?> flag) {
		try {
			final Map<String, NBTBase> map = this.getItemNbtTagMap(istack);
			
			((NBTTagCompound) map.computeIfAbsent(getMetaTagKey(), (str) -> new NBTTagCompound())).set(key, this.flagToNbt(flag));
		}catch(Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Returns null when the child compound or the key is missing, when the tag type has no flag
	 * mapping, or when reading fails.
	 */
	@Override
	public Value<?> getMetaValue(final ItemMeta istack, final String key) {
		try {
			final Map<String, NBTBase> map = this.getItemNbtTagMap(istack);
			final NBTTagCompound base = (NBTTagCompound) map.get(getMetaTagKey());
			
			if(base == null)
				return null;
			
			final NBTBase value = base.get(key);
			
			return value == null ? null : this.nbtToFlag(value);
		}catch(Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the meta's internal tag map through the NMSClass.ITEM_META_TAGS field, so writing to
	 * the returned map changes the meta itself.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getItemNbtTagMap(final ItemMeta i) throws Exception {
		final Map<String, NBTBase> map = (Map<String, NBTBase>) NMSClass.ITEM_META_TAGS.get(i);
		return map;
	}

	/**
	 * Passes the target's handle and the tick value to the entity's receive; the entity must be an
	 * EntityLiving.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setLeashTarget(Entity en, Entity target, int tick) {
		final net.minecraft.server.v1_9_R1.Entity e = ((CraftEntity) en).getHandle();
		final net.minecraft.server.v1_9_R1.Entity target_e = ((CraftEntity) target).getHandle();
		
		((EntityLiving) e).receive(target_e, tick);
	}

	/**
	 * x and y are passed to getChunkAt as chunk coordinates and z selects the section index, which
	 * must be 0 to 15. A missing section counts as true; otherwise the section's a() decides.
	 */
	@Override
	public boolean isProtectedBlock(org.bukkit.World w, int x, int y, int z) {
		final WorldServer world = ((CraftWorld) w).getHandle();
		final ChunkSection section = world.getChunkAt(x, y).getSections()[z];
		
		return section != null ? section.a() : true;
	}

	/**
	 * The parsed Mojangson string replaces the item's whole tag. A parse error becomes an
	 * InvalidParameterException carrying the parser's message.
	 */
	@Override
	public ItemStack setItemTag(ItemStack item, String command) {
		try {
			final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			
			nmsItem.setTag(MojangsonParser.parse(command));
			return CraftItemStack.asCraftMirror(nmsItem);
		}catch(MojangsonParseException exc) {
			throw new InvalidParameterException(exc.getMessage());
		}
	}

	/**
	 * Returns null for items without a tag; otherwise the tag's toString form.
	 */
	@Override
	public String getItemTag(ItemStack item) {
		final net.minecraft.server.v1_9_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			
		return nmsItem == null || nmsItem.getTag() == null ? null : nmsItem.getTag().toString();
	}

	/**
	 * Only fireballs are accepted. The vector is normalised and scaled to length 0.1; the factor
	 * 10 cancels out. Example: (3, 0, 4) becomes (30, 0, 40) with length 50, giving direction
	 * 0.06, 0, 0.08. A zero vector divides 0 by 0, giving NaN.
	 */
	@Override
	public void pushEntity(Entity en, Vector vec) {
		final EntityFireball entity = ((CraftFireball) en).getHandle();

		final double x = vec.getX() * 10;
		final double y = vec.getY() * 10;
		final double z = vec.getZ() * 10;
		final double dis = Math.sqrt((x*x) + (y*y) + (z*z));
		
		entity.dirX = (double) (x / dis)*0.1D;
		entity.dirY = (double) (y / dis)*0.1D;
		entity.dirZ = (double) (z / dis)*0.1D;
	} 

	/**
	 * Returns the value and signature of the player's first textures property, or null when the
	 * profile has none.
	 */
	@Override
	@Nullable
	public String[] getPlayerSignLines(Player p) {
		final Optional<Property> opt = ((CraftPlayer) p).getHandle().getProfile().getProperties().get("textures").stream().findFirst();
		
		if(!opt.isPresent())
			return null;
		
		final Property prop = opt.get();
		
		return new String[] {prop.getValue(), prop.getSignature()};
	} 

	/**
	 * Removes the file from RegionFileCache.a and closes it; files not in the cache are ignored.
	 * File equality compares paths, so the path form must match the cache key. A close error is
	 * printed, and the entry stays removed.
	 */
	private void closeRegionFile(File file) {
		final RegionFile regionFile = RegionFileCache.a.remove(file);

		if (regionFile == null)
			return;

		try {
			regionFile.c();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
