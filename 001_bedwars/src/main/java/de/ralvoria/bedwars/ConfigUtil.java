/*
 * Holds static helpers and shared constants used across the plugin. It covers ranking display
 * refreshes, fake damage records, shutting the plugin down, array and map utilities, random picks,
 * and player data folder paths. It also converts raw maps into configuration sections, stores
 * companion owners, and keeps per-plugin cleanup runnables. Several helpers work on shared
 * registries (Registries, ServiceRegistry, WorldUtil), so they change global plugin state. Plugin
 * shutdown only runs on the main thread, and it re-schedules itself there when called from
 * anywhere else.
 */
package de.ralvoria.bedwars;

import com.google.common.base.Function;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.GsonBuilder;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.io.File;
import java.lang.reflect.Array;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.Plugin;

@SuppressWarnings({"deprecation", "unchecked"})
public class ConfigUtil {

	// Its %s slot is filled by the formats below, and it is the only placeholder in the text.
	public final static String PREFIX = ChatColor.GOLD + "M" + ChatColor.YELLOW + "Bedwars " + ChatColor.DARK_GRAY + ">> " + ChatColor.GRAY + "%s" + ChatColor.DARK_GRAY + " <<";
	public final static String POSITION_AXE_NAME = String.format(PREFIX, "Position Axe");
	// The inserted text contains a literal %s, so BED_NAME is itself a format string that still
	// needs the team name.
	public final static String BED_NAME = String.format(PREFIX, "%s " + ChatColor.GRAY + "Bed");
	public final static String SETUP_TOOL_NAME = String.format(PREFIX, "Setup Tool");
	public final static int LIMIT = 10;
	public final static Gson GSON = new Gson();
	public final static Gson PRETTY_GSON = new GsonBuilder()
		.setPrettyPrinting()
		.create();

	// A copy-on-write list lets callers iterate the processes while others add or remove entries,
	// without a ConcurrentModificationException.
	public final static Collection<MigrationProcess> MIGRATION_PROCESSES = new CopyOnWriteArrayList<>();
	
	// Once the ranking update calls back, this refreshes the ranking statue holograms and grants
	// the top-3 achievement. It then updates ranking signs and skulls on the main thread, and
	// doAfter runs last, after those block updates.
	public static void updateRankingDisplays(final @Nullable Runnable doAfter){
		RankingManager.updateRanking(() -> {
			applyHologramProperties(HologramControllerType.RANKING_STATUE);

			// Only the first three topStats slots are read, and empty (null) slots are skipped.
			for(int i = 0; i < 3; i++) {
				final PlayerStats2 stats = RankingManager.topStats[i];

				if (stats != null) {
					PlayerAchievements.loadAndAcquire(stats.getPlayerUUID(), achievements -> {
						achievements.earn(DefaultPlayerAchievement.RANKING_TOP_3);
					});
				}
			}

			Scheduler.runOnMainThread(() -> {
				updateBlocksOfType(BlockType.RANKING_SIGN);
				updateBlocksOfType(BlockType.RANKING_SKULL);

				if(doAfter != null)
					doAfter.run();
			});
		});
	}

	public static PlayerDamageInfo createDamageInfo(final Player damager, final Player damagee, final Instant time){
		final Map<EntityDamageEvent.DamageModifier, Double> modifiers = new HashMap<>();
		final Map<EntityDamageEvent.DamageModifier, Function<? super Double, Double>> modifierFunctions = new HashMap<>();

		// add with mock values so event#getFinalDamage() will compute to 1
		modifiers.put(EntityDamageEvent.DamageModifier.BASE, 1D);
		modifierFunctions.put(EntityDamageEvent.DamageModifier.BASE, d -> d);

		// The CUSTOM cause plus the single BASE modifier make a placeholder hit that records who
		// damaged whom and when.
		final EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, damagee, EntityDamageEvent.DamageCause.CUSTOM, modifiers, modifierFunctions);

		return new PlayerDamageInfo(damager, event, time);
	}

	// Each step subtracts the largest value that still fits, so 1994 gives M, CM, XC, IV =
	// "MCMXCIV". An input of 0 or any negative number returns an empty string.
	public static String toRoman(int i) {
		final int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10,
				9, 5, 4, 1};
		final String[] numerals = {"M", "CM", "D", "CD", "C", "XC",
				"L", "XL", "X", "IX", "V", "IV", "I"};
		final StringBuilder sb = new StringBuilder();

		for (int x = 0; x < values.length; x++) {
			while (i >= values[x]) {
				i -= values[x];
				sb.append(numerals[x]);
			}
		}

		return sb.toString();
	}

	public static void sleep(final long time) {
		try {
			// An interrupt is printed and swallowed, so the sleep can end early without the caller
			// noticing.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String relativePath(File file) {
		// The file must lie inside DataFiles.rootFolder. The extra 1 drops the path separator, so
		// "<root>/players/a.yml" becomes "players/a.yml".
		return file.getAbsolutePath().substring(DataFiles.rootFolder.getAbsolutePath().length() + 1);
	}

	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
		Map<K, V> result = new LinkedHashMap<>();

		// Sorts entries by value in ascending order, and the LinkedHashMap keeps that order.
		// Entries with equal values keep their original map order, because the list sort is
		// stable.
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		for (Map.Entry<K, V> entry : list) result.put(entry.getKey(), entry.getValue());
		return result;
	}

	public static void disablePlugin2(final boolean cleanUp, final ModuleManager module) {
		// Returns at once if the plugin is already disabled, so repeated calls are no-ops.
		if(MBedwars.getState() == PluginState.DISABLED)
			return;

		if(!Bukkit.isPrimaryThread()){
			// Shutdown is re-run on the main thread, and this call returns before anything is torn
			// down.
			Scheduler.runOnMainThread(() -> disablePlugin2(cleanUp, module));
			return;
		}

		// The state is set before the teardown steps, so any nested call made during the teardown
		// returns at the first check.
		MBedwars.state = PluginState.DISABLED;

		// unregister commands
		(new ArrayList<>(ServiceRegistry.commandWrapper.getCommandsCollection().getCommands())).stream().forEach(
				c -> ServiceRegistry.commandWrapper.getCommandsCollection().removeCommand(c));
		Registries.upgrades.clear();

		for(final String cmdName : MBedwars.instance.getDescription().getCommands().keySet()) {
			// Clearing the executor and tab completer detaches this plugin's command handlers from
			// the commands declared in its description.
			MBedwars.instance.getCommand(cmdName).setExecutor(null);
			MBedwars.instance.getCommand(cmdName).setTabCompleter(null);
		}

		Bukkit.getPluginManager().disablePlugin(MBedwars.instance);

		if(cleanUp){
			// Only direct entries of the module folder are deleted; subfolders that still have
			// contents stay in place.
			for(final File f : module.getFolder().listFiles())
				f.delete();

			module.cleanUp();
		}
	}

	// Builds an array of the input's size, placing elements in the order of defaultOrder. Elements
	// not in defaultOrder fill slots from the end backwards. For example, input {B, X, A} with
	// defaultOrder [A, B, C] gives added = [A, B], so B goes to 1, X to 2 and A to 0, which is [A,
	// B, X].
	public static <T> T[] orderedArray(final Collection<T> input, final List<T> defaultOrder, final Class<T> arrayClass){
		@SuppressWarnings("unchecked")
		final T[] array = (T[]) Array.newInstance(arrayClass, input.size());
		int leftover = array.length;
		final List<T> added = defaultOrder.stream().filter(input::contains).collect(Collectors.toList());

		// elements missing in the default order are filled in from the end
		for(T e: input){
			final int index = added.indexOf(e);

			if(index >= 0)
				array[index] = e;
			else array[--leftover] = e;
		}

		return array;
	}

	// Copies both levels of the array, so the rows can be changed independently. The elements
	// themselves are shared, not copied.
	public static <T> T[][] cloneMatrix(final T[][] source) {
		final T[][] target = source.clone();

		for (int i = 0; i < source.length; i++)
			target[i] = source[i].clone();

		return target;
	}

	// Matches by identity first, then by equal hash code and equals, and skips null slots. The
	// element must not be null, because its hashCode is read up front. Returns -1 when nothing
	// matches.
	public static <T> int indexOfElement(final T[] array, final T element){
		final int hashCode = element.hashCode();

		for(int i = 0; i < array.length; i++){
			if(array[i] == null || array[i] != element && (array[i].hashCode() != hashCode || !array[i].equals(element)))
				continue;

			return i;
		}

		return -1;
	}

	public static File getPlayerDataFolder(final UUID uuid, boolean cache) {
		final String s = uuid.toString();
		// Spreads players over folders named after the first two UUID characters, so a UUID
		// starting "ab" goes under a/b/<uuid>.
		final File f = new File(DataFiles.playerDataFolder, "/" + s.charAt(0) + "/" + s.charAt(1) + "/" + s);

		// Directories are created only when cache is true; otherwise the returned path may not
		// exist.
		if (cache && !f.exists())
            f.mkdirs();

		return f;
	}

	// The plugin must be enabled. The runnable is appended to that plugin's cleanup list, which is
	// created when none is stored yet.
	public static void addPluginRunnable(final Plugin plugin, final Runnable r){
		if(!plugin.isEnabled())
			throw new IllegalStateException("Plugin is not enabled");

		Registries.pluginCleanups.update(plugin, list -> {
			if(list == null)
				list = new ArrayList<>();

			list.add(r);

			return list;
		});
	}

	public static void removePluginRunnable(final Plugin plugin, final Runnable r){
		final Collection<Runnable> list = Registries.pluginCleanups.find(plugin).orElse(null);

		if(list == null)
			return;

		list.remove(r);

		// The plugin's key is dropped once its last runnable is removed, so the registry never
		// keeps empty lists.
		if(list.isEmpty())
			Registries.pluginCleanups.removeKey(plugin);
	}

	// Calls update on every special block of the given type, in every loaded world.
	public static void updateBlocksOfType(final BlockType type){
		for(final World world : Bukkit.getWorlds()){
			final WorldUtil worldUtil = WorldUtil.get(world);

			for(final SpecialBlock block : worldUtil.getBlocks()){
				if(block.getType() == type)
					block.update();
			}
		}
	}

	public static void applyHologramProperties(final HologramControllerType type){
		for(final WorldUtil worldUtil : Registries.worlds.getValues()){
			worldUtil.getHolograms().stream()
					.filter(entity -> entity.getControllerType() == type)
					.forEach(entity -> entity.getController().applyProperties());
		}
	}

	public static void setGuiItems(final ClickableGUI gui, final List<Pair<GUIItem, Integer>> guiItems){
		for(final Pair<GUIItem, Integer> pair : guiItems){
			// Slots below zero are skipped, so a negative slot means "do not place".
			final int slot = pair.getValue();
			
			if(slot < 0)
				continue;
			
			if(gui instanceof ChestGUI){
				// Slots count row by row, so slot s needs ceil((s + 1) / WIDTH) rows. The chest
				// height only ever grows to fit, and it is never shrunk here.
				final int requiredHeight = (int) Math.ceil(((double) (slot + 1)) / ChestGUI.WIDTH);
				
				if(gui.getHeight() < requiredHeight)
					((ChestGUI) gui).setHeight(requiredHeight);
			}
			
			gui.setItem(pair.getKey(), slot);
		}
	}
	
	@Nullable
	public static <T> T randomElement(final Collection<T> collection){
		if(collection.isEmpty())
			return null;
		
		if(collection instanceof List){
			final List<T> list = (List<T>) collection;
			
			if(list.size() == 1)
				return list.get(0);
			else return list.get(ThreadLocalRandom.current().nextInt(list.size()));
		}else{
			final int index = ThreadLocalRandom.current().nextInt(collection.size());
			int i = 0;

			for(final T elem : collection){
				if(i++ == index)
					return elem;
			}

			return null;
		}
	}
	
	@Nullable
	public static <T> T randomListElement(final List<T> list){
		switch(list.size()){
		case 0: return null;
		case 1: return list.get(0);
		default: return list.get(ThreadLocalRandom.current().nextInt(list.size()));
		}
	}

	@Nullable
	public static <T> T randomArrayElement(final T[] array){
		switch(array.length){
		case 0: return null;
		case 1: return array[0];
		default: return array[ThreadLocalRandom.current().nextInt(array.length)];
		}
	}

	// The result takes a's component type, so every element of b must fit that type. Otherwise
	// arraycopy throws an ArrayStoreException.
	public static <T> T[] concatArrays(T[] a, T[] b) {
		int aLen = a.length;
		int bLen = b.length;

		@SuppressWarnings("unchecked")
		T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, aLen, bLen);

		return c;
	}

	// Handles both version styles. "1.8.0_392" keeps the character after "1.", giving 8, and
	// "17.0.2" keeps the text before the first dot, giving 17. Early-access strings such as
	// "21-ea" have the "-ea" cut, giving 21.
	public static int getJavaVersion() {
		String version = System.getProperty("java.version");

		if(version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			final int dot = version.indexOf(".");

			if(dot != -1) { version = version.substring(0, dot); }
		}

		if(version.endsWith("-ea"))
			version = version.substring(0, version.indexOf("-ea"));

		return Integer.parseInt(version);
	}

	// Returns null when the key is absent. When the value is a plain map rather than a section,
	// its entries are copied into a new MemoryConfiguration.
	public static ConfigurationSection getSubsection(final ConfigurationSection root, final String key){
		if(!root.contains(key))
			return null;

		if(root.isConfigurationSection(key))
			return root.getConfigurationSection(key);
		else{
			// deserialized class

			final MemoryConfiguration section = new MemoryConfiguration();

			((Map<String, Object>) root.get(key)).forEach(section::set);

			return section;
		}
	}

	// An absent or empty list gives an empty list. Only the first element decides whether the list
	// is returned as sections or converted from maps.
	public static List<ConfigurationSection> getSectionList(final ConfigurationSection root, final String key){
		final List<Object> list = (List<Object>) root.getList(key);

		if(list == null || list.isEmpty())
			return Collections.emptyList();

		final Object first = list.get(0);

		if(first instanceof ConfigurationSection)
			return (List<ConfigurationSection>) (Object) list;
		else{
			return list.stream()
					.map(obj -> (Map<String, Object>) obj)
					.map(ConfigUtil::mapToConfiguration)
					.collect(Collectors.toList());
		}
	}

	// Nested maps are converted recursively into nested sections, and all other values are set as
	// they are. Keys are treated as strings.
	public static Configuration mapToConfiguration(final Map<?, ?> map){
		final MemoryConfiguration section = new MemoryConfiguration();

		for(final Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()){
			if(entry.getValue() instanceof Map)
				section.set(entry.getKey(), mapToConfiguration((Map<String, Object>) entry.getValue()));
			else section.set(entry.getKey(), entry.getValue());
		}

		return section;
	}

	// EnumSet.copyOf cannot read the enum type from an empty non-EnumSet collection, so the empty
	// case builds the set from enumClass.
	public static <E extends Enum<E>> EnumSet<E> toEnumSet(final Class<E> enumClass, final Collection<E> collection) {
		if(collection.isEmpty())
			return EnumSet.noneOf(enumClass);
		else return EnumSet.copyOf(collection);
	}

	@Nullable
	public static UUID getCompanionOwner(final Entity companion){
		// Players never have a companion owner, so null is returned for them.
		if(companion.getType() == EntityType.PLAYER)
			return null;

		return ServiceRegistry.playerMetadata.get(companion, PlayerAction.MetadataKey.COMPANION_OWNER);
	}

	public static void setCompanionOwner(final Entity companion, final @Nullable UUID uuid) {
		// A null uuid removes the stored owner instead of storing null.
		Validate.isTrue(companion.getType() != EntityType.PLAYER, "entity may not be a player");

		if(uuid != null)
			ServiceRegistry.playerMetadata.set(companion, PlayerAction.MetadataKey.COMPANION_OWNER, uuid);
		else ServiceRegistry.playerMetadata.remove(companion, PlayerAction.MetadataKey.COMPANION_OWNER);
	}

	public static void setCompanionOwner(final Entity companion, final @Nullable OfflinePlayer player) {
		setCompanionOwner(companion, player != null ? player.getUniqueId() : null);
	}

	// True when the value is exactly 0.0, or when its text form is "0".
	public static boolean isZero(Number number) {
		return Double.compare(number.doubleValue(), 0.0D) == 0
				|| number.toString().equals("0");
	}
}
