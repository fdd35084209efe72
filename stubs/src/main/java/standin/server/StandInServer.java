// Stand-in server (no Minecraft server can be had here): the plain server behind the Bukkit stand-in: its
// worlds, online players, plug-ins, commands, scheduler (ticked by tick() or by the 20-ticks-a-second loop
// of startTicking()) and services.
package standin.server;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_21_R5.CraftServer;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Merchant;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.ScoreboardManager;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

import standin.server.world.StandInAnvilInventory;
import standin.server.world.StandInBlockData;
import standin.server.world.StandInInventory;
import standin.server.world.StandInItemFactory;
import standin.server.world.StandInMerchant;
import standin.server.world.StandInPlayerProfile;
import standin.server.world.StandInScoreboard;

public class StandInServer implements Server {

    /** The Minecraft version this server plays (the newest the plug-in knows). */
    public static final String MINECRAFT_VERSION = "1.21.8";
    /** The protocol number of that version, which the clients of the players speak. */
    public static final int PROTOCOL_VERSION = 772;

    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this, commandMap);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ServicesManager servicesManager = new SimpleServicesManager();
    private final Messenger messenger = new StandardMessenger();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInOfflinePlayer> offlinePlayers = new ConcurrentHashMap<>();
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final ScoreboardManager scoreboardManager = new StandInScoreboard.Manager();
    private final List<Runnable> tickListeners = new CopyOnWriteArrayList<>();
    protected HelpMap helpMap = new HelpMap() {
    };
    private File worldContainer = new File(".");
    private String motd = "A Minecraft Server";
    private int maxPlayers = 20;
    private int viewDistance = 10;
    private volatile Thread primaryThread = Thread.currentThread();
    private volatile long currentTick;
    private volatile Thread loop;
    private volatile boolean stopped;

    public StandInServer() {
        commandMap.registerAll("minecraft", StandInCommands.create(this));
        addTickListener(() -> standin.server.world.StandInExplosives.tick(getWorlds()));
    }

    /** Creates the server (as the 1.21.8 server: CraftBukkit's v1_21_R5 CraftServer) and makes it the one that {@link Bukkit#getServer()} returns. */
    public static StandInServer start() {
        return start(new CraftServer());
    }

    /** Makes that server (a subclass, such as the version's CraftServer) the one that {@link Bukkit#getServer()} returns. */
    public static <T extends StandInServer> T start(T server) {
        Bukkit.setServer(server);
        return server;
    }

    // ---- ticks

    /** One server tick on the calling thread (which counts as the main thread): due sync tasks run. */
    public void tick() {
        // Whichever thread last called tick() counts as the main thread (before any tick, the one
        // that built the server); a real server's main thread never changes.
        primaryThread = Thread.currentThread();
        scheduler.mainThreadHeartbeat(currentTick);
        for (Runnable listener : tickListeners) {
            try {
                listener.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Tick listener failed", t);
            }
        }
        currentTick++;
    }

    /** Runs n ticks at once. */
    public void tick(int n) {
        for (int i = 0; i < n; i++)
            tick();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Something to run at the end of every tick (the world's own ticking, for instance). */
    public void addTickListener(Runnable listener) {
        tickListeners.add(listener);
    }

    /** Starts the main thread: 20 ticks a second until stopTicking() (or shutdown()). */
    public synchronized Thread startTicking() {
        if (loop != null)
            return loop;
        loop = new Thread(() -> {
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted() && loop == Thread.currentThread()) {
                tick();
                next += 50_000_000L;
                final long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    next = System.nanoTime();
                }
            }
        }, "Server thread");
        primaryThread = loop;
        loop.start();
        return loop;
    }

    public synchronized void stopTicking() {
        final Thread thread = loop;
        loop = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs a job on the main thread (at once when called from it) and waits for it. */
    public void runOnMainThread(Runnable job) {
        if (isPrimaryThread() || loop == null) {
            job.run();
            return;
        }
        final java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        scheduler.addMainThreadJob(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.join();
        } catch (java.util.concurrent.CompletionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
    }

    /** Disables the plug-ins, kicks the players, stops the main thread and the scheduler's threads. */
    public void shutdown() {
        synchronized (this) {
            if (stopped)
                return;
            stopped = true;
        }
        runOnMainThread(() -> {
            // Players leave before the plug-ins are disabled, so plug-ins still get their quit
            // events; a real server disables the plug-ins first.
            for (Player player : new ArrayList<>(getOnlinePlayers()))
                quit(player, null);
            pluginManager.disablePlugins();
            // the worlds are saved when the server stops
            for (World world : getWorlds())
                world.save();
        });
        stopTicking();
        scheduler.shutdown();
        synchronized (this) {
            notifyAll();
        }
    }

    /** Waits until shutdown() (the stop command, for one) has finished. */
    public synchronized void awaitShutdown() throws InterruptedException {
        while (!stopped || loop != null)
            wait();
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    // ---- server facts

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return MINECRAFT_VERSION + "-stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public boolean getAllowEnd() {
        // Fixed here, as are getAllowNether and getOnlineMode below; a real server reads all three
        // from its settings.
        return true;
    }

    @Override
    public boolean getAllowNether() {
        return true;
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public String getMotd() {
        return motd;
    }

    @Override
    public void setMotd(String motd) {
        this.motd = motd;
    }

    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    // ---- plug-ins, commands, services

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public HelpMap getHelpMap() {
        return helpMap;
    }

    @Override
    public StandInConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        final Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    /** Runs a command line (without the slash); an unknown command is told to the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        if (commandMap.dispatch(sender, commandLine))
            return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** A line typed at the console: a command (the leading slash is optional). */
    public void consoleCommand(String line) {
        final String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
        if (command.isEmpty())
            return;
        runOnMainThread(() -> {
            final ServerCommandEvent event = new ServerCommandEvent(console, command);
            pluginManager.callEvent(event);
            if (event.isCancelled())
                return;
            try {
                dispatchCommand(console, event.getCommand());
            } catch (CommandException ex) {
                logger.log(Level.SEVERE, "An internal error occurred while attempting to perform this command", ex);
            }
        });
    }

    /** Loads the plug-in jars of the folder (dependencies first; their onLoad runs), as the server does at start. */
    public org.bukkit.plugin.Plugin[] loadPlugins(File folder) {
        folder.mkdirs();
        return pluginManager.loadPlugins(folder);
    }

    /** Enables every loaded plug-in that is not enabled yet, in load order. */
    public void enablePlugins() {
        runOnMainThread(() -> {
            for (org.bukkit.plugin.Plugin plugin : pluginManager.getPlugins())
                if (!plugin.isEnabled())
                    pluginManager.enablePlugin(plugin);
        });
    }

    /** Tab completions for a command line typed by the sender. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        final List<String> result = commandMap.tabComplete(sender, commandLine);
        return result == null ? new ArrayList<>() : result;
    }

    // ---- worlds

    @Override
    public File getWorldContainer() {
        return worldContainer;
    }

    public void setWorldContainer(File worldContainer) {
        this.worldContainer = worldContainer;
        StandInWorld.worldContainer = worldContainer;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World getWorld(String name) {
        synchronized (worlds) {
            for (World world : worlds.values())
                if (world.getName().equalsIgnoreCase(name))
                    return world;
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        synchronized (worlds) {
            for (World world : worlds.values())
                if (world.getUID().equals(uid))
                    return world;
        }
        return null;
    }

    /** Gets the world of that name, creating it empty on first use. */
    public World createWorld(String name) {
        return createWorld(new WorldCreator(name));
    }

    /** The loaded world of the creator's name, else a new one with its settings (WorldLoadEvent). */
    @Override
    public World createWorld(WorldCreator creator) {
        final World existing = getWorld(creator.name());
        if (existing != null)
            return existing;
        final StandInWorld world = newWorld(creator);
        worlds.put(world.getName().toLowerCase(), world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    /** Makes the object of a new world (the version's CraftServer makes its CraftWorld). */
    protected StandInWorld newWorld(WorldCreator creator) {
        return new StandInWorld(creator);
    }

    @Override
    public boolean unloadWorld(String name, boolean save) {
        final World world = getWorld(name);
        return world != null && unloadWorld(world, save);
    }

    /** Unloads a world that holds no players and is not the first (main) world; WorldUnloadEvent may refuse. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || getWorld(world.getName()) != world)
            return false;
        final List<World> all = getWorlds();
        if (!all.isEmpty() && all.get(0) == world)
            return false;
        if (!world.getPlayers().isEmpty())
            return false;
        final WorldUnloadEvent event = new WorldUnloadEvent(world);
        pluginManager.callEvent(event);
        if (event.isCancelled())
            return false;
        if (save)
            world.save();
        worlds.remove(world.getName().toLowerCase());
        return true;
    }

    // ---- players

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // A copy taken now, so later joins and quits do not show in it; CraftBukkit returns a
            // live read-only view.
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    @Override
    public Player getPlayer(String name) {
        final Player exact = getPlayerExact(name);
        if (exact != null)
            return exact;
        final String lower = name.toLowerCase();
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(lower)) {
                final int curDelta = player.getName().length() - lower.length();
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers())
            if (player.getName().equalsIgnoreCase(name))
                return player;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        final Player online = getPlayerExact(name);
        if (online != null)
            return online;
        for (StandInOfflinePlayer known : offlinePlayers.values())
            if (name.equalsIgnoreCase(known.getName()))
                return known;
        // Always the offline-mode UUID of the name, which a real server gives only in offline
        // mode.
        return getOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        final Player online = getPlayer(id);
        if (online != null)
            return online;
        return getOfflinePlayer(id, null);
    }

    private OfflinePlayer getOfflinePlayer(UUID id, String name) {
        return offlinePlayers.computeIfAbsent(id, k -> new StandInOfflinePlayer(this, id, name));
    }

    /** Whether the player of that id is op (the server's op list). */
    public boolean isOp(UUID id) {
        return operators.contains(id);
    }

    /** Puts the player of that id on the op list or takes it off; an online player's permissions follow. */
    public void setOp(UUID id, boolean op) {
        if (op)
            operators.add(id);
        else
            operators.remove(id);
        final Player online = getPlayer(id);
        if (online != null)
            online.recalculatePermissions();
    }

    /**
     * A player connects: PlayerLoginEvent (a full server starts it as KICK_FULL; a login still disallowed
     * after it is kicked with its message and does not come online), PlayerSpawnLocationEvent (where it
     * appears), then it is online and PlayerJoinEvent runs; the join message goes to everyone online.
     */
    public void join(Player player) {
        runOnMainThread(() -> {
            final InetAddress address = player.getAddress() != null ? player.getAddress().getAddress() : InetAddress.getLoopbackAddress();
            // No AsyncPlayerPreLoginEvent comes before this, as it does on a real server, and the
            // hostname is always localhost.
            final PlayerLoginEvent login = players.size() >= getMaxPlayers()
                    ? new PlayerLoginEvent(player, "localhost", address, PlayerLoginEvent.Result.KICK_FULL, "The server is full!", address)
                    : new PlayerLoginEvent(player, "localhost", address);
            pluginManager.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                logger.info(player.getName() + " lost connection: " + login.getKickMessage());
                player.kickPlayer(login.getKickMessage());
                return;
            }
            final PlayerSpawnLocationEvent spawn = new PlayerSpawnLocationEvent(player, player.getLocation());
            pluginManager.callEvent(spawn);
            if (spawn.getSpawnLocation() != null && !spawn.getSpawnLocation().equals(player.getLocation()))
                player.teleport(spawn.getSpawnLocation());
            final StandInOfflinePlayer offline = (StandInOfflinePlayer) getOfflinePlayer(player.getUniqueId(), player.getName());
            offline.joined(player.getName());
            players.put(player.getUniqueId(), player);
            player.recalculatePermissions();
            final PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + player.getName() + " joined the game");
            pluginManager.callEvent(event);
            if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty())
                broadcastMessage(event.getJoinMessage());
        });
    }

    /** A new player of that name joins at that place (made by {@link #newPlayer}); returns it. */
    public StandInPlayer join(String name, Location location) {
        final StandInPlayer player = newPlayer(name, location);
        join(player);
        return player;
    }

    /** Makes the object of a player who joins (the version's CraftServer makes its CraftPlayer). */
    protected StandInPlayer newPlayer(String name, Location location) {
        return new StandInPlayer(name, location);
    }

    /** A player leaves: PlayerQuitEvent, then it is offline; the quit message goes to those still online. */
    public void quit(Player player, String reason) {
        runOnMainThread(() -> {
            if (!players.containsKey(player.getUniqueId()))
                return;
            final PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
            pluginManager.callEvent(event);
            player.closeInventory();
            players.remove(player.getUniqueId());
            final StandInOfflinePlayer offline = offlinePlayers.get(player.getUniqueId());
            if (offline != null)
                offline.left();
            if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty())
                broadcastMessage(event.getQuitMessage());
        });
    }

    /**
     * A player types a line: "/..." is a command (PlayerCommandPreprocessEvent, then dispatched on the main
     * thread); anything else is chat (AsyncPlayerChatEvent on another thread, then sent to its recipients).
     */
    public void chat(Player player, String line) {
        if (line.startsWith("/")) {
            runOnMainThread(() -> {
                final PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
                pluginManager.callEvent(event);
                if (event.isCancelled())
                    return;
                try {
                    dispatchCommand(player, event.getMessage().substring(1));
                } catch (CommandException ex) {
                    player.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
                    logger.log(Level.SEVERE, null, ex);
                }
            });
            return;
        }
        final Thread chatThread = new Thread(() -> {
            final Set<Player> recipients = new HashSet<>(getOnlinePlayers());
            final AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, line, recipients);
            pluginManager.callEvent(event);
            if (event.isCancelled())
                return;
            final String message = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            console.sendMessage(message);
            for (Player recipient : event.getRecipients())
                recipient.sendMessage(message);
        }, "Chat Thread");
        chatThread.start();
        // The caller waits until the chat event and its messages are done; on a real server the
        // main thread does not wait for chat.
        try {
            chatThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- things of the world stand-in

    @Override
    public ItemFactory getItemFactory() {
        return StandInItemFactory.INSTANCE;
    }

    /** The helpers of the version this server plays (1.21.8: CraftBukkit v1_21_R5's). */
    @Override
    public UnsafeValues getUnsafe() {
        return CraftMagicNumbers.INSTANCE;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return createInventory(owner, type, type.getDefaultTitle());
    }

    /** An empty inventory of that type (its default size). */
    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        if (type == InventoryType.ANVIL)
            return new StandInAnvilInventory(owner, title);
        return new StandInInventory(owner, type, type.getDefaultSize(), title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, InventoryType.CHEST.getDefaultTitle());
    }

    /** An empty chest inventory of that size (a multiple of 9, at most 54). */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Merchant createMerchant(String title) {
        return new StandInMerchant(title);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public BlockData createBlockData(Material material, String data) {
        return StandInBlockData.parse(material.name().toLowerCase() + (data == null ? "" : data));
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isEmpty()))
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        return new StandInPlayerProfile(uniqueId, name);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        return createPlayerProfile(uniqueId, null);
    }

    @Override
    public PlayerProfile createPlayerProfile(String name) {
        return createPlayerProfile(null, name);
    }
}
