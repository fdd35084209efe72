// Stand-in server (no Minecraft server can be had here): the launcher, which does the host's part and no more. It
// starts the stand-in server (1.21.8) on a plug-ins folder and a world folder, loads and enables the plug-in jars of
// the folder as a server does, then reads lines: "NAME: TEXT" (player NAME types TEXT), "NAME> ACTION" (player
// NAME's client does ACTION) and anything else as a console command. It prints what players and the console
// receive, each inventory that opens for a player (and its slots that change while open), each title and action bar,
// each sign whose text changes, and each block break that the server refuses; on request, a player's sidebar and tab
// list.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import standin.server.world.StandInScoreboard;
import standin.vendor.VendorWebService;

public class Launcher {

    private final StandInServer server;
    private final PrintStream out;
    private VendorWebService vendor;
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<Object, Integer> printed = new IdentityHashMap<>();
    private final Map<StandInPlayer, InventoryView> shownViews = new IdentityHashMap<>();
    private final Map<StandInPlayer, Map<Integer, String>> shownSlots = new IdentityHashMap<>();

    private Launcher(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** Usage: Launcher PLUGINS-FOLDER WORLD-FOLDER; then one line at a time on standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar launcher.jar PLUGINS-FOLDER WORLD-FOLDER");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        final Launcher launcher = start(new File(args[0]), new File(args[1]), System.out);
        final Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (!launcher.server.isStopped() && (line = in.readLine()) != null)
                    launcher.handle(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            launcher.stop();
        }, "Console input");
        input.setDaemon(true);
        input.start();
        launcher.server.awaitShutdown();
        System.exit(0);
    }

    /**
     * Starts the server on the folders, loads and enables the plug-ins of the first; what is received goes to out. The
     * stand-in of the plug-in vendor's web service runs beside it, serving the folder "vendor" beside the plug-ins folder.
     */
    public static Launcher start(File pluginsFolder, File worldFolder, PrintStream out) {
        final StandInServer server = StandInServer.start();
        final Launcher launcher = new Launcher(server, out);
        try {
            launcher.vendor = VendorWebService.startForPlugin(new File(pluginsFolder.getAbsoluteFile().getParentFile(), "vendor"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        server.getConsoleSender().setOutput(null);
        worldFolder.mkdirs();
        server.setWorldContainer(worldFolder);
        server.loadPlugins(pluginsFolder);
        server.createWorld("world");
        server.enablePlugins();
        server.addTickListener(launcher::flush);
        server.startTicking();
        // as on a server, players come in once the first tick has run the tasks that the start scheduled
        server.runOnMainThread(launcher::flush);
        while (server.getCurrentTick() < 2)
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        return launcher;
    }

    public StandInServer getServer() {
        return server;
    }

    /** The player of that name, who joins at the main world's spawn the first time. */
    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null || !player.isOnline()) {
            player = server.join(name, server.getWorlds().get(0).getSpawnLocation());
            players.put(name, player);
        }
        return player;
    }

    /** One line of input; what it causes at once is printed before this returns. */
    public void handle(String line) {
        final int typed = line.indexOf(": "), acted = line.indexOf("> ");
        try {
            if (typed > 0 && (acted < 0 || typed < acted) && !line.substring(0, typed).contains(" "))
                server.chat(player(line.substring(0, typed)), line.substring(typed + 2));
            else if (acted > 0 && !line.substring(0, acted).contains(" "))
                server.runOnMainThread(() -> act(player(line.substring(0, acted)), line.substring(acted + 2).trim().split("\\s+")));
            else
                server.consoleCommand(line);
        } catch (RuntimeException e) {
            out.println("[launcher] " + line + ": " + e);
        }
        flush();
    }

    /** Stops the server: the plug-ins are disabled, the players leave. */
    public void stop() {
        server.shutdown();
        vendor.close();
        flush();
    }

    private void act(StandInPlayer player, String[] a) {
        switch (a[0]) {
        case "move":
            player.moveTo(new Location(a.length > 4 ? server.getWorld(a[4]) : player.getWorld(), num(a[1]), num(a[2]), num(a[3])));
            break;
        case "look": {
            // turns the player's view to the spot and prints what is there: the block and the entities within 1.5 blocks
            final Location spot = new Location(player.getWorld(), num(a[1]), num(a[2]), num(a[3]));
            final Location at = player.getLocation();
            player.moveTo(at.setDirection(spot.clone().add(.5, .5, .5).toVector().subtract(player.getEyeLocation().toVector())));
            final StringBuilder seen = new StringBuilder(spot.getBlock().getType().name());
            for (Entity entity : player.getWorld().getNearbyEntities(spot.clone().add(.5, .5, .5), 1.5, 1.5, 1.5))
                if (entity != player)
                    seen.append(", ").append(entity.getType().name()).append(entity.getCustomName() != null ? " \"" + strip(entity.getCustomName()) + "\"" : "");
            flush();
            out.println("[" + player.getName() + "] looks at " + a[1] + " " + a[2] + " " + a[3] + ": " + seen);
            break;
        }
        case "hold":
            player.getInventory().setHeldItemSlot(Integer.parseInt(a[1]));
            break;
        case "leftclick":
        case "rightclick": {
            final boolean left = a[0].equals("leftclick");
            final Block block = a.length > 3 ? player.getWorld().getBlockAt((int) Math.floor(num(a[1])), (int) Math.floor(num(a[2])), (int) Math.floor(num(a[3]))) : null;
            final Action action = block != null ? (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK) : (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR);
            player.interact(action, block, block != null ? BlockFace.UP : null);
            break;
        }
        case "break": {
            final Block block = block(player, a);
            final Material before = block.getType();
            // a refused break: the client sees the block come back
            if (!player.breakBlock(block) && block.getType() == before) {
                flush();
                out.println("[" + player.getName() + "] break refused: " + a[1] + " " + a[2] + " " + a[3]);
            }
            break;
        }
        case "place":
            player.placeBlock(block(player, a));
            break;
        case "click":
            player.click(Integer.parseInt(a[1]), ClickType.LEFT);
            break;
        case "close":
            player.closeInventory();
            break;
        case "trade":
            ((standin.server.world.StandInMerchantInventory) player.getOpenInventory().getTopInventory()).select(Integer.parseInt(a[1]), player);
            break;
        case "hit":
            player(a[1]).damage(1, player);
            break;
        case "rightclickentity": {
            final Location spot = new Location(player.getWorld(), num(a[1]), num(a[2]), num(a[3]));
            Entity nearest = null;
            for (Entity entity : player.getWorld().getEntities())
                if (entity != player && (nearest == null || entity.getLocation().distanceSquared(spot) < nearest.getLocation().distanceSquared(spot)))
                    nearest = entity;
            // an entity that exists only on the client (sent by packets) is clicked through the connection
            final Map.Entry<Integer, Location> shown = nearestShownEntity(player, spot);
            if (shown != null && (nearest == null || shown.getValue().distanceSquared(spot) < nearest.getLocation().distanceSquared(spot)))
                ((CraftPlayer) player).getHandle().f.a.n.pipeline().fireChannelRead(
                        new PacketPlayInUseEntity(shown.getKey(), PacketPlayInUseEntity.ActionType.INTERACT_AT));
            else if (nearest != null)
                player.interactEntity(nearest);
            break;
        }
        case "inventory": {
            // what the player's own inventory screen shows, with his game mode, level and position
            flush();
            final Location at = player.getLocation();
            out.println("[" + player.getName() + "] own inventory (" + player.getGameMode() + ", level " + player.getLevel()
                    + ", at " + at.getX() + " " + at.getY() + " " + at.getZ() + " " + at.getWorld().getName() + ")");
            if (player.getVelocity().lengthSquared() > 0)
                out.println("[" + player.getName() + "]   velocity: " + player.getVelocity().getX() + " " + player.getVelocity().getY() + " " + player.getVelocity().getZ());
            if (player.getHealth() < player.getMaxHealth())
                out.println("[" + player.getName() + "]   health: " + player.getHealth());
            final ItemStack[] contents = player.getInventory().getContents();
            for (int slot = 0; slot < contents.length; slot++)
                if (contents[slot] != null && !contents[slot].getType().isAir())
                    out.println("[" + player.getName() + "]   " + slot + ": " + describe(contents[slot]) + enchantments(contents[slot]));
            // and the potion effects on him, each with its level
            for (org.bukkit.potion.PotionEffect effect : player.getActivePotionEffects())
                out.println("[" + player.getName() + "]   effect: " + effect.getType().getKey().getKey() + " " + (effect.getAmplifier() + 1));
            break;
        }
        case "scoreboard": {
            // what the player's client shows of his scoreboard: the sidebar (title, lines top down) and the tab list's
            // names
            flush();
            final StandInScoreboard board = (StandInScoreboard) player.getScoreboard();
            final List<String> sidebar = board.sidebar();
            out.println("[" + player.getName() + "] sidebar: " + (sidebar.isEmpty() ? "none" : strip(sidebar.get(0))));
            for (String line : sidebar.subList(Math.min(1, sidebar.size()), sidebar.size()))
                out.println("[" + player.getName() + "]   " + strip(line));
            final List<String> names = new ArrayList<>();
            for (Player other : server.getOnlinePlayers())
                if (other == player || player.canSee(other))
                    names.add(strip(board.listName(other)));
            out.println("[" + player.getName() + "] tab list: " + String.join(", ", names));
            break;
        }
        case "consume": {
            // the client has eaten the held food or drunk the held milk: PlayerItemConsumeEvent; unless cancelled one of
            // the stack is used, and a milk bucket clears the effects and leaves an empty bucket
            final ItemStack held = player.getInventory().getItemInMainHand();
            if (!held.getType().isEdible() && held.getType() != Material.MILK_BUCKET)
                break;
            final org.bukkit.event.player.PlayerItemConsumeEvent event = new org.bukkit.event.player.PlayerItemConsumeEvent(player, held.clone());
            server.getPluginManager().callEvent(event);
            if (event.isCancelled())
                break;
            final boolean milk = held.getType() == Material.MILK_BUCKET;
            if (milk)
                player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
            if (player.getGameMode() != org.bukkit.GameMode.CREATIVE)
                held.setAmount(held.getAmount() - 1);
            player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : milk ? new ItemStack(Material.BUCKET) : null);
            if (milk && held.getAmount() > 0)
                player.getInventory().addItem(new ItemStack(Material.BUCKET));
            break;
        }
        case "quit":
            server.quit(player, null);
            break;
        default:
            out.println("[launcher] unknown action: " + a[0]);
        }
    }

    /** Of the entities that the packets sent to the player spawned and did not destroy, the one nearest the spot: its id and place. */
    private static Map.Entry<Integer, Location> nearestShownEntity(StandInPlayer player, Location spot) {
        if (!(player instanceof CraftPlayer))
            return null;
        final Map<Integer, Location> shown = new TreeMap<>();
        for (Object packet : new ArrayList<>(((CraftPlayer) player).getSentPackets())) {
            if (packet instanceof PacketPlayOutSpawnEntity) {
                final PacketPlayOutSpawnEntity spawn = (PacketPlayOutSpawnEntity) packet;
                shown.put(spawn.id, new Location(player.getWorld(), spawn.x, spawn.y, spawn.z));
            } else if (packet instanceof PacketPlayOutEntityDestroy)
                for (int id : ((PacketPlayOutEntityDestroy) packet).entityIds)
                    shown.remove(id);
        }
        Map.Entry<Integer, Location> nearest = null;
        for (Map.Entry<Integer, Location> entry : shown.entrySet())
            if (nearest == null || entry.getValue().distanceSquared(spot) < nearest.getValue().distanceSquared(spot))
                nearest = entry;
        return nearest;
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private static Block block(StandInPlayer player, String[] a) {
        return player.getWorld().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    /** Prints what arrived since the last call: messages, titles and action bars, inventories opened, signs changed. */
    private synchronized void flush() {
        print("CONSOLE", server.getConsoleSender().getMessages(), server.getConsoleSender());
        for (World world : server.getWorlds())
            print(world.getName(), ((StandInWorld) world).getSignTexts(), world);
        for (StandInPlayer player : players.values()) {
            print(player.getName(), player.getMessages(), player);
            final List<String> titles = player.getTitles();
            for (int i = printed.getOrDefault(titles, 0); i < titles.size(); i++) {
                final String title = strip(titles.get(i));
                out.println("[" + player.getName() + "] " + (title.startsWith("actionbar|") ? "action bar: " + title.substring(10)
                        : "title: " + title.replace("|", " | ")));
            }
            printed.put(titles, titles.size());
            final InventoryView view = player.getOpenInventory();
            final Map<Integer, String> slots = new TreeMap<>();
            if (view.getTopInventory().getType() != InventoryType.CRAFTING) {
                for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
                    final ItemStack item = view.getTopInventory().getItem(slot);
                    if (item != null && !item.getType().isAir())
                        slots.put(slot, describe(item));
                }
                final Map<Integer, String> shown = shownSlots.get(player);
                if (view != shownViews.get(player)) {
                    out.println("[" + player.getName() + "] inventory \"" + strip(view.getTitle()) + "\"");
                    for (Map.Entry<Integer, String> slot : slots.entrySet())
                        out.println("[" + player.getName() + "]   " + slot.getKey() + ": " + slot.getValue());
                    // a merchant's trades: price -> result
                    if (view.getTopInventory() instanceof standin.server.world.StandInMerchantInventory) {
                        final List<org.bukkit.inventory.MerchantRecipe> trades = ((standin.server.world.StandInMerchantInventory) view.getTopInventory()).getMerchant().getRecipes();
                        for (int i = 0; i < trades.size(); i++) {
                            final StringBuilder trade = new StringBuilder();
                            for (ItemStack price : trades.get(i).getIngredients())
                                trade.append(trade.length() > 0 ? " + " : "").append(describe(price));
                            out.println("[" + player.getName() + "]   trade " + i + ": " + trade + " -> " + describe(trades.get(i).getResult()));
                        }
                    }
                } else if (!slots.equals(shown)) {
                    // the open inventory's slots that changed since it was printed
                    out.println("[" + player.getName() + "] inventory \"" + strip(view.getTitle()) + "\" changed");
                    final Set<Integer> changed = new TreeSet<>(slots.keySet());
                    changed.addAll(shown.keySet());
                    for (Integer slot : changed)
                        if (!Objects.equals(slots.get(slot), shown.get(slot)))
                            out.println("[" + player.getName() + "]   " + slot + ": " + (slots.containsKey(slot) ? slots.get(slot) : "empty"));
                }
            }
            shownViews.put(player, view);
            shownSlots.put(player, slots);
        }
        out.flush();
    }

    private void print(String receiver, List<String> messages, Object key) {
        final int from = printed.getOrDefault(key, 0);
        final int to = messages.size();
        for (int i = from; i < to; i++)
            out.println("[" + receiver + "] " + strip(messages.get(i)));
        printed.put(key, to);
    }

    private static String describe(ItemStack item) {
        final StringBuilder text = new StringBuilder(item.getAmount() + " x " + item.getType().name());
        final ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName())
            text.append(" \"").append(strip(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore())
            for (String lore : meta.getLore())
                text.append(" / ").append(strip(lore));
        return text.toString();
    }

    /** The enchantments of an item of the player's own inventory, each as " +KEY LEVEL". */
    private static String enchantments(ItemStack item) {
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<org.bukkit.enchantments.Enchantment, Integer> enchant : item.getEnchantments().entrySet())
            text.append(" +").append(enchant.getKey().getKey().getKey()).append(' ').append(enchant.getValue());
        return text.toString();
    }

    private static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "");
    }
}
