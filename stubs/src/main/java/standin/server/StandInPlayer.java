// Stand-in server (no Minecraft server can be had here): a connected player: keeps the messages, titles and sounds
// sent to it, its inventory and open view, game mode, health, food and experience, who it sees, and its kick.
package standin.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

import standin.server.world.StandInEntities;
import standin.server.world.StandInInventory;
import standin.server.world.StandInInventoryView;
import standin.server.world.StandInLivingEntity;
import standin.server.world.StandInPlayerInventory;

public class StandInPlayer extends StandInLivingEntity implements Player {

    private volatile String name;
    private String displayName;
    private String playerListName;
    private final StandInPlayerInventory inventory;
    private final StandInInventory enderChest;
    private final StandInInventory craftingInventory;
    private InventoryView openView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5, exhaustion;
    private float exp;
    private int level, totalExperience;
    private boolean allowFlight, flying, sneaking, sprinting;
    private float flySpeed = 0.1F, walkSpeed = 0.2F;
    private final Set<UUID> hidden = new HashSet<>();
    private Scoreboard scoreboard;
    private Location compassTarget;
    private long playerTime;
    private boolean playerTimeRelative = true;
    private WeatherType playerWeather;
    private Entity spectatorTarget;
    private String locale = "en_us";
    private String kickMessage;
    private final long firstPlayed = System.currentTimeMillis();
    private final List<String> titles = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<String> pluginMessages = new ArrayList<>();
    private final Set<String> listeningChannels = new LinkedHashSet<>();
    private boolean op;
    private double healthScale = 20;
    private boolean healthScaled;
    private final Spigot spigot = new Spigot() {
        @Override
        public String getLocale() {
            return locale;
        }

        @Override
        public void respawn() {
            StandInPlayer.this.respawn();
        }

        /** Chat components arrive as their legacy text among the messages; action bar text goes with the titles. */
        @Override
        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) {
            final String text = net.md_5.bungee.api.chat.TextComponent.toLegacyText(components);
            if (position == net.md_5.bungee.api.ChatMessageType.ACTION_BAR)
                titles.add("actionbar|" + text);
            else
                messages.add(text);
        }
    };

    public StandInPlayer(String name, Location location) {
        this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), location);
    }

    public StandInPlayer(String name, UUID uniqueId, Location location) {
        super(EntityType.PLAYER, location, uniqueId);
        this.name = name;
        this.displayName = name;
        this.playerListName = name;
        this.inventory = new StandInPlayerInventory(this);
        this.enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
        this.craftingInventory = new StandInInventory(this, InventoryType.CRAFTING, 5, "Crafting");
        this.openView = defaultView();
        if (StandInProxy.serverName() != null)
            listeningChannels.add("BungeeCord");
        if (location != null && location.getWorld() instanceof StandInWorld)
            spawn((StandInWorld) location.getWorld());
    }

    private InventoryView defaultView() {
        return new StandInInventoryView(craftingInventory, inventory, this, "Crafting", null);
    }

    private static StandInServer standInServer() {
        return Bukkit.getServer() instanceof StandInServer ? (StandInServer) Bukkit.getServer() : null;
    }

    @Override
    protected String metadataKey() {
        return "player:" + getUniqueId();
    }

    // ---- names, messages, connection

    @Override
    public String getName() {
        return name;
    }

    /** A nick plug-in that changes the player's profile gives him another name. */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /** The messages this player received, oldest first. */
    @Override
    public List<String> getMessages() {
        return messages;
    }

    /** The titles shown to this player, as "title|subtitle". */
    public List<String> getTitles() {
        return titles;
    }

    /** The sounds played to this player, by name. */
    public List<String> getSounds() {
        return sounds;
    }

    /** The plug-in messages sent to this player, as "channel:length". */
    public List<String> getPluginMessages() {
        return pluginMessages;
    }

    /** The message of the kick, once kicked. */
    public String getKickMessage() {
        return kickMessage;
    }

    @Override
    public void sendRawMessage(String message) {
        messages.add(message);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null ? this.name : name;
    }

    @Override
    public String getPlayerListName() {
        return playerListName;
    }

    @Override
    public void setPlayerListName(String name) {
        playerListName = name == null ? this.name : name;
    }

    @Override
    public InetSocketAddress getAddress() {
        // A fixed loopback address and port in this stub, unlike Bukkit, which gives the address
        // the client connected from.
        return new InetSocketAddress("127.0.0.1", 25565);
    }

    /** Disconnects the player (PlayerQuitEvent through the server). */
    @Override
    public void kickPlayer(String message) {
        kickMessage = message;
        final StandInServer server = standInServer();
        if (server != null)
            server.quit(this, message);
    }

    @Override
    public void chat(String msg) {
        final StandInServer server = standInServer();
        if (server != null)
            server.chat(this, msg);
    }

    @Override
    public boolean performCommand(String command) {
        return Bukkit.getServer() != null && Bukkit.getServer().dispatchCommand(this, command);
    }

    @Override
    public boolean isOnline() {
        final StandInServer server = standInServer();
        return server == null || server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean isBanned() {
        // Always false here, unlike Bukkit, which checks the server's ban list.
        return false;
    }

    @Override
    public boolean isWhitelisted() {
        // Always true here, and setWhitelisted below ignores its argument, unlike Bukkit, which
        // reads and changes the server's whitelist.
        return true;
    }

    @Override
    public void setWhitelisted(boolean value) {
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean hasPlayedBefore() {
        final StandInServer server = standInServer();
        return server != null && server.getOfflinePlayer(getUniqueId()).getFirstPlayed() < firstPlayed;
    }

    /** Op status lives in the server's op list (by id) when the server is a stand-in one. */
    @Override
    public boolean isOp() {
        final StandInServer server = standInServer();
        return server != null ? server.isOp(getUniqueId()) : op;
    }

    @Override
    public void setOp(boolean value) {
        final StandInServer server = standInServer();
        if (server != null)
            server.setOp(getUniqueId(), value);
        else
            op = value;
        recalculatePermissions();
    }

    @Override
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public int getPing() {
        // Always zero in this stub, unlike Bukkit, which reports the latency measured on the
        // connection.
        return 0;
    }

    /**
     * Does nothing here, whereas Bukkit asks the client to download the pack.
     */
    @Override
    public void setResourcePack(String url) {
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        pluginMessages.add(channel + ":" + message.length);
        if (channel.equals("BungeeCord"))
            StandInProxy.receive(this, message);
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(listeningChannels);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    // ---- inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Opens the inventory over the player's own; the old view closes first. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        final String title = inventory instanceof StandInInventory ? ((StandInInventory) inventory).getTitle() : inventory.getType().getDefaultTitle();
        final InventoryView view = inventory instanceof standin.server.world.StandInAnvilInventory
                ? new standin.server.world.StandInAnvilView((standin.server.world.StandInAnvilInventory) inventory, this, title)
                : new StandInInventoryView(inventory, this.inventory, this, title, null);
        openInventory(view);
        return view;
    }

    @Override
    public void openInventory(InventoryView view) {
        closeOpenView();
        openView = view;
        if (view.getTopInventory() instanceof StandInInventory)
            ((StandInInventory) view.getTopInventory()).onOpen(this);
    }

    @Override
    public InventoryView openMerchant(Merchant merchant, boolean force) {
        if (merchant instanceof StandInEntities.StandInVillager)
            ((StandInEntities.StandInVillager) merchant).setTrader(this);
        final String title = merchant instanceof standin.server.world.StandInMerchant ? ((standin.server.world.StandInMerchant) merchant).getTitle() : "Villager";
        final StandInInventory top = new standin.server.world.StandInMerchantInventory(merchant, title);
        final InventoryView view = new StandInInventoryView(top, inventory, this, title, MenuType.MERCHANT);
        openInventory(view);
        return view;
    }

    /** Closes the open view (InventoryCloseEvent through the plug-in manager); the crafting view is then open. */
    @Override
    public void closeInventory() {
        if (openView.getTopInventory() == craftingInventory)
            return;
        final InventoryView closing = openView;
        if (Bukkit.getServer() != null && Bukkit.getServer().getPluginManager() != null)
            Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(closing));
        closeOpenView();
        openView = defaultView();
    }

    private void closeOpenView() {
        if (openView != null && openView.getTopInventory() instanceof StandInInventory)
            ((StandInInventory) openView.getTopInventory()).onClose(this);
    }

    @Override
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public void setItemInHand(ItemStack item) {
        inventory.setItemInMainHand(item);
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor.clone();
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /**
     * Does nothing in this stub, whereas Bukkit resends the whole inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public org.bukkit.inventory.EntityEquipment getEquipment() {
        return new PlayerEquipment();
    }

    /** The equipment of a player is its inventory's hands and armor. */
    private final class PlayerEquipment extends standin.server.world.StandInEntityEquipment {

        PlayerEquipment() {
            super(StandInPlayer.this);
        }

        @Override
        public void setItem(org.bukkit.inventory.EquipmentSlot slot, ItemStack item) {
            inventory.setItem(slot, item);
        }

        @Override
        public ItemStack getItem(org.bukkit.inventory.EquipmentSlot slot) {
            return inventory.getItem(slot);
        }

        @Override
        public void clear() {
            for (org.bukkit.inventory.EquipmentSlot slot : org.bukkit.inventory.EquipmentSlot.values())
                inventory.setItem(slot, null);
        }
    }

    // ---- what a client would do (each fires its event; the server acts unless a handler cancels)

    private static <T extends org.bukkit.event.Event> T call(T event) {
        return callEvent(event);
    }

    /**
     * Clicks a raw slot of the open view: InventoryClickEvent; unless cancelled a left or right click swaps the
     * cursor with the slot, a shift click moves the item to the other inventory, a number key swaps with the hot bar.
     */
    public org.bukkit.event.inventory.InventoryClickEvent click(int rawSlot, org.bukkit.event.inventory.ClickType click, int hotbarKey) {
        final InventoryView view = openView;
        final InventoryType.SlotType slotType = view.getSlotType(rawSlot);
        final ItemStack current = slotType == InventoryType.SlotType.OUTSIDE ? null : view.getItem(rawSlot);
        final boolean hasCurrent = current != null && !current.getType().isAir();
        final boolean hasCursor = cursor != null;
        final org.bukkit.event.inventory.InventoryAction action;
        if (click == org.bukkit.event.inventory.ClickType.NUMBER_KEY)
            action = org.bukkit.event.inventory.InventoryAction.HOTBAR_SWAP;
        else if (click.isShiftClick())
            action = hasCurrent ? org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY : org.bukkit.event.inventory.InventoryAction.NOTHING;
        else if (slotType == InventoryType.SlotType.OUTSIDE)
            action = hasCursor ? org.bukkit.event.inventory.InventoryAction.DROP_ALL_CURSOR : org.bukkit.event.inventory.InventoryAction.NOTHING;
        else if (hasCursor && hasCurrent)
            action = org.bukkit.event.inventory.InventoryAction.SWAP_WITH_CURSOR;
        else if (hasCursor)
            action = org.bukkit.event.inventory.InventoryAction.PLACE_ALL;
        else if (hasCurrent)
            action = org.bukkit.event.inventory.InventoryAction.PICKUP_ALL;
        else
            action = org.bukkit.event.inventory.InventoryAction.NOTHING;
        final org.bukkit.event.inventory.InventoryClickEvent event = call(
                new org.bukkit.event.inventory.InventoryClickEvent(view, slotType, rawSlot, click, action, hotbarKey));
        if (event.isCancelled() || openView != view)
            return event;
        switch (action) {
        case HOTBAR_SWAP: {
            final ItemStack hot = inventory.getItem(hotbarKey);
            inventory.setItem(hotbarKey, current);
            view.setItem(rawSlot, hot);
            break;
        }
        case MOVE_TO_OTHER_INVENTORY: {
            final Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            final java.util.Map<Integer, ItemStack> left = other.addItem(current.clone());
            view.setItem(rawSlot, left.isEmpty() ? null : left.get(0));
            break;
        }
        case DROP_ALL_CURSOR:
            if (getWorld() != null)
                getWorld().dropItemNaturally(getLocation(), cursor);
            cursor = null;
            break;
        case SWAP_WITH_CURSOR:
        case PLACE_ALL:
        case PICKUP_ALL: {
            final ItemStack held = cursor;
            cursor = hasCurrent ? current.clone() : null;
            view.setItem(rawSlot, held);
            break;
        }
        default:
            break;
        }
        return event;
    }

    public org.bukkit.event.inventory.InventoryClickEvent click(int rawSlot, org.bukkit.event.inventory.ClickType click) {
        return click(rawSlot, click, -1);
    }

    /** Clicks with the item in hand at a block (or the air when null): PlayerInteractEvent. */
    public org.bukkit.event.player.PlayerInteractEvent interact(org.bukkit.event.block.Action action, org.bukkit.block.Block block,
            org.bukkit.block.BlockFace face) {
        final ItemStack hand = inventory.getItemInMainHand();
        return call(new org.bukkit.event.player.PlayerInteractEvent(this, action, hand.getType().isAir() ? null : hand, block, face,
                org.bukkit.inventory.EquipmentSlot.HAND));
    }

    /** Right-clicks an entity: PlayerInteractEntityEvent (PlayerInteractAtEntityEvent first for armor stands). */
    public org.bukkit.event.player.PlayerInteractEntityEvent interactEntity(Entity entity) {
        if (entity instanceof org.bukkit.entity.ArmorStand) {
            final org.bukkit.event.player.PlayerInteractAtEntityEvent at = call(new org.bukkit.event.player.PlayerInteractAtEntityEvent(this,
                    entity, new org.bukkit.util.Vector(0, 1, 0)));
            if (at.isCancelled())
                return at;
        }
        return call(new org.bukkit.event.player.PlayerInteractEntityEvent(this, entity));
    }

    /** Breaks a block: BlockBreakEvent; unless cancelled it becomes air. */
    public boolean breakBlock(org.bukkit.block.Block block) {
        final org.bukkit.event.block.BlockBreakEvent event = call(new org.bukkit.event.block.BlockBreakEvent(block, this));
        if (event.isCancelled())
            return false;
        if (event.isDropItems() && gameMode != GameMode.CREATIVE && getWorld() != null)
            for (ItemStack drop : block.getDrops())
                getWorld().dropItemNaturally(block.getLocation(), drop);
        block.setType(Material.AIR);
        return true;
    }

    /** Places the block of the item in hand at the block: BlockPlaceEvent; cancelled, the old block comes back; else one item is used. */
    public boolean placeBlock(org.bukkit.block.Block block) {
        final ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir() || !hand.getType().isBlock())
            return false;
        final org.bukkit.block.BlockState replaced = block.getState();
        block.setType(hand.getType());
        // a bed: its foot here, facing where the player looks, and its head one block further that way
        org.bukkit.block.BlockState replacedHead = null;
        if (block.getBlockData() instanceof org.bukkit.block.data.type.Bed) {
            final org.bukkit.block.Block head = block.getRelative(getFacing());
            replacedHead = head.getState();
            for (org.bukkit.block.Block part : new org.bukkit.block.Block[] { block, head }) {
                final org.bukkit.block.data.type.Bed data = (org.bukkit.block.data.type.Bed) org.bukkit.Bukkit.createBlockData(hand.getType());
                data.setFacing(getFacing());
                data.setPart(part == head ? org.bukkit.block.data.type.Bed.Part.HEAD : org.bukkit.block.data.type.Bed.Part.FOOT);
                part.setBlockData(data);
            }
        }
        final org.bukkit.event.block.BlockPlaceEvent event = call(new org.bukkit.event.block.BlockPlaceEvent(block, replaced,
                block.getRelative(org.bukkit.block.BlockFace.DOWN), hand, this, true, org.bukkit.inventory.EquipmentSlot.HAND));
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            if (replacedHead != null)
                replacedHead.update(true, false);
            return false;
        }
        if (gameMode != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            inventory.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        return true;
    }

    /** Lights the (air) block with the flint and steel in hand: BlockIgniteEvent (FLINT_AND_STEEL); unless cancelled it becomes fire. */
    public boolean ignite(org.bukkit.block.Block block) {
        if (inventory.getItemInMainHand().getType() != Material.FLINT_AND_STEEL || !block.getType().isAir())
            return false;
        final org.bukkit.event.block.BlockIgniteEvent event = call(new org.bukkit.event.block.BlockIgniteEvent(block,
                org.bukkit.event.block.BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, this));
        if (event.isCancelled())
            return false;
        block.setType(Material.FIRE);
        return true;
    }

    /** Walks to a location: PlayerMoveEvent; unless cancelled the player ends where the event's target says. */
    public boolean moveTo(Location to) {
        final org.bukkit.event.player.PlayerMoveEvent event = call(new org.bukkit.event.player.PlayerMoveEvent(this, getLocation(), to.clone()));
        if (event.isCancelled())
            return false;
        final double drop = getWorld() == event.getTo().getWorld() ? getLocation().getY() - event.getTo().getY() : 0;
        super.teleport(event.getTo(), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.UNKNOWN);
        // the move's drop is his fall: landing on a solid block, each block of it beyond 3 deals 1 FALL damage (none to who may fly)
        if (drop > 3 && !allowFlight && getLocation().getBlock().getRelative(org.bukkit.block.BlockFace.DOWN).getType().isSolid())
            damage(new org.bukkit.event.entity.EntityDamageEvent(this, org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL, Math.ceil(drop - 3)));
        // the items lying within reach are picked up (a spectator picks up nothing)
        if (getGameMode() != GameMode.SPECTATOR)
            for (Entity entity : getNearbyEntities(1, 1.5, 1))
                if (entity instanceof standin.server.world.StandInItem)
                    ((standin.server.world.StandInItem) entity).pickUp(this);
        return true;
    }

    /** Drops the item in hand: PlayerDropItemEvent; cancelled, the item goes back. */
    public boolean dropItemInHand() {
        final ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir() || getWorld() == null)
            return false;
        inventory.setItemInMainHand(null);
        final org.bukkit.entity.Item drop = getWorld().dropItem(getEyeLocation(), hand);
        final org.bukkit.event.player.PlayerDropItemEvent event = call(new org.bukkit.event.player.PlayerDropItemEvent(this, drop));
        if (event.isCancelled()) {
            drop.remove();
            inventory.setItemInMainHand(hand);
            return false;
        }
        return true;
    }

    // ---- state

    @Override
    public boolean isSleeping() {
        return false;
    }

    /**
     * Always false here, unlike Bukkit, which reports whether the player is raising a shield.
     */
    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Changes the game mode (PlayerGameModeChangeEvent may refuse). */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null || mode == gameMode)
            return;
        if (Bukkit.getServer() != null && Bukkit.getServer().getPluginManager() != null) {
            final org.bukkit.event.player.PlayerGameModeChangeEvent event = new org.bukkit.event.player.PlayerGameModeChangeEvent(this, mode);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled())
                return;
        }
        gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
            if (mode == GameMode.SPECTATOR)
                flying = true;
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    @Override
    public int getExpToLevel() {
        if (level <= 15)
            return 2 * level + 7;
        if (level <= 30)
            return 5 * level - 38;
        return 9 * level - 158;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public void setExhaustion(float value) {
        exhaustion = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    /**
     * A player dies: PlayerDeathEvent with the inventory as drops; the inventory empties (unless kept), the drops
     * fall and the death message goes to everyone online. The player stays, dead, until it respawns.
     */
    @Override
    protected void die() {
        final List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents())
            if (item != null && !item.getType().isAir())
                drops.add(item);
        final org.bukkit.event.entity.PlayerDeathEvent event = call(new org.bukkit.event.entity.PlayerDeathEvent(this, drops, 0, name + " died"));
        if (!event.getKeepInventory())
            inventory.clear();
        if (!event.getKeepLevel()) {
            level = event.getNewLevel();
            exp = event.getNewExp();
            totalExperience = event.getNewTotalExp();
        }
        if (getWorld() != null)
            for (ItemStack drop : event.getDrops())
                if (drop != null && !drop.getType().isAir())
                    getWorld().dropItemNaturally(getLocation(), drop);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty() && Bukkit.getServer() != null)
            for (Player online : Bukkit.getServer().getOnlinePlayers())
                online.sendMessage(event.getDeathMessage());
        closeInventory();
    }

    /** Back to life: PlayerRespawnEvent (at the world's spawn unless a handler moves it), full health and food. */
    public void respawn() {
        if (getWorld() == null)
            return;
        final org.bukkit.event.player.PlayerRespawnEvent event = call(new org.bukkit.event.player.PlayerRespawnEvent(this,
                getWorld().getSpawnLocation(), false, false, org.bukkit.event.player.PlayerRespawnEvent.RespawnReason.DEATH));
        setHealth(getMaxHealth());
        foodLevel = 20;
        saturation = 5;
        setFireTicks(0);
        setFallDistance(0);
        super.teleport(event.getRespawnLocation(), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.UNKNOWN);
    }

    /** Teleports the player: PlayerTeleportEvent; unless cancelled it ends where the event's target says. */
    @Override
    public boolean teleport(Location target, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause) {
        if (target == null)
            return false;
        final Location to = target.clone();
        if (to.getWorld() == null)
            to.setWorld(getWorld());
        final org.bukkit.event.player.PlayerTeleportEvent event = call(new org.bukkit.event.player.PlayerTeleportEvent(this, getLocation(), to, cause));
        if (event.isCancelled() || event.getTo() == null)
            return false;
        return super.teleport(event.getTo(), cause);
    }

    @Override
    public boolean isDead() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isValid() {
        return isOnline() && !isDead();
    }

    @Override
    public Location getCompassTarget() {
        return compassTarget != null ? compassTarget.clone() : getWorld() != null ? getWorld().getSpawnLocation() : null;
    }

    @Override
    public void setCompassTarget(Location loc) {
        compassTarget = loc == null ? null : loc.clone();
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /**
     * Does nothing here, unlike Bukkit, which writes the player's data file in the world folder.
     */
    @Override
    public void saveData() {
    }

    /**
     * Does nothing here, unlike Bukkit, which reloads the player's data from the world folder.
     */
    @Override
    public void loadData() {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (sound != null)
            sounds.add(sound.name());
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (sound != null)
            sounds.add(sound);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound, volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound, volume, pitch);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch, long seed) {
        playSound(location, sound, volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch, long seed) {
        playSound(location, sound, volume, pitch);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 0, null);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, null);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /** Records the particle by name; data of the wrong type is refused as the server would. */
    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra,
            T data) {
        if (data != null && !particle.getDataType().isInstance(data))
            throw new IllegalArgumentException("data should be " + particle.getDataType() + " got " + data.getClass());
        if (data == null && particle.getDataType() != Void.class && particle.getDataType() != Color.class)
            throw new IllegalArgumentException("missing required data " + particle.getDataType());
        particles.add(particle.name());
    }

    /** The particles shown to this player, by name. */
    public List<String> getParticles() {
        return particles;
    }

    /**
     * Neither stopSound does anything, and no sound is removed from the recorded list, whereas
     * Bukkit tells the client to stop it.
     */
    @Override
    public void stopSound(Sound sound) {
    }

    @Override
    public void stopSound(String sound) {
    }

    /**
     * Neither playEffect records or sends anything here, unlike Bukkit, which sends the effect to
     * the client.
     */
    @Override
    public void playEffect(Location loc, Effect effect, int data) {
    }

    @Override
    public <T> void playEffect(Location loc, Effect effect, T data) {
    }

    @Override
    public void setPlayerTime(long time, boolean relative) {
        playerTime = time;
        playerTimeRelative = relative;
    }

    @Override
    public long getPlayerTime() {
        final long worldTime = getWorld() == null ? 0 : getWorld().getFullTime();
        return playerTimeRelative ? worldTime + playerTime : playerTime;
    }

    @Override
    public long getPlayerTimeOffset() {
        return playerTime;
    }

    @Override
    public boolean isPlayerTimeRelative() {
        return playerTimeRelative;
    }

    @Override
    public void resetPlayerTime() {
        setPlayerTime(0, true);
    }

    @Override
    public void setPlayerWeather(WeatherType type) {
        playerWeather = type;
    }

    @Override
    public WeatherType getPlayerWeather() {
        return playerWeather;
    }

    @Override
    public void resetPlayerWeather() {
        playerWeather = null;
    }

    @Override
    public void giveExp(int amount) {
        exp += (float) amount / getExpToLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (exp >= 1) {
            exp = (exp - 1) * getExpToLevel();
            level++;
            exp /= getExpToLevel();
        }
    }

    @Override
    public void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        totalExperience = exp;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight)
            flying = false;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight)
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        if (value < -1 || value > 1)
            throw new IllegalArgumentException(value + " is too high");
        flySpeed = value;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        if (value < -1 || value > 1)
            throw new IllegalArgumentException(value + " is too high");
        walkSpeed = value;
    }

    @Override
    public void hidePlayer(Player player) {
        hidden.add(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hidePlayer(player);
    }

    @Override
    public void showPlayer(Player player) {
        hidden.remove(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        showPlayer(player);
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public Scoreboard getScoreboard() {
        if (scoreboard == null && Bukkit.getServer() != null) {
            try {
                scoreboard = Bukkit.getServer().getScoreboardManager().getMainScoreboard();
            } catch (UnsupportedOperationException e) {
                return null;
            }
        }
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null)
            throw new IllegalArgumentException("Scoreboard cannot be null");
        this.scoreboard = scoreboard;
    }

    @Override
    public boolean isHealthScaled() {
        return healthScaled;
    }

    @Override
    public void setHealthScaled(boolean scale) {
        healthScaled = scale;
    }

    /**
     * Any value is accepted in this stub, whereas CraftBukkit refuses a scale that is not above
     * zero.
     */
    @Override
    public void setHealthScale(double scale) {
        healthScale = scale;
        healthScaled = true;
    }

    @Override
    public double getHealthScale() {
        return healthScale;
    }

    @Override
    public Entity getSpectatorTarget() {
        return spectatorTarget;
    }

    @Override
    public void setSpectatorTarget(Entity entity) {
        if (gameMode != GameMode.SPECTATOR)
            throw new IllegalStateException("Player must be in spectator mode");
        spectatorTarget = entity;
    }

    @Override
    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    /**
     * The fade-in, stay and fade-out times are ignored, and the title is only appended to the
     * list, not shown to any client.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add((title == null ? "" : title) + "|" + (subtitle == null ? "" : subtitle));
    }

    /**
     * Does nothing here, so titles already recorded stay in the list, whereas Bukkit clears the
     * title from the client's screen.
     */
    @Override
    public void resetTitle() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Player && ((Player) obj).getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
