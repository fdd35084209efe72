/*
 * Loads and saves two files: lines.yml for four shared line lists and lobby-hotbar.yml for the
 * lobby items in Registries.lobbyItems. load() reads the hotbar first and then lines.yml,
 * replacing a list's contents only when the file holds that key. It then imports the legacy lobby
 * list files if they exist and saves when lines.yml was missing or an import happened. save()
 * always writes both files, with comments, so a saved lines.yml holds all four lists. The lists
 * are static CopyOnWriteArrayLists that others read, and they are refilled in place rather than
 * replaced.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * The configurable lists of lines: those of the ranking statues, of the stats holograms and of the
 * two lobby lists. They are kept in lines.yml of the data folder; a list that the file lacks keeps
 * its present lines. Beside them the list of lobby items, the lobby hotbar (lobby-hotbar.yml).
 */
public class ConfigLists {

	/**
	 * These default lines stay in use whenever lines.yml lacks the key.
	 */
	public static final List<MessageBuilder> rankingStatueLines = new CopyOnWriteArrayList<>(ofStrings(
			"&7#{rank} &e{player}",
			"&7Wins: &e{wins}",
			"&7Kills: &e{kills}"));
	public static final List<MessageBuilder> hologramStatsLines = new CopyOnWriteArrayList<>(ofStrings(
			"&e&lStats of {player}",
			"&7Rank: &e{rank}",
			"&7Wins: &e{wins}",
			"&7Loses: &e{loses}",
			"&7Kills: &e{kills}",
			"&7Deaths: &e{deaths}",
			"&7Beds destroyed: &e{bedsdestroyed}",
			"&7Play time: &e{playtime}"));
	/**
	 * The two lobby lists start empty.
	 */
	public static final List<MessageBuilder> lobbyList = new CopyOnWriteArrayList<>();
	public static final List<MessageBuilder> lobbyListAlt = new CopyOnWriteArrayList<>();

	private static final String KEY_RANKING_STATUE = "ranking-statue-lines";
	private static final String KEY_STATS_HOLOGRAM = "stats-hologram-lines";
	private static final String KEY_LOBBY_LIST = "lobby-list";
	private static final String KEY_LOBBY_LIST_ALT = "lobby-list-alt";

	private ConfigLists(){ }

	public static File getFile(){
		return new File(DataFiles.dataFolder, "lines.yml");
	}

	/**
	 * Reads lines.yml. A missing file is written with the present lines; the lists of older
	 * versions are converted into it.
	 */
	public static void load(){
		loadLobbyHotbar();

		final File file = getFile();
		// Whether the legacy files exist is checked once, before anything is read. The same check
		// decides both the import and the save.
		final boolean legacyLists = DataFiles.lobbyListFile.exists() || DataFiles.lobbyListAltFile.exists();

		if(file.exists()){
			final YamlConfiguration cfg = new YamlConfiguration();

			try(final Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)){
				cfg.load(reader);
			}catch(Exception e){
				Logger.error("Failed to read " + file.getName() + ": " + e.getMessage(), "Config");
				e.printStackTrace();
				// When lines.yml can't be read, no import or save happens, so the file isn't
				// overwritten and the lists keep their present lines.
				return;
			}

			read(cfg, KEY_RANKING_STATUE, rankingStatueLines);
			read(cfg, KEY_STATS_HOLOGRAM, hologramStatsLines);
			read(cfg, KEY_LOBBY_LIST, lobbyList);
			read(cfg, KEY_LOBBY_LIST_ALT, lobbyListAlt);
		}

		// The legacy lists are imported only after lines.yml has been read.
		if(legacyLists)
			LobbyListImporter.importLists();

		// Saving here creates a missing lines.yml, or writes the imported lists into it.
		if(!file.exists() || legacyLists)
			save();
	}

	private static void read(YamlConfiguration cfg, String key, List<MessageBuilder> list){
		// A missing key, or one that isn't a list, leaves the present lines in place.
		if(!cfg.isList(key))
			return;

		final List<MessageBuilder> lines = new ArrayList<>();

		for(String line : cfg.getStringList(key))
			lines.add(MessageBuilder.ofString(line.isEmpty() ? " " : line));

		// All new lines are built before the old ones are replaced, so a failure while parsing
		// leaves the list unchanged.
		list.clear();
		list.addAll(lines);
	}

	public static void save(){
		// Saving the lines also rewrites lobby-hotbar.yml from the items registered now.
		saveLobbyHotbar();

		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();

		cfg.addComment("Lines of the ranking statues. Placeholders: {rank}, {player} and the stats, e.g. {wins}");
		cfg.set(KEY_RANKING_STATUE, toStrings(rankingStatueLines));
		cfg.addEmptyLine();
		cfg.addComment("Lines of the stats holograms. Placeholders: {player}, {uuid}, {world} and the stats, e.g. {kills}");
		cfg.set(KEY_STATS_HOLOGRAM, toStrings(hologramStatsLines));
		cfg.addEmptyLine();
		cfg.addComment("The lobby lists");
		cfg.set(KEY_LOBBY_LIST, toStrings(lobbyList));
		cfg.set(KEY_LOBBY_LIST_ALT, toStrings(lobbyListAlt));

		try{
			cfg.save(getFile());
		}catch(Exception e){
			// A failed write is only printed and is not passed on.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the lobby items of lobby-hotbar.yml by their slot. A missing file keeps the items that
	 * MiscConfig converted from the legacy file, else it starts as the default one.
	 */
	private static void loadLobbyHotbar(){
		// With no hotbar file, items that are already registered are written to a new file and
		// kept as they are. Otherwise the default file for this server version is extracted and
		// then read.
		if(!DataFiles.lobbyHotbarFile.exists()){
			if(Registries.lobbyItems.size() != 0){
				saveLobbyHotbar();
				return;
			}

			// Servers from 1.13 on get the "v13" defaults, and older ones get the "v8" defaults.
			final String serverVersionDirName = ServerVersion.getCurrentHandler().getMinorVersion() >= 13 ? "13" : "8";
			IOUtil.extractResource("defaults/configs/v" + serverVersionDirName + "/lobby-hotbar.yml", DataFiles.lobbyHotbarFile);
		}

		final YamlConfiguration cfg = new YamlConfiguration();

		try(final Reader reader = Files.newBufferedReader(DataFiles.lobbyHotbarFile.toPath(), StandardCharsets.UTF_8)){
			cfg.load(reader);
		}catch(Exception e){
			Logger.error("Failed to read " + DataFiles.lobbyHotbarFile.getName() + ": " + e.getMessage(), "Lobby-Hotbar");
			// When the file can't be read, the registered items stay as they were, because they
			// are cleared only after a successful load.
			return;
		}

		Registries.lobbyItems.clear();

		for(String id : cfg.getKeys(false)){
			final ConfigurationSection section = cfg.getConfigurationSection(id);

			if(section == null || !section.contains("slot") || !section.contains("item")){
				Logger.warn("Item of id \"" + id + "\" wasn't added as it has no \"slot\" or \"item\" config", "Lobby-Hotbar");
				continue;
			}

			final int slot = section.getInt("slot");
			final ItemStack item = ItemUtils.parseItem(section.getString("item", ""));

			// A slot must be a hotbar slot from 0 to 8, and an item text that can't be parsed
			// gives null. Either way the entry is skipped.
			if(slot < 0 || slot > 8 || item == null){
				Logger.warn("Item of id \"" + id + "\" wasn't added as its slot (0 to 8) or item is invalid", "Lobby-Hotbar");
				continue;
			}

			// The id is also used as the name when the section has no "name".
			final LobbyItemImpl lobbyItem = new LobbyItemImpl(id, slot, item, section.getString("name", id));

			lobbyItem.setHandlerId(section.getString("handler", null));
			section.getStringList("add-commands").forEach(lobbyItem::addCommand);
			lobbyItem.setCommandsAsConsole(section.getBoolean("commands-as-console", false));

			// several items may share a slot: the first one visible to a player shows
			Registries.lobbyItems.update(slot, items -> {
				// The collection is null for a slot that has no item yet, so a new list is
				// started.
				final Collection<LobbyItemImpl> list = items != null ? items : new ArrayList<>();

				list.add(lobbyItem);
				return list;
			});
		}
	}

	private static void saveLobbyHotbar(){
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();

		cfg.addComment("The items in the hotbar of players in an arena's lobby. slot: 0 to 8; handler: one of");
		cfg.addComment("bedwars:select_team, bedwars:vote_arena, bedwars:view_achievements, bedwars:force_start, bedwars:leave");
		cfg.addEmptyLine();

		for(Collection<LobbyItemImpl> items : Registries.lobbyItems.getValues()){
			for(LobbyItemImpl item : items){
				final ConfigurationSection section = cfg.createSection(item.getId());

				section.set("name", item.getConfigName());
				section.set("slot", item.getSlot());
				section.set("handler", item.getHandlerId());
				section.set("item", ItemUtils.toKey(item.getItem()));

				// The command keys are written only for items that have commands. On loading, a
				// missing list means no commands and commands-as-console defaults to false.
				if(!item.getCommands().isEmpty()){
					section.set("add-commands", item.getCommands());
					section.set("commands-as-console", item.isCommandsAsConsole());
				}

				cfg.addEmptyLine();
			}
		}

		// The file is written as UTF-8, which matches how loadLobbyHotbar reads it.
		try(final Writer writer = Files.newBufferedWriter(DataFiles.lobbyHotbarFile.toPath(), StandardCharsets.UTF_8)){
			writer.write(cfg.saveToString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static List<String> toStrings(List<MessageBuilder> lines){
		final List<String> list = new ArrayList<>(lines.size());

		for(MessageBuilder line : lines)
			list.add(line.getInputString());

		return list;
	}

	private static List<MessageBuilder> ofStrings(String... lines){
		final List<MessageBuilder> list = new ArrayList<>(lines.length);

		for(String line : Arrays.asList(lines))
			list.add(MessageBuilder.ofString(line));

		return list;
	}
}
